/*
 * Gathers statistics from a time series and lazily builds tuned integer encoders for timestamps
 * and decimal values from them. The constructors that take a series call collect, which walks the
 * records newest first, the same order ReliableEncoder.encode writes a map in. The first two
 * records are fed through fresh codecs, and each later record adds to the four counters through
 * collectLong and collectDiffs. Each encoder getter builds its encoder from the counters on its
 * first call and caches it, so counters filled or replaced after that call no longer change that
 * encoder.
 */
package com.gallator.codecs.timeseries;

import com.gallator.codecs.longvalue.AsymmetricEncoder;
import com.gallator.codecs.longvalue.GoodEncoder;
import com.gallator.codecs.longvalue.SegmentEncoder;
import com.gallator.codecs.longvalue.SegmentEncoderOptimizer;
import com.gallator.codecs.longvalue.SymmetricEncoder;
import com.gallator.codecs.longvalue.ZeroEncoder;
import com.gallator.codecs.timestamp.AdaptiveTimestampCodec;
import com.gallator.codecs.timestamp.Constants;
import com.gallator.codecs.timestamp.TimestampCodec;
import com.gallator.codecs.value.DecimalCodec;
import com.gallator.codecs.value.ValueCodec;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The class extracts information about significands and exponents,
 * seconds and milliseconds in record's timestamps
 * to create optimal Encoder.
 */
public class Tuner {

    //PROPERTIES
    TreeMap<Long, Integer> secondsCounter;
    /**
     * The getters return the live counter maps, so a caller that edits a returned map changes what
     * later encoder builds read.
     */
    public TreeMap<Long, Integer> getSecondsCounter(){
    return secondsCounter;}
    public TreeMap<Long, Integer> getMillisCounter(){
        return millisCounter;
    }
    public TreeMap<Long, Integer> getSignifCounter() {return signifCounter;}
    public TreeMap<Long, Integer> getExpCounter() {return expCounter;}
    public void setSecondsCounter(TreeMap<Long, Integer> sCounter){
        this.secondsCounter=sCounter;
    }
    public void setMillisCounter(TreeMap<Long, Integer> mCounter){
        this.millisCounter=mCounter;
    }
    public void setSignifCounter(TreeMap<Long, Integer> sCounter){
        this.signifCounter=sCounter;
    }
    public void setExpCounter(TreeMap<Long, Integer> eCounter){
        this.expCounter=eCounter;
    }

    /**
     * Filled by the codecs' collect methods and handed whole to the optimalEncoder and
     * findOptimalSegmentEncoder calls in the getters.
     */
    TreeMap<Long, Integer> millisCounter;
    TreeMap<Long, Integer> signifCounter;
    TreeMap<Long, Integer> expCounter;

    //COMPRESSION ALGORITHMS
    /* Algorithms may be null.
    * Generally, a tuner is a temporary object used to store all necessary data for optimal compressing process.*/
    SymmetricEncoder secondsSymmetricEncoder;
    SymmetricEncoder millisSymmetricEncoder;
    ZeroEncoder expZeroEncoder;
    ZeroEncoder signifZeroEncoder;
    AsymmetricEncoder signifAsymmEncoder;
    GoodEncoder signifGoodEncoder;
    SegmentEncoder signifSegmentEncoder;

    //CONSTRUCTORS

    Tuner() {
        secondsCounter = new TreeMap<Long, Integer>();
        millisCounter = new TreeMap<Long, Integer>();
        signifCounter = new TreeMap<Long, Integer>();
        expCounter = new TreeMap<Long, Integer>();
    }

    public Tuner(NavigableMap<Long, byte[]> series) {
        this();
        collect(series);
    }

    public Tuner(NavigableMap<Long, byte[]> series, int numOfRecords) {
        this();
        collect(series, numOfRecords);
    }

    //GETTERS
    // if a tuner does not have an estimate, it will be immediately built and returned.

