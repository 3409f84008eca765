/*
 * Encodes longs into a BitSet stream with prefix codes: some single values get a code of their
 * own, and each segment [left, right] gets a code followed by a fixed-width offset from left.
 * encode writes at ptr and advances it. decode and skip read a window as wide as the longest code,
 * look it up in tables where every code is padded with all possible suffixes, and then advance by
 * only the matched code's own length. encodeItself and createEncoder write and read the code
 * tables so a decoder can be rebuilt from the stream. Both constructors end by building the lookup
 * tables that decode and skip need.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SegmentEncoder implements LongEncoder {

    /**
     * Type tag that encodeItself writes before the tables.
     */
    static final LongEncoderType encoderType = LongEncoderType.SEGMENT;

    static class Segment {
        private long left;
        private long right;
        private int segmentBitLength;
        private BitSet segmentCode;
        /**
         * A BitSet does not record trailing clear bits, so codes '1' and '10' look the same as
         * BitSets; this length tells them apart and sets how far the pointer moves.
         */
        private int segmentCodeLength;


        public Segment() {
        }

        public Segment(long left, long right, int segmentBitLength, BitSet segmentCode, int segmentCodeLength) {
            // A one-value range is never a Segment; the list constructor routes left == right into
            // valueCodes instead.
            if (right <= left) {
                throw new IllegalArgumentException("the left side of the segment should be strictly less then the right side");
            }
            this.left = left;
            this.right = right;
            this.segmentBitLength = segmentBitLength;
            this.segmentCode = segmentCode;
            this.segmentCodeLength = segmentCodeLength;
        }

        public BitSet getSegmentCode() {
            return segmentCode;
        }

        public int getSegmentCodeLength() {
            return segmentCodeLength;
        }

        public int getSegmentBitLength() {
            return segmentBitLength;
        }

        /**
         * Both ends are inclusive.
         */
        public boolean contains(long number) {
            return number >= left && number <= right;
        }

        /**
         * The offset always takes segmentBitLength bits, whatever its own bit count. For example,
         * with left = 10, number = 13 and bit length 3, the code is followed by offset 3 in 3
         * bits. For the all-longs segment (left = Long.MIN_VALUE), number - left wraps: -1 gives
         * Long.MAX_VALUE, and decode's addition wraps back to -1.
         */
        public void encode(long number, BitSet chunk, Pointer pointer) {
            Utilities.writeBits(segmentCode, pointer.position, chunk);
            pointer.position += segmentCodeLength;
            Utilities.writeBits(Utilities.bitsOfLong(number - left),
                    pointer.position, chunk);
            pointer.position += segmentBitLength;
        }

        /**
         * Expects ptr to sit just past this segment's code, which SegmentEncoder.decode has
         * already skipped.
         */
        public long decode(BitSet chunk, Pointer ptr) {
            BitSet numberBits = chunk.get(ptr.position, ptr.position + segmentBitLength);
            ptr.position += segmentBitLength;
            return Utilities.longFromBits(numberBits) + left;
        }


        /**
         * Layout: left as a long, then 6 bits of bit length minus one, 6 bits of code length, then
         * the code; right is not written, and createSegment rebuilds it.
         */
        public void encodeItself(BitSet chunk, Pointer ptr) {
            Utilities.writeLong(left, chunk, ptr);
            // Storing length minus one lets 1..64 fit in 6 bits, so 64 is written as 63.
            Utilities.writeBits(Utilities.bitsOfInt(segmentBitLength - 1), ptr.position, chunk);
            ptr.position += 6;
            assert Utilities.ln2(segmentCodeLength) <= 6;
            Utilities.writeBits(Utilities.bitsOfInt(segmentCodeLength), ptr.position, chunk);
            ptr.position += 6;
            Utilities.writeBits(segmentCode, ptr.position, chunk);
            ptr.position += segmentCodeLength;
        }


        /**
         * Reads the layout written by encodeItself, in the same order, advancing ptr past it.
         */
        public static Segment createSegment(BitSet chunk, Pointer ptr) {
            long left = Utilities.longFromBits(chunk, ptr);
            BitSet bits = chunk.get(ptr.position, ptr.position + 6);
            ptr.position += 6;
            int segmentBitLength = Utilities.intFromBits(bits) + 1;
            long right;
            if (segmentBitLength >= 64) {
                right = Long.MAX_VALUE;
            } else {
                // The span is 2^bitLength - 1. For example, left = 10 with bit length 3 gives
                // right = 17; if left + span would pass Long.MAX_VALUE, right is clamped to it.
                long segmentLength = (1L << segmentBitLength) - 1L;
                right = left < Long.MAX_VALUE - segmentLength ? left + segmentLength : Long.MAX_VALUE;
            }
            bits = chunk.get(ptr.position, ptr.position + 6);
            ptr.position += 6;
            int segmentCodeLength = Utilities.intFromBits(bits);
            BitSet segmentCode = chunk.get(ptr.position, ptr.position + segmentCodeLength);
            ptr.position += segmentCodeLength;
            return new Segment(left, right, segmentBitLength, segmentCode, segmentCodeLength);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof Segment) {
                Segment that = (Segment) obj;
                return left == that.left && right == that.right && segmentBitLength == that.segmentBitLength &&
                        segmentCodeLength == that.segmentCodeLength && segmentCode.equals(that.segmentCode);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            StringBuilder description = new StringBuilder();
            description.append("([");
            description.append(left);
            description.append(", ");
            description.append(right);
            description.append("], bit length = ");
            description.append(segmentBitLength);
            description.append(") -> ");
            appendCode(description, segmentCodeLength, segmentCode);
            return description.toString();
        }
    }

    /**
     * Prints code bits from index 0 up. For example, a code with only bit 0 set and length 3
     * prints '100'.
     */
    public static void appendCode(StringBuilder description, Integer codeLength, BitSet code) {
        description.append("'");
        for (int i = 0; i < code.length(); i++) {
            if (code.get(i)) {
                description.append("1");
            } else {
                description.append("0");
            }
        }
        // Pads with the trailing clear bits that code.length() leaves out.
        for (int i = code.length(); i < codeLength; i++) {
            description.append("0");
        }
        description.append("'");
    }


    final HashMap<Long, BitSet> valueCodes;
    final HashMap<Long, Integer> valueCodesLengths;
    final Segment[] segments;
    /**
     * Length of the longest code of any value or segment; decode and skip read exactly this many
     * bits.
     */
    int codeLength;
    /**
     * Every code padded to codeLength with every possible suffix, so a fixed-width window finds
     * its code in one lookup.
     */
    final HashMap<BitSet, Long> codeToValue = new HashMap<>();
    final HashMap<BitSet, Segment> codeToSegment = new HashMap<>();

    /**
     * The three lists are parallel: entry i is the range [left, right] with its count, and
     * codes[i] and codesLengths[i] are used as its code and code length.
     */
    public SegmentEncoder(List<Long> segmentsLeftSides, List<Long> segmentsRightSides, List<Integer> segmentsCounts) {
        int size = segmentsCounts.size();
        BitSet[] codes = new BitSet[size];
        int[] codesLengths = new int[size];
        HuffmanCode.getCodes(segmentsCounts, codes, codesLengths);

        valueCodes = new HashMap<>();
        valueCodesLengths = new HashMap<>();
        List<Segment> segmentsList = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            long left = segmentsLeftSides.get(i);
            long right = segmentsRightSides.get(i);
            if (left == right) {
                valueCodes.put(left, codes[i]);
                valueCodesLengths.put(left, codesLengths[i]);
            } else {
                Segment segment = new Segment(left, right, Utilities.bitLength(left, right),
                        codes[i], codesLengths[i]);
                segmentsList.add(segment);
            }
        }
        // Segment order is kept; encode uses the first segment that contains the number.
        segments = segmentsList.toArray(new Segment[segmentsList.size()]);
        constructCodesToSegmentsMaps();
    }

    public SegmentEncoder(
            HashMap<Long, BitSet> valueCodes,
            HashMap<Long, Integer> valueCodesLengths,
            Segment[] segments) {
        this.valueCodes = valueCodes;
        this.valueCodesLengths = valueCodesLengths;
        this.segments = segments;
        constructCodesToSegmentsMaps();
    }

    /**
     * Must run after valueCodes, valueCodesLengths and segments are set, since it reads all three.
     */
    private void constructCodesToSegmentsMaps() {
        codeLength = 0;
        for (Integer length : valueCodesLengths.values()) {
            if (codeLength < length) {
                codeLength = length;
            }
        }
        for (Segment segment : segments) {
            if (codeLength < segment.getSegmentCodeLength()) {
                codeLength = segment.getSegmentCodeLength();
            }
        }
        // every code is padded with all possible suffixes up to the longest code length
        for (Map.Entry<Long, BitSet> entry : valueCodes.entrySet()) {
            Long value = entry.getKey();
            BitSet code = entry.getValue();
            int codeLength = valueCodesLengths.get(value);
            // There are 2^(longest - own) suffixes. For example, with longest = 3 and a 1-bit code
            // '1', i = 0..3 is shifted to bits 1..2, giving entries '100', '110', '101' and '111'.
            int cardinality = 1 << (this.codeLength - codeLength);
            for (int i = 0; i < cardinality; i++) {
                // BitSet equality looks only at set bits, so a padded clone with zero suffix bits
                // equals the window read for the bare code.
                BitSet bitsToAppend = BitSet.valueOf(new long[]{i << codeLength});
                BitSet codeClone = (BitSet) code.clone();
                codeClone.or(bitsToAppend);
                codeToValue.put(codeClone, value);
            }
        }
        for (Segment segment : segments) {
            BitSet code = segment.getSegmentCode();
            int codeLength = segment.getSegmentCodeLength();
            int cardinality = 1 << (this.codeLength - codeLength);
            for (int i = 0; i < cardinality; i++) {
                BitSet bitsToAppend = BitSet.valueOf(new long[]{i << codeLength});
                BitSet codeClone = (BitSet) code.clone();
                codeClone.or(bitsToAppend);
                codeToSegment.put(codeClone, segment);
            }
        }
    }

    /**
     * One segment covers every long with a 64-bit offset and an empty code of length 0. codeLength
     * stays 0, so decode reads an empty window that equals the empty code.
     */
    public static SegmentEncoder getOneSegmentEncoder() {
        Segment[] segments = {
                new Segment(Long.MIN_VALUE, Long.MAX_VALUE, 64, new BitSet(), 0)
        };
        return new SegmentEncoder(new HashMap<Long, BitSet>(), new HashMap<Long, Integer>(), segments);
    }


    @Override
    public void encode(long number, BitSet chunk, Pointer ptr) {
        // A value with its own code wins over any segment containing it.
        if (valueCodes.containsKey(number)) {
            Utilities.writeBits(valueCodes.get(number), ptr.position,
                    chunk);
            ptr.position += valueCodesLengths.get(number);
            return;

        }
        // A number matched by neither a value code nor a segment writes nothing and leaves ptr
        // unchanged.
        for (Segment segment : segments) {
            if (segment.contains(number)) {
                segment.encode(number, chunk, ptr);
                return;
            }
        }
    }

    @Override
    public long decode(BitSet chunk, Pointer ptr) {
        // BitSet.get returns clear bits past the chunk's end, so a short code near the end still
        // matches its zero-padded entry. ptr must be at a code written with these same tables.
        BitSet indexBits = chunk.get(ptr.position, ptr.position + codeLength);
        if (codeToValue.containsKey(indexBits)) {
            Long value = codeToValue.get(indexBits);
            // Advance by the value's own code length, not by the window width.
            ptr.position += valueCodesLengths.get(value);
            return value;
        } else {
            Segment segment = codeToSegment.get(indexBits);
            ptr.position += segment.getSegmentCodeLength();
            return segment.decode(chunk, ptr);
        }
    }


    @Override
    public void skip(BitSet chunk, Pointer ptr) {
        BitSet indexBits = chunk.get(ptr.position, ptr.position + codeLength);
        if (codeToValue.containsKey(indexBits)) {
            Long value = codeToValue.get(indexBits);
            ptr.position += valueCodesLengths.get(value);
        } else {
            Segment segment = codeToSegment.get(indexBits);
            // Passes over the code and the fixed-width offset without reading the offset.
            ptr.position += segment.getSegmentCodeLength() + segment.getSegmentBitLength();
        }
    }


    @Override
    public void encodeItself(BitSet chunk, Pointer ptr) {
        encoderType.encodeType(chunk, ptr);
        // Layout: 6-bit value count, then each value as a long, a 6-bit code length and the code;
        // then a 6-bit segment count and each segment's own layout.
        Utilities.writeBits(Utilities.bitsOfInt(valueCodes.size()), ptr.position, chunk);
        ptr.position += 6;
        for (Map.Entry<Long, BitSet> entry : valueCodes.entrySet()) {
            Long value = entry.getKey();
            Utilities.writeLong(value, chunk, ptr);
            int valueLength = valueCodesLengths.get(value);
            Utilities.writeBits(Utilities.bitsOfInt(valueLength), ptr.position, chunk);
            ptr.position += 6;
            Utilities.writeBits(entry.getValue(), ptr.position, chunk);
            ptr.position += valueLength;
        }
        Utilities.writeBits(Utilities.bitsOfInt(segments.length), ptr.position, chunk);
        ptr.position += 6;
        for (Segment segment : segments) {
            segment.encodeItself(chunk, ptr);
        }
    }

    @Override
    public LongEncoderType getType() {
        return encoderType;
    }

    /**
     * Starts at the 6-bit value count, so ptr must already be past the type tag written by
     * encodeItself.
     */
    public static SegmentEncoder createEncoder(BitSet chunk, Pointer ptr) {
        BitSet bits = chunk.get(ptr.position, ptr.position + 6);
        ptr.position += 6;
        int size = Utilities.intFromBits(bits);
        HashMap<Long, BitSet> valueCodes = new HashMap<>(size);
        HashMap<Long, Integer> valueLengths = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            Long value = Utilities.longFromBits(chunk, ptr);
            bits = chunk.get(ptr.position, ptr.position + 6);
            ptr.position += 6;
            int valueLength = Utilities.intFromBits(bits);
            valueLengths.put(value, valueLength);
            BitSet valueCode = chunk.get(ptr.position, ptr.position + valueLength);
            ptr.position += valueLength;
            valueCodes.put(value, valueCode);
        }
        bits = chunk.get(ptr.position, ptr.position + 6);
        ptr.position += 6;
        size = Utilities.intFromBits(bits);
        Segment[] segments = new Segment[size];
        for (int i = 0; i < size; i++) {
            segments[i] = Segment.createSegment(chunk, ptr);
        }
        // The constructor rebuilds the padded lookup tables from the parsed codes.
        return new SegmentEncoder(valueCodes, valueLengths, segments);
    }

    @Override
    public boolean equals(Object obj) {
        // codeLength and the lookup tables are left out because they are derived from the compared
        // fields; segments must match in order.
        if (obj != null && obj instanceof SegmentEncoder) {
            SegmentEncoder that = (SegmentEncoder) obj;
            return valueCodes.equals(that.valueCodes) && valueCodesLengths.equals(that.valueCodesLengths)
                    && Arrays.equals(segments, that.segments);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder description = new StringBuilder();
        description.append(encoderType.toString());
        description.append("\n with map:");
        if (valueCodes != null) {
            for (Long value : valueCodes.keySet()) {
                description.append(" ");
                description.append(value);
                description.append(" -> ");
                appendCode(description, valueCodesLengths.get(value), valueCodes.get(value));
                description.append(",");
            }
        }
        description.append("\n with segments:");
        if (segments != null) {
            for (Segment segment : segments) {
                description.append("\n\t");
                description.append(segment.toString());
            }
        }
        return description.toString();
    }

    /**
     * Returns the single all-longs segment encoder whatever the counter holds.
     */
    public static SegmentEncoder optimalEncoder(TreeMap<Long, Integer> counter) {
        return getOneSegmentEncoder();
    }

}
