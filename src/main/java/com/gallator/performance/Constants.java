/*
 * Holds the 64-bit widest segment length used across these classes.
 */
package com.gallator.performance;

public class Constants {
    static final int MAX_SEGMENT_BIT_LENGTH = 64;
}
