package com.gallator.codecs.timeseries;

import java.math.BigDecimal;

/**
 * One decoded sample of a time series: its timestamp and its value.
 */
public class TimeSeriesSample {
    private final long timestamp;
    private final BigDecimal value;

    public TimeSeriesSample(long timestamp, BigDecimal value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BigDecimal getValue() {
        return value;
    }
}
