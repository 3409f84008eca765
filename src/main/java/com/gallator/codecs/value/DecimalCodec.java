/*
 * Compresses a time series of decimals, each a long significand and int exponent (value =
 * significand × 10^exponent), by writing every value as a difference from the previous one. The
 * exponent delta goes to one LongEncoder, and the significand delta goes to another after both
 * values are aligned to the smaller exponent. prevSignif and prevExp carry the previous value
 * between calls, so encode and decode must see the same values in the same order from the same
 * starting state. Two exponent codes are reserved: INT_NAN for NaN, and OVERFLOW_MARKER to
 * introduce a value stored in absolute form.
 */
package com.gallator.codecs.value;

import com.gallator.codecs.longvalue.AsymmetricEncoder;
import com.gallator.codecs.longvalue.LongEncoder;
import com.gallator.codecs.longvalue.LongEncoderType;
import com.gallator.codecs.longvalue.ZeroEncoder;
import com.gallator.utils.DecimalUtil;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.TreeMap;

/**
 * Class DecimalCodec provides tools for "lossless" compression of
 * {@link java.math.BigDecimal} values, which are preliminarily preprocessed by mean of
 * {@link com.gallator.utils.DecimalUtil}
 */
public class DecimalCodec implements ValueCodec {

    /**
     * Type tag; encodeItself writes it first so ValueCodecType.createCodec can route the stream
     * back to this class's createCodec.
     */
    private final ValueCodecType codecType = ValueCodecType.DECIMAL;

    /**
     * The previous encoded or decoded significand
     * */
    protected long prevSignif = 0;

    /** The previous encoded or decoded exponent
     */
    protected int prevExp = 0;

    /**
     * Signif value the was compressed most recently
     */
    protected long currentSignif;

    /**
     * Current compressed exponent
     */
    protected int currentExp;

    /**
     * Receives exponent deltas and also the INT_NAN and OVERFLOW_MARKER codes, so any encoder used
     * here must reproduce those extreme int values exactly for decode to recognise them.
     */
    protected final LongEncoder expEncoder;
    /**
     * Receives significand deltas, or the absolute significand when there is no previous nonzero
     * significand.
     */
    protected final LongEncoder signifEncoder;

    /**
     * Exponents go through a ZeroEncoder set up with EXP_ZERO_BITS, and significands through an
     * AsymmetricEncoder set up with SIGNIF_ASYMM_BITS.
     */
    public DecimalCodec() {
        this(new ZeroEncoder(Constants.EXP_ZERO_BITS), new AsymmetricEncoder(Constants.SIGNIF_ASYMM_BITS));
    }

    /**
     * This constructor takes the exponent encoder first, while the four-argument one takes the
     * significand encoder first.
     */
    public DecimalCodec(LongEncoder expEncoder, LongEncoder signifEncoder) {
        this.expEncoder = expEncoder;
        this.signifEncoder = signifEncoder;
    }

    /**
     * Restores a codec with a known previous value, as createCodec does; the argument order
     * (significand encoder, then exponent encoder) matches the order encodeItself writes them.
     */
    public DecimalCodec(long prevSignif, int prevExp, LongEncoder signifEncoder, LongEncoder expEncoder) {
        this.prevSignif = prevSignif;
        this.prevExp = prevExp;
        this.signifEncoder = signifEncoder;
        this.expEncoder = expEncoder;
    }

    /**
     * Copy constructor.
     * <p>
     *
     * @param another codec to copy
     */
    public DecimalCodec(DecimalCodec another) {
        // Only the previous value is duplicated; both encoder instances are shared by reference
        // with the source codec.
        this.prevSignif = another.prevSignif;
        this.prevExp = another.prevExp;
        this.signifEncoder = another.signifEncoder;
        this.expEncoder = another.expEncoder;
    }

    /**
     *
     * @param significandEncoder The encoder that will process the difference between significand values
     */
    public DecimalCodec(LongEncoder significandEncoder) {
        // Only the significand encoder is configurable here; exponents use the same ZeroEncoder
        // setup as the default constructor.
        this.expEncoder = new ZeroEncoder(Constants.EXP_ZERO_BITS);
        this.signifEncoder = significandEncoder;
    }


