/*
 * Fixes the byte layout of a segment header: version, sample count, first and last timestamps,
 * then the codec description.
 */
package com.gallator.codecs.timeseries;

public class Header {
    public final static byte VERSION_NUMBER = 0;
    final static int VERSION_BYTE_SIZE = 1;
    final static int COUNT_BYTE_SIZE = 4;
    final static int FIRST_TIMESTAMP_BYTE_SIZE = 8;

    final static int LAST_TIMESTAMP_BYTE_SIZE = 8;
    final static int VERSION_BYTE_START = 0;
    final static int COUNT_BYTE_START = VERSION_BYTE_START + VERSION_BYTE_SIZE;

    final static int FIRST_TIMESTAMP_BYTE_START = COUNT_BYTE_START + COUNT_BYTE_SIZE;

    final static int LAST_TIMESTAMP_BYTE_START = FIRST_TIMESTAMP_BYTE_START + FIRST_TIMESTAMP_BYTE_SIZE;

    /**
     * Each start is the previous start plus that field's size: 0+1=1, 1+4=5, 5+8=13, 13+8=21, so
     * codec bits begin at bit 168.
     */
    final static int CODEC_SERIALIZATION_BYTE_START = LAST_TIMESTAMP_BYTE_START + LAST_TIMESTAMP_BYTE_SIZE;

    /**
     * Stored as both first and last timestamp while a segment holds no samples.
     */
    final static long MOCK_TIMESTAMP = -1L;
}
