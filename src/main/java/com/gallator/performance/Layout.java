/*
 * Holds an ordered list of segments and scores it by the average bits per value when each segment
 * is given a Huffman code over the value counts it covers. calculateDensity must run after the
 * last segment is added and before getBitsPerNumber, compareTo or toString, because adding a
 * segment clears the score. Layouts order by lower score, then fewer segments, then longer total
 * span first. Equality and hashing look only at the segment boundaries.
 */
package com.gallator.performance;

import com.gallator.codecs.longvalue.HuffmanCode;
import com.gallator.utils.Utilities;

import java.text.DecimalFormat;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.NavigableMap;
import java.util.TreeMap;

public class Layout implements Comparable<Layout> {
    LinkedList<Segment> segments;
    static final int NOT_CALCULATED = -1;
    private double bitsPerNumber;
    /**
     * A cached sum of the segment lengths, recomputed lazily after the segments change.
     */
    private int totalLength;

    public Layout() {
        this.segments = new LinkedList<Segment>();
        bitsPerNumber = NOT_CALCULATED;
        totalLength = NOT_CALCULATED;
    }

    public void addLast(Segment segment) {
        segments.addLast(segment);
        bitsPerNumber = NOT_CALCULATED;
        totalLength = NOT_CALCULATED;
    }

    public void addFirst(Segment segment) {
        segments.addFirst(segment);
        bitsPerNumber = NOT_CALCULATED;
        totalLength = NOT_CALCULATED;
    }

    /**
     * Throws instead of computing, because the score needs frequencies that only calculateDensity
     * receives.
     */
    public double getBitsPerNumber() {
        if (bitsPerNumber == NOT_CALCULATED) {
            throw new IllegalStateException("Attempt to use density (bits per number) for layout before " +
                                                    "the density is calculated by the calculateDensity(frequencies, totalCount) method.");
        }
        return bitsPerNumber;
    }

    public int size() {
        return segments.size();
    }

    /**
     * For example, two layouts with the same score and segment count put the one with the larger
     * total length first.
     */
    public int compareTo(Layout that) {
        return (this.getBitsPerNumber() < that.getBitsPerNumber()) ? -1 :
               (this.getBitsPerNumber() > that.getBitsPerNumber()) ? 1 :
               (this.segments.size() < that.segments.size()) ? -1 :
               (this.segments.size() > that.segments.size()) ? 1 :
               (this.getTotalLength() > that.getTotalLength()) ? -1 :
               (this.getTotalLength() < that.getTotalLength()) ? 1 : 0;
    }

    /**
     * Sums segment.length() over all segments and caches the total until a segment is added.
     */
    private int getTotalLength() {
        if (totalLength == NOT_CALCULATED) {
            totalLength = 0;
            for (Segment segment : segments) {
                totalLength += segment.length();
            }
        }

        return totalLength;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof Layout)) {
            Layout that = (Layout)obj;
            if (this.segments.size() != that.segments.size()) {
                return false;
            } else {
                for (int i = 0; i < segments.size(); i++) {
                    if (!this.segments.get(i).theSameBoundaries(that.segments.get(i))) {
                        return false;
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Built from the segment boundaries, as equals compares them.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        for (Segment segment : segments) {
            // Mixes left then right for each segment in list order, so the same boundaries in a
            // different order give a different hash.
            hash = 31 * (31 * hash + Long.hashCode(segment.getLeft())) + Long.hashCode(segment.getRight());
        }
        return hash;
    }

    /**
     * The copy shares the same segment objects. The score is copied after the adds, because each
     * add clears it, and the total length is recomputed on demand.
     */
    public Layout clone() {
        Layout clone = new Layout();
        for (Segment segment : segments) {
            clone.addLast(segment);
        }
        clone.bitsPerNumber = this.bitsPerNumber;
        return clone;
    }

    /**
     * Each segment claims the counts of the keys in its inclusive range. The segment's cost is its
     * Huffman code length plus its bit length, times that count, and the sum is divided by
     * totalCount. For example, counts 6 at 3 bits and 2 at 8 bits, with a 1-bit code each, give
     * (1+3)*6 + (1+8)*2 = 42 bits over 8 values, which is 5.25.
     */
    public void calculateDensity(TreeMap<Long, Integer> frequencies, int totalCount) {
        // Works on a copy because clearing the sub-maps below removes keys, and the caller's map
        // must stay whole.
        frequencies = (TreeMap<Long, Integer>)frequencies.clone();
        int[] counts = new int[segments.size()];
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            NavigableMap<Long, Integer> subMap = frequencies.subMap(segment.getLeft(), true, segment.getRight(), true);
            counts[i] = Utilities.sum(subMap);
            // Removing the counted keys stops overlapping segments from counting the same key
            // twice; the earlier segment in the list keeps it.
            subMap.clear();
        }
        HuffmanCode.HuffmanTree tree = HuffmanCode.buildTree(counts);
        BitSet[] codes = new BitSet[counts.length];
        int[] codeLengths = new int[counts.length];
        HuffmanCode.buildCodes(tree, new BitSet(), 0, codes, codeLengths);

        long totalCodeLength = 0;
        for (int i = 0; i < segments.size(); i++) {
            totalCodeLength += (long)(codeLengths[i]+segments.get(i).bitLength)*counts[i];
        }
        // Keys outside every segment add no bits, yet they still count in totalCount if the caller
        // includes them; a totalCount of zero gives Infinity or NaN.
        bitsPerNumber = (double)totalCodeLength / totalCount;
    }

    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("BitsPerNumber: ");
        DecimalFormat formatter = new DecimalFormat("###.##");
        str.append(formatter.format(getBitsPerNumber()));
        str.append("\n");
        for (Segment segment:segments) {
            str.append(segment.toString()).append("\n");
        }
        return str.toString();
    }
}
