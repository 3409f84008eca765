/*
 * Models the estimated cost of coding a set of long values split into segments, where each value
 * costs a rank prefix plus its segment's bit length. The list of segments always ends with a
 * catch-all segment over the whole long range at 64 bits. addSegment carves a new segment out of
 * the remaining frequencies and inserts it just before that catch-all. getBitsPerNumber caches the
 * average cost until the next addSegment. Instances order by that cost, and clone copies the
 * segments and frequencies so candidates can be grown independently.
 */
package com.gallator.performance;

import com.gallator.utils.Utilities;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class Arrangement implements Comparable<Arrangement> {
    /**
     * Marks the cached cost as stale; a real average is never negative, so -1 cannot clash with
     * one.
     */
    static final int NOT_CALCULATED = -1;
    /**
     * Always ends with the catch-all segment; every segment added goes just before it.
     */
    LinkedList<Segment> segments;
    /**
     * Only the values not yet claimed by an added segment, with their counts.
     */
    private TreeMap<Long, Integer> frequencies;
    private double bitsPerNumber;

    private Arrangement() {
        segments = new LinkedList<Segment>();
        bitsPerNumber = NOT_CALCULATED;
    }

    public Arrangement(TreeMap<Long,Integer> frequencies) {
        this(frequencies, Utilities.sum(frequencies));
    }

    /**
     * Starts with one segment spanning every long at the maximum bit length, holding all count
     * values. The count should equal the sum of the frequencies for the later checks in addSegment
     * to balance.
     */
    public Arrangement(TreeMap<Long,Integer> frequencies, int count){
        segments = new LinkedList<Segment>();
        bitsPerNumber = NOT_CALCULATED;
        this.frequencies = frequencies;
        segments.add(new Segment(Long.MIN_VALUE, Long.MAX_VALUE, Constants.MAX_SEGMENT_BIT_LENGTH, count));
    }

    /**
     * The catch-all's count, which is how many values no added segment has claimed yet.
     */
    public int frequenciesCount() {
        return segments.getLast().getCount();
    }

    /**
     * Excludes the catch-all, so a new arrangement returns 0.
     */
    public int numOfNontrivialSegments() {
        return segments.size()-1;
    }

    /**
     * Moves every remaining value inside the segment out of the frequencies and into the segment.
     * The segment's count must equal the sum it covers, else the arrangement is left unchanged and
     * an exception is thrown. The catch-all then loses that many values and is re-appended so that
     * it stays last.
     */
    public void addSegment(Segment segment){

        int count = 0;
        TreeMap<Long, Integer> newFrequencies = new TreeMap<Long, Integer>();
        for (Map.Entry<Long, Integer> entry : frequencies.entrySet()) {
            if (segment.contains(entry.getKey())) {
                count += entry.getValue();
            } else {
                newFrequencies.put(entry.getKey(), entry.getValue());
            }
        }

        // Checked before the map is replaced, so a mismatched segment leaves the state as it was.
        if (count != segment.getCount()) {
            throw new IllegalArgumentException("segment's count not equal to frequencies count");
        }

        frequencies = newFrequencies;

        Segment lastSegment = segments.pollLast();

        lastSegment.setCount(lastSegment.getCount()-segment.getCount());

        segments.addLast(segment);
        segments.addLast(lastSegment);

        bitsPerNumber = NOT_CALCULATED;
    }

    /**
     * Orders by cost, cheapest first, and computes either side's cost if it is not cached.
     */
    public int compareTo(Arrangement that) {
        double diff = this.getBitsPerNumber() - that.getBitsPerNumber();
        return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
    }
    /**
     * Ranks the segments by count, largest first. The segment at rank i pays i+1 prefix bits plus
     * its bit length per value, and the segment ranked last pays one bit less. For example, counts
     * 10 at 4 bits and 2 at 64 bits give (1+4)*10 + (2+64)*2 - 2 = 180 bits over 12 values, which
     * is 15.0.
     */
    public double getBitsPerNumber() {
        if (bitsPerNumber == NOT_CALCULATED) {
            Integer[] indexes = new Integer[segments.size()];
            for (int i = 0; i < segments.size(); i++) {
                indexes[i] = i;
            }
            Arrays.sort(indexes, new IndexComparator());
            long totalBits = 0;
            int totalCount = 0;
            for (int i = 0; i < indexes.length; i++) {
                Segment segment = segments.get(indexes[i]);
                totalBits += (long)(i+1+segment.getBitLength())*segment.getCount();
                totalCount += segment.getCount();
            }
            // The lowest-ranked segment needs no terminating bit, so one bit per value is taken
            // back for it.
            int lastIndex = indexes[indexes.length-1];
            Segment lastSegment = segments.get(lastIndex);
            totalBits -= lastSegment.getCount();
            // With no values at all the cost falls back to the maximum segment width rather than
            // dividing by zero.
            bitsPerNumber = (totalCount == 0) ? Constants.MAX_SEGMENT_BIT_LENGTH : (double)totalBits / totalCount;
        }
        return bitsPerNumber;
    }

    private void setBitsPerNumber(double bitsPerNumber) {
        this.bitsPerNumber = bitsPerNumber;
    }

    /**
     * Returns the live list, so changes made through it do not reset the cached cost.
     */
    public LinkedList<Segment> getSegments() {
        return segments;
    }

    /**
     * Calls clone on each segment so the copy's counts can change without touching this
     * arrangement.
     */
    private void setSegments(LinkedList<Segment> segments) {
        LinkedList<Segment> clone = new LinkedList<Segment>();
        for (Segment segment : segments) {
            clone.add(segment.clone());
        }
        this.segments = clone;
    }

    public TreeMap<Long, Integer> getFrequencies() {
        return frequencies;
    }

    private void setFrequencies(TreeMap<Long, Integer> frequencies) {
        this.frequencies = (TreeMap<Long, Integer>)frequencies.clone();
    }

    /**
     * Computes the cost first if it is stale, so the copy carries a calculated value.
     */
    @Override
    public Arrangement clone() {
        Arrangement clone = new Arrangement();
        clone.setFrequencies(this.getFrequencies());
        clone.setSegments(this.getSegments());
        clone.setBitsPerNumber(this.getBitsPerNumber());
        return clone;
    }

    /**
     * Sorts indexes by segment count in descending order; ties keep their list order because
     * Arrays.sort on objects is stable.
     */
    private class IndexComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer o1, Integer o2) {
            return segments.get(o2).getCount() - segments.get(o1).getCount();
        }
    }

    /**
     * Two arrangements are equal when their segment lists and remaining frequencies are equal; the
     * cached cost is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof Arrangement)) {
            Arrangement that = (Arrangement)obj;
            return this.segments.equals(that.segments) && this.frequencies.equals(that.frequencies);
        }
        return false;
    }

    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("BitsPerNumber: ");
        DecimalFormat formatter = new DecimalFormat("###.##");
        str.append(formatter.format(getBitsPerNumber()));
        str.append("\n");
        for (Segment segment : segments) {
            str.append(segment.toString()).append("\n");

        }
        return str.toString();
    }
}
