/*
 * Reads and writes numbers inside a java.util.BitSet at bit offsets, as fixed-width longs and
 * ints, as unary counts, as int arrays and as three variable-length signed codes (unary prefix,
 * two prefixes, and a width class chosen from a table). Methods taking a Pointer read or write at
 * pointer.position and move it past what they handled; the int-position variants instead return
 * how many bits they used. A value must be decoded with the decoder matching its encoder, from the
 * same position and in the same order it was written. The remaining helpers convert UTC
 * timestamps, do checked and bit-length arithmetic, and compare or total maps keyed by long.
 */
package com.gallator.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class Utilities {
    /**
     * Default width table for encodeSignedNumberWithArray: a number goes to the first entry that
     * fits, and that entry's index is written in unary.
     */
    public static final int[] BITS_TO_ENCODE_LONG_NUMBER = {0, 6, 12, 24, 64};
    /**
     * Maps 2^i - 1 to i for i from 0 to 63, so the largest key is Long.MAX_VALUE and ceilingEntry
     * in ln2 finds an entry for any long.
     */
    private static final TreeMap<Long, Integer> powersOfTwo = new TreeMap<>();
    /**
     * True when assertions are disabled for this class; the explicit AssertionError checks below
     * run only when assertions are enabled.
     */
    private static final boolean assertionsOff = !Utilities.class.desiredAssertionStatus();

    static {
        for (int i = 0; i < Long.SIZE; i++) {
            powersOfTwo.put((1L << i) - 1L, i);
        }
    }

    /**
     * Only sets bits, shifting set bit i to pos + i, and never clears any, so the target range in
     * chunk must already be clear or the result is ORed with old content.
     */
    public static void writeBits(BitSet bitsToWrite, int pos, BitSet chunk) {
        for (int i = bitsToWrite.nextSetBit(0); i >= 0; i = bitsToWrite.nextSetBit(i + 1)) {
            chunk.set(pos + i);
        }
    }

    /**
     * Returns the lowest 64 bits; the empty check is needed because an empty BitSet's toLongArray
     * is a zero-length array.
     */
    public static long longFromBits(BitSet bits) {
        if (bits.isEmpty()) {
            return 0;
        } else {
            return bits.toLongArray()[0];
        }
    }

    public static long longFromBits(BitSet chunk, Pointer pointer) {
        // Reads exactly 64 bits at the cursor and advances it by 64, pairing with writeLong.
        BitSet bits = chunk.get(pointer.position, pointer.position + Long.SIZE);
        pointer.position += Long.SIZE;
        if (bits.isEmpty()) {
            return 0;
        } else {
            return bits.toLongArray()[0];
        }
    }

    public static long longFromBits(BitSet chunk, Pointer pointer, int numOfBits) {
        // With numOfBits above 64 the cursor still moves by numOfBits, but only the low 64 bits
        // are returned.
        BitSet bits = chunk.get(pointer.position, pointer.position + numOfBits);
        pointer.position += numOfBits;
        if (bits.isEmpty()) {
            return 0;
        } else {
            return bits.toLongArray()[0];
        }
    }

    public static int intFromBits(BitSet bits) {
        // Truncates to the low 32 bits with no offset, so it does not undo writeInt's encoding.
        return (int) longFromBits(bits);
    }

    /**
     * Undoes writeInt's offset: writeInt(-1) stores 2147483647, and 2147483647 + Integer.MIN_VALUE
     * gives -1; writeInt(0) stores only bit 31.
     */
    public static int intFromBits(BitSet chunk, Pointer pointer) {
        pointer.position += Integer.SIZE;
        return (int) (longFromBits(chunk.get(pointer.position - Integer.SIZE, pointer.position)) + Integer.MIN_VALUE);
    }

    /**
     * Two's-complement bits of number, so any negative value sets bit 63.
     */
    public static BitSet bitsOfLong(long number) {
        return BitSet.valueOf(new long[]{number});
    }

    public static void writeLong(long number, BitSet chunk, Pointer pointer) {
        writeBits(BitSet.valueOf(new long[]{number}), pointer.position, chunk);
        pointer.position += Long.SIZE;
    }

    /**
     * The int is sign-extended to long, so a negative value sets bits 31 through 63.
     */
    public static BitSet bitsOfInt(int number) {
        return BitSet.valueOf(new long[]{number});
    }

    public static void writeInt(int number, BitSet chunk, Pointer pointer) {
        // Shifts the int range up by 2^31 so the stored pattern is an unsigned 32-bit value; read
        // it back with intFromBits(chunk, pointer).
        writeBits(BitSet.valueOf(new long[]{(long) number - (long) Integer.MIN_VALUE}), pointer.position, chunk);
        pointer.position += Integer.SIZE;
    }

    public static long stringToMillis(String timestamp) throws ParseException {
        return stringToMillis(timestamp, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * A new formatter per call, pinned to UTC, so the epoch millis do not depend on the JVM
     * default time zone; throws ParseException when the text does not match the pattern.
     */
    public static long stringToMillis(String timestamp, String timestampFormat) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat(timestampFormat);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFormat.parse(timestamp).getTime();
    }

    /**
     * Formats in UTC at second precision, so millisecond parts are dropped and a round trip
     * through stringToMillis returns whole seconds.
     */
    public static String millisToString(long timestamp) {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFormat.format(new Date(timestamp));
    }

    /**
     * Fills the caller's bounds and shifts, which must be at least as long as bits; shift binds
     * looser than minus, so bits 7 gives bounds 1 << 6 = 64 and shifts 63.
     */
    static void initializeConstants(int[] bits, int[] bounds, int[] shifts) {
        for (int i = 0; i < bits.length; i++) {
            bounds[i] = 1 << bits[i] - 1;
            shifts[i] = bounds[i] - 1;
        }
    }

    /**
     * @return Return the smallest index such that 2^exponent[index] >= 2 * x (a negative x is replaced by 1 - x),
     * or -1 if there is no such index.
     */
    public static int getIndex(int x, int[] exponent) {
        // Negative values map to 1 - x, so -4 becomes 5 before doubling.
        if (x < 0) x = 1 - x;
        x = 2 * x;
        // After the next loop exp is the smallest power with x <= 2^exp; for x = 3, doubled 6
        // gives exp 3, and with exponent {1, 3, 7, 9, 12, 14} the result is index 1.
        int exp = 0;
        while (x > (1 << exp)) exp++;
        int index = 0;
        while (index < exponent.length && exp > exponent[index]) {
            index++;
        }
        if (index < exponent.length) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * @return Return the smallest integer n such that (2^n - 1) >= x
     */
    public static int log2(long x) {
        // Linear scan with the same result as ln2; x = 5 stops at 3 since 7 >= 5, and any x <= 0
        // returns 0.
        int logX = 0;
        while (x > (1L << logX) - 1) {
            logX++;
        }
        return logX;
    }

    /**
     * @return Return the smallest integer n such that (2^n - 1) >= x
     */
    public static int ln2(long x) {
        // ceilingEntry picks the smallest key 2^n - 1 not below x, so x = 8 hits 15 and returns 4,
        // and a negative x hits key 0 and returns 0.
        return powersOfTwo.ceilingEntry(x).getValue();
    }

    /**
     * @return Return the smallest integer n such that (2^n - 1) is greater than or equal to (right - left).
     */
    public static int bitLength(long left, long right) {
        if (left > right) {
            throw new IllegalArgumentException();
        } else if ((left < 0L) && (right > Long.MAX_VALUE + left)) {
            // right - left would exceed Long.MAX_VALUE here; because left is negative,
            // Long.MAX_VALUE + left cannot overflow, so the test is exact, e.g. left -1 with right
            // Long.MAX_VALUE needs all 64 bits.
            return 64;
        }
        // Example: left -10 and right 5 give a span of 15, so 4 bits.
        return ln2(right - left);
    }

    /**
     * Returns numOfZeroes '0' characters; zero or a negative count yields an empty string.
     */
    public static String zeroes(int numOfZeroes) {
        String zeroes = "";
        for (int i = 0; i < numOfZeroes; i++) {
            zeroes = zeroes + "0";
        }
        return zeroes;
    }

    public static void main (String args[]) throws ParseException {
        System.out.println(millisToString(stringToMillis("2015-10-22 07:04:23")));
        int[] bits = {7, 9, 12, 14};
        int[] bounds = new int[bits.length];
        int[] shifts = new int[bits.length];
        initializeConstants(bits, bounds, shifts);
        System.out.println("End");
        // Prints getIndex for -10 to 10 and ±63, ±64 against this table; for example 64 doubles to
        // 128, needs exp 7 and prints index 2, while -64 becomes 65, needs exp 8 and prints 3.
        int[] arr = {1, 3, 7, 9, 12, 14};
        System.out.println(" 0 : " + getIndex(0, arr));
        System.out.println("-1 : " + getIndex(-1, arr));
        System.out.println(" 1 : " + getIndex(1, arr));
        System.out.println("-2 : " + getIndex(-2, arr));
        System.out.println(" 2 : " + getIndex(2, arr));
        System.out.println("-3 : " + getIndex(-3, arr));
        System.out.println(" 3 : " + getIndex(3, arr));
        System.out.println("-4 : " + getIndex(-4, arr));
        System.out.println(" 4 : " + getIndex(4, arr));
        System.out.println("-5 : " + getIndex(-5, arr));
        System.out.println(" 5 : " + getIndex(5, arr));
        System.out.println("-6 : " + getIndex(-6, arr));
        System.out.println(" 6 : " + getIndex(6, arr));
        System.out.println("-7 : " + getIndex(-7, arr));
        System.out.println(" 7 : " + getIndex(7, arr));
        System.out.println("-8 : " + getIndex(-8, arr));
        System.out.println(" 8 : " + getIndex(8, arr));
        System.out.println("-9 : " + getIndex(-9, arr));
        System.out.println(" 9 : " + getIndex(9, arr));
        System.out.println("-10: " + getIndex(-10, arr));
        System.out.println(" 10: " + getIndex(10, arr));
        System.out.println("-63: " + getIndex(-63, arr));
        System.out.println(" 63: " + getIndex(63, arr));
        System.out.println("-64: " + getIndex(-64, arr));
        System.out.println(" 64: " + getIndex(64, arr));
    }

    public static int encodeSignedNumberWithArray(long number, BitSet bits, int position) {
        return encodeSignedNumberWithArray(number, BITS_TO_ENCODE_LONG_NUMBER, bits, position);
    }

    /**
     * Layout: the table index in unary, then for nonzero numbers a sign bit followed by a
     * magnitude field of bitsToEncodeNumber[index] bits. Example -5: magnitude 101 is 3 bits, plus
     * one for sign gives 4, so index 1 (6 bits); unary 01, sign 1, six magnitude bits, 9 bits
     * returned. Zero writes only the single unary one bit, because the default table's first width
     * is 0.
     */
    public static int encodeSignedNumberWithArray(long number, int[] bitsToEncodeNumber, BitSet bits, int position) {
        int pos = position;
        BitSet numberBits = BitSet.valueOf(new long[]{Math.abs(number)});
        int numOfBits = numberBits.length();
        // The extra bit reserves room for the sign when choosing the width class; zero stays at 0
        // so it falls into index 0.
        if (number != 0L) numOfBits++;
        int index = 0;
        // Encoding numOfBits in used length using Unary Code
        if (!assertionsOff && (numOfBits > bitsToEncodeNumber[bitsToEncodeNumber.length - 1])) {
            // Fires when the magnitude needs all 64 bits, as with Long.MIN_VALUE, whose Math.abs
            // stays negative; with assertions off the scan below instead runs past the table and
            // throws ArrayIndexOutOfBoundsException.
            throw new AssertionError("WrongEncodingParametersException: Utilities.encodeSignedNumberWithArray() method can't encode number " + number  + " with BITS_TO_ENCODE_LONG_NUMBER array");
        }
        while (numOfBits > bitsToEncodeNumber[index]) {
            index++;
        }
        pos += Utilities.encodeNumberWithUnaryCode(index, bits, pos);
        // Encoding signum and bits of number
        if (numOfBits > 0) {
            pos += Utilities.encodeSignum(number, bits, pos);
            Utilities.writeBits(numberBits, pos, bits);
        }
        // Skips the whole magnitude field even if fewer bits were set, so every number of one
        // class takes the same width after its sign bit.
        pos += bitsToEncodeNumber[index];
        return pos - position;
    }

    public static long decodeSignedNumberWithArray(BitSet bits, Pointer pointer) {
        return decodeSignedNumberWithArray(BITS_TO_ENCODE_LONG_NUMBER, bits, pointer);
    }

    public static long decodeSignedNumberWithArray(int[] bitsToEncodeNumber, BitSet bits, Pointer pointer) {
        // Decode the number of bits in number representation using Unary Code
        int index = 0;
        // Counts zero bits until the first set bit; the post-increment leaves the cursor just past
        // that terminating one.
        while (!bits.get(pointer.position++)) {
            index ++;
        }
        // A zero-width class carries no sign or magnitude, which is how zero is stored with the
        // default table.
        if (bitsToEncodeNumber[index] == 0) {
            return 0L;
        }
        final int sign = (bits.get(pointer.position++)) ? -1 : 1;
        // Reads the full field width, matching the encoder's fixed advance after the sign bit.
        long number = Utilities.longFromBits(bits.get(pointer.position, pointer.position + bitsToEncodeNumber[index]));
        pointer.position += bitsToEncodeNumber[index];
        return sign * number;
    }

    /**
     * Layout: sign bit, then the magnitude's bit length L in unary (L zeros and a one), then L
     * magnitude bits. Example 5: 0, 0001, 101, so 8 bits; zero takes 2 bits.
     */
    public static int encodeSignedNumberWithUnaryPrefix(long number, BitSet bits, int position) {
        int pos = position;
        // Encoding signum
        pos += Utilities.encodeSignum(number, bits, position);
        // Encoding number of bits
        BitSet numberBits = BitSet.valueOf(new long[]{Math.abs(number)});
        pos += Utilities.encodeNumberWithUnaryCode(numberBits.length(), bits, pos);
        // Encoding bits of number
        Utilities.writeBits(numberBits, pos, bits);
        // pos already covers sign and unary prefix, so adding the magnitude length gives the
        // total, 1 + (L + 1) + L.
        return pos + numberBits.length() - position;
    }

    /**
     * Same layout as the int-position variant, but the sign and unary helpers used here only set
     * bits, so the target range must already be clear.
     */
    public static void encodeSignedNumberWithUnaryPrefix(long number, BitSet bits, Pointer pointer) {
        // Encoding signum
        Utilities.encodeSignum(number, bits, pointer);
        // Encoding number of bits
        BitSet numberBits = BitSet.valueOf(new long[]{Math.abs(number)});
        Utilities.encodeNumberWithUnaryCode(numberBits.length(), bits, pointer);
        // Encoding bits of number
        Utilities.writeBits(numberBits, pointer.position, bits);
        pointer.position += numberBits.length();
    }

    /**
     * Layout: sign bit, the bit length M of L in unary, M bits holding L, then L magnitude bits.
     * Example 5: L is 3 (binary 11, M 2), giving 0, 001, 11, 101, so 9 bits; zero gives sign plus
     * a single one bit, 2 bits.
     */
    public static int encodeSignedNumberWithTwoPrefixes(long number, BitSet bits, int position) {
        int pos = position;
        // Encoding signum
        pos += Utilities.encodeSignum(number, bits, position);
        // Encoding number of bits
        BitSet numberBits = BitSet.valueOf(new long[]{Math.abs(number)});
        int numOfBits = numberBits.length();
        BitSet bitsOfNumOfBits = BitSet.valueOf(new long[]{numOfBits});
        pos += Utilities.encodeNumberWithUnaryCode(bitsOfNumOfBits.length(), bits, pos);
        // Encoding bits of number of bits
        Utilities.writeBits(bitsOfNumOfBits, pos, bits);
        pos += bitsOfNumOfBits.length();
        // Encoding bits of number
        Utilities.writeBits(numberBits, pos, bits);
        return pos + numberBits.length() - position;
    }

    /**
     * Pointer form of the two-prefix layout; as with the other pointer encoders, sign and unary
     * zero bits are skipped rather than cleared.
     */
    public static void encodeSignedNumberWithTwoPrefixes(long number, BitSet bits, Pointer pointer) {
        // Encoding signum
        Utilities.encodeSignum(number, bits, pointer);
        // Encoding number of bits
        BitSet numberBits          = BitSet.valueOf(new long[]{Math.abs(number)});
        int    length              = numberBits.length();
        BitSet lengthBits          = BitSet.valueOf(new long[]{length});
        Utilities.encodeNumberWithUnaryCode(lengthBits.length(), bits, pointer);
        // Encoding bits of number of bits
        Utilities.writeBits(lengthBits, pointer.position, bits);
        pointer.position += lengthBits.length();
        // Encoding bits of number
        Utilities.writeBits(numberBits, pointer.position, bits);
        pointer.position += length;
    }

    /**
     * Stores sign of the number in BitSet
     * @param number number which sign we want to store
     * @param bits BitSet to store sign
     * @param pos position
     * @return int offset
     */
    public static int encodeSignum(long number, BitSet bits, int pos) {
        // Clears the bit for zero and positive numbers, overwriting whatever was there, and always
        // consumes exactly one bit.
        if (number >= 0) {
            bits.clear(pos);
        } else {
            bits.set(pos);
        }
        return 1;
    }


    /**
     * Unlike the int-position variant, a non-negative number leaves the bit untouched, so it reads
     * as positive only if it was already clear.
     */
    public static void encodeSignum(long number, BitSet bits, Pointer pointer) {
        if (number < 0) {
            bits.set(pointer.position);
        }
        pointer.position++;
    }

    /**
     * Returns number of bits encodeNumberWithUnaryCode takes in unary code
     * @param number number which we want to store in unary code
     * @param chunk chunk that stores unary code representation
     * @param pos position
     * @return int offset
     */
    public static int encodeNumberWithUnaryCode(int number, BitSet chunk, int pos) {
        if (!assertionsOff && (number < 0)) {
            throw new AssertionError();
        }
        // Writes number zero bits and then a terminating one, so 3 becomes 0001 and 4 bits are
        // reported.
        chunk.clear(pos, pos + number);
        chunk.set(pos + number);
        return number + 1;
    }

    public static void encodeNumberWithUnaryCode(int number, BitSet chunk, Pointer ptr) {
        // Skips the zero bits without clearing them and sets the terminator, leaving the cursor
        // after it.
        ptr.position += number;
        chunk.set(ptr.position++);
    }

    /**
     * Returns decoded number with Unary Code
     * @param bits BitSet that stores unary code representation
     * @param pointer position
     * @return int number
     */
    public static int decodeNumberWithUnaryCode(BitSet bits, Pointer pointer) {
        int startPosition = pointer.position;
        // The count is the distance to the next set bit; the cursor then moves past that
        // terminator.
        int endPosition = bits.nextSetBit(pointer.position);
        pointer.position = endPosition + 1;
        return endPosition - startPosition;
    }

    /**
     * Returns decoded signed long number stored with Unary Code
     * @param bits BitSet that stores unary code representation
     * @param pointer position
     * @return long number
     */
    public static long decodeSignedNumberWithUnaryPrefix(BitSet bits, Pointer pointer) {
        // Decoding sign
        final int sign = (bits.get(pointer.position++)) ? -1 : 1;
        // Decoding number
        int numOfBitsInNumber = 0;
        while (!bits.get(pointer.position++)) {
            numOfBitsInNumber++;
        }
        // Applies the sign to the L magnitude bits read right after the unary length.
        long number = sign * Utilities.longFromBits(bits.get(pointer.position, pointer.position + numOfBitsInNumber));
        pointer.position += numOfBitsInNumber;
        return number;
    }

    public static long decodeSignedNumberWithTwoPrefixes(BitSet bits, Pointer pointer) {
        // Decoding sign
        final int sign = (bits.get(pointer.position++)) ? -1 : 1;
        // Decoding number
        int numOfBits = 0;
        while (!bits.get(pointer.position++)) {
            numOfBits++;
        }
        // The length field is read as plain bits with no offset, matching the encoder's direct
        // writeBits of L.
        int numberOfBitsInEncodedNumber = intFromBits(bits.get(pointer.position, pointer.position + numOfBits));
        pointer.position += numOfBits;
        long number = sign * Utilities.longFromBits(bits.get(pointer.position, pointer.position + numberOfBitsInEncodedNumber));
        pointer.position += numberOfBitsInEncodedNumber;
        return number;
    }

    public static int numOfBitsForAbsoluteValue(long number) {
        // Counts up to and including the highest set bit of the two's-complement value, so 5 gives
        // 3, 0 gives 0 and any negative number gives 64.
        return BitSet.valueOf(new long[]{number}).length();
    }

    public static long powerOfTen(int exp) {
        if (!assertionsOff && (exp < 0)) {
            throw new AssertionError(exp);
        } else {
            // Exact only for exp up to 18; 10^19 exceeds Long.MAX_VALUE and long multiplication
            // wraps.
            long result = 1;
            for (int i = 0; i < exp; i++) {
                result *= 10;
            }
            return result;
        }
    }

    public static String[] listToArray(List<String> valuesList) {
        String[] valuesArray = new String[valuesList.size()];
        // The presized array is filled and returned by toArray.
        return valuesList.toArray(valuesArray);
    }

    public static int setToNextByte(int position) {
        int remainder = position % 8;
        // Rounds up to a multiple of 8: 13 gives 16, 16 stays 16.
        return remainder == 0 ? position : position + 8 - remainder;
    }

    public static void setToNextByte(Pointer pointer) {
        int remainder = pointer.position % 8;
        pointer.position = remainder == 0 ? pointer.position : pointer.position + 8 - remainder;
    }

    public static void encodeArray(int[] arr, int bitsPerElement, BitSet chunk, Pointer ptr) {
        // Layout: element count in unary, then one fixed bitsPerElement slot per element. Example
        // {2, 5} with 3 bits: 001, 010, 101 (low bit first), 9 bits in all; values must fit their
        // slot, since writeBits writes every set bit.
        encodeNumberWithUnaryCode(arr.length, chunk, ptr);
        for (int num : arr) {
            Utilities.writeBits(bitsOfInt(num), ptr.position, chunk);
            ptr.position += bitsPerElement;
        }
    }

    public static int[] decodeArray(int bitsPerElement, BitSet chunk, Pointer ptr) {
        int length = decodeNumberWithUnaryCode(chunk, ptr);
        int[] arr = new int[length];
        for (int i = 0; i < length; i++) {
            int newPosition = ptr.position + bitsPerElement;
            // Reads each slot as plain bits with no offset, the inverse of encodeArray.
            arr[i] = intFromBits(chunk.get(ptr.position, newPosition));
            ptr.position = newPosition;
        }
        return arr;
    }

    // The method check the result of subtraction for overflow or underflow.
    public static long checkedSubtract(long a, long b) throws ArithmeticException {
        long result = a - b;
        // Overflow is only possible when a and b differ in sign, and then shows as a result whose
        // sign differs from a; Long.MIN_VALUE minus 1 gives Long.MAX_VALUE and throws.
        if (((a ^ b) >= 0) | ((a ^ result) >= 0)) return result;
        throw new ArithmeticException("overflow");
    }

    public static void incrementCounter(Long key, TreeMap<Long, Integer> counts) {
        if (counts.containsKey(key)) {
            int counter = counts.get(key);
            counter++;
            counts.put(key, counter);
        } else {
            // A key seen for the first time starts at 1.
            counts.put(key, 1);
        }
    }

    public static void checkEquality(NavigableMap<Long, BigDecimal> expected,
                                     NavigableMap<Long, BigDecimal> original) {
        // Every check here runs only with assertions enabled; with them disabled the method
        // returns without comparing.
        if (expected.isEmpty()) {
            if (!assertionsOff && !original.isEmpty()) {
                throw new AssertionError();
            }
            return;
        }
        if ((expected.size() > 1) && !assertionsOff && (original.firstKey() >= original.lastKey())) {
            throw new AssertionError();
        }
        if (!assertionsOff && !(expected.keySet().equals(original.keySet()))) {
            throw new AssertionError();
        }
        // BigDecimal compareTo ignores scale, so 1.0 and 1.00 count as equal.
        for (Map.Entry<Long, BigDecimal> entry : expected.entrySet()) {
            if (!assertionsOff && (entry.getValue().compareTo(original.get(entry.getKey())) != 0)) {
                throw new AssertionError();
            }
        }
    }

    public static boolean areEqual(NavigableMap<Long, BigDecimal> expected,
                                   NavigableMap<Long, BigDecimal> original) {
        if (expected.isEmpty() ^ original.isEmpty()) {
            return false;
        }
        if (!(expected.keySet().equals(original.keySet()))) {
            return false;
        }
        for (Map.Entry<Long, BigDecimal> entry : expected.entrySet()) {
            // Values are compared with compareTo, so scale differences such as 2.5 against 2.50 do
            // not make the maps unequal.
            if (entry.getValue().compareTo(original.get(entry.getKey())) != 0) {
                return false;
            }
        }
        return true;
    }

    public static int sum(Map<Long, Integer> frequencies) {
        // Adds every count; an empty map yields 0.
        int sum = 0;
        for (Integer value : frequencies.values()) {
            sum += value;
        }
        return sum;
    }

    public static TreeMap<Long, Integer> getPrefixSums(TreeMap<Long, Integer> frequencies) {
        TreeMap<Long, Integer> prefixSums = new TreeMap<>();
        Integer sum = 0;
        // Running totals in ascending key order, e.g. {1:2, 4:3, 9:1} becomes {1:2, 4:5, 9:6}.
        for (Map.Entry<Long, Integer> entry : frequencies.entrySet()) {
            sum += entry.getValue();
            prefixSums.put(entry.getKey(), sum);
        }
        return prefixSums;
    }
}
