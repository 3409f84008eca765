/*
 * Checks that each timestamp codec's header lets a codec rebuilt by TimestampCodecType continue
 * decoding in mid-stream. assertRebuiltCodecDecodes encodes three timestamps, takes the header,
 * encodes the rest, and decodes only that rest from where it begins. SECONDS steps by whole
 * seconds, including a jump of 2_769 s; MILLIS adds sub-second steps such as 250 ms and 3 ms.
 */
package com.gallator.codecs.timestamp;

import com.gallator.utils.Pointer;

import java.util.BitSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimestampCodecsTest {

    static final long[] SECONDS = {1_445_497_200_000L, 1_445_497_205_000L, 1_445_497_210_000L,
            1_445_497_216_000L, 1_445_497_230_000L, 1_445_497_231_000L, 1_445_500_000_000L,
            1_445_500_005_000L, 1_445_500_010_000L};
    static final long[] MILLIS = {1_445_497_200_000L, 1_445_497_200_250L, 1_445_497_200_500L,
            1_445_497_201_001L, 1_445_497_210_000L, 1_445_497_210_003L, 1_445_500_000_000L,
            1_445_500_000_999L, 1_445_500_002_000L};

    /**
     * Encodes the first three timestamps, saves the codec's header, then checks that a codec
     * rebuilt from that header decodes the rest.
     */
    static void assertRebuiltCodecDecodes(TimestampCodec codec, long[] timestamps) {
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        for (int i = 0; i < 3; i++) {
            codec.encode(timestamps[i], chunk, pointer);
        }
        BitSet header = new BitSet();
        // The header is taken after three encodes, and the rebuilt codec never sees those three,
        // so the test passes only if the header carries what decoding from that point needs.
        codec.encodeItself(header, new Pointer());
        int start = pointer.position;
        for (int i = 3; i < timestamps.length; i++) {
            codec.encode(timestamps[i], chunk, pointer);
        }
        TimestampCodec rebuilt = TimestampCodecType.createCodec(header, new Pointer());
        assertEquals(codec.getType(), rebuilt.getType());
        Pointer readPointer = new Pointer();
        readPointer.position = start;
        for (int i = 3; i < timestamps.length; i++) {
            assertEquals(codec + " #" + i, timestamps[i], rebuilt.decode(chunk, readPointer));
        }
        // Decoding the rest must consume exactly the bits written after start.
        assertEquals(pointer.position, readPointer.position);
    }

    @Test
    public void codecsRebuiltFromTheirHeaderDecodeTheRest() {
        assertRebuiltCodecDecodes(new AdaptiveTimestampCodec(), SECONDS);
        assertRebuiltCodecDecodes(new AdaptiveTimestampCodec(), MILLIS);
        assertRebuiltCodecDecodes(new MillisTimestampCodec(), MILLIS);
        assertRebuiltCodecDecodes(new SecTimestampCodec(), SECONDS);
        assertRebuiltCodecDecodes(new MockTimestampCodec(), MILLIS);
    }
}
