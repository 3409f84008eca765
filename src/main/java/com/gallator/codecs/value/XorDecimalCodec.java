/*
 * Compresses a stream of decimal values, each a long significand and an int exponent, into a
 * BitSet by comparing each value with the one before it. A short prefix code says whether nothing,
 * only the significand, or everything changed. Each changed part is sent as the XOR of the old and
 * new sign-folded values, reusing the previous XOR bit width when the new XOR fits. Encoder and
 * decoder keep that running state in the same instance fields, so both sides must start from the
 * same state (new, reset, createCodec or setState) and handle values in the same order.
 * encodeItself and createCodec serialize the state, and getState and setState snapshot it.
 */
package com.gallator.codecs.value;

import com.gallator.utils.DecimalUtil;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.TreeMap;

/**
 * One instance holds one running state. The encoder updates only the sign, folded-value and width
 * fields, while decode also refreshes exponent, significand and decimal from them.
 */
public class XorDecimalCodec implements ValueCodec {
    /**
     * Tag that encodeItself writes ahead of the serialized state.
     */
    private final ValueCodecType codecType = ValueCodecType.DEC_XOR;

    /**
     * Width of the field that carries a new exponent XOR bit length; folded exponents are
     * nonnegative ints, so an XOR of two of them is at most 31 bits long, which fits in 5 bits.
     */
    private static final int BITS_FOR_EXP = 5;
    /**
     * Width of the field for a new significand XOR bit length; folded significands are nonnegative
     * longs, so the XOR is at most 63 bits long, which fits in 6 bits.
     */
    private static final int BITS_FOR_SIGNIF = 6;

    /**
     * Read from the pointer, the three codes are 01 (same), 1 (only significand) and 001 (all
     * changed), so the decoder tells them apart by counting the bits up to and including the first
     * set one.
     */
    private static final BitSet SAME_NUMBER_CODE = new BitSet();
    private static final int SAME_NUMBER_CODE_LENGTH = 2;
    private static final BitSet ONLY_SIGNIFICAND_CHANGED_CODE;
    private static final int ONLY_SIGNIFICAND_CHANGED_CODE_LENGTH = 1;
    private static final BitSet ALL_CHANGED_CODE;
    private static final int ALL_CHANGED_CODE_LENGTH = 3;

    static {
        SAME_NUMBER_CODE.set(1);
        ONLY_SIGNIFICAND_CHANGED_CODE = new BitSet();
        ONLY_SIGNIFICAND_CHANGED_CODE.set(0);

        ALL_CHANGED_CODE = new BitSet();
        ALL_CHANGED_CODE.set(2);
    }

    /**
     * previous decoded value of exponent
     */
    private int exponent;
    /**
     * sign of decimal's exponent
     */
    private boolean negativeExponent;
    /**
     * old decimal exponent as encoded value (with NOT applied when negative)
     */
    int expValue;
    /**
     * length in bits of the last exponent xor
     */
    private byte expXorNumOfBits;

    /**
     * previous decoded value of significand
     */
    private long significand;
    /**
     * sign of decimal's unscaled value
     */
    private boolean negativeSignificand;
    /**
     * old decimal unscaled value as encoded value (with NOT applied when negative)
     */
    long signifValue;
    /**
     * length in bits of the last unscaled value xor
     */
    private byte signifXorNumOfBits;

    /**
     * Last decoded value, returned by decode; encode and skip leave it untouched, so it can lag
     * behind the XOR state.
     */
    private BigDecimal decimal = BigDecimal.ZERO;

    /**
     * All fields start at zero and decimal at ZERO, the same state reset produces, so a fresh
     * encoder and a fresh decoder agree.
     */
    public XorDecimalCodec() {
    }

    /**
     * Accepts three byte layouts: one byte holding a small whole number, twelve bytes holding an
     * 8-byte significand then a 4-byte exponent, or any other length read by the little-endian
     * helper.
     */
    @Override
    public boolean encode(byte[] value, BitSet chunk, Pointer pointer) {
        long significand;
        int exponent;

        if (value.length == 1) {
            // The sum is int arithmetic, ranging from -1 to 254, so only value[0] == -128 takes
            // this branch and yields the fixed Long.MIN_VALUE / Integer.MAX_VALUE pair.
            if (value[0] + Byte.MAX_VALUE == -1) {
                significand = Long.MIN_VALUE;
                exponent = Integer.MAX_VALUE;
            } else {
                // Example: value[0] = 3 gives significand 130 with exponent 0.
                significand = value[0] + Byte.MAX_VALUE;
                exponent = 0;
            }
        } else if (value.length == 12) {
            significand = DecimalUtil.toLong(value, 0, 8);
            exponent = DecimalUtil.toInt(value, 8, 4);
        } else {
            // The whole array goes to the little-endian helper, and its first byte also serves as
            // the exponent.
            significand = DecimalUtil.longFromBitsLittleEndian(value);
            exponent = value[0];
        }
        return encode(significand, exponent, chunk, pointer);
    }

