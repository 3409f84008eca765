/*
 * Mutable bit cursor that the BitSet readers and writers share and advance, starting at 0.
 */
package com.gallator.utils;

public class Pointer {
    public int position;
    public Pointer() {
        position = 0;
    }
}
