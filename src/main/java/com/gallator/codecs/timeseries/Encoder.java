package com.gallator.codecs.timeseries;

import com.gallator.codecs.timestamp.AdaptiveTimestampCodec;
import com.gallator.codecs.timestamp.TimestampCodec;
import com.gallator.codecs.timestamp.TimestampCodecState;
import com.gallator.codecs.value.DecimalCodec;
import com.gallator.codecs.value.ValueCodec;
import com.gallator.codecs.value.ValueCodecState;
import com.gallator.codecs.value.XorDoubleCodec;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Stateful encoder of time series samples.
 *
 */
public class Encoder {
    TimestampCodec tCodec;
    ValueCodec vCodec;
    EncoderType encoderType;

    /**
     * The chunk is reused across segments: stop() clears it back to the codec header after each
     * one.
     */
    BitSet chunk = new BitSet();
    Pointer pointer = new Pointer();
    /**
     * Bit position just after the codec description, where samples begin.
     */
    int seriesStartPosition;

    long counter = 0;
    /**
     * Header.MOCK_TIMESTAMP until the first successful encode.
     */
    long firstTimestamp = Header.MOCK_TIMESTAMP;
    long lastTimestamp = Header.MOCK_TIMESTAMP;
    boolean isFirstCall = true;

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public long getCount() {
        return counter;
    }

    public Encoder() {
    }

    /**
     * Creates new encoder with specified value codec and adaptive {@link com.gallator.codecs.timestamp.TimestampCodec}.
     * Codec parameters remain in the start point within chunk.
     *
     * @param vCodec {@link com.gallator.codecs.value.ValueCodec} to encode value part of the record.
     */
    public Encoder(ValueCodec vCodec) {
        this(new AdaptiveTimestampCodec(), vCodec);
    }

    /**
     * Creates new encoder with specified TimestampCodec and ValueCodec.
     * Codec parameters remain in the start point within chunk.
     *
     * @param tCodec - initial {@link com.gallator.codecs.timestamp.TimestampCodec} for timestamp encoding.
     * @param vCodec - initial {@link com.gallator.codecs.value.ValueCodec} for value encoding.
     */
    public Encoder(TimestampCodec tCodec, ValueCodec vCodec) {
        // The custom type makes the codec parameters part of the header.
        encoderType = EncoderType.CUSTOM_ENCODER;
        this.tCodec = tCodec;
        this.vCodec = vCodec;
        // Count and timestamp bytes 1 to 20 stay zero until stop() fills them in.
        Utilities.writeBits(BitSet.valueOf(new byte[] {Header.VERSION_NUMBER}), 8 * Header.VERSION_BYTE_START, chunk);
        // The codec description starts after the 21-byte fixed header.
        pointer.position = 8 * Header.CODEC_SERIALIZATION_BYTE_START;
        encodeItself(chunk, pointer);
        seriesStartPosition = pointer.position;
    }

    /**
     * Encodes a map of timestamp-record pairs in descending order, starting with the point with the latest timestamp.
     * In case of successful operation it puts the sub-chunk with the records into the encoded chunk.
     * In case if encoder can't fit the chunk to the buffer it returns false.
     *
     * @param records a map with timestamp-record pairs.
     * @return result of the operation.
     */
    @Deprecated
    public boolean encode(NavigableMap<Long, byte[]> records) {
        // Null or empty input writes nothing and counts as success.
        if (records == null || records.isEmpty()) return true;
        final int initialPosition = pointer.position;
        final TimestampCodecState tCodecState = new TimestampCodecState();
        tCodec.getState(tCodecState);
        final ValueCodecState dCodecState = vCodec.getState();
        // Entries are written from the highest timestamp down, so "first" and "last" below follow
        // that order.
        for (Map.Entry<Long, byte[]> record : records.descendingMap().entrySet()) {
            tCodec.encode(record.getKey(), chunk, pointer);
            if (!vCodec.encode(record.getValue(), chunk, pointer)) {
                // On failure, the bits written by this call are cleared and the pointer and codec
                // states are restored. A map that fails partway leaves the chunk as it was before
                // the call.
                chunk.clear(initialPosition, pointer.position);
                pointer.position = initialPosition;
                tCodec.setState(tCodecState);
                vCodec.setState(dCodecState);
                return false;
            }
        }
        counter += records.size();
        if (isFirstCall) {
            // lastKey() is the highest timestamp, which is the first one written.
            firstTimestamp = records.lastKey();
            isFirstCall = false;
        }
        // firstKey() is the lowest timestamp, which is the last one written.
        lastTimestamp = records.firstKey();
        return true;
    }