    @Override
    public boolean encode(BigDecimal value, BitSet chunk, Pointer pointer) {
        // The exponent is the negated scale, so 1.25 (unscaled 125, scale 2) is sent as 125, -2.
        // An unscaled value beyond the long range is rejected.
        BigInteger unscaled = value.unscaledValue();
        if (unscaled.bitLength() > 63) {
            return false;
        }
        return encode(unscaled.longValue(), -value.scale(), chunk, pointer);
    }


    @Override
    public boolean encode(long significand, int exponent, BitSet chunk, Pointer pointer) {
        // Negatives are folded with NOT, so -1 becomes 0 and -126 becomes 125. Small magnitudes
        // keep few bits, and the sign travels as its own bit.
        boolean negativeSignificand = significand < 0;
        long signifValue = negativeSignificand ? ~significand : significand;
        boolean negativeExponent = exponent < 0;
        int expValue = negativeExponent ? ~exponent : exponent;
        // Matching folded exponent and sign is the same as matching the raw exponent. A
        // significand whose sign flips forces the all-changed path, because the only-significand
        // path carries no sign bit.
        if ((expValue == this.expValue) && (negativeSignificand == this.negativeSignificand) && (negativeExponent == this.negativeExponent))
            if (signifValue == this.signifValue) {
                Utilities.writeBits(SAME_NUMBER_CODE, pointer.position, chunk);
                pointer.position += SAME_NUMBER_CODE_LENGTH;
            } else {
                Utilities.writeBits(ONLY_SIGNIFICAND_CHANGED_CODE, pointer.position, chunk);
                ++pointer.position;
                encodeChangedSignificandValue(signifValue, chunk, pointer);
            }
        else {
            // All-changed layout: code, exponent sign bit, exponent part, significand sign bit,
            // significand part. Each part still starts with its own changed flag, so an unchanged
            // exponent costs one bit.
            Utilities.writeBits(ALL_CHANGED_CODE, pointer.position, chunk);
            pointer.position += ALL_CHANGED_CODE_LENGTH;
            chunk.set(pointer.position, negativeExponent);
            pointer.position++;
            this.negativeExponent = negativeExponent;
            encodeExpValue(expValue, chunk, pointer);
            chunk.set(pointer.position, negativeSignificand);
            pointer.position++;
            this.negativeSignificand = negativeSignificand;
            encodeSignifValue(signifValue, chunk, pointer);
        }
        // This overload never rejects a value.
        return true;
    }

    @Override
    public boolean encode(long[] significandAndExponent, BitSet chunk, Pointer ptr) {
        // Index 0 is the significand and index 1 the exponent; the cast to int keeps only the low
        // 32 bits.
        return encode(significandAndExponent[0], (int)significandAndExponent[1], chunk, ptr);
    }

    /**
     * Writes a changed flag, then a width flag: 0 means the XOR fills the previous width, 1 means
     * a new 5-bit width follows and then the XOR in that width. Example: expValue 0 to 2 gives XOR
     * 2 of length 2 against width 0, written as 1, 1, width 2, two XOR bits, 9 bits in all. Then 2
     * to 3 gives XOR 1 of length 1, which fits in 2, written as 1, 0, two XOR bits.
     */
    void encodeExpValue(int newExpValue, BitSet chunk, Pointer pointer) {
        if (newExpValue == expValue) {
            // The unchanged flag is emitted by only advancing the pointer, so the region of chunk
            // being written must start out clear.
            ++pointer.position;
            return;
        }
        chunk.set(pointer.position++); //meaning value was changed
        int xor = expValue ^ newExpValue;
        // The XOR is nonzero here, so its bit length is at least 1.
        byte numOfBits = (byte)(Integer.SIZE - Integer.numberOfLeadingZeros(xor));
        expValue = newExpValue;
        if (numOfBits <= expXorNumOfBits) {
            ++pointer.position;
            Utilities.writeBits(BitSet.valueOf(new long[] {xor}), pointer.position, chunk);
            pointer.position += expXorNumOfBits;
            // The width shrinks to the XOR's real length even though the old width was written;
            // the decoder recovers that length from the highest set bit it reads.
            expXorNumOfBits = numOfBits;
            return;
        }
        chunk.set(pointer.position++); //meaning that number of bits was changed
        Utilities.writeBits(BitSet.valueOf(new byte[] {numOfBits}), pointer.position, chunk);
        pointer.position += BITS_FOR_EXP;
        Utilities.writeBits(BitSet.valueOf(new long[] {xor}), pointer.position, chunk);
        pointer.position += numOfBits;
        expXorNumOfBits = numOfBits;
    }