    /**
     * Parses the legacy byte form. A single byte holds a small integer offset by Byte.MAX_VALUE,
     * with byte -128 reserved for NaN. Twelve bytes hold an 8-byte significand followed by a
     * 4-byte exponent, and any other length goes through longFromBitsLittleEndian. Example: the
     * single byte -127 gives significand 0, and byte 0 gives 127.
     */
    @Override
    public boolean encode(byte[] value, BitSet chunk, Pointer pointer) {

        // if the first byte value corresponds to NaN, encode and return
        if (value.length == 1) {
            // Only byte -128 satisfies this. NaN writes just the INT_NAN exponent code with no
            // significand, and leaves prevSignif and prevExp untouched, so the next delta is taken
            // against the last real value.
            if (value[0] + Byte.MAX_VALUE == -1) {
                expEncoder.encode(Constants.INT_NAN, chunk, pointer);
                return true;
            }

            currentSignif = value[0] + Byte.MAX_VALUE;
            currentExp = 0;
        } else { // otherwise, extract variables
            if (value.length == 12) {
                currentSignif = DecimalUtil.toLong(value, 0, 8);
                currentExp = DecimalUtil.toInt(value, 8, 4);
            } else {
                currentSignif = DecimalUtil.longFromBitsLittleEndian(value);
                currentExp = value[0]; // value[0] is always equals to exponent
            }
        }

        return encode(currentSignif, currentExp, chunk, pointer);
    }

    @Override
    public boolean encode(BigDecimal value, BitSet chunk, Pointer pointer) {
        // Significand is the unscaled value and exponent is the negated scale: 12.34 has unscaled
        // 1234 and scale 2, so it is encoded as (1234, -2). An unscaled value beyond the long range
        // is rejected.
        BigInteger unscaled = value.unscaledValue();
        if (unscaled.bitLength() > 63) {
            return false;
        }
        return encode(unscaled.longValue(), -value.scale(), chunk, pointer);
    }

    /**
     * Chooses one of three layouts: absolute when there is no previous nonzero significand, zero
     * when the significand is 0, and delta otherwise. An unrepresentable value returns false
     * before anything is written and leaves prevSignif and prevExp unchanged, although
     * currentSignif and currentExp are still overwritten.
     */
    @Override
    public boolean encode(long significand, int exponent, BitSet chunk, Pointer pointer) {
        int expDiff;
        long signifDiff;

        currentSignif = significand;
        currentExp = exponent;

        // prevSignif is 0 at the start, after reset and after a zero value. The decoder then also
        // reads the next record as absolute, so the exponent is written as it is and must not
        // collide with either sentinel.
        if (prevSignif == 0) {
            if (currentExp == Constants.INT_NAN || currentExp == Constants.OVERFLOW_MARKER) {
                return false;
            } else {
                expDiff = currentExp;
                signifDiff = currentSignif;
            }
        } else if (currentSignif == 0) {
            // A zero is sent as expDiff 0 and signifDiff -prevSignif. The decoder computes
            // (prevSignif - prevSignif) / 1 = 0 and keeps the previous exponent, so the zero's own
            // exponent is not written. The following value is absolute in either case.
            expDiff = 0;
            signifDiff = (-prevSignif);
        } else {
            long difference = (long)currentExp - prevExp; // prevent integer overflow
            // Excluding both int extremes keeps expDiff from ever equalling INT_NAN or
            // OVERFLOW_MARKER, which the decoder would read as control codes.
            if (difference <= Integer.MIN_VALUE || difference >= Integer.MAX_VALUE) {
                return false;
            }

            expDiff = (int)difference;
            try {
                // Example: previous 12.34 (1234, -2) and current 12.5 (125, -1) give expDiff 1,
                // the current significand aligned to 1250, and signifDiff 16. Decode then gives
                // (1234 + 16) / 10 = 125 at exponent -1. An ArithmeticException arises when
                // multByTen cannot scale (a gap over 18, or a product beyond long range) or the
                // checked subtraction fails.
                signifDiff = getDifference(prevExp, prevSignif, currentExp, currentSignif);
            } catch (ArithmeticException ex) {
                // After the marker the exponent is read as absolute, so it must still avoid the
                // sentinels; a rejected value writes no marker.
                if (currentExp == Constants.INT_NAN || currentExp == Constants.OVERFLOW_MARKER) {
                    return false;
                } else {
                    expEncoder.encode(Constants.OVERFLOW_MARKER, chunk, pointer); // the value is then stored without a delta
                    // The stream for this case is OVERFLOW_MARKER, absolute exponent, absolute
                    // significand. On the marker the decoder zeroes its previous value, so it
                    // reads the next two codes as absolute too.
                    expDiff = currentExp;
                    signifDiff = currentSignif;
                }
            }
        }
        // The exponent code comes before the significand, so decode and skip can detect NaN and
        // the marker before touching the significand stream.
        expEncoder.encode(expDiff, chunk, pointer);
        signifEncoder.encode(signifDiff, chunk, pointer);

        // State advances only after the value has been written.
        prevSignif = currentSignif;
        prevExp = currentExp;
        return true;
    }

