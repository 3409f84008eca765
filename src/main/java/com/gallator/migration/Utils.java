/*
 * Static helpers for GMT time text, day bucketing of keys, and byte encodings of numbers and ids
 * built on HBase's Bytes. Numbers have a fixed 12-byte form (8-byte significand, 4-byte decimal
 * exponent) and a compact form from toByteArrayWithRounding: one byte for small non-negative
 * integers, else an exponent byte over a zig-zag little-endian significand. bytesToNumber tells
 * these forms apart by length, and readValue checks the NumericDataType widths first.
 */
package com.gallator.migration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class Utils {
    public Utils() {
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static final Log LOG = LogFactory.getLog(Utils.class);

    /**
     * The constructor's GMT setting applies only once an instance exists, so the static
     * conversions set GMT on every call.
     */
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    public static String compositeKeyToString(byte[] compositeKey) {
        return "";
    }

    /**
     * Copies the first length bytes from offset, then the TIMESTAMP_LENGTH timestamp bytes found
     * oldMetricEntityLength bytes past offset, and passes the day start of that timestamp to
     * RowKey.setTimestamp on the new key.
     */
    public static byte[] compositeKey(byte[] naturalKey, int offset, int length, int oldMetricEntityLength) {
        byte[] compositeKey = new byte[length + Constants.TIMESTAMP_LENGTH];
        long timestamp = RowKey.getTimestamp(naturalKey, offset, oldMetricEntityLength);
        System.arraycopy(naturalKey, offset, compositeKey, 0, length);
        System.arraycopy(naturalKey, offset + oldMetricEntityLength, compositeKey, length, Constants.TIMESTAMP_LENGTH);
        RowKey.setTimestamp(compositeKey, calculateDayFromSeconds(timestamp), oldMetricEntityLength);
        return compositeKey;
    }

    public static String secondsToString(long timestamp) {
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date(timestamp * 1000L));
    }

    /**
     * The pattern includes the zone; milliseconds become whole seconds by integer division.
     */
    public static long stringToSeconds(String time) throws ParseException {
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.parse(time).getTime() / 1000L;
    }

    /**
     * Subtracting the remainder reaches the day boundary at or before a non-negative timestamp;
     * for negative input Java's remainder is negative, so the result lies at or after it.
     */
    public static long calculateDayFromSeconds(long timestamp) {
        return timestamp - timestamp % Constants.SECONDS_IN_DAY;
    }

    public static boolean isMidnight(long timestamp) {
        return timestamp % Constants.SECONDS_IN_DAY == 0L;
    }

    /**
     * The DECIMAL width is checked before the DOUBLE width; any other length falls through to
     * bytesToNumber.
     */
    public static BigDecimal readValue(byte[] value) {
        NumericDataType dataType = null;
        if (value.length == NumericDataType.DECIMAL.getBytesLength()) {
            dataType = NumericDataType.DECIMAL;
        } else if (value.length == NumericDataType.DOUBLE.getBytesLength()) {
            dataType = NumericDataType.DOUBLE;
        }
        if (dataType == null) {
            return Utils.bytesToNumber(value);
        }
        return dataType.fromBytes(value, 0);
    }

    /**
     * Trailing decimal zeros move from the significand into the exponent: 1.500 (unscaled 1500,
     * scale 3) becomes 15 with exponent -1; zero always gets exponent 0.
     */
    public static byte[] bigDecimalToBytes(BigDecimal bigDecimal) {
        long significand = bigDecimal.unscaledValue().longValue();
        int exponent = -bigDecimal.scale();
        if (significand == 0) {
            exponent = 0;
        } else {
            while (significand % 10 == 0) {
                significand /= 10;
                exponent++;
            }
        }
        byte[] result = new byte[12];
        int position = Bytes.putLong(result, 0, significand);
        Bytes.putInt(result, position, exponent);
        return result;
    }

    public static BigDecimal bytesToNumber(byte[] bytes) {
        long significand;
        int exponent;
        // One byte stores the value minus 127, so bytes -127 to 127 decode to 0 to 254; byte -128
        // decodes to significand Long.MIN_VALUE with exponent Integer.MAX_VALUE.
        if (bytes.length == 1) {
            if (bytes[0] + 127 == -1) {
                significand = Long.MIN_VALUE;
                exponent = Integer.MAX_VALUE;
            } else {
                significand = bytes[0] + 127;
                exponent = 0;
            }
        } else if (bytes.length == 12) {
            significand = Bytes.toLong(bytes, 0, 8);
            exponent = Bytes.toInt(bytes, 8, 4);
        } else {
            significand = longFromBitsLittleEndian(bytes);
            exponent = bytes[0];
        }
        return BigDecimal.valueOf(significand, -exponent);
    }

    public static BigDecimal bigDecimalFromBytes(byte[] bytes, int offset) {
        long significand = Bytes.toLong(bytes, offset, 8);
        offset += 8;
        int exponent = Bytes.toInt(bytes, offset, 4);
        return BigDecimal.valueOf(significand, -exponent);
    }

    /**
     * Keeps the low numBytes of the big-endian long: 70000 (0x011170) in 2 bytes gives 0x1170 =
     * 4464, or throws when checkOverflow is set since the dropped 0x01 is non-zero; with the check
     * on, negative values throw unless numBytes is 8.
     */
    public static byte[] longToBytes(long value, int numBytes, boolean checkOverflow) {
        byte[] original = Bytes.toBytes(value);
        byte[] result = new byte[numBytes];
        System.arraycopy(original, original.length - numBytes, result, 0, numBytes);
        if (checkOverflow) {
            for (int i = 0; i < original.length - numBytes; i++) {
                if (original[i] != 0) {
                    throw new IllegalArgumentException("Overflow: " + value + " can not be encoded in " + numBytes + " bytes");
                }
            }
        }
        return result;
    }

    /**
     * Right-aligns the bytes in a zeroed long, so the result is unsigned: 0xFF alone reads as 255.
     */
    public static long bytesToLong(byte[] bytes, int position, int length) {
        byte[] result = Bytes.toBytes(0L);
        System.arraycopy(bytes, position, result, result.length - length, length);
        return Bytes.toLong(result);
    }

    /**
     * Skips byte 0 (the exponent); bit 0 of the rest is the sign flag and the bits above it,
     * shifted down, are flipped when it is set. Bits 101 give flag 1 and pattern 2, and flipping 2
     * gives -3.
     */
    public static long longFromBitsLittleEndian(byte[] bytes) {
        BitSet sBits = BitSet.valueOf(Arrays.copyOfRange(bytes, 1, bytes.length));
        BitSet valueBits = sBits.get(1, sBits.length());
        if (sBits.get(0)) {
            valueBits.flip(0, 64);
        }
        return longFromBits(valueBits);
    }

    /**
     * An empty set, the encoding of zero, would give an empty long array, so 0 is returned
     * directly.
     */
    private static long longFromBits(BitSet bits) {
        if (bits.isEmpty()) {
            return 0;
        }
        return bits.toLongArray()[0];
    }

    /**
     * Writes the low size bytes big-endian and returns the next free position; 258 in 2 bytes
     * becomes 0x01 0x02.
     */
    public static int appendIdBytes(long value, byte[] result, int position, int size) {
        for (int i = position + size - 1; i > position; i--) {
            result[i] = (byte) value;
            value >>>= 8;
        }
        result[position] = (byte) value;
        return position + size;
    }

    /**
     * Unscaled values outside long range are rounded HALF_UP to 19 significant digits, then to 18
     * if still outside.
     */
    public static byte[] toByteArrayWithRounding(BigDecimal bigDecimal) {
        BigDecimal normalized = bigDecimal.stripTrailingZeros();
        BigInteger bigInteger = normalized.unscaledValue();
        if (bigInteger.compareTo(Constants.LONG_MIN) < 0 || bigInteger.compareTo(Constants.LONG_MAX) > 0) {
            MathContext mc = new MathContext(19, RoundingMode.HALF_UP);
            normalized = bigDecimal.round(mc);
            normalized = normalized.stripTrailingZeros();
            bigInteger = normalized.unscaledValue();
            if (bigInteger.compareTo(Constants.LONG_MIN) < 0 || bigInteger.compareTo(Constants.LONG_MAX) > 0) {
                mc = new MathContext(18, RoundingMode.HALF_UP);
                normalized = bigDecimal.round(mc);
                normalized = normalized.stripTrailingZeros();
                bigInteger = normalized.unscaledValue();
            }
        }
        long significand = bigInteger.longValue();
        int exponent = significand == 0 ? 0 : -normalized.scale();
        byte[] result;
        if (exponent < -128 || exponent > 127) {
            result = new byte[12];
            int position = Bytes.putLong(result, 0, significand);
            Bytes.putInt(result, position, exponent);
        } else {
            // Here an exponent of 0, 1 or 2 is applied and results up to 254 become one byte: 1
            // gives -126, 2E+1 gives 20 and so -107, while 3E+2 is 300 and falls through.
            if (significand >= 0 && exponent >= 0 && significand <= 254 && exponent <= 2) {
                long number = significand;
                if (exponent == 1) {
                    number *= 10;
                } else if (exponent == 2) {
                    number *= 100;
                }
                if (number <= 254) {
                    return new byte[]{(byte) (number - 127)};
                }
            }
            // 3E+2 becomes exponent byte 2 followed by payload 0x06.
            result = longBitsLittleEndianFast(significand);
            result[0] = (byte) exponent;
        }
        return result;
    }

    public static byte[] longBitsLittleEndianFast(long number) {
        // Zig-zag transform: shifting left and flipping negatives puts the sign in bit 0 and keeps
        // small magnitudes small, so 3 gives 6 and -3 gives 5.
        long transformed = number << 1;
        if (number < 0) {
            transformed ^= 0xFFFFFFFFFFFFFFFFL;
        }
        byte[] bytes = new byte[9];
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(1, transformed); // put into bytes, start from index 1 to leave space for metadata
        int i;
        // The scan stops at index 1, keeping one payload byte; trimming needs the top two bytes
        // zero, so a payload whose highest byte alone is zero keeps all 9 bytes.
        for (i = bytes.length - 1; i > 1 && bytes[i] == 0; i--) ; // find last non-zero byte
        if (i < bytes.length - 2) {
            return Arrays.copyOfRange(bytes, 0, i + 1);
        }
        return bytes;
    }

    /**
     * Layout: 8-byte double, 3-byte status id, 3-byte source id, then the text as UTF-8, none for
     * null; ids wider than 3 bytes lose their high bytes.
     */
    public static byte[] versionValue(double value, long statusId, long sourceId, String text) {
        byte[] textBytes = text == null ? new byte[0] : Bytes.toBytes(text);
        byte[] result = new byte[8 + 3 * 2 + textBytes.length];
        int position = 0;
        position = Bytes.putDouble(result, position, value);
        appendIdBytes(statusId, result, position, 3);
        position += 3;
        appendIdBytes(sourceId, result, position, 3);
        position += 3;
        Bytes.putBytes(result, position, textBytes, 0, textBytes.length);
        return result;
    }

    /**
     * Returns the value toByteArrayWithRounding encodes, using the same stripping and
     * 19-then-18-digit rounding.
     */
    public static BigDecimal round(BigDecimal bigDecimal) {
        BigDecimal normalized = bigDecimal.stripTrailingZeros();
        BigInteger bigInteger = normalized.unscaledValue();
        if (bigInteger.compareTo(Constants.LONG_MIN) < 0 || bigInteger.compareTo(Constants.LONG_MAX) > 0) {
            MathContext mc = new MathContext(19, RoundingMode.HALF_UP);
            normalized = bigDecimal.round(mc);
            normalized = normalized.stripTrailingZeros();
            bigInteger = normalized.unscaledValue();
            if (bigInteger.compareTo(Constants.LONG_MIN) < 0 || bigInteger.compareTo(Constants.LONG_MAX) > 0) {
                mc = new MathContext(18, RoundingMode.HALF_UP);
                normalized = bigDecimal.round(mc);
                normalized = normalized.stripTrailingZeros();
            }
        }
        return normalized;
    }
}
