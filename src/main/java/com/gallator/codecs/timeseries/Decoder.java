package com.gallator.codecs.timeseries;

import com.gallator.codecs.timestamp.TimestampCodec;
import com.gallator.codecs.timestamp.TimestampCodecState;
import com.gallator.codecs.value.ValueCodec;
import com.gallator.codecs.value.ValueCodecState;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Common methods to decode and filter series for all encoders implementations
 */
public class Decoder {

    /**
     * Creates Time Series map from the specified archive.
     * @param archive encoded Time Series segment
     * @return  Time Series map
     */
    public static NavigableMap<Long, BigDecimal> decode(byte[] archive) {
        // The archive must hold at least the 21-byte fixed header and a version byte of 0, or an
        // IllegalArgumentException is thrown.
        checkArchive(archive);
        // BitSet.valueOf is little-endian, so bit 8 is the lowest bit of byte 1, where the count
        // field starts.
        final BitSet chunk = BitSet.valueOf(archive);
        final Pointer ptr = new Pointer();
        final BitSet countBits = chunk.get(8, 64);
        final int seriesLength = Utilities.intFromBits(countBits);
        // Skips the fixed header (1 version + 4 count + 8 first timestamp + 8 last timestamp = 21
        // bytes); the codec description starts at bit 168.
        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        // Encoder type, timestamp codec and value codec are read in the order Encoder.encodeItself
        // writes them, and each read moves ptr forward.
        final EncoderType encoderType = EncoderType.readEncoderType(chunk, ptr);
        final TimestampCodec tCodec = encoderType.getTimestampCodec(chunk, ptr);
        final ValueCodec vCodec = encoderType.getValueCodec(chunk, ptr);
        final NavigableMap<Long, BigDecimal> series = new TreeMap<>();
        // Samples are stored as timestamp then value, interleaved, and both codecs carry state
        // from sample to sample, so they can only be decoded in order.
        for (int i = 0; i < seriesLength; i++) {
            final Long timestamp = tCodec.decode(chunk, ptr);
            final BigDecimal value = vCodec.decode(chunk, ptr);
            // A repeated timestamp keeps the value decoded last.
            series.put(timestamp, value);
        }

        return series;
    }

    /**
     * Fills the caller's map instead of creating one; existing entries with equal timestamps are
     * overwritten.
     */
    public static void decode(byte[] archive, Map<Long, Number> series) {
        checkArchive(archive);
        final BitSet chunk = BitSet.valueOf(archive);
        final Pointer ptr = new Pointer();
        final BitSet countBits = chunk.get(8, 64);
        final int seriesLength = Utilities.intFromBits(countBits);
        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        final EncoderType encoderType = EncoderType.readEncoderType(chunk, ptr);
        final TimestampCodec tCodec = encoderType.getTimestampCodec(chunk, ptr);
        final ValueCodec vCodec = encoderType.getValueCodec(chunk, ptr);
        for (int i = 0; i < seriesLength; i++) {
            final Long timestamp = tCodec.decode(chunk, ptr);
            final BigDecimal value = vCodec.decode(chunk, ptr);
            series.put(timestamp, value);
        }
    }

    public static void decode(byte[] archive, int offset, int length, Map<Long, Number> series) {
        checkArchive(archive, offset);
        // The wrapped buffer makes bit 0 of the BitSet the first bit of archive[offset], so all
        // header positions below stay relative to offset.
        final BitSet chunk = BitSet.valueOf(ByteBuffer.wrap(archive, offset, length));
        final Pointer ptr = new Pointer();
        final BitSet countBits = chunk.get(8, 64);
        final int seriesLength = Utilities.intFromBits(countBits);
        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        final EncoderType encoderType = EncoderType.readEncoderType(chunk, ptr);
        final TimestampCodec tCodec = encoderType.getTimestampCodec(chunk, ptr);
        final ValueCodec vCodec = encoderType.getValueCodec(chunk, ptr);
        for (int i = 0; i < seriesLength; i++) {
            final Long timestamp = tCodec.decode(chunk, ptr);
            final BigDecimal value = vCodec.decode(chunk, ptr);
            series.put(timestamp, value);
        }
    }