    @Override
    public boolean encode(long[] significandAndExponent, BitSet chunk, Pointer pointer) {
        // Element 1 is narrowed to int, so an exponent outside the int range keeps only its low 32
        // bits.
        return encode(significandAndExponent[0], (int) significandAndExponent[1], chunk, pointer);
    }

    /**
     * Get difference between two numbers represented by long significand and int exponent
     *
     * @param prevExp previous exponent
     * @param prevSignif previous significand
     * @param currentExp current exponent
     * @param currentSignif current significand
     * @throws java.lang.ArithmeticException on unsuccessful computation
     */
    private static long getDifference(int prevExp, long prevSignif, int currentExp, long currentSignif) throws ArithmeticException {
        // Returns the significand delta at the smaller of the two exponents. Only the side with
        // the larger exponent is scaled, so multByTen receives a positive power.
        if (currentExp == prevExp) {

            // equal exponents: subtract only innersignifs
            return Utilities.checkedSubtract(currentSignif, prevSignif);
        } else if (currentExp > prevExp) {
            // current value exponent is bigger, scale current signif to ``prev`` range
            return Utilities.checkedSubtract(multByTen(currentSignif, currentExp - prevExp), prevSignif);
        } else {
            // current value exponent is less, so scale prev signif to ``current`` range
            return Utilities.checkedSubtract(currentSignif, multByTen(prevSignif, prevExp - currentExp));
        }
    }

    /**
     * Reads records written by encode in the same order. For expDiff ≥ 0, the previous significand
     * plus the delta equals the current significand scaled by 10^expDiff, so dividing restores it;
     * for a negative expDiff, the previous significand is scaled up instead. Example: previous
     * (125, -1), expDiff -1 and signifDiff -16 give 125 × 10 - 16 = 1234 at exponent -2.
     */
    @Override
    public BigDecimal decode(BitSet chunk, Pointer pointer) {
        int expDiff;
        long signifDiff;
        expDiff = (int) expEncoder.decode(chunk, pointer);
        // NaN returns before any state change, matching the encoder, which also keeps the previous
        // value for NaN.
        if (expDiff == Constants.INT_NAN) {
            return Constants.NaN;
        }
        // Clearing the previous value makes the next exponent and significand fall into the
        // absolute branch below.
        if (expDiff == Constants.OVERFLOW_MARKER) {
            prevExp = 0;
            prevSignif = 0;
            expDiff = (int) expEncoder.decode(chunk, pointer);
        }
        signifDiff = signifEncoder.decode(chunk, pointer);
        if (prevSignif == 0) {
            currentExp = expDiff;
            currentSignif = signifDiff;
        } else {
            currentExp = prevExp + expDiff;
            // In delta mode expDiff stays within ±18, because the encoder switches to the marker
            // when the gap exceeds the tenPowers table, so these indexes stay in range.
            if (expDiff >= 0) {
                currentSignif = (prevSignif + signifDiff) / tenPowers[expDiff];
            } else {
                currentSignif = prevSignif * tenPowers[-expDiff] + signifDiff;
            }
        }
        prevExp = currentExp;
        prevSignif = currentSignif;
        return new BigDecimal(BigInteger.valueOf(currentSignif), -currentExp);
    }

