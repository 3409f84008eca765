/*
 * Tests the long encoders through one shared check, assertRebuiltEncoderDecodes: an encoder writes
 * its header, LongEncoderType rebuilds an encoder from it, and the rebuilt encoder must equal the
 * original and decode and skip the original's stream. counter turns sample arrays into the
 * frequency maps the optimalEncoder factories and SegmentEncoderOptimizer take. Separate tests pin
 * down how segment counts treat overlapping segments, that first widths of 31 or 32 bits survive
 * the header, and that HuffmanCode yields prefix-free codes for every symbol, zero and negative
 * counts included.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LongEncodersTest {

    /**
     * Six zeros, small values of both signs and a few wide ones (-70_000 and 2^40), so a tuned
     * encoder sees both a dense core and outliers.
     */
    static final long[] NUMBERS = {0, 0, 1, -1, 2, 0, 3, -5, 7, 0, 1, 12, -40, 100, 0, 1, -1, 2,
            1000, -70_000, 1L << 40, 0, 3, 1};

    /** SymmetricEncoder serves timestamp codecs, which flag a zero before it is reached. */
    static final long[] NON_ZERO = Arrays.stream(NUMBERS).filter(number -> number != 0).toArray();

    /**
     * TreeMap keeps keys in ascending order with their frequencies, e.g. {0, 0, 1} gives {0=2,
     * 1=1}.
     */
    static TreeMap<Long, Integer> counter(long[] numbers) {
        TreeMap<Long, Integer> counter = new TreeMap<>();
        for (long number : numbers) {
            counter.merge(number, 1, Integer::sum);
        }
        return counter;
    }

    /** Encodes NUMBERS, rebuilds the encoder from its header, then decodes and skips them. */
    static void assertRebuiltEncoderDecodes(LongEncoder encoder) {
        assertRebuiltEncoderDecodes(encoder, NUMBERS);
    }

    /**
     * The header and the data chunk are separate BitSets, each with its own Pointer, so the
     * rebuilt encoder depends on nothing but the header.
     */
    static void assertRebuiltEncoderDecodes(LongEncoder encoder, long[] numbers) {
        BitSet header = new BitSet();
        encoder.encodeItself(header, new Pointer());
        LongEncoder rebuilt = LongEncoderType.createEncoder(header, new Pointer());
        assertEquals(encoder.getType(), rebuilt.getType());
        assertEquals(encoder, rebuilt);
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        for (long number : numbers) {
            encoder.encode(number, chunk, pointer);
        }
        Pointer readPointer = new Pointer();
        Pointer skipPointer = new Pointer();
        // decode and skip run on two pointers over the same chunk, and after every number they
        // must agree, so skip has to pass over exactly the bits decode reads.
        for (long number : numbers) {
            assertEquals(encoder.toString(), number, rebuilt.decode(chunk, readPointer));
            rebuilt.skip(chunk, skipPointer);
            assertEquals(encoder.toString(), readPointer.position, skipPointer.position);
        }
        // The reader must end exactly where the writer stopped, with no bits left over or overrun.
        assertEquals(pointer.position, readPointer.position);
    }

    @Test
    public void tunedEncodersRebuiltFromTheirHeaderDecode() {
        TreeMap<Long, Integer> counter = counter(NUMBERS);
        assertRebuiltEncoderDecodes(AsymmetricEncoder.optimalEncoder(counter));
        assertRebuiltEncoderDecodes(SymmetricEncoder.optimalEncoder(counter(NON_ZERO)), NON_ZERO);
        assertRebuiltEncoderDecodes(ZeroEncoder.optimalEncoder(counter));
        assertRebuiltEncoderDecodes(SegmentEncoder.optimalEncoder(counter));
        assertRebuiltEncoderDecodes(new GoodEncoder(new int[]{2, 8, 20, 63}));
        assertRebuiltEncoderDecodes(TwoPrefixEncoder.createEncoder());
        assertRebuiltEncoderDecodes(UnaryPrefixEncoder.createEncoder());

        LinkedList<Long> lo = new LinkedList<>();
        LinkedList<Long> hi = new LinkedList<>();
        LinkedList<Integer> counts = new LinkedList<>();
        SegmentEncoderOptimizer.findOptimalSegmentEncoder(counter, lo, hi, counts);
        // Appending a catch-all segment [Long.MIN_VALUE, Long.MAX_VALUE] with count 0 after the
        // optimizer's segments must still round-trip and must not equal the one-segment encoder.
        lo.add(Long.MIN_VALUE);
        hi.add(Long.MAX_VALUE);
        counts.add(0);
        assertRebuiltEncoderDecodes(new SegmentEncoder(lo, hi, counts));
        assertNotEquals(SegmentEncoder.getOneSegmentEncoder(), new SegmentEncoder(lo, hi, counts));
    }

    @Test
    public void segmentCountsHoldOnlyNumbersThatNoEarlierSegmentHolds() {
        long[] numbers = new long[2000];
        for (int i = 0; i < numbers.length; i++) {
            // Three clusters: i % 3 == 0 gives 1_000_000 to 1_000_015, 1 gives 0 to 7, 2 gives
            // 50_000 to 50_003; e.g. i = 5 gives 50_001.
            numbers[i] = i % 3 == 0 ? 1_000_000 + i % 16 : i % 3 == 1 ? i % 8 : 50_000 + i % 4;
        }
        LinkedList<Long> lo = new LinkedList<>();
        LinkedList<Long> hi = new LinkedList<>();
        LinkedList<Integer> counts = new LinkedList<>();
        SegmentEncoderOptimizer.findOptimalSegmentEncoder(counter(numbers), lo, hi, counts);
        assertTrue(counts.toString(), counts.size() > 2);
        // For each segment i, the expected count is the number of values inside [lo(i), hi(i)]
        // that no segment before i covers, so a value in overlapping segments counts only in the
        // first.
        for (int i = 0; i < counts.size(); i++) {
            int expected = 0;
            for (long number : numbers) {
                boolean earlier = false;
                for (int j = 0; j < i; j++) {
                    earlier |= number >= lo.get(j) && number <= hi.get(j);
                }
                if (!earlier && number >= lo.get(i) && number <= hi.get(i)) {
                    expected++;
                }
            }
            assertEquals(counts.toString(), expected, (int) counts.get(i));
        }
    }

    @Test
    public void firstWidthsOf31BitsOrMoreKeepTheirBoundaries() {
        // 3_000_000_000, 2^32 and -(2^32) - 9 lie outside the int range, while -5 and 7 are small.
        long[] numbers = {3_000_000_000L, -5, 7, 1L << 32, -(1L << 32) - 9};
        assertRebuiltEncoderDecodes(new SymmetricEncoder(new int[]{32, 31}), numbers);
        assertRebuiltEncoderDecodes(new GoodEncoder(new int[]{32, 31}), numbers);
    }

    @Test
    public void huffmanCodesArePrefixFreeAndKeepEverySymbol() {
        // Traced through buildTree: the three zero-weight leaves and the -3 leaf, weighed as zero,
        // merge first, then weight 1, then 7 (total 8), then 20 (total 28), so the last merge
        // pairs that 28 with 50 and symbol 0 sits one level down.
        int[] counts = {50, 0, -3, 20, 1, 0, 7};
        BitSet[] codes = new BitSet[counts.length];
        int[] lengths = new int[counts.length];
        HuffmanCode.buildCodes(HuffmanCode.buildTree(counts), new BitSet(), 0, codes, lengths);
        for (int i = 0; i < counts.length; i++) {
            for (int j = 0; j < counts.length; j++) {
                // Compares the first lengths[i] bits of code j with code i; BitSet equality works
                // here because a code has no set bits at or beyond its length.
                if (i != j && lengths[i] <= lengths[j]) {
                    BitSet prefix = codes[j].get(0, lengths[i]);
                    assertFalse(i + " prefixes " + j, prefix.equals(codes[i]));
                }
            }
        }
        assertEquals(1, lengths[0]);
        // With one count, buildTree returns the lone leaf, and buildCodes stores the empty prefix
        // at length 0.
        assertEquals(0, HuffmanCode.getCodesLengths(Arrays.asList(9))[0]);
    }
}