    /**
     * Returns an amount of samples stored in the specified archive. O(1) complexity.
     *
     * @param archive encoded Time Series segment
     * @return an amount of samples.
     */
    public static int getCount(byte[] archive) {
        // The 4-byte count field is cast to int.
        return (int) getLong(archive, Header.COUNT_BYTE_START, Header.COUNT_BYTE_SIZE);
    }

    /**
     * Returns an amount of samples stored in the specified archive. O(1) complexity.
     *
     * @param archive encoded Time Series segment
     * @param offset  to skip first bytes in the archive
     * @return an amount of samples.
     */
    public static int getCount(byte[] archive, int offset) {
        return (int) getLong(archive, offset + Header.COUNT_BYTE_START, Header.COUNT_BYTE_SIZE);
    }

    /**
     * Returns a timestamp of the first series sample.
     * O(1) complexity.
     *
     * @param archive encoded Time Series segment
     * @return a timestamp of the first sample.
     */
    public static long getFirstTimestamp(byte[] archive) {
        return getLong(archive, Header.FIRST_TIMESTAMP_BYTE_START, Header.FIRST_TIMESTAMP_BYTE_SIZE);
    }

    /**
     * Returns a timestamp of the first series sample.
     * O(1) complexity.
     *
     * @param archive encoded Time Series segment
     * @param offset  to skip first bytes in the archive
     * @return a timestamp of the first sample.
     */
    public static long getFirstTimestamp(byte[] archive, int offset) {
        return getLong(archive, offset + Header.FIRST_TIMESTAMP_BYTE_START, Header.FIRST_TIMESTAMP_BYTE_SIZE);
    }

    /**
     * Returns a timestamp of the last series sample.
     * O(1) complexity.
     *
     * @param archive encoded Time Series segment
     * @return a timestamp of the last sample.
     */
    public static long getLastTimestamp(byte[] archive) {
        return getLong(archive, Header.LAST_TIMESTAMP_BYTE_START, Header.LAST_TIMESTAMP_BYTE_SIZE);
    }

    /**
     * Returns a timestamp of the last series sample.
     * O(1) complexity.
     *
     * @param archive encoded Time Series segment
     * @param offset  to skip first bytes in the archive
     * @return a timestamp of the last sample.
     */
    public static long getLastTimestamp(byte[] archive, int offset) {
        return getLong(archive, offset + Header.LAST_TIMESTAMP_BYTE_START, Header.LAST_TIMESTAMP_BYTE_SIZE);
    }

    /**
     * Reads a little-endian field of numOfBytes bytes at byte index firstByte. Arrays.copyOfRange
     * pads with zero bytes past the end of the array.
     */
    private static long getLong(byte[] archive, int firstByte, int numOfBytes) {
        final BitSet bits = BitSet.valueOf(Arrays.copyOfRange(archive,
            firstByte,
            firstByte + numOfBytes));
        return Utilities.longFromBits(bits);
    }