    public SymmetricEncoder getSecondsSymmetricEncoder() {
        if (secondsSymmetricEncoder == null) {
            if (secondsCounter.isEmpty()) {
                secondsSymmetricEncoder = new SymmetricEncoder(Constants.SEC_BITS);
            } else {
                // Keeps every segment of the optimal encoder except its last and appends fixed
                // side segments instead; e.g. three optimal widths {a, b, c} with an upper bound
                // of 30 become {a, b, 6, 11, 63}.
                SymmetricEncoder optimal = SymmetricEncoder.optimalEncoder(secondsCounter);
                long upperBound = optimal.getUpperBound();
                int[] sideSegments;
                // The larger the range the optimal segments already cover, the fewer extra side
                // segments are appended before the 63-bit catch-all.
                if (upperBound > 60) {
                    sideSegments = new int[]{11, 63};
                } else if (upperBound > 10) {
                    sideSegments = new int[]{6, 11, 63};
                } else if (upperBound > 0) {
                    sideSegments = new int[]{2, 6, 11, 63};
                } else {
                    // A bound of zero or less replaces the tail with the full default seconds
                    // layout.
                    sideSegments = Constants.SEC_BITS;
                }
                int[] bits = new int[optimal.numOfSegments() - 1 + sideSegments.length];
                System.arraycopy(optimal.getBits(), 0, bits, 0, optimal.numOfSegments() - 1);
                System.arraycopy(sideSegments, 0, bits, optimal.numOfSegments() - 1, sideSegments.length);
                secondsSymmetricEncoder = new SymmetricEncoder(bits);
            }
        }
        return secondsSymmetricEncoder;
    }

    public SymmetricEncoder getMillisSymmetricEncoder() {
        if (millisSymmetricEncoder == null) {
            if (millisCounter.isEmpty()) {
                millisSymmetricEncoder = new SymmetricEncoder(Constants.MILLIS_BITS);
            } else {
                SymmetricEncoder optimal = SymmetricEncoder.optimalEncoder(millisCounter);
                long upperBound = optimal.getUpperBound();
                int[] sideSegments;
                // Same splicing as for seconds, with thresholds in milliseconds (one minute, five
                // seconds, 100 ms).
                if (upperBound > 60 * 1000) {
                    sideSegments = new int[]{21, 63};
                } else if (upperBound > 5 * 1000) {
                    sideSegments = new int[]{15, 21, 63};
                } else if (upperBound > 100) {
                    sideSegments = new int[]{10, 16, 21, 63};
                } else if (upperBound > 0) {
                    sideSegments = new int[]{4, 10, 16, 21, 63};
                } else {
                    sideSegments = Constants.MILLIS_BITS;
                }
                int[] bits = new int[optimal.numOfSegments() - 1 + sideSegments.length];
                System.arraycopy(optimal.getBits(), 0, bits, 0, optimal.numOfSegments() - 1);
                System.arraycopy(sideSegments, 0, bits, optimal.numOfSegments() - 1, sideSegments.length);
                millisSymmetricEncoder = new SymmetricEncoder(bits);
            }
        }
        return millisSymmetricEncoder;
    }

    public ZeroEncoder getExpZeroEncoder() {
        // Unlike the other getters, this one has no empty-counter branch, so optimalEncoder is
        // always called, even on an empty map.
        if (expZeroEncoder == null) {
            ZeroEncoder optimal = ZeroEncoder.optimalEncoder(expCounter);
            long upperBound = optimal.getUpperBound();
            int[] sideSegments;
            // Thresholds run 81, 17, 9, 2 and 0; each lower band prepends one narrower side
            // segment to the tail.
            if (upperBound > 75 + 6) {
                sideSegments = new int[]{31, 63};
            } else if (upperBound > 17) {
                sideSegments = new int[]{6, 31, 63};
            } else if (upperBound > 9) {
                sideSegments = new int[]{3, 6, 31, 63};
            } else if (upperBound > 2) {
                sideSegments = new int[]{3, 3, 6, 31, 63};
            } else if (upperBound > 0) {
                sideSegments = new int[]{0, 3, 3, 6, 31, 63};
            } else {
                sideSegments = com.gallator.codecs.value.Constants.EXP_ZERO_BITS;
            }
            int[] bits = new int[optimal.numOfSegments() - 1 + sideSegments.length];
            System.arraycopy(optimal.getBits(), 0, bits, 0, optimal.numOfSegments() - 1);
            System.arraycopy(sideSegments, 0, bits, optimal.numOfSegments() - 1, sideSegments.length);
            expZeroEncoder = new ZeroEncoder(bits);
        }
        return expZeroEncoder;
    }

