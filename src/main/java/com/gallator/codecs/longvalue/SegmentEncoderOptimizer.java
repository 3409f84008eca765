/*
 * Chooses the segments for a segment encoder from a table of number frequencies. The constructor
 * builds candidate segments from "ruler" points spaced about 1% of the count apart, each candidate
 * being the range that a given bit length reaches from one ruler point. buildArrangements then
 * runs a bounded beam search: it starts from the single segment covering all numbers and adds one
 * candidate at a time in front of it, keeping one best arrangement for each number of added
 * segments. selectBest weighs those arrangements with a per-segment penalty, and the winner's
 * segments are widened to their full bit length and written out with the counts each one takes
 * first.
 */
package com.gallator.codecs.longvalue;

import com.gallator.performance.BoundedPriorityQueue;
import com.gallator.utils.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SegmentEncoderOptimizer {

    /**
     * Most segments an arrangement can add; buildArrangements keeps one best arrangement for each
     * added-segment count from 0 to this value.
     */
    private static final int NUM_OF_SEGMENTS_UPPER_BOUND = 10;


    /**
     * We disregard segments holding less than MIN_SEGMENT_COUNT_PERCENT of total count.
     */
    private static final float MIN_SEGMENT_COUNT_PERCENT = 0.05f;


    /**
     * TOTAL_COUNT times MIN_SEGMENT_COUNT_PERCENT, rounded, e.g. 50 for 1000 numbers;
     * adjustSegments keeps only candidates holding more than this, and buildArrangements drops
     * reserve segments whose uncovered count falls below it.
     */
    private final int MIN_SEGMENT_COUNT;


    /**
     * total number of numbers
     */
    private final int TOTAL_COUNT;

    /**
     * See {@link #adjustSegments}.
     * Fraction of total count skipped between neighbouring ruler points.
     */
    private static final float SKIP_PERCENT = 1f / 100;


    /**
     * Rounded 1% of TOTAL_COUNT, e.g. 10 for 1000 numbers; below 50 numbers it rounds to 0, and
     * then every distinct value becomes a ruler point.
     */
    private final int SKIP_COUNTS;


    /**
     * Capacity of each beam-search queue in buildArrangements.
     */
    private static final int ARRANGEMENTS_QUEUE_LENGTH = 1000;


    /**
     * Number of bits in the longest segment
     */
    private final int MAX_BIT_LENGTH;

    /**
     * See {@link #selectBest}.
     * Each used segment adds this fraction of the encoding length as a penalty
     * when arrangements are compared.
     */
    private static final double PROGRESS_THRESHOLD = 0.05;

    /**
     * Candidate segments; each segment's id equals its index here, which Arrangement relies on
     * whenever it calls segments.get(id).
     */
    private ArrayList<Segment> segments = new ArrayList<>();

    /**
     * Numbers frequencies
     */
    private TreeMap<Long, Integer> counter;

    ArrayList<Segment> getSegments() {
        return segments;
    }

    /**
     * @param segmentsLeftSides  output: list of segments' left sides
     * @param segmentsRightSides output: list of segments' right sides
     * @param segmentsCounts     output: list of segments' sizes
     */
    public static void findOptimalSegmentEncoder(TreeMap<Long, Integer> counter,
                                                 List<Long> segmentsLeftSides,
                                                 List<Long> segmentsRightSides,
                                                 List<Integer> segmentsCounts) {
        // The constructor already builds all candidate segments, so the search can start as soon
        // as the optimizer exists.
        SegmentEncoderOptimizer optimizer = new SegmentEncoderOptimizer(counter);
        optimizer.findOptimalSegmentEncoderParameters(segmentsLeftSides, segmentsRightSides, segmentsCounts);
    }


    SegmentEncoderOptimizer(TreeMap<Long, Integer> counter) {
        this.counter = counter;
        TOTAL_COUNT = Utilities.sum(counter);

        MIN_SEGMENT_COUNT = Math.round(TOTAL_COUNT * MIN_SEGMENT_COUNT_PERCENT);
        SKIP_COUNTS = Math.round(TOTAL_COUNT * SKIP_PERCENT);
        // counter must not be empty, since firstKey on an empty TreeMap throws
        // NoSuchElementException; MAX_BIT_LENGTH sizes the SegmentSorter tables and bounds the bit
        // lengths tried for each new segment.
        MAX_BIT_LENGTH = Utilities.bitLength(counter.firstKey(), counter.lastKey());

        adjustSegments();
    }


    /**
     * We find all possible segments,
     * then make a "ruler": a sequence of numbers to be segments' left sides,
     * then complete segments' parameters
     */
    private void adjustSegments() {
        // Used as running totals: the count of [a, b] is prefixSums at b minus prefixSums at a
        // plus the frequency of a.
        TreeMap<Long, Integer> prefixSums = Utilities.getPrefixSums(counter);

        TreeSet<Long> rulerPoints = new TreeSet<>();

        // Walks the keys from the smallest; after each ruler point the next one is the first key
        // whose running total exceeds the point's by at least SKIP_COUNTS, e.g. with SKIP_COUNTS
        // 10 and frequencies 4, 3, 5 after the point, the differences are 4, 7, 12, so the third
        // key is chosen.
        Long point = counter.firstKey();
        while (point != null) {
            rulerPoints.add(point);
            Long nextPoint = point;
            // skip >=SKIP_PERCENT of total numbers
            do {
                nextPoint = counter.higherKey(nextPoint);
            } while ((nextPoint != null) && (prefixSums.get(nextPoint) - prefixSums.get(point) < SKIP_COUNTS));

            point = nextPoint;
        }
        // The walk can step past the largest key without stopping on it, so that key is added
        // explicitly.
        rulerPoints.add(counter.lastKey());

        int segmentId = 0;
        // Every ruler point is tried as a left side, and its segments grow one bit at a time.
        for (Long leftSide = rulerPoints.first(); leftSide != null; leftSide = rulerPoints.higher(leftSide)) {
            Long previousRight = null;
            for (int bitLength = 0; bitLength <= 64; bitLength++) {
                Long rightBound;
                if (bitLength == 64) {
                    rightBound = Long.MAX_VALUE;
                } else {
                    // The reach is 2^bitLength - 1 beyond the left side and is clamped at
                    // Long.MAX_VALUE instead of overflowing, e.g. left 100 with bitLength 3 gives
                    // a right bound of 107.
                    Long segmentLength = (1L << bitLength) - 1;
                    rightBound = (leftSide < Long.MAX_VALUE - segmentLength) ? leftSide + segmentLength : Long.MAX_VALUE;
                }
                // rightSide is the biggest number of the whole array which is <= rightBound:
                Long rightSide = counter.floorKey(rightBound);

                // floorKey cannot return null here, because leftSide is itself a key not above the
                // bound; a bit length that reaches no new key repeats the previous right side and
                // is skipped, so each distinct range is tried once, at its smallest bit length.
                if (!rightSide.equals(previousRight)) {
                    previousRight = rightSide;
                    int segmentCount = prefixSums.get(rightSide) - prefixSums.get(leftSide) + counter.get(leftSide);
                    // The test is strict: with 1000 numbers, a candidate needs at least 51 of
                    // them.
                    if (segmentCount > MIN_SEGMENT_COUNT) {

                        Long previousLeft = rulerPoints.lower(leftSide);
                        // If segment could be encoded in less length by encoding previous "ruler stitch", skip it
                        if (previousLeft == null || Utilities.bitLength(previousLeft, rightSide) > bitLength) {
                            segments.add(new Segment(segmentId++, leftSide, rightSide, bitLength));
                        }
                    }
                    // Wider bit lengths from this left side could only repeat the last right side,
                    // so the inner loop ends.
                    if (rightSide == rulerPoints.last()) {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Fills the output lists with the parameters of the best arrangement found with build-in parameters
     *
     * @param segmentsLeftSides  output: list of segments' left sides
     * @param segmentsRightSides output: list of segments' right sides
     * @param segmentsCounts     output: list of segments' sizes
     */
    private void findOptimalSegmentEncoderParameters(List<Long> segmentsLeftSides, List<Long> segmentsRightSides, List<Integer> segmentsCounts) {

        // One best arrangement per number of added segments; slots the search never reached stay
        // null.
        Arrangement[] arrangements = buildArrangements();
        Arrangement bestArrangement = selectBest(arrangements);

        // inflate returns the widened segments layer by layer, and the output lists take that
        // order.
        List<Segment> bestSegments = bestArrangement.inflate();

        // SegmentEncoder uses the first segment that holds a number, so each segment counts only the
        // numbers that no earlier segment holds; those are removed once counted, as in
        // Layout.calculateDensity.
        TreeMap<Long, Integer> frequencies = (TreeMap<Long, Integer>) counter.clone();
        for (Segment segment : bestSegments) {
            segmentsLeftSides.add(segment.left);
            segmentsRightSides.add(segment.right);

            // subMap is a view of the clone, so clear removes those values from frequencies but
            // not from counter, and later segments count only what is left.
            NavigableMap<Long, Integer> segmentSubMap = frequencies.subMap(segment.left, true, segment.right, true);
            segmentsCounts.add(Utilities.sum(segmentSubMap));
            segmentSubMap.clear();
        }
    }

    private Arrangement[] buildArrangements() {
        // best arrangement for each amount of segments from 0 to 10:
        Arrangement[] bestArrangements = new Arrangement[NUM_OF_SEGMENTS_UPPER_BOUND + 1];

        // arrangements built from the previous step's arrangements:
        BoundedPriorityQueue<Arrangement> arrangements = new BoundedPriorityQueue<>(ARRANGEMENTS_QUEUE_LENGTH);

        // initial arrangement:
        arrangements.add(new Arrangement().init());

        // Each round records the best arrangement with numOfSegments added segments, then expands
        // every queued arrangement by one more segment.
        int numOfSegments = 0;
        while (numOfSegments < NUM_OF_SEGMENTS_UPPER_BOUND && !arrangements.isEmpty()) {
            // compareTo ranks a shorter encoding, and at equal length fewer segments, as greater;
            // the queue's last element is recorded as this round's best.
            bestArrangements[numOfSegments] = arrangements.last();
            BoundedPriorityQueue<Arrangement> newArrangements = new BoundedPriorityQueue<>(ARRANGEMENTS_QUEUE_LENGTH);

            while (arrangements.size() > 0) {
                Arrangement arrangement = arrangements.pollFirst();

                Set<Integer> dropSegments = new HashSet<>(arrangement.segmentsReserve.size());
                SegmentSorter bestSegments = new SegmentSorter();
                for (Integer segmentId : arrangement.segmentsReserve) {
                    Segment segment = segments.get(segmentId);
                    // Counts only the numbers that no used segment covers yet, because add zeroes
                    // covered frequencies; e.g. a candidate holding 80 numbers, 50 of which lie in
                    // a used segment, counts 30.
                    int segmentCount = arrangement.prefixSums.get(segment.right) - arrangement.prefixSums.get(segment.left) + arrangement.frequencies.get(segment.left);
                    // Dropped ids leave this arrangement's reserve before any clone is made, so
                    // every child inherits the smaller reserve.
                    if (segmentCount < MIN_SEGMENT_COUNT) {
                        dropSegments.add(segmentId);
                    } else {
                        // SegmentSorter keeps, for each bit length, only the reserve segment that
                        // would take the most uncovered numbers.
                        bestSegments.add(segment.bitLength, segmentId, segmentCount);
                    }
                }
                arrangement.segmentsReserve.removeAll(dropSegments);

                // At most one child per bit length; each child places that segment in front of the
                // segment spanning all numbers.
                for (int i = 0; i < MAX_BIT_LENGTH; i++) {
                    if (bestSegments.segmentsCounts[i] > 0) {
                        Arrangement newArrangement = arrangement.getClone();
                        newArrangement.add(bestSegments.segmentsIds[i], bestSegments.segmentsCounts[i]);

                        // A child survives only if it shortens the encoding by more than 5%: from
                        // 10000 bits it must reach at most 9523.
                        if (1.05 * newArrangement.getEncodingLength() < arrangement.getEncodingLength()) {
                            newArrangements.add(newArrangement);
                        }
                    }
                }
            }

            // Arrangements with no improving child end here, and the loop stops early once no
            // arrangement remains.
            arrangements = newArrangements;
            numOfSegments++;
        }

        // Arrangements still queued after the last round hold NUM_OF_SEGMENTS_UPPER_BOUND added
        // segments.
        if (!arrangements.isEmpty()) {
            bestArrangements[NUM_OF_SEGMENTS_UPPER_BOUND] = arrangements.last();
        }

        return bestArrangements;
    }

    private SegmentEncoder getSegmentEncoder(Arrangement bestArrangement) {
        return null;
    }

    /**
     * @return the best of best arrangements with all possible number of segments
     */
    private Arrangement selectBest(Arrangement[] arrangements) {
        // Slot 0 holds the initial arrangement, the only one with no added segment.
        Arrangement theBest = arrangements[0];
        for (Arrangement arrangement : arrangements) {
            if (arrangement != null) {
                // Each used segment adds 5% to the length: 1 segment at 10000 bits scores 10500,
                // while 3 segments at 9000 bits score 10350 and win.
                if ((1 + PROGRESS_THRESHOLD * arrangement.usedSegments.size()) * arrangement.getEncodingLength() <
                        (1 + PROGRESS_THRESHOLD * theBest.usedSegments.size()) * theBest.getEncodingLength()) {
                    theBest = arrangement;
                }
            }
        }
        return theBest;
    }


    /**
     * A segment spanning up to 2^bitLength numbers.
     */
    private class Segment {

        Segment(int id, long left, long right, int segmentBitLength) {
            this.id = id;
            this.left = left;
            this.right = right;
            this.bitLength = segmentBitLength;
        }

        private int id;
        private long left;
        private long right;
        private int bitLength;

        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("[")
                    .append(left)
                    .append("; ")
                    .append(right)
                    .append("]");
            return str.toString();
        }

        /**
         * Try to shift left side to be just after the previous segments right side.
         * If failed, move the left side so that the interval is
         * of length equal to segment length. (2^bitLength-1)
         */
        private void inflateLeft(Long leftBoundary) {
            // leftBoundary is the previous segment's right side in the layer, or Long.MIN_VALUE,
            // and it must lie below left.
            if (leftBoundary >= left) {
                throw new IllegalArgumentException();
            } else if (bitLength == 64) {
                left = leftBoundary + 1;
                right = Long.MAX_VALUE;
            } else {
                Long segmentLength = (1L << bitLength) - 1;

                // When leftBoundary + 1 + segmentLength would pass Long.MAX_VALUE, the segment
                // runs from just after the boundary to the end.
                if (leftBoundary > Long.MAX_VALUE - segmentLength - 1) {
                    left = leftBoundary + 1;
                    right = Long.MAX_VALUE;
                } else if (right <= leftBoundary + 1 + segmentLength) {
                    left = leftBoundary + 1;
                    right = leftBoundary + 1 + segmentLength;
                } else {
                    // The right side stays and left moves down, e.g. [110, 120] becomes [105,
                    // 120]; since right - left never exceeded segmentLength, the new range still
                    // contains the old one.
                    left = right - segmentLength;
                }
            }
        }

        /**
         * Widens the segment to its full length around its midpoint, clamped at both ends: [100,
         * 110] with bitLength 5 (length 31) has center 105 and becomes [90, 121].
         */
        private void inflateCenter() {
            if (bitLength == 64) {
                left = Long.MIN_VALUE;
                right = Long.MAX_VALUE;
            } else {
                Long length = (1L << bitLength) - 1;
                Long center = left + (right - left) / 2;
                left = center > (Long.MIN_VALUE + length / 2) ? (center - length / 2) : Long.MIN_VALUE;

                // Near Long.MAX_VALUE the window is shifted left, so it still spans length values
                // and ends at the maximum.
                if (left < Long.MAX_VALUE - length) {
                    right = left + length;
                } else {
                    right = Long.MAX_VALUE;
                    left = right - length;
                }
            }
        }
    }

    /**
     * Tables indexed by bit length, holding the id and uncovered count of the reserve segment with
     * the largest count; a zero count marks an empty slot, and ties keep the first segment added.
     */
    private class SegmentSorter {
        private int[] segmentsIds = new int[MAX_BIT_LENGTH];
        private int[] segmentsCounts = new int[MAX_BIT_LENGTH];

        void add(int segmentBitLength, int segmentId, int segmentCount) {
            if (segmentsCounts[segmentBitLength] < segmentCount) {
                segmentsIds[segmentBitLength] = segmentId;
                segmentsCounts[segmentBitLength] = segmentCount;
            }
        }

    }


    /**
     * A set of segments in encoder order: usedSegments and segmentCounts run in parallel, and the
     * last entry is the segment that spans all numbers and counts whatever no earlier segment
     * takes. frequencies is counter with covered values set to 0, and prefixSums holds its running
     * totals, so a reserve segment's remaining count can be read directly.
     */
    private class Arrangement implements Comparable<Arrangement> {
        static final int NOT_CALCULATED = -1;

        ArrayList<Integer> usedSegments = new ArrayList<>(NUM_OF_SEGMENTS_UPPER_BOUND);

        ArrayList<Integer> segmentCounts = new ArrayList<>(NUM_OF_SEGMENTS_UPPER_BOUND);

        /**
         * Ids of candidates that are neither used nor dropped yet.
         */
        Set<Integer> segmentsReserve = new HashSet<>(segments.size());

        private TreeMap<Long, Integer> frequencies;
        private TreeMap<Long, Integer> prefixSums;

        /**
         * Cached result of getEncodingLength; add resets it whenever the segments change.
         */
        private int encodingLength = NOT_CALCULATED;


        /**
         * Puts every candidate in reserve, then moves the segment from the first to the last key
         * into use with all TOTAL_COUNT numbers. adjustSegments builds that segment from the first
         * ruler point, and add depends on it being the last entry.
         */
        Arrangement init() {
            for (int i = 0; i < segments.size(); i++) {
                segmentsReserve.add(i);
            }
            for (Segment segment : segments) {
                if (segment.left == counter.firstKey() && segment.right == counter.lastKey()) {
                    usedSegments.add(segment.id);
                    segmentCounts.add(TOTAL_COUNT);
                    segmentsReserve.remove(segment.id);
                    break;
                }
            }

            frequencies = (TreeMap<Long, Integer>) counter.clone();
            prefixSums = Utilities.getPrefixSums(frequencies);
            return this;
        }


        @Override
        public int compareTo(Arrangement that) {
            // Orders by descending encoding length and then by descending segment count, so the
            // shortest encoding with the fewest segments compares greatest.
            if (this.getEncodingLength() != that.getEncodingLength()) {
                return that.getEncodingLength() - this.getEncodingLength();
            } else {
                return that.usedSegments.size() - this.usedSegments.size();
            }
        }

        /**
         * Represent all counts of segments like it would be done by SegmentEncoder
         * and encode numbers with huffman and segment encoding:
         *
         * @return encoding length in bits
         */
        public int getEncodingLength() {
            if (encodingLength != NOT_CALCULATED) {
                return encodingLength;
            }

            // The Huffman code lengths come from segmentCounts, so frequent segments get shorter
            // prefixes.
            int[] huffmanCodeLengths = HuffmanCode.getCodesLengths(segmentCounts);

            encodingLength = 0;
            for (int i = 0; i < usedSegments.size(); i++) {
                int segmentBitLength = segments.get(usedSegments.get(i)).bitLength;
                // Each number costs its segment's Huffman code plus bitLength bits: counts 900 and
                // 100, with code lengths 1 and 1 and bit lengths 4 and 16, give 900*5 + 100*17 =
                // 6200 bits.
                encodingLength += segmentCounts.get(i) * (huffmanCodeLengths[i] + segmentBitLength);
            }
            return encodingLength;
        }

        public double getBitsPerNumber() {
            return (double) getEncodingLength() / TOTAL_COUNT;
        }

        public Arrangement getClone() {
            Arrangement clone = new Arrangement();
            clone.encodingLength = this.encodingLength;
            clone.frequencies = (TreeMap<Long, Integer>) this.frequencies.clone();
            // prefixSums stays null until add rebuilds it, so a clone must receive add before any
            // counts are read from it.
            clone.prefixSums = null;
            clone.segmentCounts = (ArrayList<Integer>) this.segmentCounts.clone();
            clone.segmentsReserve = new HashSet<>(this.segmentsReserve);
            clone.usedSegments = (ArrayList<Integer>) this.usedSegments.clone();
            return clone;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Arrangement)) {
                return false;
            } else {
                Arrangement that = (Arrangement) obj;
                // Uses the same two keys as compareTo, so equals agrees with compareTo returning
                // 0.
                return this.getEncodingLength() == that.getEncodingLength()
                        && this.usedSegments.size() == that.usedSegments.size();
            }
        }

        /**
         * Inserts the segment just before the last entry and takes its count out of that entry:
         * counts [600, 400] plus a segment of 150 become [600, 150, 250].
         */
        public void add(int segmentId, int segmentCount) {
            int index = segmentCounts.size() - 1;
            segmentCounts.set(index, segmentCounts.get(index) - segmentCount);
            usedSegments.add(index, segmentId);
            segmentCounts.add(index, segmentCount);

            segmentsReserve.remove(segmentId);

            Segment segment = segments.get(segmentId);
            NavigableMap<Long, Integer> segmentSubMap = frequencies.subMap(segment.left, true, segment.right, true);
            for (Long key : segmentSubMap.keySet()) {
                // Covered values are set to 0 rather than removed, so later lookups in prefixSums
                // and frequencies at any segment side still find a key.
                segmentSubMap.put(key, 0);
            }
            // Running totals are rebuilt from the updated frequencies for the next round's counts.
            prefixSums = Utilities.getPrefixSums(frequencies);

            encodingLength = NOT_CALCULATED;
        }

        /**
         * Renders e.g. "2 segments; 5.3 bits per number; [100; 115] [0; 200] ".
         */
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append(usedSegments.size())
                    .append(" segments; ");
            DecimalFormat formatter = new DecimalFormat("###.##");
            str.append(formatter.format(getBitsPerNumber()))
                    .append(" bits per number; ");
            for (Integer segmentId : usedSegments) {
                Segment segment = segments.get(segmentId);
                str.append(segment.toString())
                        .append(" ");
            }
            return str.toString();
        }

        /**
         * Detect segment subsets without overlapping segments,
         * inflate segments of those subsets to true segment length,
         * glue those subsets left side to right side
         *
         * @return list of inflated segments
         */
        public List<Segment> inflate() {
            List<Segment> inflatedSegments = new ArrayList<>(usedSegments.size());
            List<Layer> layers = putToLayers();
            for (Layer layer : layers) {
                // A segment alone on its layer is widened around its center; segments that share a
                // layer are widened from left to right, each one after the previous one's right
                // side.
                if (layer.segments.size() == 1) {
                    layer.segments.get(0).inflateCenter();
                } else {
                    layer.inflate();
                }

                inflatedSegments.addAll(layer.getSegments());
            }


            return inflatedSegments;
        }

        private List<Layer> putToLayers() {
            int DEFAULT_NUMBER_OF_LAYERS = 4;

            List<Layer> layers = new ArrayList<>(DEFAULT_NUMBER_OF_LAYERS);

            // First fit: each used segment, in encoder order, joins the first layer where it
            // overlaps nothing, or else opens a new layer. E.g. [0, 50], [40, 90], [60, 80] give
            // the layers {[0, 50], [60, 80]} and {[40, 90]}.
            for (Integer segmentId : this.usedSegments) {
                Segment segment = segments.get(segmentId);
                boolean isAddedToLayer = false;
                for (Layer layer : layers) {
                    if (layer.add(segment)) {
                        isAddedToLayer = true;
                        break;
                    }
                }
                if (!isAddedToLayer) {
                    Layer newLayer = new Layer();
                    newLayer.add(segment);
                    layers.add(newLayer);
                }
            }
            return layers;
        }

        private class Layer {
            /**
             * add keeps this list sorted by left side.
             */
            private List<Segment> segments = new LinkedList<>();

            public void inflate() {
                // With Long.MIN_VALUE as the boundary, a segment far from the minimum keeps its
                // right side and grows leftwards, e.g. [100, 110] with bitLength 4 becomes [95,
                // 110].
                Long leftBoundary = Long.MIN_VALUE;
                for (Segment segment : segments) {
                    segment.inflateLeft(leftBoundary);
                    leftBoundary = segment.right;
                }
            }

            public List<Segment> getSegments() {
                return segments;
            }

            /**
             * Add a segment to layer if it doesn't overlap with other segments on this layer
             *
             * @return true if segment was actually added, false otherwise
             */
            public boolean add(Segment segment) {
                for (int i = 0; i < segments.size(); i++) {
                    Segment layerSegment = segments.get(i);
                    // Every earlier segment ends before this one starts, so inserting here keeps
                    // the list sorted and disjoint.
                    if (segment.right < layerSegment.left) {
                        segments.add(i, segment);
                        return true;
                    } else if (segment.left <= layerSegment.right) {
                        return false;
                    }
                }
                // the segment lies to the right of all segments on this layer:
                segments.add(segment);
                return true;
            }
        }

    }

}