    /**
     * Returns sub-segment of the time series containing the samples
     * with timestamps from startTime to endTime inclusive.
     *
     * @param startTime lowest timestamp of the sample to be included.
     * @param endTime   greatest timestamp of the sample to be included.
     * @param archive   encoded Time Series segment
     * @return encoded segment with the samples which lie into the given range of time.
     */
    @SuppressWarnings("ConstantConditions")
    public static byte[] filter(long startTime, long endTime, byte[] archive) {

        checkArchive(archive);
        final int seriesLength = getCount(archive);
        final BitSet chunk = BitSet.valueOf(archive);
        final Pointer ptr = new Pointer();
        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        EncoderType encoderType = EncoderType.readEncoderType(chunk, ptr);
        TimestampCodec tCodec = encoderType.getTimestampCodec(chunk, ptr);
        ValueCodec vCodec = encoderType.getValueCodec(chunk, ptr);
        final int seriesStartPosition = ptr.position;
        // An empty series, or a range that misses the header's [first, last] span, returns an
        // empty series that keeps the original codec description.
        if (seriesLength == 0 || startTime > getLastTimestamp(archive) || endTime < getFirstTimestamp(archive)) {
            return makeEmptySeries(chunk, seriesStartPosition);
        }
        int counter = 0;
        final TimestampCodecState tCodecState = new TimestampCodecState();
        ValueCodecState vCodecState;
        // firstIndex always holds the bit position just before the sample being examined, so it
        // ends up at the start of the first sample in range.
        int firstIndex = ptr.position;
        long firstTimestamp;

        // Advance series to the starting position
        do {
            // Codec states are saved before each sample is decoded. The copied bits can only be
            // decoded from the state that came just before the first copied sample.
            tCodec.getState(tCodecState);
            vCodecState = vCodec.getState();
            firstTimestamp = tCodec.decode(chunk, ptr);
            vCodec.decode(chunk, ptr);

            // Samples before startTime are skipped; counter counts them.
            if (firstTimestamp >= startTime) break;
            counter++;
            firstIndex = ptr.position;
        } while (counter < seriesLength);

        // Either every sample is before startTime, or the first one at or after it is already past
        // endTime; in both cases nothing is in range.
        if (counter == seriesLength || firstTimestamp > endTime) {
            return makeEmptySeries(chunk, seriesStartPosition);
        }


        // beforeFirstElement is the index of the first sample in range, and counter now points one
        // past it.
        final int beforeFirstElement = counter++;
        long lastTimestamp = firstTimestamp;
        // lastIndex is the bit position just after the last sample accepted so far.
        int lastIndex = ptr.position;

        // Advance series to the ending position
        while (counter < seriesLength) {
            final long timestamp = tCodec.decode(chunk, ptr);
            // Only bit positions are needed here, so values are skipped rather than decoded. The
            // codec states are restored from the saved copies below anyway.
            vCodec.skip(chunk, ptr);

            if (timestamp > endTime) break;
            counter++;
            lastTimestamp = timestamp;
            lastIndex = ptr.position;
        }
        // Same end-marker bit that Encoder.stop writes after the last sample. BitSet.toByteArray
        // stops at the highest set bit, so without it trailing zero bits of the last sample would
        // be lost.
        chunk.set(lastIndex);
        final BitSet subSeries = chunk.get(firstIndex, lastIndex + 1);
        // The same BitSet is reused to build the output; the sample bits were already copied into
        // subSeries.
        chunk.clear();

        Utilities.writeBits(BitSet.valueOf(new byte[] {Header.VERSION_NUMBER}), 8 * Header.VERSION_BYTE_START, chunk);

        // Example: samples 2 to 4 in range give beforeFirstElement = 2 and counter = 5, so the
        // count is 3.
        final BitSet countBits = Utilities.bitsOfInt(counter - beforeFirstElement);
        Utilities.writeBits(countBits, 8 * Header.COUNT_BYTE_START, chunk);

        // The first timestamp goes at bit 40 (byte 5) and the last at bit 104 (byte 13), as in
        // Header.
        Utilities.writeBits(Utilities.bitsOfLong(firstTimestamp), 8 * Header.FIRST_TIMESTAMP_BYTE_START, chunk);

        Utilities.writeBits(Utilities.bitsOfLong(lastTimestamp), 8 * Header.LAST_TIMESTAMP_BYTE_START, chunk);

        // Get encoders to the state in which they started first series
        tCodec.setState(tCodecState);
        // The codec description written next must describe this saved state, not the codecs'
        // initial state.
        vCodec.setState(vCodecState);

        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        // The custom type is forced so that codec parameters are always serialized. The default
        // type carries none and would decode with codecs in their default state.
        encoderType = EncoderType.CUSTOM_ENCODER;
        encoderType.encodeType(chunk, ptr);
        if (encoderType.shouldEncodeTimestampAndValueCodecs()) {
            tCodec.encodeItself(chunk, ptr);
            vCodec.encodeItself(chunk, ptr);
        }

        // Appends subSeries to the time series head
        Utilities.writeBits(subSeries, ptr.position, chunk);
        // The new header can differ in length from the original one, so the sample bits start at a
        // different position than in the source archive.
        return chunk.toByteArray();
    }