    /**
     * Adds only the changed flag, then shares the body used by the only-significand code.
     */
    void encodeSignifValue(long newSignifValue, BitSet chunk, Pointer pointer) {
        if (newSignifValue == signifValue) {
            ++pointer.position;
            return;
        }
        chunk.set(pointer.position++);
        encodeChangedSignificandValue(newSignifValue,chunk, pointer);
    }

    /**
     * Writes no changed flag, since the caller has already signaled a change. Example: 125 to 126
     * gives XOR 3 of length 2; with a previous width of 7 it writes 0 plus 7 bits holding 3, and
     * the width becomes 2.
     */
    void encodeChangedSignificandValue(long newSignifValue, BitSet chunk, Pointer pointer) {
        long xor = signifValue ^ newSignifValue;
        byte numOfBits = (byte) (Long.SIZE - Long.numberOfLeadingZeros(xor));
        signifValue = newSignifValue;
        if (numOfBits <= signifXorNumOfBits) {
            ++pointer.position;
            Utilities.writeBits(BitSet.valueOf(new long[] {xor}), pointer.position, chunk);
            pointer.position += signifXorNumOfBits;
            signifXorNumOfBits = numOfBits;
            return;
        }
        chunk.set(pointer.position++);
        Utilities.writeBits(BitSet.valueOf(new byte[] {numOfBits}), pointer.position, chunk);
        pointer.position += BITS_FOR_SIGNIF;
        Utilities.writeBits(BitSet.valueOf(new long[] {xor}), pointer.position, chunk);
        pointer.position += numOfBits;
        signifXorNumOfBits = numOfBits;
    }

    @Override
    public BigDecimal decode(BitSet chunk, Pointer pointer) {
        int nextSetBitIndex = chunk.nextSetBit(pointer.position);
        int stateCodeLength = nextSetBitIndex - pointer.position + 1;
        pointer.position = nextSetBitIndex + 1;
        switch (stateCodeLength) {
            case SAME_NUMBER_CODE_LENGTH:
                // After a skip, decimal lags behind the xor state, so it is rebuilt from it.
                rebuildDecimal();
                break;
            case ONLY_SIGNIFICAND_CHANGED_CODE_LENGTH:
                decodeChangedSignifValue(chunk, pointer);
                // The exponent and the significand sign come from the last all-changed record,
                // which a skip may have read.
                rebuildDecimal();
                break;
            case ALL_CHANGED_CODE_LENGTH:
                // The reads must mirror the all-changed layout in encode, with each sign bit read
                // before its part.
                negativeExponent = chunk.get(pointer.position);
                ++pointer.position;
                decodeExpValue(chunk, pointer);
                negativeSignificand = chunk.get(pointer.position);
                ++pointer.position;
                decodeSignifValue(chunk, pointer);
                rebuildDecimal();
                break;
        }
        return decimal;
    }

    /**
     * Sets exponent, significand and decimal from the xor state, undoing the NOT of negatives.
     */
    private void rebuildDecimal() {
        exponent = negativeExponent ? ~expValue : expValue;
        significand = negativeSignificand ? ~signifValue : signifValue;
        decimal = BigDecimal.valueOf(significand, -exponent);
    }

    /**
     * Mirrors encodeExpValue: a clear first bit means the exponent is unchanged and nothing more
     * is read.
     */
    void decodeExpValue(BitSet chunk, Pointer pointer) {
        if (chunk.get(pointer.position++)) {
            if (chunk.get(pointer.position++)) {
                // A width change only happens when the width grows, so the value is at least 1 and
                // the byte array is not empty.
                expXorNumOfBits = chunk.get(pointer.position, pointer.position + BITS_FOR_EXP).toByteArray()[0];
                pointer.position += BITS_FOR_EXP;
                expValue ^= (int) chunk.get(pointer.position, pointer.position + expXorNumOfBits).toLongArray()[0];
                pointer.position += expXorNumOfBits;
            } else {
                BitSet bits = chunk.get(pointer.position, pointer.position + expXorNumOfBits);
                pointer.position += expXorNumOfBits;
                // The encoder's XOR has its highest set bit inside the old width, so length()
                // gives back the new width, as at the encoder's width update.
                expXorNumOfBits = (byte)bits.length();
                expValue ^= (int) bits.toLongArray()[0];
            }
        }
    }

