/*
 * Encodes longs as a sign flag, a unary-coded range index and an offset within that range, where
 * the ranges are consecutive and sized by the powers of two given in bits. computeBoundaries turns
 * bits into cumulative upper bounds once in the constructor. encode subtracts the previous bound
 * and decode adds it back. encodingLength predicts the size of a value without writing it, and
 * encodeItself and createEncoder write and read the bits array.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.Arrays;
import java.util.BitSet;

import static com.gallator.utils.Utilities.decodeArray;
import static com.gallator.utils.Utilities.decodeNumberWithUnaryCode;
import static com.gallator.utils.Utilities.encodeArray;
import static com.gallator.utils.Utilities.encodeNumberWithUnaryCode;
import static com.gallator.utils.Utilities.longFromBits;
import static com.gallator.utils.Utilities.writeBits;

/**
 *  Encoder which tries to minimize given bits: finds the smallest bit length i for
 *  which given number can be rewritten with i bits and encodes this i with unary code.
 *  This class does not take into account inverted values, it means that if negative number is encoded
 *  it is inverted and only then encoded.
 */
public class GoodEncoder implements LongEncoder {
    final int[] bits;
    /**
     * Inclusive upper bound of each range, saturated at Long.MAX_VALUE.
     */
    private long[] boundaries;
    final LongEncoderType encoderType = LongEncoderType.GOOD;

    public GoodEncoder(int[] bits) {
        this.bits = bits;
        boundaries = computeBoundaries(bits);
    }

    @Override
    public void encode(long number, BitSet chunk, Pointer ptr) {
        if (number < 0) {
            number = ~number;
            chunk.set(ptr.position);
        }
        ++ptr.position;
        int index = 0;
        // With bits {2,3}, the boundaries are {3,11}, so 7 takes index 1; a value above the last
        // boundary runs past the array.
        while (number > boundaries[index]) {
            index++;
        }
        encodeNumberWithUnaryCode(index, chunk, ptr);
        if (index > 0) {
            // The stored payload is the offset past the previous range: 7 becomes 7-3-1=3, written
            // in 3 bits.
            number = number - boundaries[index - 1] - 1;
        }
        writeBits(BitSet.valueOf(new long[] {number}), ptr.position, chunk);
        ptr.position += bits[index];
    }

    public int encodingLength(long number) {
        if (number < 0) {
            number = ~number;
        }
        int length = 1;
        int index = 0;
        while (number > boundaries[index]) {
            index++;
        }
        // Counts index+1 bits for the unary index plus one for the sign; for example, 7 with bits
        // {2,3} takes 1+2+3=6 bits.
        length += index+1;
        length += bits[index];
        return length;
    }

    @Override
    public long decode(BitSet chunk, Pointer ptr) {
        boolean isNegative = chunk.get(ptr.position++);
        int index = decodeNumberWithUnaryCode(chunk, ptr);
        BitSet numberBits = chunk.get(ptr.position, ptr.position + bits[index]);
        ptr.position += bits[index];
        long number = longFromBits(numberBits);
        if (index > 0) {
            // Undoes the offset from encode: 3 at index 1 becomes 3+3+1=7.
            number +=  boundaries[index - 1]+1;
        }
        return isNegative ? ~number : number;
    }

    @Override
    public void skip(BitSet chunk, Pointer ptr) {
        ++ptr.position;
        int index = decodeNumberWithUnaryCode(chunk, ptr);
        ptr.position +=  bits[index];
    }

    @Override
    public String toString() {
        return encoderType.toString() + ": " + Arrays.toString(bits);
    }

    @Override
    public void encodeItself(BitSet chunk, Pointer ptr) {
        encoderType.encodeType(chunk, ptr);
        encodeArray(bits, Constants.BITS_PER_ELEMENT, chunk, ptr);
    }

    @Override
    public LongEncoderType getType() {
        return encoderType;
    }

    public static GoodEncoder createEncoder(BitSet codecEncoding, Pointer pointer) {
        return new GoodEncoder(decodeArray(Constants.BITS_PER_ELEMENT,codecEncoding, pointer));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof GoodEncoder) {
            GoodEncoder that = (GoodEncoder) obj;
            return Arrays.equals(this.bits, that.bits);
        } else return false;
    }

    protected static long[] computeBoundaries(int[] bits) {
        final int n = bits.length;
        long[] boundaries = new long[n];
        // Widths of 63 or more cover every non-negative long, so the bound saturates; this also
        // avoids shifting 1L by 63 or more.
        if (bits[0] >= 63) {
            boundaries[0] = Long.MAX_VALUE;
        }
        else {
            boundaries[0] = (1L << bits[0]) - 1;
        }
        for (int i = 1; i < n; i++) {
            if (bits[i] >= 63) {
                boundaries[i] = Long.MAX_VALUE;
            }
            else {
                long newBoundary = 1l << bits[i];
                // If adding the next range would overflow past Long.MAX_VALUE, the bound saturates
                // instead.
                if (Long.MAX_VALUE - boundaries[i - 1] < newBoundary) {
                    boundaries[i] = Long.MAX_VALUE;
                }
                else {
                    boundaries[i] = boundaries[i - 1] + newBoundary;
                }
            }
        }
        return boundaries;
    }
}
