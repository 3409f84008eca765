/*
 * Writes a long into a shared BitSet at the position held by a Pointer: a sign bit, then the bit
 * length of its magnitude in a self-delimiting form, then the magnitude itself. encode, decode and
 * skip all advance the same Pointer, so values are read back in the order they were written, and
 * skip must consume exactly the bits decode would. The encoder holds no per-value state, so any
 * two instances compare equal.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.BitSet;

import static com.gallator.utils.Utilities.encodeSignum;
import static com.gallator.utils.Utilities.intFromBits;
import static com.gallator.utils.Utilities.longFromBits;
import static com.gallator.utils.Utilities.writeBits;
import static java.lang.Math.abs;

public class TwoPrefixEncoder implements LongEncoder {

    final LongEncoderType encoderType = LongEncoderType.TWO_PREFIX;

    @Override
    public void encode(long number, BitSet data, Pointer ptr) {
        encodeSignum(number, data, ptr);

        // For 5 the magnitude 101 has length 3, and 3 is 11 in two bits, so the output is the sign
        // bit, two clear bits and a set bit, the two length bits, then three magnitude bits: nine
        // bits in all.
        BitSet numberBits = BitSet.valueOf(new long[]{abs(number)});
        int length = numberBits.length();
        BitSet lengthBits = BitSet.valueOf(new long[]{length});

        // Leaves one clear bit per bit of the length field, then sets a bit, so a reader can count
        // the zeros to learn the field's width.
        ptr.position += lengthBits.length();
        data.set(ptr.position++);
        writeBits(lengthBits, ptr.position, data);
        ptr.position += lengthBits.length();

        writeBits(numberBits, ptr.position, data);
        ptr.position += length;
    }

    @Override
    public long decode(BitSet data, Pointer ptr) {
        int sign = data.get(ptr.position++) ? -1 : 1;
        int startPosition = ptr.position;
        // The number of clear bits before the next set bit is the width of the length field that
        // encode wrote.
        int endPosition = data.nextSetBit(ptr.position);
        int numOfBits = endPosition - startPosition;
        ptr.position = endPosition + 1;

        int numberOfBitsInEncodedNumber = intFromBits(data.get(ptr.position, ptr.position + numOfBits));
        ptr.position += numOfBits;
        long number = sign * longFromBits(data.get(ptr.position, ptr.position + numberOfBitsInEncodedNumber));

        ptr.position += numberOfBitsInEncodedNumber;
        return number;
    }

    @Override
    public void skip(BitSet data, Pointer ptr) {
        ptr.position++;
        int startPosition = ptr.position;
        int endPosition = data.nextSetBit(ptr.position);
        int numOfBits = endPosition - startPosition;
        ptr.position = endPosition + 1;
        int numberOfBitsInEncodedNumber = intFromBits(data.get(ptr.position, ptr.position + numOfBits));
        ptr.position += numOfBits;
        ptr.position += numberOfBitsInEncodedNumber;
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
        return "TwoPrefixEncoder";
    }

    public static TwoPrefixEncoder createEncoder() {
        return new TwoPrefixEncoder();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj != null && obj instanceof TwoPrefixEncoder);
    }
}