    /**
     * Called directly for the only-significand code, where no changed flag precedes the width
     * flag.
     */
    private void decodeChangedSignifValue(BitSet chunk, Pointer pointer) {
        if (chunk.get(pointer.position++)) {
            signifXorNumOfBits = chunk.get(pointer.position, pointer.position + BITS_FOR_SIGNIF).toByteArray()[0];
            pointer.position += BITS_FOR_SIGNIF;
            signifValue ^= chunk.get(pointer.position, pointer.position + signifXorNumOfBits).toLongArray()[0];
            pointer.position += signifXorNumOfBits;
        } else {
            BitSet bits = chunk.get(pointer.position, pointer.position + signifXorNumOfBits);
            pointer.position += signifXorNumOfBits;
            signifXorNumOfBits = (byte)bits.length();
            signifValue ^= bits.toLongArray()[0];
        }
    }

    void decodeSignifValue(BitSet chunk, Pointer pointer) {
        if (chunk.get(pointer.position++)) {
            decodeChangedSignifValue(chunk, pointer);
        }
    }

    @Override
    public void skip(BitSet chunk, Pointer pointer) {
        int nextSetBitIndex = chunk.nextSetBit(pointer.position);
        int stateCodeLength = nextSetBitIndex - pointer.position + 1;
        pointer.position = nextSetBitIndex + 1;
        switch (stateCodeLength) {
            case SAME_NUMBER_CODE_LENGTH:
                break;
            case ONLY_SIGNIFICAND_CHANGED_CODE_LENGTH:
                decodeChangedSignifValue(chunk, pointer);
                break;
            case ALL_CHANGED_CODE_LENGTH:
                negativeExponent = chunk.get(pointer.position);
                ++pointer.position;
                decodeExpValue(chunk, pointer);
                negativeSignificand = chunk.get(pointer.position);
                ++pointer.position;
                decodeSignifValue(chunk, pointer);
                break;
        }
    }

    @Override
    public void encodeItself(BitSet chunk, Pointer pointer) {
        codecType.encodeType(chunk, pointer);
        Utilities.writeInt(exponent, chunk, pointer);
        Utilities.writeLong(significand, chunk, pointer);
        Utilities.writeBits(Utilities.bitsOfInt(expXorNumOfBits), pointer.position, chunk);
        pointer.position += BITS_FOR_EXP;
        Utilities.writeBits(Utilities.bitsOfLong(signifXorNumOfBits), pointer.position, chunk);
        pointer.position += BITS_FOR_SIGNIF;
        // A clear flag means createCodec can derive every remaining field from exponent and
        // significand, so they are not written.
        if (isConsistent()) {
            pointer.position += 1;
        } else {
            chunk.set(pointer.position++);
            chunk.set(pointer.position++, negativeExponent);
            Utilities.writeInt(expValue, chunk, pointer);
            chunk.set(pointer.position++, negativeSignificand);
            Utilities.writeLong(signifValue, chunk, pointer);
            Utilities.writeLong(decimal.unscaledValue().longValue(), chunk, pointer);
            Utilities.writeInt(decimal.scale(), chunk, pointer);
        }
    }

    /**
     * Reads fields in the order encodeItself writes them from the exponent onward, so the pointer
     * must already be past the type tag.
     */
    public static XorDecimalCodec createCodec(BitSet chunk, Pointer pointer) {
        XorDecimalCodec codec = new XorDecimalCodec();
        codec.exponent = Utilities.intFromBits(chunk, pointer);
        codec.significand = Utilities.longFromBits(chunk, pointer);
        codec.expXorNumOfBits = (byte) Utilities.longFromBits(chunk, pointer, BITS_FOR_EXP);
        codec.signifXorNumOfBits = (byte) Utilities.longFromBits(chunk, pointer, BITS_FOR_SIGNIF);
        if (chunk.get(pointer.position++)) { //inconsistent state stored explicitly
            codec.negativeExponent = chunk.get(pointer.position++);
            codec.expValue = Utilities.intFromBits(chunk, pointer);
            codec.negativeSignificand = chunk.get(pointer.position++);
            codec.signifValue = Utilities.longFromBits(chunk, pointer);
            long unscaled = Utilities.longFromBits(chunk, pointer);
            int scale = Utilities.intFromBits(chunk, pointer);
            codec.decimal = BigDecimal.valueOf(unscaled, scale);
        } else {
            // Same derivation that isConsistent checks, so a consistent state is rebuilt exactly.
            codec.negativeExponent = codec.exponent < 0;
            codec.expValue = codec.negativeExponent ? ~codec.exponent : codec.exponent;
            codec.negativeSignificand = codec.significand < 0;
            codec.signifValue = codec.negativeSignificand ? ~codec.significand : codec.significand;
            codec.decimal = BigDecimal.valueOf(codec.significand, -codec.exponent);
        }
        return codec;
    }