    /**
     * Consumes one record without rebuilding the value: one exponent code, a second one after
     * OVERFLOW_MARKER, then the significand unless the record was NaN.
     */
    @Override
    public void skip(BitSet chunk, Pointer pointer) {
        long expDiff;
        expDiff = expEncoder.decode(chunk, pointer);
        if (expDiff == Constants.OVERFLOW_MARKER) {
            expDiff = expEncoder.decode(chunk, pointer);
        }
        if (expDiff != Constants.INT_NAN) {
            signifEncoder.skip(chunk, pointer);
        }
    }

    /**
     * Layout: 2-bit type, prevSignif, prevExp, significand encoder, exponent encoder. createCodec
     * reads the rest back in this order once ValueCodecType has consumed the type bits.
     */
    @Override
    public void encodeItself(BitSet chunk, Pointer pointer) {
        codecType.encodeType(chunk, pointer);
        Utilities.writeLong(prevSignif, chunk, pointer);
        Utilities.writeInt(prevExp, chunk, pointer);
        signifEncoder.encodeItself(chunk, pointer);
        expEncoder.encodeItself(chunk, pointer);
    }

    /**
     * Clears only the previous value; the encoders are kept, and the next value is written in
     * absolute form.
     */
    @Override
    public void reset() {
        prevSignif = 0;
        prevExp = 0;
    }

    static DecimalCodec createCodec(BitSet chunk, Pointer pointer) {
        long prevSignif = Utilities.longFromBits(chunk, pointer);
        int prevExp = Utilities.intFromBits(chunk, pointer);
        LongEncoder signifEncoder = LongEncoderType.createEncoder(chunk, pointer);
        LongEncoder expEncoder = LongEncoderType.createEncoder(chunk, pointer);
        return new DecimalCodec(prevSignif, prevExp, signifEncoder, expEncoder);
    }

    @Override
    public boolean equals(Object obj) {
        // Codecs are equal when they hold the same previous value and equal encoders; the
        // currentSignif and currentExp scratch values are ignored.
        if (obj == null || !(obj instanceof DecimalCodec)) return false;
        DecimalCodec that = (DecimalCodec) obj;

        return this.prevSignif == that.prevSignif
                && this.prevExp == that.prevExp
                && this.signifEncoder.equals(that.signifEncoder)
                && this.expEncoder.equals(that.expEncoder);
    }

    /**
     * A function to multiply a {@code long} number
     * by a power of ten.
     *
     * @param number number to multiply
     * @param exp the power exponent
     * @return <code>number</code> * <code>10<sup>exp</sup></code>
     */
    private static long multByTen(long number, int exp) throws ArithmeticException, IllegalArgumentException {

        // Zero returns before the range checks, since zero times any power fits.
        if (number == 0) return 0;
        // getDifference passes only positive gaps, so a negative power here is a caller error
        // rather than an overflow.
        if (exp < 0) {
            throw new IllegalArgumentException("negative exponent");
        } else if (exp >= tenPowers.length) {
            throw new ArithmeticException("overflow");
        }

        // The product fits exactly when number lies between Long.MIN_VALUE/10^exp and
        // Long.MAX_VALUE/10^exp, the bounds held in the tables. Example: exp 17 allows up to 92,
        // so 92 × 10^17 passes while 93 throws.
        if ((number < 0 && number >= lowerBoundaries[exp]) || (number > 0 && number <= upperBoundaries[exp])) {
            return number * tenPowers[exp];
        } else {
            throw new ArithmeticException("overflow");
        }
    }


    /**
     * Holds 10^0 through 10^18, the largest power of ten that fits in a long; the table's length
     * caps the exponent gap that delta encoding can bridge.
     */
    private static final long[] tenPowers = {
            1L,
            10L,
            100L,
            1000L,
            10_000L,
            100_000L,
            1_000_000L,
            10_000_000L,
            100_000_000L,
            1_000_000_000L,
            10_000_000_000L,
            100_000_000_000L,
            1_000_000_000_000L,
            10_000_000_000_000L,
            100_000_000_000_000L,
            1_000_000_000_000_000L,
            10_000_000_000_000_000L,
            100_000_000_000_000_000L,
            1_000_000_000_000_000_000L
    };