    public ZeroEncoder getSignifZeroEncoder() {
        if (signifZeroEncoder == null) {
            // Used exactly as optimised, with no side segments appended.
            signifZeroEncoder = ZeroEncoder.optimalEncoder(signifCounter);
        }
        return signifZeroEncoder;
    }

    public AsymmetricEncoder getSignifAsymmEncoder() {
        if (signifAsymmEncoder == null) {
            if (signifCounter.isEmpty()) {
                signifAsymmEncoder = new AsymmetricEncoder(com.gallator.codecs.value.Constants.SIGNIF_ASYMM_BITS);
            } else {
                AsymmetricEncoder optimal = AsymmetricEncoder.optimalEncoder(signifCounter);
                int numOfSegments = optimal.numOfSegments();
                // A single-segment optimum is kept as it is.
                if (numOfSegments == 1) {
                    signifAsymmEncoder = optimal;
                } else {
                    int[] defaultBits = com.gallator.codecs.value.Constants.SIGNIF_ASYMM_BITS;
                    // The width of the last optimal segment kept decides where the default tail
                    // starts. The loop requires some default width to be at least that large, or
                    // it runs past the array end.
                    int upperBound = optimal.getBits()[numOfSegments - 2];
                    int pos = 0;
                    while (defaultBits[pos] < upperBound) {
                        pos++;
                    }
                    // E.g. if the defaults were {3, 8, 16} and the kept width were 6, pos becomes
                    // 1 and the tail {8, 16} follows the optimal widths.
                    int[] bits = new int[numOfSegments - 1 + defaultBits.length - pos];
                    System.arraycopy(optimal.getBits(), 0, bits, 0, numOfSegments - 1);
                    System.arraycopy(defaultBits, pos, bits, numOfSegments - 1, defaultBits.length - pos);
                    signifAsymmEncoder = new AsymmetricEncoder(bits);
                }
            }
        }
        return signifAsymmEncoder;
    }

    public GoodEncoder getSignifGoodEncoder() {
        if (signifGoodEncoder == null) {
            signifGoodEncoder = null;
        }
        return signifGoodEncoder;
    }

    public SegmentEncoder getSignifSegmentEncoder() {
        if (signifSegmentEncoder == null) {
            if (signifCounter.isEmpty()) {
                signifSegmentEncoder = SegmentEncoder.getOneSegmentEncoder();
            } else {
                LinkedList<Long> lo = new LinkedList<Long>();
                LinkedList<Long> hi = new LinkedList<Long>();
                LinkedList<Integer> c = new LinkedList<Integer>();
                // The optimizer fills lo, hi and c in place, and the last segment it adds is taken
                // as the core range.
                SegmentEncoderOptimizer.findOptimalSegmentEncoder(signifCounter, lo, hi, c);

                Long left = lo.getLast();
                Long right = hi.getLast();
                // The midpoint is taken from left plus half the width.
                Long center = left + (right - left) / 2;
                // Around that center, lowerLimit is the bit length needed for the core half-range,
                // and upperLimit is the smaller bit length from center to either end of the long
                // range.
                int lowerLimit = Utilities.bitLength(left, center);
                int upperLimit = Math.min(Utilities.bitLength(Long.MIN_VALUE, center), Utilities.bitLength(center + 1, Long.MAX_VALUE));

                int counter = 0;
                // Adds ever wider symmetric segments around the center, each 10 bits wider, with c
                // counting 0, -1, -2 and so on. E.g. lowerLimit 3 and upperLimit 63 give i = 5,
                // 15, 25, 35, 45, 55 (65 stops the loop, since 65 is not below 58), so there are
                // six segments, and the catch-all gets -6.
                for (int i = lowerLimit + 2; i < upperLimit - 5; i += 10) {
                    long delta = (1L << i) - 1;
                    lo.addLast(center - delta);
                    hi.addLast(center + delta + 1);
                    c.addLast(counter);
                    counter--;
                }
                // Adds a full-range segment only when the last one does not already cover all
                // longs, so every significand falls in some segment without a duplicate.
                if (lo.getLast() != Long.MIN_VALUE || hi.getLast() != Long.MAX_VALUE) {
                    lo.addLast(Long.MIN_VALUE);
                    hi.addLast(Long.MAX_VALUE);
                    c.addLast(counter);
                }
                signifSegmentEncoder = new SegmentEncoder(lo, hi, c);
            }
        }
        return signifSegmentEncoder;
    }