    @Override
    public void reset() {
        exponent = 0;
        negativeExponent = false;
        expValue = 0;
        expXorNumOfBits = 0;
        significand = 0;
        negativeSignificand = false;
        signifValue = 0;
        signifXorNumOfBits = 0;
        decimal = BigDecimal.ZERO;
    }

    @Override
    public void collectDiffs(byte[] value, TreeMap<Long, Integer> signifCounts, TreeMap<Long, Integer> expCounts) {

    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof XorDecimalCodec)) {
            XorDecimalCodec that = (XorDecimalCodec) obj;
            return this.exponent == that.exponent &&
                    this.negativeExponent == that.negativeExponent &&
                    this.expValue == that.expValue &&
                    this.expXorNumOfBits == that.expXorNumOfBits &&
                    this.significand == that.significand &&
                    this.negativeSignificand == that.negativeSignificand &&
                    this.signifValue == that.signifValue &&
                    this.signifXorNumOfBits == that.signifXorNumOfBits &&
                    this.decimal.compareTo(that.decimal) == 0;
        }
        return false;
    }

    /**
     * True when the folded and raw fields all match what decimal implies. This holds after reset
     * and after decode, but usually not after encode or skip, which move the XOR fields only.
     */
    private boolean isConsistent() {
        int e = -decimal.scale();
        boolean ne = e < 0;
        int ev = ne ? ~e : e;
        long s = decimal.unscaledValue().longValue();
        boolean ns = s < 0;
        long sv = ns ? ~s : s;
        return e == exponent && ne == negativeExponent && ev == expValue && s == significand && ns == negativeSignificand && sv == signifValue;
    }

    @Override
    public ValueCodecState getState() {
        return new State();
    }

    @Override
    public void setState(ValueCodecState state) {
        exponent = ((State)state).getExponent();
        negativeExponent = ((State)state).isNegativeExponent();
        expValue = ((State)state).getExpValue();
        expXorNumOfBits = ((State)state).getExpXorNumOfBits();
        significand = ((State)state).getSignificand();
        negativeSignificand = ((State)state).isNegativeSignificand();
        signifValue = ((State)state).getSignifValue();
        signifXorNumOfBits = ((State)state).getSignifXorNumOfBits();
        decimal = ((State)state).getDecimal();
    }

    /**
     * Copies the nine fields of the enclosing codec at construction, so later codec changes do not
     * alter the snapshot.
     */
    private class State implements ValueCodecState {

        private final int exponent;
        private final boolean negativeExponent;
        private final int expValue;
        private final byte expXorNumOfBits;
        private final long significand;
        private final boolean negativeSignificand;
        private final long signifValue;
        private final byte signifXorNumOfBits;
        private final BigDecimal decimal;

        public State() {
            super();
            this.exponent = XorDecimalCodec.this.exponent;
            this.negativeExponent = XorDecimalCodec.this.negativeExponent;
            this.expValue = XorDecimalCodec.this.expValue;
            this.expXorNumOfBits = XorDecimalCodec.this.expXorNumOfBits;
            this.significand = XorDecimalCodec.this.significand;
            this.negativeSignificand = XorDecimalCodec.this.negativeSignificand;
            this.signifValue = XorDecimalCodec.this.signifValue;
            this.signifXorNumOfBits = XorDecimalCodec.this.signifXorNumOfBits;
            this.decimal = XorDecimalCodec.this.decimal;
        }

        public int getExponent() {
            return exponent;
        }

        public boolean isNegativeExponent() {
            return negativeExponent;
        }

        public int getExpValue() {
            return expValue;
        }

        public byte getExpXorNumOfBits() {
            return expXorNumOfBits;
        }

        public long getSignificand() {
            return significand;
        }

        public boolean isNegativeSignificand() {
            return negativeSignificand;
        }

        public long getSignifValue() {
            return signifValue;
        }

        public byte getSignifXorNumOfBits() {
            return signifXorNumOfBits;
        }

        public BigDecimal getDecimal() {
            return decimal;
        }
    }
}
