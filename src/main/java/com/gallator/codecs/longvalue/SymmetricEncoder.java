/*
 * Encodes signed longs as a sign bit, a unary group index and a fixed-width offset within that
 * group, where group i holds 2^bits[i] magnitudes and ends at boundaries[i]. encode, decode and
 * skip all walk this layout in the same order, and encodeItself and createEncoder write and read
 * the bits table so that a decoder rebuilds the same groups.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.Arrays;
import java.util.BitSet;
import java.util.TreeMap;

public class SymmetricEncoder implements LongEncoder {

    private int[] bits;
    private long[] boundaries;

    final LongEncoderType encoderType = LongEncoderType.SYMMETRIC;

    public SymmetricEncoder(int[] bits) {
        this.bits = bits;
        setBoundaries(bits);
    }


    /**
     * Running sums of the group sizes, saturating at Long.MAX_VALUE: bits [2, 4, 63] give
     * boundaries [4, 20, Long.MAX_VALUE].
     */
    private void setBoundaries(int[] bits) {
        int n = bits.length;
        boundaries = new long[n];
        boundaries[0] = 1L << bits[0];
        for (int i = 1; i < n; i++) {
            if (bits[i] >= 63) {
                boundaries[i] = Long.MAX_VALUE;
            } else {
                long newBoundary = 1L << bits[i];
                if (Long.MAX_VALUE - boundaries[i - 1] < newBoundary) {
                    boundaries[i] = Long.MAX_VALUE;
                } else {
                    boundaries[i] = boundaries[i - 1] + newBoundary;
                }
            }
        }
    }


    public void encode(long number, BitSet chunk, Pointer ptr) {
        if (number < 0) {
            chunk.set(ptr.position);
        }
        ptr.position++;

        long abs = Math.abs(number);
        int index = 0;
        try {
            // Picks the first group whose boundary is at least the magnitude: for bits [2, 4], 7
            // exceeds 4 but not 20, so index is 1.
            while (abs > this.boundaries[index]) {
                index++;
            }
        } catch (IndexOutOfBoundsException e) {
            System.out.println("Number is too big to be encoded by the SymmetricEncoder.");
        }

        Utilities.encodeNumberWithUnaryCode(index, chunk, ptr);

        if (index > 0) {
            abs -= this.boundaries[index - 1];
        }
        // The offset is stored minus one: 7 - 4 = 3 is written as 2 in 4 bits, and decode adds the
        // 1 back to give 7.
        Utilities.writeBits(BitSet.valueOf(new long[]{abs - 1}), ptr.position, chunk);
        ptr.position += this.bits[index];
    }


    public long decode(BitSet chunk, Pointer ptr) {
        // Reads in encode's order: the sign bit, the unary index, then bits[index] offset bits.
        int sign = chunk.get(ptr.position++) ? -1 : 1;

        int index = Utilities.decodeNumberWithUnaryCode(chunk, ptr);

        long abs = (index > 0) ? boundaries[index - 1] : 0;

        BitSet numberBits = chunk.get(ptr.position, ptr.position + bits[index]);
        ptr.position += bits[index];
        abs += Utilities.longFromBits(numberBits) + 1;
        return sign * abs;
    }

    @Override
    public void skip(BitSet chunk, Pointer ptr) {
        // Moves past a value without rebuilding it: one sign bit, the unary index and the offset
        // width.
        ptr.position++;
        int index = Utilities.decodeNumberWithUnaryCode(chunk, ptr);
        ptr.position += this.bits[index];
    }


    public void encodeItself(BitSet chunk, Pointer ptr) {
        // Writes the type tag and then the bits table; createEncoder reads only the table, so the
        // tag must already be consumed.
        encoderType.encodeType(chunk, ptr);
        Utilities.encodeArray(bits, Constants.BITS_PER_ELEMENT, chunk, ptr);
    }

    public LongEncoderType getType() {
        return this.encoderType;
    }

    public String toString() {
        return encoderType.toString() + ": " + Arrays.toString(bits);
    }


    public static SymmetricEncoder createEncoder(BitSet codecEncoding, Pointer pointer) {
        return new SymmetricEncoder(Utilities.decodeArray(Constants.BITS_PER_ELEMENT, codecEncoding, pointer));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof SymmetricEncoder)) {
            return false;
        }
        SymmetricEncoder that = (SymmetricEncoder) obj;

        // boundaries are derived from bits, so bits alone decide equality.
        return Arrays.equals(this.bits, that.bits);
    }

    public static SymmetricEncoder optimalEncoder(TreeMap<Long, Integer> counter) {
        // An empty counter yields null rather than an encoder.
        if (counter.isEmpty()) {
            return null;
        } else {
            return new SymmetricEncoder(ZeroEncoder.getOptimalBitsArray(counter));
        }
    }

    public int[] getBits() {
        return bits;
    }

    public long getUpperBound() {
        if (boundaries.length == 1) {
            return 0;
        }
        // The largest magnitude that the groups before the last one cover, or 0 with a single
        // group; e.g. 20 for bits [2, 4, 63].
        return boundaries[boundaries.length - 2];
    }

    public int numOfSegments() {
        return bits.length;
    }

}