    /**
     * Returns sub-segment of the time series containing the samples
     * with timestamps from startTime to endTime inclusive.
     *
     * @param startTime lowest timestamp of the sample to be included.
     * @param endTime   greatest timestamp of the sample to be included.
     * @param archive   encoded Time Series segment
     * @param offset    to skip first bytes in the archive
     * @param length    of the series
     * @return encoded segment with the samples which lie into the given range of time.
     */
    @SuppressWarnings("ConstantConditions")
    public static byte[] filter(long startTime, long endTime, byte[] archive, int offset, int length) {

        // Same as filter(long, long, byte[]), with every position relative to archive[offset].
        checkArchive(archive, offset);
        final int seriesLength = getCount(archive, offset);
        // Only length bytes starting at offset are read.
        final BitSet chunk = BitSet.valueOf(ByteBuffer.wrap(archive, offset, length));
        final Pointer ptr = new Pointer();
        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        EncoderType encoderType = EncoderType.readEncoderType(chunk, ptr);
        TimestampCodec tCodec = encoderType.getTimestampCodec(chunk, ptr);
        ValueCodec vCodec = encoderType.getValueCodec(chunk, ptr);
        final int seriesStartPosition = ptr.position;
        if (seriesLength == 0 || startTime > getLastTimestamp(archive, offset) ||
            endTime < getFirstTimestamp(archive, offset)) {
            return makeEmptySeries(chunk, seriesStartPosition);
        }
        int counter = 0;
        final TimestampCodecState tCodecState = new TimestampCodecState();
        ValueCodecState vCodecState;
        int firstIndex = ptr.position;
        long firstTimestamp;

        // Advance series to the starting position
        do {
            tCodec.getState(tCodecState);
            vCodecState = vCodec.getState();
            firstTimestamp = tCodec.decode(chunk, ptr);
            vCodec.decode(chunk, ptr);

            if (firstTimestamp >= startTime) break;
            counter++;
            firstIndex = ptr.position;
        } while (counter < seriesLength);

        if (counter == seriesLength || firstTimestamp > endTime) {
            return makeEmptySeries(chunk, seriesStartPosition);
        }


        final int beforeFirstElement = counter++;
        long lastTimestamp = firstTimestamp;
        int lastIndex = ptr.position;

        // Advance series to the ending position
        while (counter < seriesLength) {
            final long timestamp = tCodec.decode(chunk, ptr);
            vCodec.skip(chunk, ptr);

            if (timestamp > endTime) break;
            counter++;
            lastTimestamp = timestamp;
            lastIndex = ptr.position;
        }
        chunk.set(lastIndex);
        final BitSet subSeries = chunk.get(firstIndex, lastIndex + 1);
        chunk.clear();

        Utilities.writeBits(BitSet.valueOf(new byte[] {Header.VERSION_NUMBER}), 8 * Header.VERSION_BYTE_START, chunk);

        final BitSet countBits = Utilities.bitsOfInt(counter - beforeFirstElement);
        Utilities.writeBits(countBits, 8 * Header.COUNT_BYTE_START, chunk);

        Utilities.writeBits(Utilities.bitsOfLong(firstTimestamp), 8 * Header.FIRST_TIMESTAMP_BYTE_START, chunk);

        Utilities.writeBits(Utilities.bitsOfLong(lastTimestamp), 8 * Header.LAST_TIMESTAMP_BYTE_START, chunk);

        // Get encoders to the state in which they started first series
        tCodec.setState(tCodecState);
        vCodec.setState(vCodecState);

        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        encoderType = EncoderType.CUSTOM_ENCODER;
        encoderType.encodeType(chunk, ptr);
        if (encoderType.shouldEncodeTimestampAndValueCodecs()) {
            tCodec.encodeItself(chunk, ptr);
            vCodec.encodeItself(chunk, ptr);
        }

        // Appends subSeries to the time series head
        Utilities.writeBits(subSeries, ptr.position, chunk);
        return chunk.toByteArray();
    }