    //COLLECTING DATA

    /* Gathers statistical information about record's timestamps and values' significands and exponents */
    public void collect(NavigableMap<Long, byte[]> series) {
        // Needs at least three records, because the first two only set up codec state. With fewer,
        // the counters are left untouched.
        if (series == null || series.size() < 3){
            return;
        }
        TimestampCodec tCodec = new AdaptiveTimestampCodec();
        ValueCodec vCodec = new DecimalCodec();
        // Newest first, matching the order in which ReliableEncoder encodes a map.
        series = series.descendingMap();

        Map.Entry<Long, byte[]> previousPrevious = series.firstEntry();
        // On the descending view, higherEntry returns the next older record.
        Map.Entry<Long, byte[]> previous = series.higherEntry(previousPrevious.getKey());
        skipTwoRecords(tCodec, vCodec, previousPrevious, previous);
        // The rest of the series, older than the two records already consumed.
        series = series.tailMap(previous.getKey(), false); // exclusive previous

        for (Map.Entry<Long, byte[]> current : series.entrySet()) {
            tCodec.collectLong(current.getKey(), secondsCounter, millisCounter);
            vCodec.collectDiffs(current.getValue(), signifCounter, expCounter);
        }
    }

    public void collect(NavigableMap<Long, byte[]> series, int numOfRecords) {
        // Accepts two records, but then the loop has nothing left to count.
        if (series == null || series.size() < 2){
            return;
        }
        TimestampCodec tCodec = new AdaptiveTimestampCodec();
        ValueCodec vCodec = new DecimalCodec();

        series = series.descendingMap();
        Map.Entry<Long, byte[]> previousPrevious = series.firstEntry();
        Map.Entry<Long, byte[]> previous = series.higherEntry(previousPrevious.getKey());
        skipTwoRecords(tCodec, vCodec, previousPrevious, previous);
        series = series.tailMap(previous.getKey(), false); // exclusive previous

        for (Map.Entry<Long, byte[]> current : series.entrySet()) {
            // numOfRecords caps how many records after the two consumed ones are counted. E.g. 5
            // on a ten-record series counts 5 records, and zero or a negative value counts none.
            if (numOfRecords-- <= 0) {
                break;
            }
            tCodec.collectLong(current.getKey(), secondsCounter, millisCounter);
            vCodec.collectDiffs(current.getValue(), signifCounter, expCounter);
        }
    }

    /**
     * Encodes the two records into a throwaway chunk, so the only lasting effect is on the codec
     * objects. The records are encoded oldest-last, in series order, so that later collect calls
     * start from the same state an encoder would have.
     */
    private void skipTwoRecords(TimestampCodec tCodec, ValueCodec vCodec,
                                Map.Entry<Long, byte[]> previousPrevious, Map.Entry<Long, byte[]> previous) {
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        tCodec.encode(previousPrevious.getKey(), chunk, pointer);
        vCodec.encode(previousPrevious.getValue(), chunk, pointer);
        tCodec.encode(previous.getKey(), chunk, pointer);
        vCodec.encode(previous.getValue(), chunk, pointer);
    }
}
