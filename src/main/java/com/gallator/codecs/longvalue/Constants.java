/*
 * Width in bits of each encoded array element; 6 bits allow values up to 63.
 */
package com.gallator.codecs.longvalue;

public class Constants {
    public static final int BITS_PER_ELEMENT = 6;
}
