/*
 * Keeps at most sizeLimit elements of a sorted set, retaining the greatest by compareTo. When
 * full, a new element is admitted only if it beats the current smallest, which is then evicted. A
 * limit of zero or less rejects every element, and elements that compare equal to a present one
 * are refused.
 */
package com.gallator.performance;

import java.util.TreeSet;

public class BoundedPriorityQueue<E extends Comparable<E>> extends TreeSet<E> {
    private int sizeLimit;

    public BoundedPriorityQueue(int size) {
        super();
        this.sizeLimit = size;
    }
    @Override
    public boolean add(E e) {
        if (sizeLimit > size()) {
            return super.add(e);
        } else {
            if (sizeLimit > 0 && e.compareTo(first()) > 0) {
                if(super.add(e)) {
                    pollFirst();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
