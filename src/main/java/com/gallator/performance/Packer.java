/*
 * Searches for ways to cover a value-to-count histogram with power-of-two-wide segments so that
 * numbers need fewer bits. dispose runs a breadth-first expansion: each Arrangement taken from the
 * queue is cloned once per candidate segment from a SegmentSorter, and a clone is queued only when
 * its bits per number drop by more than 0.3; the best Arrangement for each number of nontrivial
 * segments is returned. arrange instead gathers frequent single values, two-wide pairs and wider
 * dense segments, and picks the densest segment and pair for each coverage percentile. It builds
 * base Layouts around a whole-range segment, adds every subset of the frequent values and pairs,
 * and keeps the best Layout per size through LayoutSelector. Both rely on getPrefixSums, which
 * turns a histogram into cumulative counts so that the count of any key range is one subtraction.
 */
package com.gallator.performance;

import com.gallator.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class Packer {

    /**
     * Returns an array indexed by number of nontrivial segments, each slot holding the
     * lowest-ordered arrangement found with that many; slots never reached stay null. A null map
     * or a negative bound returns null. The queue is served first in, first out, so arrangements
     * are explored level by level.
     */
    public static Arrangement[] dispose(TreeMap<Long, Integer> frequencies, int numOfSegmentsUpperBound) {
        final double SKIP_PERCENT = 0.02;
        final double ADVANCE = 0.3;   // Possible compression

        if (frequencies == null || numOfSegmentsUpperBound < 0)
            return null;
        final int totalCount = Utilities.sum(frequencies);
        // Two percent of all counts: with 1,000 counts, windows under 20 are ignored and
        // arrangements at or below 20 are not refined.
        final double skipCounts = SKIP_PERCENT * totalCount;

        Deque<Arrangement> arrangements = new LinkedList<>();
        arrangements.addLast(new Arrangement(frequencies, totalCount));

        int maxArrangementsSize = 0;

        // One slot for each possible number of nontrivial segments, from 0 through the bound
        // inclusive.
        Arrangement[] result = new Arrangement[numOfSegmentsUpperBound+1];
        // The sorter is reused for every arrangement and emptied at the end of each iteration.
        SegmentSorter sorter = new SegmentSorter();
        while (!arrangements.isEmpty()) {
            Arrangement arrangement = arrangements.pollFirst();
            final int count = arrangement.frequenciesCount();
            final int index = arrangement.numOfNontrivialSegments();
            // Replaced only when the slot is empty or the new arrangement orders strictly earlier,
            // so ties keep the one found first.
            if (result[index] == null || arrangement.compareTo(result[index]) < 0) {
               result[index] = arrangement;
            }

            // Arrangements are recorded before these checks, so even those that are too small or
            // already at the bound can still win their slot.
            if (count <= skipCounts)
                continue;
            if (arrangement.numOfNontrivialSegments() >= numOfSegmentsUpperBound) {
                continue;
            }
            TreeMap<Long, Integer> freqs = arrangement.getFrequencies();
            // Prefix sums are taken over this arrangement's own frequencies, not the original map.
            TreeMap<Long, Integer> prefixSums = getPrefixSums(freqs);

            // Collect candidate segments for given arrangement
            Long nextLeft = freqs.firstKey();
            while (nextLeft != null) {
                Long left = nextLeft;
                // The next start is read before the inner loop so that the sparse branch below can
                // push it further right.
                nextLeft = freqs.higherKey(left);
                Long previousRight = null;
                // Counts strictly before left; prefixSums at any key k at or after left minus this
                // is the count in [left, k].
                int countsBeforeLeft = prefixSums.get(left) - freqs.get(left);
                int bitsUpperBound = Math.min(Utilities.log2(freqs.lastKey() - left + 1), Constants.MAX_SEGMENT_BIT_LENGTH);
                for (int bitLength = 0; bitLength <= bitsUpperBound; bitLength++) {
                    Long segmentLength = (1L << bitLength) - 1L; // Segment length - 1
                    // The window covers 2^bitLength values starting at left, with the sum clamped
                    // at Long.MAX_VALUE instead of overflowing.
                    Long right = left <= Long.MAX_VALUE - segmentLength ? left + segmentLength : Long.MAX_VALUE;
                    // left is itself a key, so floorKey returns at least left and never null.
                    Long exactRight = freqs.floorKey(right);
                    // A wider window that reaches no new key holds exactly the same values, so it
                    // adds no candidate.
                    if (exactRight.equals(previousRight)) // Exclude equal segments
                        continue;
                    previousRight = exactRight;
                    int segmentCount = prefixSums.get(exactRight) - countsBeforeLeft;
                    // A window too sparse to matter moves the outer scan past its last key; wider
                    // windows only add counts, so the widest sparse window decides where scanning
                    // resumes.
                    if (segmentCount < skipCounts)
                        nextLeft = freqs.higherKey(exactRight);
                    else {
                        // Centres the window on the occupied values by moving half of the unused
                        // slack past exactRight to the left side. Example: left 10, bitLength 2,
                        // right 13 and exactRight 11 give shift 1 and window [9, 12].
                        long shift = (right - exactRight)/2;
                        long leftPoint = left - shift;
                        long rightPoint = right - shift;
                        // The count runs from the first key at or after leftPoint through
                        // exactRight; leftPoint is never above left, so ceilingEntry always finds
                        // a key.
                        sorter.add(leftPoint, rightPoint, bitLength, prefixSums.get(exactRight) -
                                prefixSums.ceilingEntry(leftPoint).getValue() + freqs.ceilingEntry(leftPoint).getValue());
                    }
                }
            }

            // Put candidate segments in arrangements queue
            for (Segment segment: sorter) {
                // Each candidate gets its own clone, so sibling arrangements never share added
                // segments.
                Arrangement newArrangement = arrangement.clone();
                newArrangement.addSegment(segment);
                // Only children that cut bits per number by more than ADVANCE are queued; this is
                // what keeps the breadth-first search bounded.
                if (arrangement.getBitsPerNumber() - newArrangement.getBitsPerNumber() > ADVANCE)
                    arrangements.addLast(newArrangement);
            }

            if (maxArrangementsSize < arrangements.size())
                maxArrangementsSize = arrangements.size();

            // Without this, this arrangement's candidates would also be applied to the next
            // arrangement.
            sorter.clear();
        }
        System.out.println("Max arrangements queue size " + maxArrangementsSize);
        return result;
    }

    /**
     * Maps each key to the total count of itself and all smaller keys. Example: {1:3, 2:5, 4:2}
     * gives {1:3, 2:8, 4:10}, and the count in [2, 4] is 10 − 8 + 5 = 7. An empty input yields an
     * empty map.
     */
    static TreeMap<Long, Integer> getPrefixSums(TreeMap<Long, Integer> frequencies) {
        TreeMap<Long, Integer> prefixSums = new TreeMap<>();
        Integer sum = 0;
        for (Map.Entry<Long, Integer> entry: frequencies.entrySet()) {
            sum += entry.getValue();
            prefixSums.put(entry.getKey(), sum);
        }
        return prefixSums;
    }

    /**
     * Needs a non-empty map, because firstKey and lastEntry are used directly. Returns at most one
     * Layout per size, the one with the fewest bits per number, after sizes that do worse than the
     * next smaller size are dropped.
     */
    public static Collection<Layout> arrange(TreeMap<Long, Integer> frequencies) {
        final double NOT_EXTENSIBILITY_THRESHOLD = 0.65;
        final double NOT_CONTRACTIBLE_THRESHOLD = 0.65;
        final double COUNTS_PERCENT_THRESHOLD_1 = 0.1;
        final double COUNTS_PERCENT_THRESHOLD_2 = 0.15;
        final double COUNTS_PERCENT_THRESHOLD_3 = 0.2;
        final double DENSITY_THRESHOLD = 2.0;
        final double LENGTH_SIMILARITY_PERCENT = 0.05;
        final double SKIP_COUNTS_PERCENT = 0.02;
        // Coverage buckets: a segment covering 47% of all counts falls under 0.4, while one under
        // 30% has no bucket and cannot become a base.
        final TreeSet<Double> PERCENTILES = new TreeSet<>(
                Arrays.asList(0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 0.95));

        TreeMap<Long, Integer> prefixSums = getPrefixSums(frequencies);
        int totalCount = prefixSums.lastEntry().getValue();
        double COUNTS_THRESHOLD_1 = totalCount * COUNTS_PERCENT_THRESHOLD_1;
        double COUNTS_THRESHOLD_2 = totalCount * COUNTS_PERCENT_THRESHOLD_2;
        double COUNTS_THRESHOLD_3 = totalCount * COUNTS_PERCENT_THRESHOLD_3;


        Long totalLeft = frequencies.firstKey();
        Long totalRight = frequencies.lastKey();
        long totalLength = totalRight - totalLeft;
        int totalBitLength = Utilities.ln2(totalLength);
        // One power-of-two window around the midpoint of the whole range, with bit length one more
        // than Utilities.ln2 of the range length, capped at MAX_SEGMENT_BIT_LENGTH; every base
        // layout ends with it.
        Segment totalSegment = inflateCenter(totalLeft, totalRight, Math.min(totalBitLength+1, Constants.MAX_SEGMENT_BIT_LENGTH), prefixSums);
        // Average count per value across the whole range, the baseline that wider segments must
        // beat.
        double totalDensity = (double) totalCount/totalLength;

        // Ordered by left end, then right end, so last() is the segment with the greatest left
        // end, which is the most recently scanned start.
        TreeSet<Segment> segments = new TreeSet<>(new LeftSideSegmentComparator());
        LinkedList<Segment> frequentValues = new LinkedList<>();
        LinkedList<Segment> frequentPairs = new LinkedList<>();
        HashMap<Double, Segment> baseSegments = new HashMap<>(PERCENTILES.size());
        HashMap<Double, TwoSegments> basePairs = new HashMap<>(PERCENTILES.size());

        // Find all frequent segments (and values/pairs)
        Long left = totalLeft;
        while (left != null) {
            int countsBeforeLeft = prefixSums.get(left) - frequencies.get(left);
            Long right = null;
            int bitLengthBound = Math.min(Utilities.ln2(totalRight - left), Constants.MAX_SEGMENT_BIT_LENGTH);
            for (int bitLength = 0; bitLength <= bitLengthBound; bitLength++) {
                Long span = (1L << bitLength) - 1L;
                Long newRight = frequencies.floorKey(left <= Long.MAX_VALUE - span ? left + span : Long.MAX_VALUE);
                if (newRight.equals(right))
                    continue;
                right = newRight;
                int segmentCount = prefixSums.get(right) - countsBeforeLeft;
                if (bitLength == 0) {
                    // A single value qualifies above 10% of all counts unless a direct neighbour
                    // holds a comparable share.
                    if (segmentCount > COUNTS_THRESHOLD_1 && !similarToNeighbor(left, NOT_CONTRACTIBLE_THRESHOLD, frequencies))
                        frequentValues.add(new Segment(left, right, bitLength, segmentCount));
                } else if (bitLength == 1) {
                    // Two-wide windows need more than 15% of all counts and must clearly beat both
                    // their doubled and their halved versions.
                    if (segmentCount > COUNTS_THRESHOLD_2
                            && notExtensible(left, right, bitLength, segmentCount, NOT_CONTRACTIBLE_THRESHOLD, frequencies, prefixSums)
                            && notContractible(left, right, bitLength, segmentCount, NOT_CONTRACTIBLE_THRESHOLD, frequencies, prefixSums)) {
                        frequentPairs.add(new Segment(left, right, bitLength, segmentCount));
                    }
                } else {
                    // Wider windows must also be at least twice as dense as the whole range: with
                    // 1,000 counts over 10,000 values and span 15, more than 3 counts.
                    if (segmentCount > COUNTS_THRESHOLD_3
                            && notExtensible(left, right, bitLength, segmentCount, NOT_EXTENSIBILITY_THRESHOLD, frequencies, prefixSums)
                            && notContractible(left, right, bitLength, segmentCount, NOT_CONTRACTIBLE_THRESHOLD, frequencies, prefixSums)
                            && segmentCount > totalDensity * span * DENSITY_THRESHOLD) {
                        if (!segments.isEmpty()) {
                            Segment lastSegment = segments.last();
                            // When the previous segment is no wider and the new window ends no
                            // more than 5% of that segment's length past its right end, only the
                            // denser of the two is kept; continue drops the new one.
                            if (lastSegment.getBitLength() <= bitLength
                                    && lastSegment.getRight() + lastSegment.length() * LENGTH_SIMILARITY_PERCENT >= right) {
                                if ((double) segmentCount / (right - left) > lastSegment.getDensity()) {
                                    segments.pollLast();
                                } else {
                                    continue;
                                }
                            }
                        }

                        // New segment found
                        segments.add(new Segment(left, right, bitLength, segmentCount));

                        // Stored for the bucket at full 2^bitLength width around its centre, not
                        // at its trimmed bounds.
                        Segment segment = inflateCenter(left, right, bitLength, prefixSums);
                        Double segmentPercentile = PERCENTILES.floor((double) segment.getCount()/totalCount);
                        if (segmentPercentile != null) {
                            // One base segment per bucket, replaced whenever a denser one arrives.
                            if (!baseSegments.containsKey(segmentPercentile))
                                baseSegments.put(segmentPercentile, segment);
                            else {
                                Segment baseSegment = baseSegments.get(segmentPercentile);
                                if (baseSegment.getDensity() < segment.getDensity()) {
                                    baseSegments.remove(segmentPercentile);
                                    baseSegments.put(segmentPercentile, segment);
                                }
                            }
                        }
                    }
                }
            }
            left = frequencies.higherKey(left);
        }

        // Find best candidates for base two segments layouts
        for (Segment leftSegment: segments) {
            // The probe has both ends at leftSegment's right end, so the exclusive tail holds
            // segments starting after that point, plus those starting exactly there but ending
            // later.
            SortedSet<Segment> rightSegments = segments.tailSet(
                    new Segment(leftSegment.getRight(), leftSegment.getRight(), 0, -1), false);
            for (Segment rightSegment: rightSegments) {
                TwoSegments pair = new TwoSegments(leftSegment, rightSegment);
                // Inflation can make the pair overlap, which is why separation is checked only
                // afterwards.
                pair = pair.inflate(prefixSums);
                if (pair.segmentsSeparated()) {
                    Double pairPercentile = PERCENTILES.floor((double) pair.count()/totalCount);
                    if (pairPercentile == null)
                        continue;
                    if (!basePairs.containsKey(pairPercentile))
                        basePairs.put(pairPercentile, pair);
                    else {
                        TwoSegments basePair = basePairs.get(pairPercentile);
                        if (basePair.getDensity() < pair.getDensity()) {
                            basePairs.remove(pairPercentile);
                            basePairs.put(pairPercentile, pair);
                        }
                    }
                }
            }
        }

        // Make possible subsets of found frequent segments/values/pairs
        List<Segment> frequent = new ArrayList<Segment>();
        frequent.addAll(frequentPairs);
        frequent.addAll(frequentValues);
        // Each index below 2^n is a bitmask choosing one subset of the n frequent items, so each
        // base layout yields 2^n candidates.
        int numberOfSubsets = 1<<frequent.size();

        List<Layout> baseLayouts = new LinkedList<>();
        // Empty layout
        Layout initialLayout = new Layout();
        initialLayout.addLast(totalSegment);
        // The simplest base: only the whole-range segment.
        baseLayouts.add(initialLayout);

        // Best segments as base
        for (Segment segment: baseSegments.values()) {
            Layout layout = new Layout();
            layout.addFirst(segment);
            layout.addLast(totalSegment);
            baseLayouts.add(layout);
        }

        // Best pairs as base
        for (TwoSegments twoSegments: basePairs.values()) {
            Layout layout = new Layout();
            layout.addFirst(twoSegments.left);
            layout.addFirst(twoSegments.right);
            layout.addLast(totalSegment);
            baseLayouts.add(layout);
        }

        // Add subsets of other segments
        LayoutSelector selector = new LayoutSelector();
        for (Layout layout: baseLayouts) {
            for (int index = 0; index < numberOfSubsets; index++) {
                Layout clone = layout.clone();
                // Example: index 5 has bits 0 and 2 set, so frequent.get(0) and frequent.get(2)
                // are added.
                BitSet indexBits = BitSet.valueOf(new long[] {index});
                for (int i = indexBits.nextSetBit(0); i>=0; i = indexBits.nextSetBit(i+1))
                    clone.addFirst(frequent.get(i));

                // Density is computed only after all segments are in place, because the selector
                // compares on it.
                clone.calculateDensity(frequencies, totalCount);
                selector.add(clone);
            }
        }

        selector.throwBadLayouts();
        return selector.getLayouts();
    }


    /**
     * True when number and a direct neighbour each hold at most threshold of their combined count,
     * so neither dominates. Example with 0.65: counts 50 and 40 give barrier 58.5, both are within
     * it, so the result is true; counts 80 and 20 give barrier 65, which 80 exceeds. The bounds
     * checks stop number±1 from overflowing.
     */
    private static boolean similarToNeighbor(Long number, double threshold, TreeMap<Long, Integer> frequencies) {

        if (number < Long.MAX_VALUE && frequencies.containsKey(number+1)) {
            int count = frequencies.get(number);
            int nextCount = frequencies.get(number + 1);
            double barrier = threshold * (count + nextCount);
            if (count <= barrier && nextCount <= barrier)
                return true;
        }
        if (number > Long.MIN_VALUE && frequencies.containsKey(number-1)) {
            int count = frequencies.get(number);
            int prevCount = frequencies.get(number - 1);
            double barrier = threshold * (count + prevCount);
            if (count <= barrier && prevCount <= barrier)
                return true;
        }
        return false;
    }


    /**
     * The segment must hold more than threshold of both double-width windows, one anchored at its
     * left end and one at its right end. At MAX_SEGMENT_BIT_LENGTH no wider window exists, so it
     * is compared with all counts instead. Example: count 40 against a wider count of 50 at 0.65
     * passes, since 40 > 32.5.
     */
    static boolean notExtensible(Long left, Long right, int bitLength, int segmentCount, double threshold,
                                        TreeMap<Long, Integer> frequencies, TreeMap<Long, Integer> prefixSums) {
        if (bitLength == Constants.MAX_SEGMENT_BIT_LENGTH)
            return (segmentCount > prefixSums.lastEntry().getValue() * threshold);

        bitLength++;
        Long span = (1L << bitLength) - 1L;
        Long newRight = prefixSums.floorKey(left <= Long.MAX_VALUE - span ? left + span : Long.MAX_VALUE);
        // left and right are keys and prefixSums has the same keys as frequencies, so every lookup
        // here finds an entry.
        int rightCount = prefixSums.get(newRight) - prefixSums.get(left) + frequencies.get(left);

        Long newLeft = prefixSums.ceilingKey(right > Long.MIN_VALUE + span ? right - span : Long.MIN_VALUE);
        int leftCount = prefixSums.get(right) - prefixSums.get(newLeft) + frequencies.get(newLeft);

        return segmentCount > rightCount * threshold && segmentCount > leftCount * threshold;
    }

    /**
     * Each half-width window, one at each end, must hold less than threshold of the segment.
     * Example: [10, 17] with count 100 halves to [10, 13] with 60 and [14, 17] with 40; at 0.65
     * both are below 65, so the result is true. A single value cannot shrink, so it always passes.
     */
    static boolean notContractible(Long left, Long right, int bitLength, int segmentCount, double threshold,
                                          TreeMap<Long, Integer> frequencies, TreeMap<Long, Integer> prefixSums) {
        if (bitLength == 0)
            return true;

        bitLength--;
        Long span = (1L << bitLength) - 1L;
        Long newRight = frequencies.floorKey(left + span);
        int rightCount = prefixSums.get(newRight) - prefixSums.get(left) + frequencies.get(left);

        Long newLeft = frequencies.ceilingKey(right - span);
        int leftCount = prefixSums.get(right) - prefixSums.get(newLeft) + frequencies.get(newLeft);

        return rightCount < segmentCount * threshold && leftCount < segmentCount * threshold;
    }


    /**
     * Builds a 2^bitLength-wide window around the midpoint of [left, right], clamping the left end
     * at Long.MIN_VALUE. Example: [10, 13] at bitLength 3 has center 11 and leftShift 3, giving
     * [8, 15].
     */
    private static Segment inflateCenter(Long left, Long right, int bitLength, TreeMap<Long, Integer> prefixSums) {
        Long span = (1L << bitLength) - 1L;
        Long center = left + (right - left)/2;
        Long leftShift = span/2;
        Long newLeft = Long.MIN_VALUE + leftShift < center ? center - leftShift : Long.MIN_VALUE;
        Long newRight = newLeft + span;
        return new Segment(newLeft, newRight, bitLength, prefixSums);
    }

    /**
     * A 2^bitLength window that ends at right and grows leftward, with its left end clamped.
     */
    private static Segment inflateLeft(Long right, int bitLength, TreeMap<Long, Integer> prefixSums) {
        Long span = (1L << bitLength) - 1L;
        Long newLeft = Long.MIN_VALUE + span < right ? right - span : Long.MIN_VALUE;
        Long newRight = newLeft + span;
        return new Segment(newLeft, newRight, bitLength, prefixSums);
    }

    /**
     * A 2^bitLength window that starts at left and grows rightward; when the right end is clamped,
     * the left end is recomputed so the width stays the same.
     */
    private static Segment inflateRight(Long left, int bitLength, TreeMap<Long, Integer> prefixSums) {
        Long span = (1L << bitLength) - 1L;
        Long newRight = Long.MAX_VALUE - span > left ? left + span : Long.MAX_VALUE;
        Long newLeft = newRight - span;
        return new Segment(newLeft, newRight, bitLength, prefixSums);
    }

    /**
     * Two segments compare equal only when both ends match, so the TreeSet ignores a second
     * segment with identical bounds.
     */
    private static class LeftSideSegmentComparator implements Comparator<Segment> {
        public int compare(Segment segment1, Segment segment2) {
            return segment1.getLeft() != segment2.getLeft()
                    ? segment1.getLeft() < segment2.getLeft() ? -1 : 1
                    :segment1.getRight() < segment2.getRight() ? -1
                    : segment1.getRight() == segment2.getRight() ? 0
                    : 1;
        }
    }

    private static class TwoSegments {
        Segment left;
        Segment right;

        private TwoSegments(Segment left, Segment right) {
            this.left = left;
            this.right = right;
        }

        private double getDensity() {
            // Counts of both segments summed, divided by their summed lengths.
            return ((double) left.getCount() + right.getCount()) / (left.length() + right.length());
        }

        private int count() {
            return left.getCount() + right.getCount();
        }

        /**
         * Widens both segments to full power-of-two width, centred if they stay apart. Otherwise
         * the segment in conflict grows away from the other: the left one leftward from its right
         * end, the right one rightward from its left end. The last fallback can still overlap, and
         * segmentsSeparated catches that.
         */
        private TwoSegments inflate(TreeMap<Long, Integer> prefixSums) {
            Segment newLeft = inflateCenter(left.getLeft(), left.getRight(), left.getBitLength(), prefixSums);
            Segment newRight = inflateCenter(right.getLeft(), right.getRight(), right.getBitLength(), prefixSums);

            if (newLeft.getRight() < newRight.getLeft())
                return new TwoSegments(newLeft, newRight);
            if (left.getRight() < newRight.getLeft())
                return new TwoSegments(inflateLeft(left.getRight(), left.getBitLength(), prefixSums), newRight);
            if (newLeft.getRight() < right.getLeft())
                return new TwoSegments(newLeft, inflateRight(right.getLeft(), right.getBitLength(), prefixSums));

            return new TwoSegments(inflateLeft(left.getRight(), left.getBitLength(), prefixSums),
                    inflateRight(right.getLeft(), right.getBitLength(), prefixSums));
        }

        private boolean segmentsSeparated() {
            return left.getRight() < right.getLeft();
        }
    }

    private static class LayoutSelector {
        TreeMap<Integer, Layout> bestLayouts = new TreeMap<>();

        /**
         * Keeps one layout per size, replaced only by strictly fewer bits per number, so ties keep
         * the first one added.
         */
        private void add(Layout layout) {
            if (!bestLayouts.containsKey(layout.size())
                    || bestLayouts.get(layout.size()).getBitsPerNumber() > layout.getBitsPerNumber())
                bestLayouts.put(layout.size(), layout);
        }

        /**
         * From the top down, a size is dropped when it does worse than the next smaller size.
         */
        private void throwBadLayouts() {
            // lowerKey also works on a key just removed, so each size is compared with the next
            // smaller size still present.
            for (Integer i = bestLayouts.lastKey(); bestLayouts.lowerKey(i) != null; i = bestLayouts.lowerKey(i)) {
                if (bestLayouts.get(i).getBitsPerNumber() > bestLayouts.lowerEntry(i).getValue().getBitsPerNumber()) {
                    bestLayouts.remove(i);
                }
            }
        }

        /**
         * Values come in ascending size order, as a view backed by the map.
         */
        private Collection<Layout> getLayouts() {
            return bestLayouts.values();
        }
    }


}
