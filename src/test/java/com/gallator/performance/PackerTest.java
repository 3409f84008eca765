/*
 * Checks that Packer picks bit-width layouts for a value histogram, mostly on one fixed histogram
 * of two dense clusters among widely spread single values. Layout, Arrangement and Segment are
 * also checked for the density, size and ordering that the packing relies on, including counts too
 * large for int arithmetic.
 */
package com.gallator.performance;

import java.util.Collection;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PackerTest {

    /** Two dense clusters, 100..112 and 1000..1028, and 100 values spread wide. */
    static TreeMap<Long, Integer> histogram() {
        // The clusters hold 13 values of 78 plus 29 values of 34, that is 1014 + 986 = 2000
        // occurrences; the 100 outliers, 1003 apart from -50000, lie far from both.
        TreeMap<Long, Integer> frequencies = new TreeMap<>();
        for (long value = 100; value <= 112; value++) {
            frequencies.put(value, 78);
        }
        for (long value = 1000; value <= 1028; value++) {
            frequencies.put(value, 34);
        }
        for (long i = 0; i < 100; i++) {
            frequencies.put(-50_000 + i * 1003, 1);
        }
        return frequencies;
    }

    @Test
    public void arrangeBuildsTheBestLayoutOnTheInflatedClusterPair() {
        Collection<Layout> layouts = Packer.arrange(histogram());
        // Starts above any real density, so the first layout sets the minimum.
        double best = Double.MAX_VALUE;
        for (Layout layout : layouts) {
            best = Math.min(best, layout.getBitsPerNumber());
        }
        // The pair inflated to [99, 114] and [1001, 1032]; without inflation it is 7.5.
        assertEquals(6.86, best, 0.01);
    }

    @Test
    public void arrangeKeepsLayoutSizesThatSkipOne() {
        // Each cluster alone holds a quarter, too little for a base segment; the pair is a base.
        TreeMap<Long, Integer> frequencies = new TreeMap<>();
        // Each cluster has 16 values of 16 occurrences, 256 in all, against 512 outliers, so each
        // cluster is a quarter of the 1024 numbers.
        for (long value = 100; value < 116; value++) {
            frequencies.put(value, 16);
            frequencies.put(400_000 + value, 16);
        }
        for (long i = 0; i < 512; i++) {
            frequencies.put(-50_000 + i * 1003, 1);
        }
        TreeSet<Integer> sizes = new TreeSet<>();
        for (Layout layout : Packer.arrange(frequencies)) {
            sizes.add(layout.size());
        }
        assertEquals("[1, 3]", sizes.toString());
    }

    @Test
    public void densitiesOfTensOfMillionsOfValuesAtFullWidth() {
        // 40 million times 64 is 2,560,000,000, above Integer.MAX_VALUE, so the density must come
        // out at 64 bits without int overflow.
        assertEquals(64.0, new Arrangement(new TreeMap<>(), 40_000_000).getBitsPerNumber(), 0.0);
        TreeMap<Long, Integer> frequencies = new TreeMap<>();
        frequencies.put(7L, 40_000_000);
        Layout layout = new Layout();
        // A single segment spanning every long at 64 bits, with count 0.
        layout.addLast(new Segment(Long.MIN_VALUE, Long.MAX_VALUE, 64, 0));
        layout.calculateDensity(frequencies, 40_000_000);
        assertEquals(64.0, layout.getBitsPerNumber(), 0.0);
    }

    @Test
    public void segmentsWithTheSameCountKeepOneOrder() {
        // The segments differ only in range, with equal widths and counts, so the TreeSet ordering
        // must separate them by more than their count for each one to be found again.
        TreeSet<Segment> segments = new TreeSet<>();
        for (int i = 0; i < 20; i++) {
            segments.add(new Segment(i, i + 1, 1, 5));
        }
        for (int i = 0; i < 20; i++) {
            assertTrue(segments.contains(new Segment(i, i + 1, 1, 5)));
        }
    }

    @Test
    public void disposeImprovesWithEverySegment() {
        // With up to three segments there are four arrangements, index 0 being the plain 64-bit
        // one, and each added segment must lower the bits per number.
        Arrangement[] arrangements = Packer.dispose(histogram(), 3);
        assertEquals(4, arrangements.length);
        assertEquals(64.0, arrangements[0].getBitsPerNumber(), 0.0);
        for (int i = 1; i < arrangements.length; i++) {
            assertTrue(arrangements[i].getBitsPerNumber() < arrangements[i - 1].getBitsPerNumber());
        }
        int covered = 0;
        // In the two-segment arrangement every narrower segment must sit on a cluster, and
        // together they must hold all 2000 clustered occurrences.
        for (com.gallator.performance.Segment segment : arrangements[2].getSegments()) {
            if (segment.getBitLength() < 64) {
                assertTrue(segment.contains(100) || segment.contains(1000));
                covered += segment.getCount();
            }
        }
        assertEquals(2000, covered);
    }
}
