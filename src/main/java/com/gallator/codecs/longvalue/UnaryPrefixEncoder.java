/*
 * Writes a long as a sign bit, then a run of clear bits as long as the magnitude's bit length
 * closed by a set bit, then the magnitude bits, advancing a shared Pointer. decode and skip read
 * the same layout, so skip must land exactly where decode would.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.BitSet;

import static com.gallator.utils.Utilities.encodeSignum;
import static com.gallator.utils.Utilities.longFromBits;
import static com.gallator.utils.Utilities.writeBits;
import static java.lang.Math.abs;

public class UnaryPrefixEncoder implements LongEncoder {

    final LongEncoderType encoderType = LongEncoderType.UNARY_PREFIX;

    @Override
    public void encode(long number, BitSet data, Pointer ptr) {
        encodeSignum(number, data, ptr);
        BitSet numberBits = BitSet.valueOf(new long[]{abs(number)});
        // For 5 (101) this gives the sign bit, three clear bits, a set bit, then 101: eight bits.
        // Zero writes only the sign bit and the set bit.
        ptr.position += numberBits.length();
        data.set(ptr.position++);
        writeBits(numberBits, ptr.position, data);
        ptr.position += numberBits.length();
    }

    @Override
    public long decode(BitSet data, Pointer ptr) {
        int sign = data.get(ptr.position++) ? -1 : 1;
        int startPosition = ptr.position;
        int endPosition = data.nextSetBit(ptr.position);
        int numOfBits = endPosition - startPosition;
        ptr.position = endPosition + 1;
        long number = sign * longFromBits(data.get(ptr.position, ptr.position + numOfBits));
        ptr.position += numOfBits;
        return number;
    }

    @Override
    public void skip(BitSet data, Pointer ptr) {
        ptr.position++;
        int startPosition = ptr.position;
        int endPosition = data.nextSetBit(ptr.position);
        // Equals endPosition + 1 + (endPosition - startPosition), i.e. past the set bit and then
        // as many magnitude bits as there were zeros; with start 10 and end 13 it gives 17.
        ptr.position = (endPosition << 1) + 1 - startPosition;

    }

    @Override
    public void encodeItself(BitSet chunk, Pointer ptr) {
        encoderType.encodeType(chunk, ptr);
    }

    @Override
    public LongEncoderType getType() {
        return encoderType;
    }

    @Override
    public String toString() {
        return "UnaryPrefixEncoder";
    }

    public static LongEncoder createEncoder() {
        return new UnaryPrefixEncoder();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj != null && obj instanceof UnaryPrefixEncoder);
    }
}
