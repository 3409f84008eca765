/*
 * Tests value codecs on the shared VALUES list, which includes a repeat, zero, a negative, 1E+20,
 * NaN, a tiny fraction and a long significand. roundTrip checks that a codec rebuilt through
 * ValueCodecType from a header decodes what the original encoded; other tests cover rejecting
 * values without moving the pointer, XorDecimalCodec decoding after skips, saving and restoring
 * XorDoubleCodec state, fastEncode writing the same bits as encode, and DoubleCodec round trips.
 */
package com.gallator.codecs.value;

import com.gallator.utils.DecimalUtil;
import com.gallator.utils.Pointer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValueCodecsTest {

    static final BigDecimal[] VALUES = {
            new BigDecimal("12.5"), new BigDecimal("12.5"), new BigDecimal("12.75"), BigDecimal.ZERO,
            new BigDecimal("-3"), new BigDecimal("1E+20"), Constants.NaN, new BigDecimal("254"),
            new BigDecimal("0.000001"), new BigDecimal("123456789.123"), new BigDecimal("-0.5")};

    /** Encodes the values, then decodes them with a codec rebuilt from the first codec's header. */
    static List<BigDecimal> roundTrip(ValueCodec codec) {
        BitSet header = new BitSet();
        // The header is written before any value, so it reflects the codec's starting
        // configuration.
        codec.encodeItself(header, new Pointer());
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        for (BigDecimal value : VALUES) {
            assertTrue(codec.encode(DecimalUtil.toByteArray(value), chunk, pointer));
        }
        ValueCodec rebuilt = ValueCodecType.createCodec(header, new Pointer());
        // Only the class is compared, not equality of the codecs.
        assertEquals(codec.getClass(), rebuilt.getClass());
        List<BigDecimal> decoded = new ArrayList<>();
        Pointer readPointer = new Pointer();
        for (int i = 0; i < VALUES.length; i++) {
            decoded.add(rebuilt.decode(chunk, readPointer));
        }
        assertEquals(pointer.position, readPointer.position);
        return decoded;
    }

    @Test
    public void codecsRebuiltFromTheirHeaderDecodeTheirValues() {
        ValueCodec[] codecs = {new DecimalCodec(), new XorDecimalCodec(), new MockValueCodec()};
        for (ValueCodec codec : codecs) {
            List<BigDecimal> decoded = roundTrip(codec);
            for (int i = 0; i < VALUES.length; i++) {
                // compareTo ignores scale, so a decoded 12.50 would still match 12.5.
                assertEquals(codec + " #" + i, 0, VALUES[i].compareTo(decoded.get(i)));
            }
        }
        List<BigDecimal> doubles = roundTrip(new XorDoubleCodec());
        for (int i = 0; i < VALUES.length; i++) {
            // NaN is skipped by identity, which works because VALUES holds the Constants.NaN
            // object itself; the remaining values must come back as exactly the same double (delta
            // 0.0).
            if (VALUES[i] != Constants.NaN) {
                assertEquals(VALUES[i].doubleValue(), doubles.get(i).doubleValue(), 0.0);
            }
        }
    }

    @Test
    public void rejectedValuesLeaveTheStreamAsItWas() {
        // Its 25-digit significand 1234567890123456789012345 is beyond the 19 digits of a long.
        BigDecimal tooWide = new BigDecimal("123456789012345678901234.5");
        assertFalse(new XorDecimalCodec().encode(tooWide, new BitSet(), new Pointer()));
        DecimalCodec codec = new DecimalCodec();
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        assertTrue(codec.encode(1, 0, chunk, pointer));
        int position = pointer.position;
        assertFalse(codec.encode(tooWide, chunk, pointer));
        // A pair with exponent Integer.MAX_VALUE is also rejected.
        assertFalse(codec.encode(1, Integer.MAX_VALUE, chunk, pointer));
        // Neither rejected attempt moved the pointer, so the next value follows directly after the
        // first.
        assertEquals(position, pointer.position);
        assertTrue(codec.encode(2, 0, chunk, pointer));
        DecimalCodec decoder = new DecimalCodec();
        Pointer readPointer = new Pointer();
        // A fresh decoder reads 1 and then 2, so the rejected attempts left nothing in the chunk;
        // equals also requires scale 0 here.
        assertEquals(BigDecimal.ONE, decoder.decode(chunk, readPointer));
        assertEquals(BigDecimal.valueOf(2), decoder.decode(chunk, readPointer));
    }

    @Test
    public void xorDecimalDecodesAfterSkips() {
        String[] values = {"1.5", "2.25", "2.25", "0.125", "0.375"};
        XorDecimalCodec codec = new XorDecimalCodec();
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        for (String value : values) {
            assertTrue(codec.encode(new BigDecimal(value), chunk, pointer));
        }
        XorDecimalCodec decoder = new XorDecimalCodec();
        Pointer readPointer = new Pointer();
        // The repeated 2.25 and then 0.125 are skipped; each decode after a skip must still return
        // the right value, e.g. 0.375 after skipping 0.125.
        assertEquals(new BigDecimal("1.5"), decoder.decode(chunk, readPointer));
        decoder.skip(chunk, readPointer);
        assertEquals(new BigDecimal("2.25"), decoder.decode(chunk, readPointer));
        decoder.skip(chunk, readPointer);
        assertEquals(new BigDecimal("0.375"), decoder.decode(chunk, readPointer));
    }

    @Test
    public void xorDoubleDecodesFromARestoredStateTwice() {
        XorDoubleCodec codec = new XorDoubleCodec();
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        for (double value : new double[]{1.5, 1.5, 2.5}) {
            assertTrue(codec.encode(value, chunk, pointer));
        }
        XorDoubleCodec decoder = new XorDoubleCodec();
        // Saved before any decode, so restoring it means starting from the first value.
        ValueCodecState start = decoder.getState();
        Pointer readPointer = new Pointer();
        assertEquals(1.5, decoder.decode(chunk, readPointer).doubleValue(), 0.0);
        ValueCodecState afterFirst = decoder.getState();
        // Position of the second value, saved together with the state reached after the first
        // decode.
        int second = readPointer.position;
        decoder.decode(chunk, readPointer);
        assertEquals(2.5, decoder.decode(chunk, readPointer).doubleValue(), 0.0);
        decoder.setState(afterFirst);
        readPointer.position = second;
        // Restoring afterFirst and the position of the second value decodes that second 1.5 again.
        assertEquals(1.5, decoder.decode(chunk, readPointer).doubleValue(), 0.0);
        // Run twice so that a decode after restoring start must leave start usable for the next
        // restore.
        for (int i = 0; i < 2; i++) {
            decoder.setState(start);
            assertEquals(1.5, decoder.decode(chunk, new Pointer()).doubleValue(), 0.0);
        }
    }

    @Test
    public void xorDoubleFastEncodeWritesTheSameStream() {
        XorDoubleCodec plain = new XorDoubleCodec();
        XorDoubleCodec fast = new XorDoubleCodec();
        BitSet plainChunk = new BitSet();
        BitSet fastChunk = new BitSet();
        Pointer plainPointer = new Pointer();
        Pointer fastPointer = new Pointer();
        for (BigDecimal value : VALUES) {
            byte[] bytes = DecimalUtil.toByteArray(value);
            plain.encode(bytes, plainChunk, plainPointer);
            fast.fastEncode(bytes, fastChunk, fastPointer);
        }
        assertEquals(plainPointer.position, fastPointer.position);
        // Both must stop at the same position and hold the same set bits.
        assertEquals(plainChunk, fastChunk);
    }

    @Test
    public void doubleCodecRoundTrips() {
        // JUnit's double assertEquals counts NaN as equal to NaN, so the NaN entry can be checked
        // like the others.
        double[] values = {1.5, 1.5, -2.25, 0.0, 1e300, Double.NaN, 7.0};
        DoubleCodec codec = new DoubleCodec();
        BitSet chunk = new BitSet();
        Pointer pointer = new Pointer();
        for (double value : values) {
            assertTrue(codec.encode(value, chunk, pointer));
        }
        // The same object decodes after clear(), so the round trip passes only if clear() brings
        // it back to the state encoding began from.
        codec.clear();
        Pointer readPointer = new Pointer();
        for (double value : values) {
            assertEquals(value, codec.decode(chunk, readPointer), 0.0);
        }
        assertEquals(pointer.position, readPointer.position);
    }
}
