/*
 * Round-trips whole series through Encoder and Decoder: series builds a seeded sample map, encode
 * converts each value with DecimalUtil.toByteArray, feeds it to an Encoder and ends with stop(),
 * and assertSameSeries compares what Decoder.decode returns. Other tests read the count, first and
 * last timestamps and boundary samples directly from an archive, cut it with Decoder.filter, and
 * encode with Encoders assembled from a Tuner's long encoders.
 */
package com.gallator.codecs.timeseries;

import com.gallator.codecs.longvalue.LongEncoder;
import com.gallator.codecs.timestamp.AdaptiveTimestampCodec;
import com.gallator.codecs.timestamp.MillisTimestampCodec;
import com.gallator.codecs.timestamp.SecTimestampCodec;
import com.gallator.codecs.value.Constants;
import com.gallator.codecs.value.DecimalCodec;
import com.gallator.codecs.value.XorDecimalCodec;
import com.gallator.utils.DecimalUtil;

import java.math.BigDecimal;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EncoderDecoderTest {

    /** Samples 5 to 7 seconds apart, with values of varying scale and one NaN in the middle. */
    static NavigableMap<Long, BigDecimal> series(int count) {
        NavigableMap<Long, BigDecimal> series = new TreeMap<>();
        // The fixed seed 7 makes every run produce the same series.
        Random random = new Random(7);
        long timestamp = 1_445_497_200_000L;
        for (int i = 0; i < count; i++) {
            // Each step adds 5000, 6000 or 7000 ms.
            timestamp += 5000L + random.nextInt(3) * 1000L;
            // Unscaled values in [-50_000, 49_999] with scale 0 to 3, e.g. unscaled 1234 at scale
            // 2 gives 12.34.
            BigDecimal value = BigDecimal.valueOf(random.nextInt(100_000) - 50_000, random.nextInt(4));
            // The random value is drawn even at the NaN index, e.g. index 150 of 300, so the draws
            // for later samples keep their order.
            series.put(timestamp, i == count / 2 ? Constants.NaN : value);
        }
        return series;
    }

    static byte[] encode(Encoder encoder, NavigableMap<Long, BigDecimal> series) {
        for (Map.Entry<Long, BigDecimal> sample : series.entrySet()) {
            // encode returns whether it took the sample; each one must be taken.
            assertTrue(encoder.encode(sample.getKey(), DecimalUtil.toByteArray(sample.getValue())));
        }
        return encoder.stop();
    }

    static void assertSameSeries(String message, NavigableMap<Long, BigDecimal> expected,
                                 NavigableMap<Long, BigDecimal> actual) {
        assertEquals(message, expected.size(), actual.size());
        for (Map.Entry<Long, BigDecimal> sample : expected.entrySet()) {
            BigDecimal value = actual.get(sample.getKey());
            // compareTo ignores scale, so 2.50 matches 2.5; a timestamp absent from actual makes
            // compareTo throw on null instead of failing the assertion.
            assertEquals(message + " at " + sample.getKey(), 0, sample.getValue().compareTo(value));
        }
    }

    @Test
    public void everyEncoderRoundTrips() {
        NavigableMap<Long, BigDecimal> series = series(300);
        Encoder[] encoders = {
                new Encoder(new DecimalCodec()),
                new Encoder(new SecTimestampCodec(), new XorDecimalCodec()),
                new Encoder(new MillisTimestampCodec(), new DecimalCodec()),
                Encoder.getAdaptiveDecimalEncoder(),
                Encoder.getAdaptiveDoubleXorEncoder(),
                new ReliableEncoder()};
        for (Encoder encoder : encoders) {
            assertSameSeries(encoder.toString(), series, Decoder.decode(encode(encoder, series)));
        }
    }

    @Test
    public void archiveIsReadWithoutDecodingIt() {
        NavigableMap<Long, BigDecimal> series = series(300);
        byte[] archive = encode(Encoder.getAdaptiveDecimalEncoder(), series);
        assertEquals(300, Decoder.getCount(archive));
        assertEquals((long) series.firstKey(), Decoder.getFirstTimestamp(archive));
        assertEquals((long) series.lastKey(), Decoder.getLastTimestamp(archive));

        // start is the first timestamp more than 100 s after the first sample and end the last one
        // more than 100 s before the last, so both bounds are real sample timestamps and subMap
        // with both ends inclusive is the expected cut.
        long start = series.higherKey(series.firstKey() + 100_000L);
        long end = series.lowerKey(series.lastKey() - 100_000L);
        byte[] cut = Decoder.filter(start, end, archive);
        assertSameSeries("filter", series.subMap(start, true, end, true), Decoder.decode(cut));
        assertEquals(start, Decoder.getFirstTimestamp(cut));

        TimeSeriesSample first = Decoder.getFirstSample(start - 1, archive, 0, archive.length);
        assertEquals(start, first.getTimestamp());
        // assertEquals on BigDecimal uses equals, so here the decoded value must keep the original
        // scale too.
        assertEquals(series.get(start), first.getValue());
        TimeSeriesSample last = Decoder.getLastSample(end + 1, archive, 0, archive.length);
        assertEquals(end, last.getTimestamp());
        assertEquals(series.get(end), last.getValue());
        assertNull(Decoder.getFirstSample(series.lastKey() + 1, archive, 0, archive.length));
        // getLastSample at the very first timestamp is null, so it returns only samples strictly
        // before its argument.
        assertNull(Decoder.getLastSample(series.firstKey(), archive, 0, archive.length));
    }

    @Test
    public void xorDoubleCutDecodesLeadingRepeatedValues() {
        NavigableMap<Long, BigDecimal> series = new TreeMap<>();
        for (int i = 0; i < 10; i++) {
            // Five samples of 1.5 and then five of 2.5, 5 s apart.
            series.put(1_445_497_200_000L + i * 5000L, BigDecimal.valueOf(i < 5 ? 1.5 : 2.5));
        }
        byte[] archive = encode(Encoder.getAdaptiveDoubleXorEncoder(), series);
        // This is the third sample (i = 2), so the cut opens with three repeated 1.5 values before
        // the change to 2.5.
        long start = 1_445_497_210_000L;
        assertSameSeries("cut", series.tailMap(start, true), Decoder.decode(Decoder.filter(start, Long.MAX_VALUE, archive)));
    }

    @Test
    public void tunedEncodersRoundTrip() {
        NavigableMap<Long, BigDecimal> series = series(1000);
        NavigableMap<Long, byte[]> bytes = new TreeMap<>();
        for (Map.Entry<Long, BigDecimal> sample : series.entrySet()) {
            bytes.put(sample.getKey(), DecimalUtil.toByteArray(sample.getValue()));
        }
        // The Tuner gets the byte series newest first.
        Tuner tuner = new Tuner(bytes.descendingMap(), 300);
        AdaptiveTimestampCodec tCodec = new AdaptiveTimestampCodec(
                tuner.getSecondsSymmetricEncoder(), tuner.getMillisSymmetricEncoder());
        LongEncoder[] signifEncoders = {tuner.getSignifAsymmEncoder(), tuner.getSignifZeroEncoder(),
                tuner.getSignifSegmentEncoder()};
        for (LongEncoder signifEncoder : signifEncoders) {
            // Only the significand encoder varies; timestamp codec and exponent encoder are the
            // same in every run.
            Encoder encoder = new Encoder(tCodec, new DecimalCodec(tuner.getExpZeroEncoder(), signifEncoder));
            assertSameSeries(signifEncoder.toString(), series, Decoder.decode(encode(encoder, series)));
        }
    }
}
