/*
 * SegmentSorter groups segments into 65 bounded priority queues, one per bit length from 0 to 64.
 * It iterates them in increasing bit length, yielding each queue's own iteration order within a
 * group. Each queue's bound comes from sizes, which the default constructor sets to 1 for every
 * bit length.
 */
package com.gallator.performance;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SegmentSorter implements Iterable<Segment> {
    BoundedPriorityQueue<Segment>[] storage = new BoundedPriorityQueue[65];
    private int[] sizes = new int[65];

    public SegmentSorter() {
        for (int i = 0; i < storage.length; i++) {
            if (i < 10) {
                sizes[i] = 1;
            } else if (i < 30) {
                sizes[i] = 1;
            } else {
                sizes[i] = 1;
            }
            storage[i] = new BoundedPriorityQueue<>(sizes[i]);
        }
    }

    /**
     * The array must have 65 entries. It is kept by reference, but the queues are built here, so
     * later edits to it do not resize them.
     */
    public SegmentSorter(int[] sizes) {
        if (sizes.length != storage.length) {
            throw new IllegalArgumentException("length of an array provided to SegmentSorter constructor isn't equal to " + storage.length);
        }
        this.sizes = sizes;
        for (int i = 0; i < sizes.length; i++) {
            storage[i] = new BoundedPriorityQueue<>(sizes[i]);
        }
    }

    public void add(Long left, Long right, int bitLength, int count) {
        Segment segment = new Segment(left, right, bitLength, count);
        // bitLength selects the queue directly, so values outside 0..64 throw
        // ArrayIndexOutOfBoundsException.
        storage[bitLength].add(segment);
    }

    public void clear() {
        for (int i = 0; i < storage.length; i++) {
            storage[i].clear();
        }
    }

    @Override
    public Iterator<Segment> iterator() {
        return new SorterIterator();
    }

    private class SorterIterator implements Iterator<Segment> {
        int storageIndex = 0;
        Iterator<Segment> segmentIterator;

        public SorterIterator() {
            segmentIterator = storage[storageIndex].iterator();
        }

        @Override
        public boolean hasNext() {
            if (storageIndex >= storage.length) {
                return false;
            }
            // Skips empty queues; once the index passes the last queue, every later call returns
            // false at once.
            while (!segmentIterator.hasNext()) {
                ++storageIndex;
                if (storageIndex < storage.length) {
                    segmentIterator = storage[storageIndex].iterator();
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Segment next() {
            if (hasNext()) {
                return segmentIterator.next();
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
