package com.gallator.codecs.value;

import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.BitSet;

/**
 * <p>DoubleCodec encodes doubles through their IEEE 754 representation within 64 bit.
 * Non-loss compression is achieved by using XOR operator.
 * </p>
 * 
 * <p>
 * First, double is converted to long with {@link java.lang.Double#doubleToRawLongBits} 
 * So codec does not take into account any special IEEE754 values, NaN is supported.
 * </p>
 * 
 * <p>
 * Doubles are encoded/decoded sequentially: 
 * the decoding result is a function of all prior decode calls and the compressed value.
 * One codec can be used to encode at most one time series.
 * </p>
 *
 * <p>
 * Note, encode writes result to chunk and advances ptr to the end of encoded sequence,
 * and decode can parse it start to end. It is suitable to pack them in a single bitset.
 * </p>
 *
 * */
public class DoubleCodec {

    /**
     * Six bits hold a bit index 0..63 or a window length minus one.
     */
    private final static int BITS_TO_ENCODE_INDEX = 6;
    private BitSet prevValueBits = new BitSet();
    private int firstBitIndex = 0;
    private int lastBitIndex = 0;
    private double prevValue = 0;

    public boolean encode(double value, BitSet chunk, Pointer ptr) {

        // Raw bits are used, so the exact NaN bit pattern is kept.
        final BitSet valueBits = BitSet.valueOf(new long[]{Double.doubleToRawLongBits(value)});

        prevValueBits.xor(valueBits);

        // Identical bit patterns are written as a single 0 bit. Positions are advanced without
        // clearing, so the chunk must already be zero there.
        if (prevValueBits.isEmpty()) {

            ptr.position++;

        } else {

            chunk.set(ptr.position++);
            final int startBitPosition = prevValueBits.nextSetBit(0);
            final int endBitPosition = prevValueBits.length() - 1;

            // Control bit 1 means a new window follows: 6-bit start, 6-bit length minus one, then
            // the bits. Control bit 0 means the XOR fits the previous window, and only that window
            // is written.
            if (startBitPosition < firstBitIndex || endBitPosition > lastBitIndex) {

                chunk.set(ptr.position++);

                Utilities.writeBits(BitSet.valueOf(new long[]{startBitPosition}), ptr.position, chunk);
                ptr.position += BITS_TO_ENCODE_INDEX;

                Utilities.writeBits(BitSet.valueOf(new long[]{endBitPosition - startBitPosition}), ptr.position, chunk);
                ptr.position += BITS_TO_ENCODE_INDEX;

                Utilities.writeBits(prevValueBits.get(startBitPosition, endBitPosition + 1), ptr.position, chunk);
                ptr.position += endBitPosition - startBitPosition + 1;


            } else {

                ptr.position++;

                Utilities.writeBits(prevValueBits.get(firstBitIndex, lastBitIndex + 1), ptr.position, chunk);
                ptr.position += lastBitIndex - firstBitIndex + 1;

            }

            // The window narrows to the current span even when the old one was reused. Example:
            // old window 3..40 and XOR bits 10..20 write 38 bits, and the next window is 10..20;
            // decode recovers 3 + 7 and 3 + 17.
            firstBitIndex = startBitPosition;
            lastBitIndex = endBitPosition;
        }

        prevValueBits = valueBits;
        return true;
    }

    public double decode(BitSet chunk, Pointer ptr) {

        if (chunk.get(ptr.position++)) {
            if (chunk.get(ptr.position++)) {

                firstBitIndex = Utilities.intFromBits(chunk.get(ptr.position, ptr.position + BITS_TO_ENCODE_INDEX));
                ptr.position += BITS_TO_ENCODE_INDEX;

                final int numOfBits = Utilities.intFromBits(chunk.get(ptr.position, ptr.position + BITS_TO_ENCODE_INDEX)) + 1;
                ptr.position += BITS_TO_ENCODE_INDEX;

                lastBitIndex = firstBitIndex + numOfBits - 1;

                // makeXOR shifts by firstBitIndex, so the new start must be set before it runs.
                makeXOR(chunk, ptr, numOfBits);

            } else {

                final int numOfBits = lastBitIndex - firstBitIndex + 1;
                BitSet bitSet = makeXOR(chunk, ptr, numOfBits);

                // Last is computed before first because both use the old firstBitIndex.
                lastBitIndex = firstBitIndex + bitSet.length() - 1;
                firstBitIndex = firstBitIndex + bitSet.nextSetBit(0);

            }

            prevValue = Double.longBitsToDouble(Utilities.longFromBits(prevValueBits));
        }

        return prevValue;
    }

    protected BitSet makeXOR(BitSet chunk, Pointer ptr, int numOfBits) {

        BitSet xorBits = chunk.get(ptr.position, ptr.position + numOfBits);
        ptr.position += numOfBits;

        BitSet shiftedXorBits = new BitSet(Double.SIZE);
        Utilities.writeBits(xorBits, firstBitIndex, shiftedXorBits);

        prevValueBits.xor(shiftedXorBits);

        return xorBits;
    }

    public void clear() {

        prevValueBits.clear();
        firstBitIndex = 0;
        lastBitIndex = 0;
        prevValue = 0;

    }

}