    /**
     * Returns the first sample with the timestamp equal to or greater than the lower bound timestamp.
     *
     * @param timestampLowerBound lower bound of the timestamp.
     * @param archive             encoded Time Series segment.
     * @return first sample which lies into the given range of time.
     */
    public static TimeSeriesSample getFirstSample(long timestampLowerBound, byte[] archive, int offset, int length) {
        checkArchive(archive, offset);
        final int seriesLength = getCount(archive, offset);
        // Returns null when there are no samples or every sample is earlier than the bound.
        if (seriesLength == 0 || timestampLowerBound > getLastTimestamp(archive, offset)) {
            return null;
        }

        final BitSet chunk = BitSet.valueOf(ByteBuffer.wrap(archive, offset, length));
        final Pointer ptr = new Pointer();
        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;

        EncoderType encoderType = EncoderType.readEncoderType(chunk, ptr);
        TimestampCodec tCodec = encoderType.getTimestampCodec(chunk, ptr);
        ValueCodec vCodec = encoderType.getValueCodec(chunk, ptr);

        long timestamp;
        BigDecimal value;

        // The loop has no count limit. It ends because the header's last timestamp is at least the
        // bound.
        do {
            timestamp = tCodec.decode(chunk, ptr);
            value = vCodec.decode(chunk, ptr);
        } while (timestamp < timestampLowerBound);
        return new TimeSeriesSample(timestamp, value);
    }

    /**
     * Returns the last sample with the timestamp lesser then timestamp upper bound.
     *
     * @param timestampStrictUpperBound upper bound of the timestamp.
     * @param archive                   encoded Time Series segment.
     * @return last sample which lies into the given range of time.
     */
    public static TimeSeriesSample getLastSample(long timestampStrictUpperBound, byte[] archive, int offset,
                                                 int length) {
        checkArchive(archive, offset);
        final int seriesLength = getCount(archive, offset);
        // Returns null when there are no samples or even the first one is not below the bound.
        if (seriesLength == 0 || getFirstTimestamp(archive, offset) >= timestampStrictUpperBound) {
            return null;
        }

        final BitSet chunk = BitSet.valueOf(ByteBuffer.wrap(archive, offset, length));
        final Pointer ptr = new Pointer();
        ptr.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;

        EncoderType encoderType = EncoderType.readEncoderType(chunk, ptr);
        TimestampCodec tCodec = encoderType.getTimestampCodec(chunk, ptr);
        ValueCodec vCodec = encoderType.getValueCodec(chunk, ptr);

        long timestamp = 0;
        BigDecimal value = null;
        // The sample's value is decoded only when its timestamp is accepted. Past the bound the
        // codec state no longer matters.
        for (int counter = 0; counter < seriesLength; counter++) {
            final long nextTimestamp = tCodec.decode(chunk, ptr);
            if (nextTimestamp >= timestampStrictUpperBound) {
                break;
            }
            timestamp = nextTimestamp;
            value = vCodec.decode(chunk, ptr);
        }

        return new TimeSeriesSample(timestamp, value);
    }

    private static void checkArchive(byte[] archive) {
        checkArchive(archive, 0);
    }

    private static void checkArchive(byte[] archive, int offset) {
        // Requires 21 bytes from offset, since CODEC_SERIALIZATION_BYTE_START is 21.
        if (archive == null || archive.length < offset + Header.CODEC_SERIALIZATION_BYTE_START) {
            throw new IllegalArgumentException(
                "Decoder can't decompress provided archive - it is null or too small to be valid.");
        }
        final long version = getLong(archive, offset + Header.VERSION_BYTE_START, Header.VERSION_BYTE_SIZE);
        if (version != Header.VERSION_NUMBER) {
            throw new IllegalArgumentException(
                "Decoder can't decompress provided archive - versions of the " + "archive and the decoder are different.");
        }
    }

    /**
     * Keeps the version byte and the codec description, drops all samples, and writes count 0 with
     * both timestamps set to MOCK_TIMESTAMP.
     */
    private static byte[] makeEmptySeries(BitSet chunk, int seriesStartPosition) {
        // Removes the sample bits; the end marker goes right after the codec description.
        chunk.clear(seriesStartPosition, chunk.length());
        chunk.set(seriesStartPosition);
        // Clears bits 8 to 167, which zeroes the count and clears both timestamp fields before
        // they are rewritten.
        chunk.clear(8 * Header.COUNT_BYTE_START, 8 * Header.CODEC_SERIALIZATION_BYTE_START);
        Utilities.writeBits(Utilities.bitsOfLong(Header.MOCK_TIMESTAMP), 8 * Header.FIRST_TIMESTAMP_BYTE_START, chunk);
        Utilities.writeBits(Utilities.bitsOfLong(Header.MOCK_TIMESTAMP), 8 * Header.LAST_TIMESTAMP_BYTE_START, chunk);
        return chunk.toByteArray();
    }
}
