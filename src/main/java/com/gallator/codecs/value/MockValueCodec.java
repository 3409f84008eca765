/*
 * Stores each value uncompressed as its raw byte form, with a stride that grows by one bit per
 * value. Every encode, decode or skip advances the pointer by 96 + encodingLength bits, then
 * increments encodingLength. Encoder and decoder positions therefore match only when both start
 * from the same encodingLength and process the same values in order. Example: starting from 0, the
 * first three values start at bits 0, 96 and 193.
 */
package com.gallator.codecs.value;

import com.gallator.utils.DecimalUtil;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.TreeMap;

public class MockValueCodec implements ValueCodec {

    private final ValueCodecType codecType = ValueCodecType.MOCK;
    private final int BITS = 96;

    /**
     * Counts the values processed since creation or reset; the same number is the extra padding
     * added to the next stride.
     */
    long encodingLength = 0;

    public MockValueCodec() {
    }
    /**
     * Copy constructor.
     * <p>
     *
     * @param another old codec to copy
     */
    public MockValueCodec(MockValueCodec another) {
        this.encodingLength = another.encodingLength;
    }

    @Override
    public boolean encode(byte[] value, BitSet chunk, Pointer pointer) {
        Utilities.writeBits(BitSet.valueOf(value), pointer.position, chunk);
        pointer.position += BITS + encodingLength;
        ++encodingLength;
        return true;
    }

    @Override
    public boolean encode(BigDecimal value, BitSet chunk, Pointer pointer) {
        // The BigDecimal goes through DecimalUtil's byte conversion, the form that decode turns
        // back with bytesToNumber.
        final byte[] byteValue = DecimalUtil.toByteArrayWithException(value);
        return encode(byteValue, chunk, pointer);
    }

    @Override
    public boolean encode(long significand, int exponent, BitSet chunk, Pointer pointer) {
        // valueOf with the negated exponent as the scale gives significand × 10^exponent.
        final BigDecimal value = BigDecimal.valueOf(significand, -exponent);
        return encode(value, chunk, pointer);
    }



    @Override
    public boolean encode(long[] significandAndExponent, BitSet chunk, Pointer pointer) {
        return encode(significandAndExponent[0], (int) significandAndExponent[1], chunk, pointer);
    }

    @Override
    public BigDecimal decode(BitSet chunk, Pointer pointer) {
        BitSet bits = chunk.get(pointer.position, pointer.position + BITS);
        pointer.position += BITS + encodingLength;
        ++encodingLength;
        byte[] value = bits.toByteArray();
        // A Double NaN result is mapped to the shared Constants.NaN; any other result is cast to
        // BigDecimal.
        Number result = DecimalUtil.bytesToNumber(value);
        if (result.equals(Double.NaN)) {
            return Constants.NaN;
        }
        return (BigDecimal)result;
    }

    @Override
    public void skip(BitSet chunk, Pointer pointer) {
        // Advances exactly as decode does, so skipped and decoded values keep the same stride.
        pointer.position += BITS + encodingLength;
        ++encodingLength;
    }
    @Override
    public MockValueCodecState getState() {
        // Snapshots the counter; setState restores it, and with it the stride of the next value.
        return new MockValueCodecState(encodingLength);
    }

    @Override
    public void setState(ValueCodecState codecState) {
        this.encodingLength = ((MockValueCodecState)codecState).getEncodingLength();
    }

    private class MockValueCodecState implements ValueCodecState {
        long encodingLength;

        public MockValueCodecState(long encodingLength) {
            this.encodingLength = encodingLength;
        }

        public long getEncodingLength() {
            return encodingLength;
        }
    }

    @Override
    public void encodeItself(BitSet chunk, Pointer pointer) {
        codecType.encodeType(chunk, pointer);
        // Serialized as the 2-bit type, then 64 bits of encodingLength, which createCodec reads
        // back once the type has been consumed.
        Utilities.writeBits(Utilities.bitsOfLong(encodingLength), pointer.position, chunk);
        pointer.position += Long.SIZE;
    }

    @Override
    public void reset() {
        encodingLength = 0;
    }

    static MockValueCodec createCodec(BitSet codecEncoding, Pointer pointer) {
        MockValueCodec  codec = new MockValueCodec();
        BitSet bits = codecEncoding.get(pointer.position, pointer.position + Long.SIZE);
        pointer.position += Long.SIZE;
        codec.encodingLength = Utilities.longFromBits(bits);
        return codec;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MockValueCodec)) return false;
        MockValueCodec that = (MockValueCodec) obj;

        return this.encodingLength == that.encodingLength;
    }

    @Override
    public String toString() {
        return codecType.toString();
    }

    /**
     * Collects nothing; both maps are left unchanged.
     */
    @Override
    public void collectDiffs(byte[] value, TreeMap<Long, Integer> signifCounts, TreeMap<Long, Integer> expCounts) {  }
}
