/*
 * Shared sentinels and encoder tables: the BigDecimal that decoders return for NaN, the two
 * exponent codes that DecimalCodec streams reserve for NaN and overflow, and the bit-width tables
 * for its default encoders.
 */
package com.gallator.codecs.value;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Constants {

    /** Value returned by decoders for an encoded NaN. */
    public static final BigDecimal NaN = new BigDecimal(BigInteger.valueOf(Long.MIN_VALUE), -2147483647);
    public static final int INT_NAN = Integer.MIN_VALUE;
    public static final int OVERFLOW_MARKER = Integer.MAX_VALUE;

    public static final int[] EXP_ASYMM_BITS = new int[]{0,4,6,31,63};
    public static final int[] EXP_ZERO_BITS = new int[]{0,0,3,3,6,31,63};
    public static final int[] SIGNIF_ASYMM_BITS = new int[]{4,7,14,22,32,46,63};
}
