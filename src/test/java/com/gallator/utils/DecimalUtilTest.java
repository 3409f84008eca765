/*
 * Checks DecimalUtil's byte encoding of BigDecimal. Each value must round-trip by numeric
 * comparison with an expected byte length, NaN must take one byte, and only the checked encoder
 * may reject a value that it would have to round.
 */
package com.gallator.utils;

import com.gallator.codecs.value.Constants;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DecimalUtilTest {

    @Test
    public void eachFormRoundTrips() {
        String[] values = {"0", "254", "2.5E+1", "300", "-1", "0.001", "123456789012.345", "1E+200",
                "-9223372036854775808", "9223372036854775807E-300"};
        // Expected encoded lengths, paired with the values by index; for example, 254 fits in 1
        // byte while 300 and -1 need 2.
        int[] lengths = {1, 1, 1, 2, 2, 2, 7, 12, 9, 12};
        for (int i = 0; i < values.length; i++) {
            BigDecimal value = new BigDecimal(values[i]);
            byte[] bytes = DecimalUtil.toByteArray(value);
            assertEquals(values[i], lengths[i], bytes.length);
            // compareTo is used rather than equals, so a decoded value with another scale still
            // matches.
            assertEquals(values[i], 0, value.compareTo((BigDecimal) DecimalUtil.bytesToNumber(bytes)));
        }
        assertArrayEquals(new byte[]{-128}, DecimalUtil.toByteArray(Constants.NaN));
        // The NaN byte decodes to a Double NaN, not to a BigDecimal.
        assertEquals(Double.NaN, DecimalUtil.bytesToNumber(new byte[]{-128}));
    }

    @Test
    public void onlyTheCheckedFormRefusesToRound() {
        BigDecimal wide = new BigDecimal("12345678901234567890123");
        // The plain encoder keeps 19 significant digits of the 23-digit value and rounds the rest
        // away.
        assertEquals(0, new BigDecimal("1.234567890123456789E+22")
                .compareTo((BigDecimal) DecimalUtil.bytesToNumber(DecimalUtil.toByteArray(wide))));
        try {
            // The checked form must throw ArithmeticException instead of rounding.
            DecimalUtil.toByteArrayWithException(wide);
            fail();
        } catch (ArithmeticException expected) {
        }
        // A value that fits encodes identically in both forms, trailing zero included.
        assertArrayEquals(DecimalUtil.toByteArray(new BigDecimal("1.50")),
                DecimalUtil.toByteArrayWithException(new BigDecimal("1.50")));
        assertArrayEquals(new byte[]{-128}, DecimalUtil.toByteArrayWithException(Constants.NaN));
    }
}
