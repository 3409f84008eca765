/*
 * Segment is a closed interval [left, right] of long positions, carrying a count of items inside
 * it and a bit length, and is ordered primarily by count. The prefix-sum constructor derives the
 * count from cumulative totals. The remaining methods report width, density and whether two
 * segments share boundaries.
 */
package com.gallator.performance;

import com.gallator.utils.Utilities;

import java.util.Map;
import java.util.TreeMap;

public class Segment implements Comparable<Segment> {
    long left;
    long right;
    int count;
    int bitLength;

    public Segment() {
    }

    public Segment(long left, long right, int bitLength, int count) {
        this.left = left;
        this.right = right;
        this.bitLength = bitLength;
        this.count = count;
    }

    /**
     * The bit length is computed from the width right - left through Utilities.ln2 rather than
     * being passed in.
     */
    public Segment(Long left, Long right, int count) {
        this.left = left;
        this.right = right;
        this.count = count;
        this.bitLength = Utilities.ln2(right - left);
    }

    /**
     * prefixSums maps each position to the running total of items up to and including it. The
     * count is the total at the last key <= right minus the total at the last key < left; e.g.
     * {2:1, 5:3, 9:4} with [3, 9] gives 4 - 1 = 3.
     */
    public Segment(Long left, Long right, int bitLength, TreeMap<Long, Integer> prefixSums) {
        this.left = left;
        this.right = right;
        this.bitLength = bitLength;
        Map.Entry<Long, Integer> rightEntry = prefixSums.floorEntry(right);
        // If no key lies at or below right, or the nearest such key lies left of the interval, no
        // position falls inside and the count is 0.
        if (rightEntry == null || rightEntry.getKey() < left) {
            count = 0;
        } else {
            Map.Entry<Long, Integer> leftEntry = prefixSums.lowerEntry(left);
            // With no key before left, the total up to right is already the interval's count.
            if (leftEntry == null) {
                count = rightEntry.getValue();
            } else {
                count = rightEntry.getValue() - leftEntry.getValue();
            }
        }
    }

    public boolean contains(long number) {
        return number >= left && number <= right;
    }

    public long getLeft() {
        return this.left;
    }

    public void setLeft(long left) {
        this.left = left;
    }

    public long getRight() {
        return this.right;
    }

    public void setRight(long right) {
        this.right = right;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getBitLength() {
        return bitLength;
    }

    public void setBitLength(int bitLength) {
        this.bitLength = bitLength;
    }

    /**
     * Returns 0 only when all four fields match. Segments with the same count are ordered by left
     * end, right end and bit length.
     */
    @Override
    public int compareTo(Segment that) {
        int diff = this.getCount() - that.getCount();
        if (diff != 0) {
            return diff < 0 ? -1 : 1;
        } else {
            diff = Long.compare(this.left, that.left);
            if (diff == 0) {
                diff = Long.compare(this.right, that.right);
            }
            return diff != 0 ? diff : Integer.compare(this.bitLength, that.bitLength);
        }
    }

    @Override
    public Segment clone() {
        return new Segment(left, right, bitLength, count);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Segment)) {
            return false;
        }
        Segment that = (Segment) obj;
        // Compares the same four fields as compareTo, so equals and compareTo agree on which
        // segments are equal.
        return this.left == that.left && this.right == that.right && this.count == that.count && this.bitLength == that.bitLength;
    }

    @Override
    public String toString() {
        return "([" + getLeft() + ", " + getRight() + "], bit length = " + getBitLength() + ", count = " + getCount() + ")";
    }

    public double getDensity() {
        // The width is right - left, as in length, so a zero-width segment yields Infinity, or NaN
        // when count is also 0.
        return ((double) count) / (right - left);
    }

    public long length() {
        // contains is inclusive at both ends but length is not: [3, 5] contains three values and
        // has length 2.
        return right - left;
    }

    public boolean theSameBoundaries(Segment segment) {
        return left == segment.left && right == segment.right;
    }
}
