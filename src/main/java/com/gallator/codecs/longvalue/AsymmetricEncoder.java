/*
 * Encodes longs as a sign flag, a unary-coded segment index and a fixed-width payload whose width
 * is that segment's entry in bits. optimalEncoder builds the bits array from a count of values. It
 * folds negatives onto their complements with adjustCounter, buckets the counts into prefix sums
 * with aggregateCounter, then grows Arrangement candidates by prepending narrower segments while
 * that lowers the estimated total length. encodeItself and createEncoder write and read the bits
 * array so a decoder can rebuild the same instance; encode, decode and skip only agree when they
 * share the same bits.
 */
package com.gallator.codecs.longvalue;

import com.gallator.performance.BoundedPriorityQueue;
import com.gallator.utils.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.gallator.utils.Utilities.decodeArray;
import static com.gallator.utils.Utilities.decodeNumberWithUnaryCode;
import static com.gallator.utils.Utilities.encodeArray;
import static com.gallator.utils.Utilities.encodeNumberWithUnaryCode;
import static com.gallator.utils.Utilities.ln2;
import static com.gallator.utils.Utilities.longFromBits;
import static com.gallator.utils.Utilities.writeBits;

/**
 * LongEncoder which stores large amount of long values in small number of bits according to disposition of numbers.
 *
 */
public class AsymmetricEncoder implements LongEncoder {
    /**
     * Payload widths per segment index, expected in ascending order because encode takes the first
     * width large enough for the number.
     */
    final int[] bits;
    final LongEncoderType encoderType = LongEncoderType.ASYMMETRIC;

    public AsymmetricEncoder(int[] bits) {
        this.bits = bits;
    }

    @Override
    public void encode(long number, BitSet chunk, Pointer ptr) {
        // A negative value is stored as its bitwise complement with the flag bit set, so the
        // payload is never negative; for example -6 becomes 5.
        if (number < 0) {
            number = ~number;
            chunk.set(ptr.position);
        }
        ++ptr.position;
        BitSet numberBits = BitSet.valueOf(new long[]{number});
        // BitSet.length gives the position of the highest set bit plus one, so 5 needs 3 bits and
        // 0 needs 0.
        int numOfBits = numberBits.length();
        int index = 0;
        assert numOfBits <= bits[bits.length - 1] : "AsymmetricEncoder can't encode number " + number +
                " with provided bits array";
        // With bits {3,10,63}, 5 picks index 0 and 200 (8 bits) picks index 1; if assertions are
        // off, a number wider than the last entry runs past the array and throws
        // ArrayIndexOutOfBoundsException.
        while (numOfBits > bits[index]) {
            index++;
        }
        encodeNumberWithUnaryCode(index, chunk, ptr);
        writeBits(numberBits, ptr.position, chunk);
        // The pointer moves by the segment's full width rather than numOfBits, so decode and skip
        // can find the next value from the index alone.
        ptr.position += bits[index];
    }

    @Override
    public long decode(BitSet chunk, Pointer ptr) {
        // Reads the fields in the same order encode writes them: flag, index, then a payload of
        // bits[index] bits.
        boolean isNegative = chunk.get(ptr.position++);
        int index = decodeNumberWithUnaryCode(chunk, ptr);
        long number = longFromBits(chunk.get(ptr.position, ptr.position + bits[index]));
        ptr.position += bits[index];
        if (isNegative) {
            number = ~number;
        }
        return number;
    }

    @Override
    public void skip(BitSet chunk, Pointer ptr) {
        // Skips the sign flag, then reads only the index to learn the payload width, without
        // rebuilding the value.
        ++ptr.position;
        int index = decodeNumberWithUnaryCode(chunk, ptr);
        ptr.position += bits[index];
    }

    @Override
    public String toString() {
        return encoderType.toString() + ": " + Arrays.toString(bits);
    }

    @Override
    public void encodeItself(BitSet chunk, Pointer ptr) {
        encoderType.encodeType(chunk, ptr);
        // Each width takes BITS_PER_ELEMENT bits, which holds values up to 63, the largest width
        // optimalEncoder produces.
        encodeArray(bits, Constants.BITS_PER_ELEMENT, chunk, ptr);
    }

    @Override
    public LongEncoderType getType() {
        return encoderType;
    }

