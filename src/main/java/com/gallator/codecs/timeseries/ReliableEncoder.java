package com.gallator.codecs.timeseries;

import com.gallator.codecs.timestamp.AdaptiveTimestampCodec;
import com.gallator.codecs.value.XorDecimalCodec;
import com.gallator.utils.Utilities;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Map;
import java.util.NavigableMap;

public class ReliableEncoder extends Encoder {

    public ReliableEncoder() {
        encoderType = EncoderType.DEFAULT_ENCODER;
        tCodec = new AdaptiveTimestampCodec();
        vCodec = new XorDecimalCodec();
        // Writes the version byte, before the pointer is moved past the reserved header.
        Utilities.writeBits(BitSet.valueOf(new byte[]{Header.VERSION_NUMBER}), 8 * Header.VERSION_BYTE_START, chunk);
        // skip the reserved header bits of the chunk
        pointer.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        // The codec description is written right after the 168 reserved header bits, and records
        // follow it, so seriesStartPosition marks where the first record begins.
        encodeItself(chunk, pointer);
        seriesStartPosition = pointer.position;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // OVERRIDES
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Encodes the time series using the implemented algorithms.
     */
    @Override
    @Deprecated
    public boolean encode(NavigableMap<Long, byte[]> timeSeries) {
        // A null or empty map leaves the counter and timestamps untouched, yet still returns true
        // like every encode overload here.
        if (timeSeries != null && !timeSeries.isEmpty()) {
            // Records are written newest first, so the greatest key becomes firstTimestamp and the
            // smallest becomes lastTimestamp.
            for (Map.Entry<Long, byte[]> record : timeSeries.descendingMap().entrySet()) {
                tCodec.encode(record.getKey(), chunk, pointer);
                vCodec.encode(record.getValue(), chunk, pointer);
            }
            counter += timeSeries.size();
            // firstTimestamp is set only by the first encode call on this encoder; later calls
            // only move lastTimestamp.
            if (isFirstCall) {
                firstTimestamp = timeSeries.lastKey();
                isFirstCall = false;
            }
            lastTimestamp = timeSeries.firstKey();
        }
        return true;
    }

    /**
     * Encodes a new record using current compression algorithm
     */
    @Override
    @Deprecated
    public boolean encode(long timestamp, byte[] value) {
        tCodec.encode(timestamp, chunk, pointer);
        vCodec.encode(value, chunk, pointer);
        counter++;
        if (isFirstCall) {
            firstTimestamp = timestamp;
            isFirstCall = false;
        }
        lastTimestamp = timestamp;
        return true;
    }

    @Override
    @Deprecated
    public boolean encode(long millis, BigDecimal value) {
        tCodec.encode(millis, chunk, pointer);
        vCodec.encode(value, chunk, pointer);
        counter++;
        if (isFirstCall) {
            firstTimestamp = millis;
            isFirstCall = false;
        }
        lastTimestamp = millis;
        return true;

    }

    @Override
    @Deprecated
    public boolean encode(long millis, long[] value) {
        tCodec.encode(millis, chunk, pointer);
        vCodec.encode(value, chunk, pointer);
        counter++;
        if (isFirstCall) {
            firstTimestamp = millis;
            isFirstCall = false;
        }
        lastTimestamp = millis;
        return true;

    }

    @Override
    public boolean encode(long millis, long significand, int exponent) {
        tCodec.encode(millis, chunk, pointer);
        vCodec.encode(significand, exponent, chunk, pointer);
        counter++;
        if (isFirstCall) {
            firstTimestamp = millis;
            isFirstCall = false;
        }
        lastTimestamp = millis;
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ReliableEncoder)) {
            return false;
        } else {
            ReliableEncoder that = (ReliableEncoder) obj;
            // Only the timestamp codecs are compared; the value codec and the encoded chunk play
            // no part in equality.
            return tCodec.equals(that.tCodec);
        }
    }

    // EXPERIMENTAL METHOD, USE IT ONLY IF YOU KNOW WHAT YOU ARE DOING
    public void fastEncode(long millis, long[] value) {
        // Unlike encode, this leaves firstTimestamp, lastTimestamp and isFirstCall unchanged, so
        // callers must follow it with updateTimestamps.
        tCodec.encode(millis, chunk, pointer);
        vCodec.encode(value, chunk, pointer);
        counter++;
    }

    // EXPERIMENTAL METHOD, USE IT ONLY IF YOU KNOW WHAT YOU ARE DOING
    public void updateTimestamps(long newFirstTimestamp, long newLastTimestamp) {
        // MOCK_TIMESTAMP is treated as "no first timestamp yet", so only the first call sets it,
        // while the last timestamp is overwritten on every call.
        if (firstTimestamp == Header.MOCK_TIMESTAMP) {
            firstTimestamp = newFirstTimestamp;
        }
        lastTimestamp = newLastTimestamp;
    }

}