    /**
     * Entry i is Long.MAX_VALUE / 10^i rounded down, the largest positive number that can be
     * multiplied by 10^i without overflow.
     */
    private static final long[] upperBoundaries = new long[] {
            Long.MAX_VALUE,
            922337203685477580L,
            92233720368547758L,
            9223372036854775L,
            922337203685477L,
            92233720368547L,
            9223372036854L,
            922337203685L,
            92233720368L,
            9223372036L,
            922337203L,
            92233720L,
            9223372L,
            922337L,
            92233L,
            9223L,
            922L,
            92L,
            9L
    };

    /**
     * Entry i is Long.MIN_VALUE / 10^i truncated toward zero, the negative counterpart of
     * upperBoundaries.
     */
    private static final long[] lowerBoundaries = new long[] {
            Long.MIN_VALUE,
            -922337203685477580L,
            -92233720368547758L,
            -9223372036854775L,
            -922337203685477L,
            -92233720368547L,
            -9223372036854L,
            -922337203685L,
            -92233720368L,
            -9223372036L,
            -922337203L,
            -92233720L,
            -9223372L,
            -922337L,
            -92233L,
            -9223L,
            -922L,
            -92L,
            -9L
    };

    @Override
    public String toString() {
        // Lists the type name, then each encoder on its own tab-indented line.
        return (new StringBuilder())
                .append(codecType.toString())
                .append(" with: \n\t")
                .append("exponent encoder: ").append(expEncoder.toString())
                .append("\n\tsignificand encoder: ").append(signifEncoder.toString()).toString();
    }

    /**
     * Replays encode's byte parsing and differencing, but counts the exponent and significand
     * deltas into the maps instead of writing them. It advances the same prevSignif and prevExp
     * state as encode. NaN values, and values whose alignment throws, are dropped without counting
     * and without advancing that state.
     */
    @Override
    public void collectDiffs(byte[] value, TreeMap<Long, Integer> signifCounts, TreeMap<Long, Integer> expCounts) {
        int expDiff;
        long signifDiff;

        // if the first byte value corresponds to NaN, skip it
        if (value.length == 1) {
            if (value[0] + Byte.MAX_VALUE == -1) return;
            currentSignif = value[0] + Byte.MAX_VALUE;
            currentExp = 0;
        } else { // otherwise, extract variables
            if (value.length == 12) {
                currentSignif = DecimalUtil.toLong(value, 0, 8);
                currentExp = DecimalUtil.toInt(value, 8, 4);
            } else {
                currentSignif = DecimalUtil.longFromBitsLittleEndian(value);
                currentExp = value[0]; // value[0] is always equals to exponent
            }
        }

        if (prevSignif == 0) {
            expDiff = currentExp;
            signifDiff = currentSignif;
        } else if (currentSignif == 0) {
            expDiff = 0;
            signifDiff = (-prevSignif);
        } else {
            expDiff = currentExp - prevExp;
            try {
                signifDiff = getDifference(prevExp, prevSignif, currentExp, currentSignif);
            } catch (ArithmeticException ex) {
                return;
            }
        }

        Utilities.incrementCounter((long) expDiff, expCounts);
        Utilities.incrementCounter(signifDiff, signifCounts);

        prevSignif = currentSignif;
        prevExp = currentExp;
    }

    /**
     * Returns a snapshot: the State fields copy prevSignif and prevExp when the object is created,
     * so later encoding leaves it unchanged.
     */
    @Override
    public State getState() {
        return new State();
    }

    @Override
    public void setState(ValueCodecState state) {
        // A ValueCodecState of any other class fails this cast with ClassCastException.
        this.prevSignif = ((State)state).getPrevSignif();
        this.prevExp = ((State)state).getPrevExp();
    }

    private class State implements ValueCodecState {
        private final long prevSignif = DecimalCodec.this.prevSignif;
        private final int prevExp = DecimalCodec.this.prevExp;

        private long getPrevSignif() {
            return prevSignif;
        }

        private int getPrevExp() {
            return prevExp;
        }
    }
}
