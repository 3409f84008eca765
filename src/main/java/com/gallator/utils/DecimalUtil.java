package com.gallator.utils;

import com.gallator.codecs.value.Constants;
import com.gallator.migration.Utils;

import java.math.BigDecimal;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Converts decimals to and from the compact value format of {@link Utils#toByteArrayWithRounding}:
 * one byte holds value + 127 (-128 is NaN), 12 bytes hold a big-endian long significand and int
 * exponent, any other length holds the exponent byte and then the sign-folded significand.
 */
public class DecimalUtil {

    private static final byte NAN_BYTE = Byte.MIN_VALUE;

    public static byte[] toByteArray(BigDecimal value) {
        if (Constants.NaN.equals(value)) {
            return new byte[]{NAN_BYTE};
        }
        return Utils.toByteArrayWithRounding(value);
    }

    /**
     * Same as toByteArray, but throws instead of rounding a significand too wide for a long.
     */
    public static byte[] toByteArrayWithException(BigDecimal value) {
        if (!Constants.NaN.equals(value) && Utils.round(value).compareTo(value) != 0) {
            throw new ArithmeticException(value + " does not fit a long significand without rounding");
        }
        return toByteArray(value);
    }

    /**
     * Returns Double.NaN for the NaN byte and a BigDecimal otherwise.
     */
    public static Number bytesToNumber(byte[] bytes) {
        if (bytes.length == 1 && bytes[0] == NAN_BYTE) {
            return Double.NaN;
        }
        return Utils.bytesToNumber(bytes);
    }

    public static long toLong(byte[] bytes, int offset, int length) {
        return Bytes.toLong(bytes, offset, length);
    }

    public static int toInt(byte[] bytes, int offset, int length) {
        return Bytes.toInt(bytes, offset, length);
    }

    public static long longFromBitsLittleEndian(byte[] bytes) {
        return Utils.longFromBitsLittleEndian(bytes);
    }
}
