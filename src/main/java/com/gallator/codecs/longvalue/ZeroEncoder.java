/*
 * Encodes a long with a table of segment widths: zero takes one clear bit, and any other value
 * takes a set bit, a sign bit, the unary index of the segment holding its magnitude, then its
 * offset within that segment in that segment's width. setBoundaries turns the widths into
 * cumulative upper bounds that encode, decode, skip and the length estimate all search.
 * optimalEncoder tries candidate width tables against a histogram of values and keeps the one with
 * the lowest penalised total length, and encodeItself and createEncoder write and read the table.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

import static com.gallator.utils.Utilities.decodeArray;
import static com.gallator.utils.Utilities.decodeNumberWithUnaryCode;
import static com.gallator.utils.Utilities.encodeArray;
import static com.gallator.utils.Utilities.encodeNumberWithUnaryCode;
import static com.gallator.utils.Utilities.ln2;
import static com.gallator.utils.Utilities.longFromBits;
import static com.gallator.utils.Utilities.writeBits;
import static java.lang.Math.abs;

public class ZeroEncoder implements LongEncoder {

    private final LongEncoderType encoderType;
    private int[] bits;
    /**
     * boundaries[i] is the largest magnitude covered by segments 0..i; segment i holds 2^bits[i]
     * values.
     */
    private long[] boundaries;

    public ZeroEncoder(int[] bits) {
        encoderType = LongEncoderType.ZERO;
        this.bits = bits;

        setBoundaries(bits);
    }

    public int[] getBits() {
        return bits;
    }

    private void setBoundaries(int[] bits) {
        int n = bits.length;
        boundaries = new long[n];

        // Widths of 63 or more, and sums that would overflow, saturate at Long.MAX_VALUE. For {2,
        // 4, 63} the result is {4, 20, Long.MAX_VALUE}, so segment 0 covers 1..4 and segment 1
        // covers 5..20.
        boundaries[0] = bits[0] < 63 ? (1L << bits[0]) : Long.MAX_VALUE;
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

    @Override
    public void encode(long number, BitSet chunk, Pointer ptr) {
        if (number == 0) {
            // Zero sets nothing, so this bit must already be clear for decode to read it as zero;
            // the sign bit of a positive value relies on the same.
            ptr.position++;
        } else {
            chunk.set(ptr.position++);
            if (number < 0) {
                chunk.set(ptr.position);
            }
            ++ptr.position;
            long abs = abs(number);
            int index = 0;
            try {
                while (abs > boundaries[index]) {
                    ++index;
                }
            } catch (IndexOutOfBoundsException e) {
                System.out.println("Number is too big to be encoded by the SymmetricEncoder.");
            }
            encodeNumberWithUnaryCode(index, chunk, ptr);
            if (index > 0) {
                // The offset is stored minus one because a segment starts one past the previous
                // boundary; with {2, 4, 63}, 7 lands in segment 1 and is written as 7 - 4 - 1 = 2
                // in four bits.
                abs -= boundaries[index - 1];
            }
            writeBits(BitSet.valueOf(new long[]{abs - 1}), ptr.position, chunk);
            ptr.position += bits[index];
        }
    }

    @Override
    public long decode(BitSet chunk, Pointer ptr) {
        if (chunk.get(ptr.position++)) {
            int sign = chunk.get(ptr.position++) ? -1 : 1;
            int index = decodeNumberWithUnaryCode(chunk, ptr);
            long abs = index > 0 ? boundaries[index - 1] : 0;
            BitSet numberBits = chunk.get(ptr.position, ptr.position + bits[index]);
            ptr.position += bits[index];
            // Reverses encode: for the example, 4 + 2 + 1 gives back 7.
            abs += longFromBits(numberBits) + 1;
            return sign * abs;
        } else {
            return 0;
        }
    }

    @Override
    public void skip(BitSet chunk, Pointer ptr) {
        if (chunk.get(ptr.position++)) {
            ptr.position++;
            int index = decodeNumberWithUnaryCode(chunk, ptr);
            ptr.position += bits[index];
        }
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

    @Override
    public String toString() {
        return encoderType.toString() + ": " + Arrays.toString(bits);
    }

    public static ZeroEncoder createEncoder(BitSet codecEncoding, Pointer pointer) {
        // Reads only the width array, so the pointer must already be past the type that
        // encodeItself writes first.
        return new ZeroEncoder(decodeArray(Constants.BITS_PER_ELEMENT, codecEncoding, pointer));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ZeroEncoder) {
            ZeroEncoder that = (ZeroEncoder) obj;
            return Arrays.equals(bits, that.bits);
        } else {
            return false;
        }
    }

    public static ZeroEncoder optimalEncoder(TreeMap<Long, Integer> counter) {
        // Returning early keeps getOptimalBitsArray from calling lastKey on an empty map, which
        // would throw.
        if (counter.isEmpty())
            return null;
        return new ZeroEncoder(getOptimalBitsArray(counter));
    }

    static int[] getOptimalBitsArray(TreeMap<Long, Integer> counter) {
        counter = adjustCounter(counter);
        int[] bestBitsArray = new int[]{63};

        ZeroEncoder encoder = new ZeroEncoder(bestBitsArray);
        double bestScore = score(encoder.encodingLength(counter), bestBitsArray.length);
        // After adjustCounter the last key is the largest magnitude, which bounds the widths
        // tried.
        int maxBit = ln2(counter.lastKey());
        // A width of -1 in b0, b1 or b2 leaves that segment out, and an inner loop starts at -1
        // only when the loop outside it is at -1, so only leading segments are dropped, never
        // middle ones; every candidate ends with a 63-bit segment that takes all larger
        // magnitudes.
        for (int b0 = -1; b0 <= maxBit; b0++) {
            for (int b1 = (b0 == -1 ? -1 : 0); b1 <= maxBit; b1++) {
                for (int b2 = (b1 == -1 ? -1 : 0); b2 <= maxBit; b2++) {
                    for (int b3 = 0; b3 <= maxBit; b3++) {
                        int[] bits;
                        if (b0 >= 0) {
                            bits = new int[]{b0, b1, b2, b3, 63};
                        } else if (b1 >= 0) {
                            bits = new int[]{b1, b2, b3, 63};
                        } else if (b2 >= 0) {
                            bits = new int[]{b2, b3, 63};
                        } else {
                            bits = new int[]{b3, 63};
                        }
                        encoder = new ZeroEncoder(bits);
                        int length = encoder.encodingLength(counter);
                        double score = score(length, bits.length);
                        if (score < bestScore) {
                            bestScore = score;
                            bestBitsArray = bits;
                        }
                    }
                }
            }
        }
        return bestBitsArray;
    }

    private static double score(int codeLength, int numberOfSegments) {
        final double ADVANCE_PERCENT = 0.05;
        // Each segment adds 5% of the code length, so 1000 bits with three segments scores 1150; a
        // longer table must save enough bits to pay for itself.
        return codeLength + ADVANCE_PERCENT * codeLength * numberOfSegments;
    }

    /**
     * Merges the counts of values with equal magnitude, since a value and its negation take the
     * same number of bits.
     */
    static TreeMap<Long, Integer> adjustCounter(TreeMap<Long, Integer> counter) {
        TreeMap<Long, Integer> adjustedCounter = new TreeMap<>();
        for (Map.Entry<Long, Integer> entry : counter.entrySet()) {
            Long newKey = abs(entry.getKey());
            Integer newValue = entry.getValue();
            if (adjustedCounter.containsKey(newKey)) {
                int oldValue = adjustedCounter.get(newKey);
                adjustedCounter.put(newKey, oldValue + newValue);
            } else {
                adjustedCounter.put(newKey, newValue);
            }
        }
        return adjustedCounter;
    }

    private int encodingLength(long number) {
        if (number == 0) {
            return 1;
        }

        number = abs(number);
        int index = 0;
        try {
            while (number > boundaries[index]) {
                ++index;
            }
        } catch (IndexOutOfBoundsException e) {
            System.out.println("Number is too big to be encoded by the SymmetricEncoder.");
        }
        // Counts the non-zero flag and the sign bit, index + 1 bits for the unary index, then the
        // segment's width.
        return 2 + index + 1 + bits[index];
    }

    private int encodingLength(TreeMap<Long, Integer> counter) {
        int length = 0;
        for (Map.Entry<Long, Integer> entry : counter.entrySet()) {
            length += encodingLength(entry.getKey()) * entry.getValue();
        }
        return length;
    }

    public long getUpperBound() {
        // Returns the largest magnitude covered before the final segment, 20 for {2, 4, 63}; a
        // single-segment table has no such bound and gives 0.
        if (boundaries.length == 1)
            return 0;
        return boundaries[boundaries.length - 2];
    }

    public int numOfSegments() {
        return bits.length;
    }
}