    /**
     * Encodes a timestamp-value pair and puts the sub-chunk with the records into the encoded chunk.
     * In case if encoder can't fit the chunk to the buffer it returns false.
     *
     * @param timestamp a timestamp of the record
     * @param value     a value of the record.
     * @return result of the operation.
     */
    @Deprecated
    public boolean encode(long timestamp, byte[] value) {
        // Only the value codec reports failure. On failure, the timestamp bits already written are
        // rolled back together with it.
        final int initialPosition = pointer.position;
        final TimestampCodecState tCodecState = new TimestampCodecState();
        tCodec.getState(tCodecState);
        final ValueCodecState dCodecState = vCodec.getState();
        tCodec.encode(timestamp, chunk, pointer);
        if (!vCodec.encode(value, chunk, pointer)) {
            chunk.clear(initialPosition, pointer.position);
            pointer.position = initialPosition;
            tCodec.setState(tCodecState);
            vCodec.setState(dCodecState);
            return false;
        }
        counter += 1;
        if (isFirstCall) {
            firstTimestamp = timestamp;
            isFirstCall = false;
        }
        lastTimestamp = timestamp;
        return true;
    }

    /**
     * Encodes a timestamp-value pair and puts the sub-chunk with the records into the encoded chunk.
     * In case if encoder can't fit the chunk to the buffer it returns false.
     *
     * @param timestamp a timestamp of the record
     * @param value     a value of the record.
     * @return result of the operation.
     */
    @Deprecated
    public boolean encode(long timestamp, BigDecimal value) {
        // Same rollback as encode(long, byte[]).
        final int initialPosition = pointer.position;
        final TimestampCodecState tCodecState = new TimestampCodecState();
        tCodec.getState(tCodecState);
        final ValueCodecState dCodecState = vCodec.getState();
        tCodec.encode(timestamp, chunk, pointer);
        if (!vCodec.encode(value, chunk, pointer)) {
            chunk.clear(initialPosition, pointer.position);
            pointer.position = initialPosition;
            tCodec.setState(tCodecState);
            vCodec.setState(dCodecState);
            return false;
        }
        counter += 1;
        if (isFirstCall) {
            firstTimestamp = timestamp;
            isFirstCall = false;
        }
        lastTimestamp = timestamp;
        return true;
    }

    /**
     * Encodes a timestamp-value pair and puts the sub-chunk with the records into the encoded chunk.
     * In case if encoder can't fit the chunk to the buffer it returns false.
     *
     * @param timestamp              a timestamp of the record
     * @param significandAndExponent significand and exponent of the record value.
     * @return result of the operation.
     */
    @Deprecated
    public boolean encode(long timestamp, long[] significandAndExponent) {
        // Same rollback as encode(long, byte[]).
        final int initialPosition = pointer.position;
        final TimestampCodecState tCodecState = new TimestampCodecState();
        tCodec.getState(tCodecState);
        final ValueCodecState dCodecState = vCodec.getState();
        tCodec.encode(timestamp, chunk, pointer);
        if (!vCodec.encode(significandAndExponent, chunk, pointer)) {
            chunk.clear(initialPosition, pointer.position);
            pointer.position = initialPosition;
            tCodec.setState(tCodecState);
            vCodec.setState(dCodecState);
            return false;
        }
        counter += 1;
        if (isFirstCall) {
            firstTimestamp = timestamp;
            isFirstCall = false;
        }
        lastTimestamp = timestamp;
        return true;
    }

    /**
     * Encodes a timestamp-value pair and puts the sub-chunk with the records into the encoded chunk.
     * In case if encoder can't fit the chunk to the buffer it returns false.
     *
     * @param timestamp   a timestamp of the record
     * @param significand a significand of the record value.
     * @param exponent    an exponent of the record value.
     * @return result of the operation.
     */
    public boolean encode(long timestamp, long significand, int exponent) {
        // Same rollback as encode(long, byte[]); on failure the encoder state is unchanged.
        final int initialPosition = pointer.position;
        final TimestampCodecState tCodecState = new TimestampCodecState();
        tCodec.getState(tCodecState);
        final ValueCodecState dCodecState = vCodec.getState();
        tCodec.encode(timestamp, chunk, pointer);
        if (!vCodec.encode(significand, exponent, chunk, pointer)) {
            chunk.clear(initialPosition, pointer.position);
            pointer.position = initialPosition;
            tCodec.setState(tCodecState);
            vCodec.setState(dCodecState);
            return false;
        }
        counter += 1;
        if (isFirstCall) {
            firstTimestamp = timestamp;
            isFirstCall = false;
        }
        lastTimestamp = timestamp;
        return true;
    }