    public static AsymmetricEncoder createEncoder(BitSet codecEncoding, Pointer pointer) {
        // Expects the pointer to sit just past the type tag, which LongEncoderType.createEncoder
        // has already consumed.
        return new AsymmetricEncoder(decodeArray(Constants.BITS_PER_ELEMENT, codecEncoding, pointer));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AsymmetricEncoder) {
            AsymmetricEncoder that = (AsymmetricEncoder) obj;
            return Arrays.equals(this.bits, that.bits);
        } else return false;
    }

    public static AsymmetricEncoder optimalEncoder(TreeMap<Long, Integer> counter) {

        if (counter.isEmpty()) {
            // An empty counter gives null instead of an encoder.
            return null;
        }

        int QUEUE_LENGTH = 100;

        int[] prefixSums = aggregateCounter(adjustCounter(counter));

        List<Integer> bitsToUse = new ArrayList<Integer>();
        // Only bit lengths that some counted value actually has become split points; length 0
        // counts only if its bucket is non-empty.
        if (prefixSums[0] > 0) {
            bitsToUse.add(0);
        }
        for (int i = 1; i < prefixSums.length; i++) {
            if (prefixSums[i] > prefixSums[i - 1]) {
                bitsToUse.add(i);
            }
        }

        BoundedPriorityQueue<Arrangement> queue = new BoundedPriorityQueue<Arrangement>(QUEUE_LENGTH);

        // The starting candidate is a single 63-bit segment, whose length is 65 bits per value:
        // sign, one unary bit and 63 payload bits.
        Arrangement arrangement = new Arrangement(new int[] {63}, prefixSums);
        queue.add(arrangement);
        //iterate until we find the final arrangement
        while (!queue.isEmpty()) {
            arrangement = queue.pollFirst();
            for (Integer bitLength : bitsToUse) {
                // bitsToUse is ascending, so once a length reaches the current narrowest width no
                // later one can be prepended.
                if (bitLength >= arrangement.bits[0]) {
                    break;
                }
                // Prepending a segment of width b costs one more unary bit for every value outside
                // it and saves bits[0]-b bits for each of the prefixSums[b] values inside it. For
                // example, with 10 values of which 8 fit in 3 bits and bits[0]=63, delta = 10 -
                // 61*8 = -478.
                int delta = prefixSums[63] -
                        ((arrangement.bits[0] - bitLength + 1) * prefixSums[bitLength]);
                // Only candidates that shorten the total are queued, which keeps the search finite
                // because each one is strictly shorter than its parent.
                if (delta < 0) {
                    int[] newBits = new int[arrangement.bits.length + 1];
                    newBits[0] = bitLength;
                    System.arraycopy(arrangement.bits, 0, newBits, 1, arrangement.bits.length);
                    queue.add(new Arrangement(newBits, arrangement.encodingLength + delta));

                }
            }
        }
        // Returns the arrangement polled last, when the queue runs empty.
        return new AsymmetricEncoder(arrangement.bits);
    }

    /**
     * @param counter TreeMap in which keys represents long numbers and values indicate how many time each
     *                   inverted long number occurs in given array
     * @return adjusted TreeMap where all numbers are positives and all count are summed
     */
    static TreeMap<Long, Integer> adjustCounter(TreeMap<Long, Integer> counter) {
        TreeMap<Long, Integer> adjustedCounter = new TreeMap<Long, Integer>();
        for (Map.Entry<Long, Integer> entry : counter.entrySet()) {
            Long newKey = entry.getKey();
            Integer newValue = entry.getValue();
            // For example, {-3:2, 2:5} becomes {2:7}, matching how encode complements negatives
            // before storing them.
            if (newKey < 0) {
                newKey = ~newKey;
            }
            if (adjustedCounter.containsKey(newKey)) {
                int oldValue = adjustedCounter.get(newKey);
                adjustedCounter.put(newKey, oldValue + newValue);
            } else {
                adjustedCounter.put(newKey, newValue);
            }

        }
        return adjustedCounter;
    }

    /**
     * @param counter adjusted count TreeMap. It means that all values are positive and bigger then 0,
     *                   and for every key there is one value
     * @return prefix sum array which contains int which indicates how many numbers can be encoded
     *         with i bits and less
     */
    static int[] aggregateCounter(TreeMap<Long, Integer> counter) {

        int[] bitsToCounts = new int[64];

        for (Map.Entry<Long, Integer> entry : counter.entrySet()) {
            // Counts are bucketed by the ln2 of the key, then accumulated so that entry i holds
            // the total of buckets 0 through i.
            int index = ln2(entry.getKey());
            bitsToCounts[index] += entry.getValue();
        }

        int[] prefixSums = new int[64];

        prefixSums[0] = bitsToCounts[0];
        for (int i = 1; i < 64; i++) {
            prefixSums[i] = bitsToCounts[i] + prefixSums[i - 1];
        }

        return prefixSums;
    }

    public int numOfSegments() {
        return bits.length;
    }

    public int[] getBits() {
        // Returns the internal array itself, so changes to it alter this encoder.
        return bits;
    }

    static final class Arrangement implements Comparable<Arrangement> {


        private final int[] bits;
        /**
         * Estimated total number of bits needed to encode every counted value under these widths.
         */
        private final int encodingLength;
        //numbers with bitlength bigger then these numbers in that array can't be encoded

        public int getEncodingLength() {
            return encodingLength;
        }

        Arrangement(int[] bits, int encodingLength) {
            this.bits = bits;
            this.encodingLength = encodingLength;
        }

        Arrangement(int[] bits, int[] prefixSums) {
            this.bits = bits;
            int binaryLength = bits[0];
            int amount = prefixSums[binaryLength];
            // The first segment costs the sign bit, one unary bit and its width; segment i costs 1
            // + (i+1) + width for each value newly covered by it.
            int length = (2 + binaryLength) * amount;
            for (int i = 1; i < bits.length; i++) {
                int newBinaryLength = bits[i];
                amount = prefixSums[newBinaryLength] - prefixSums[binaryLength];
                binaryLength = newBinaryLength;
                length += (1 + (i + 1) + binaryLength) * amount;
            }
            encodingLength = length;
        }

        @Override
        public int compareTo(Arrangement that) {
            if (this.encodingLength != that.encodingLength) {
                // Larger encoding lengths compare as smaller; ties go to the longer array, then to
                // the first difference found scanning from the last width.
                return that.encodingLength - this.encodingLength;
            }
            if (this.bits.length != that.bits.length) {
                return that.bits.length - this.bits.length;
            }
            for (int i = bits.length - 1; i >= 0; i--) {
                if (this.bits[i] != that.bits[i]) {
                    return this.bits[i] - that.bits[i];
                }
            }
            return 0;
        }
    }
}
