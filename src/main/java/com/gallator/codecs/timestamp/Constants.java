/*
 * Holds date-format patterns and the integer arrays that the codecs pass to SymmetricEncoder when
 * built with default encoders.
 */
package com.gallator.codecs.timestamp;

public class Constants {
	public static final String TIMESTAMP_SEC = "yyyy-MM-dd HH:mm:ss";
	public static final String TIMESTAMP_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final int[] SEC_BITS = new int[] { 0, 4, 6, 15,
		63 };
	public static final int[] SEC_BITS_GORILLA = new int[] { 7, 9, 12, 32, 63 };
	public static final int[] MILLIS_BITS = new int[] { 1, 3, 12, 12, 24, 63 };
	
}