    /**
     * @return actual byte size of encoder.
     */
    public int byteSize() {
        // The +1 counts the end-marker bit that stop() adds. Example: position 170 gives 171 bits,
        // which is 22 bytes.
        return (int) Math.ceil((pointer.position + 1) / 8.0);
    }

    /**
     * @return actual size of the series chunk.
     */
    public int seriesBitSize() {
        return pointer.position - seriesStartPosition;
    }

    /**
     * Returns average amount of bit per time series record.
     *
     * @return average amount of bit per time series record.
     */
    public double bitsPerRecord() {
        // With no samples this is 0.0 / 0, which gives NaN.
        return (double) seriesBitSize() / counter;
    }

    /**
     * Produces the finished segment and resets the encoder for the next one, keeping the codec
     * description bits.
     */
    public byte[] stop() {
        byte[] result;
        // The end-marker bit; the increment makes the clear below cover it too.
        chunk.set(pointer.position++);
        // Count goes at byte 1, first timestamp at byte 5, last timestamp at byte 13.
        Utilities.writeBits(Utilities.bitsOfLong(counter), 8 * Header.COUNT_BYTE_START, chunk);
        Utilities.writeBits(Utilities.bitsOfLong(firstTimestamp), 8 * Header.FIRST_TIMESTAMP_BYTE_START, chunk);
        Utilities.writeBits(Utilities.bitsOfLong(lastTimestamp), 8 * Header.LAST_TIMESTAMP_BYTE_START, chunk);
        result = chunk.toByteArray();
        // The version byte and the codec description between bit 168 and seriesStartPosition are
        // kept for the next segment.
        chunk.clear(8 * Header.COUNT_BYTE_START, 8 * Header.CODEC_SERIALIZATION_BYTE_START);
        chunk.clear(seriesStartPosition, pointer.position);
        pointer.position = seriesStartPosition;
        counter = 0;
        firstTimestamp = Header.MOCK_TIMESTAMP;
        lastTimestamp = Header.MOCK_TIMESTAMP;
        isFirstCall = true;
        // Codecs go back to their initial state, so the next segment matches the kept codec
        // description.
        tCodec.reset();
        vCodec.reset();
        return result;
    }

    /**
     * The type bit is always written; codec parameters are written only for the custom type.
     */
    public void encodeItself(BitSet chunk, Pointer pointer) {
        encoderType.encodeType(chunk, pointer);
        if (encoderType.shouldEncodeTimestampAndValueCodecs()) {
            tCodec.encodeItself(chunk, pointer);
            vCodec.encodeItself(chunk, pointer);
        }
    }

    @Override
    public String toString() {
        return "Encoder uses \n" +
            "TimestampCodec: " + tCodec.toString() + "\n" +
            "ValueCodec: " + vCodec.toString();
    }

    public int headerByteSize() {
        // Rounds down; for example, 206 bits gives 25, and the partly used 26th byte is shared
        // with the first sample.
        return seriesStartPosition / 8;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the codecs are compared, not the encoded content.
        if (obj == null || !(obj instanceof Encoder)) {
            return false;
        }
        final Encoder that = (Encoder) obj;
        return this.tCodec.equals(that.tCodec) && this.vCodec.equals(that.vCodec);
    }

    /**
     * Creates an encoder with adaptive timestamp codec and XOR encoding of double values.
     *
     * @return a specified encoder.
     */
    public static Encoder getAdaptiveDoubleXorEncoder() {
        TimestampCodec tCodec = new AdaptiveTimestampCodec();
        ValueCodec vCodec = new XorDoubleCodec();
        return new Encoder(tCodec, vCodec);
    }

    /**
     * Creates an encoder with adaptive timestamp codec and decimal value codec.
     *
     * @return a specified encoder.
     */
    public static Encoder getAdaptiveDecimalEncoder() {
        TimestampCodec tCodec = new AdaptiveTimestampCodec();
        ValueCodec vCodec = new DecimalCodec();
        return new Encoder(tCodec, vCodec);
    }

}
