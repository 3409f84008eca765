/*
 * Compresses a stream of doubles by XOR-ing each value's 64 raw IEEE 754 bits with the previous
 * value's bits and writing only the changed span into a shared BitSet at the Pointer's position.
 * Every encode overload ends in encode(Double), and fastEncode writes the same bit layout after
 * building the double itself; decode and skip read that layout back. Both sides share state:
 * prevValueBits and the window [firstBitIndex, lastBitIndex] of the last written XOR. Encoder and
 * decoder must therefore see the same values in the same order, and getState, setState,
 * encodeItself and createCodec save or restore that state.
 */
package com.gallator.codecs.value;

import com.gallator.utils.DecimalUtil;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import experiments.DecimalToDouble;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.TreeMap;

public class XorDoubleCodec implements ValueCodec{
    private final ValueCodecType codecType = ValueCodecType.XOR;
    /**
     * Six bits hold an index from 0 to 63, enough for any bit position of a 64-bit double; span
     * lengths are stored minus one, so a length of 64 fits as 63.
     */
    private static final int BITS_TO_ENCODE_INDEX = 6;
    
    /**
     * Raw bits of the last value; the encoder replaces it with each new value's bits, while the
     * decoder XORs incoming spans into it in place.
     */
    private BitSet prevValueBits;
    /**
     * Lowest and highest set bit of the last nonzero XOR; a new XOR that fits inside this window
     * is written without its indices.
     */
    private int firstBitIndex;
    private int lastBitIndex;
    /**
     * Decoded value that decode returns again when the stream signals a repeat; encode does not
     * update it.
     */
    private BigDecimal prevValue;

    public XorDoubleCodec(){
        // Starting from all-zero bits and a [0,0] window, the first value's XOR is its own bits,
        // so +0.0 costs a single bit and most first values take the full header path.
        this(BigDecimal.ZERO, new BitSet(), 0, 0);
    }

    private XorDoubleCodec(BigDecimal prevValue, BitSet prevValueBits, int firstBitIndex, int lastBitIndex){
        this.prevValueBits = prevValueBits;
        this.firstBitIndex = firstBitIndex;
        this.lastBitIndex = lastBitIndex;
        this.prevValue = prevValue;
    }
    
    @Override
	public boolean encode(byte[] byteValue, BitSet chunk, Pointer pointer) {
		// The byte form is turned into a Number first; anything other than a Double is narrowed to
		// a double through doubleValue.
		Number number = DecimalUtil.bytesToNumber(byteValue);
		if(number instanceof Double){
			return encode((Double) number, chunk, pointer);
		}
		return encode(Double.valueOf(number.doubleValue()), chunk, pointer);
	}

	@Override
	public boolean encode(BigDecimal value, BitSet chunk, Pointer pointer) {
		return encode(Double.valueOf(value.doubleValue()), chunk, pointer);
	}

	@Override
	public boolean encode(long significand, int exponent, BitSet chunk, Pointer pointer) {
		// valueOf(significand, -exponent) builds significand × 10^exponent, for example (15, -1)
		// gives scale 1, that is 1.5, before it is narrowed to a double.
		return encode(BigDecimal.valueOf(significand, -exponent), chunk, pointer);
	}

	@Override
	public boolean encode(long[] significandAndExponent, BitSet chunk, Pointer pointer) {
		// Element 0 is the significand and element 1 the exponent, cast to int.
		return encode(significandAndExponent[0], (int) significandAndExponent[1], chunk, pointer);
	}
	
    public boolean encode(Double value, BitSet chunk, Pointer pointer){
    	// Infinities are rejected before any state changes, so a false return leaves the chunk,
    	// the pointer and prevValueBits as they were; NaN is not rejected and is encoded by its
    	// raw bits.
    	if (value.equals(Double.NEGATIVE_INFINITY) || value.equals(Double.POSITIVE_INFINITY)) {
            return false;
        }
        BitSet valueBits = BitSet.valueOf(new long[]{Double.doubleToRawLongBits(value.doubleValue())});
        
        // After this XOR prevValueBits holds the difference to the previous value; it is replaced
        // by valueBits at the end of the call.
        prevValueBits.xor(valueBits);
        if(prevValueBits.isEmpty()){
            // An identical value costs one 0 bit; the bit is skipped rather than cleared, so this
            // relies on the chunk being clear at positions not yet written.
            ++pointer.position;
        }
        else{
            chunk.set(pointer.position++);
            int startBitPosition = prevValueBits.nextSetBit(0);
            int endBitPosition = prevValueBits.length() - 1;
            // Reuse case: the changed bits lie inside the previous window, so the skipped position
            // leaves control bit 0 and the whole old window is written, zero bits at its edges
            // included, with no indices.
            if(startBitPosition >= firstBitIndex && endBitPosition <= lastBitIndex){
                ++pointer.position;
                Utilities.writeBits(prevValueBits.get(firstBitIndex, lastBitIndex + 1), pointer.position, chunk);
                pointer.position += lastBitIndex - firstBitIndex + 1;
            }
            else{
                // New window: control bit 1, six bits of start, six bits of length minus one, then
                // the span. For example 1.0 followed by 2.0 XORs to bits 52..62, written as 1, 1,
                // 52, 10 and eleven bits, 25 bits in all.
                chunk.set(pointer.position++); 
                Utilities.writeBits(BitSet.valueOf(new long[]{startBitPosition}), pointer.position, chunk);
                pointer.position += BITS_TO_ENCODE_INDEX;
                Utilities.writeBits(BitSet.valueOf(new long[]{endBitPosition - startBitPosition}), pointer.position, chunk);
                pointer.position += BITS_TO_ENCODE_INDEX;
                Utilities.writeBits(prevValueBits.get(startBitPosition, endBitPosition + 1), pointer.position, chunk);
                pointer.position += endBitPosition - startBitPosition + 1;
            }
            // The window shrinks to the actual span even in the reuse case; decode derives the
            // same span from the bits it read, which keeps both sides in step.
            firstBitIndex = startBitPosition;
            lastBitIndex = endBitPosition;
        }
        // The new value's bits, not the XOR, become the reference for the next call.
        prevValueBits = valueBits;
        return true;
    }
    
    /**
     * Builds a significand and exponent straight from the byte form instead of going through
     * Number, then writes exactly the same bit layout as encode(Double).
     */
    public boolean fastEncode(byte[] bytes, BitSet chunk, Pointer pointer){
		long signif;
		int exp;
		if(bytes.length == 1){
			// A one-byte form holds the significand offset by Byte.MAX_VALUE with exponent 0, so
			// byte 0 gives 127 and byte -127 gives 0; byte -128 would give -1 and is mapped to the
			// pair (Long.MIN_VALUE, Integer.MAX_VALUE) instead.
			if(bytes[0] + Byte.MAX_VALUE == -1){
				signif = Long.MIN_VALUE;
				exp = Integer.MAX_VALUE;
			}
			else{
				signif = bytes[0] + Byte.MAX_VALUE;
				exp = 0;
			}
		}
		else if(bytes.length == 12){
			// Twelve bytes carry an 8-byte significand followed by a 4-byte exponent.
			signif = DecimalUtil.toLong(bytes, 0, 8);
			exp = DecimalUtil.toInt(bytes, 8, 4);
		}
		else{
			// Any other length takes the significand from all bytes read little-endian and the
			// exponent from the first byte.
			signif = DecimalUtil.longFromBitsLittleEndian(bytes);
			exp = bytes[0];
		}
		Double value = DecimalToDouble.signExpToDouble(signif, exp);
    	
    	// From here the body repeats encode(Double); a change to the bit layout has to be made in
    	// both.
    	if (value.equals(Double.NEGATIVE_INFINITY) || value.equals(Double.POSITIVE_INFINITY)) {
            return false;
        }
        BitSet valueBits = BitSet.valueOf(new long[]{Double.doubleToRawLongBits(value.doubleValue())});
        
        prevValueBits.xor(valueBits);
        if(prevValueBits.isEmpty()){
            ++pointer.position;
        }
        else{
            chunk.set(pointer.position++);
            int startBitPosition = prevValueBits.nextSetBit(0);
            int endBitPosition = prevValueBits.length() - 1;
            if(startBitPosition >= firstBitIndex && endBitPosition <= lastBitIndex){
                ++pointer.position;
                Utilities.writeBits(prevValueBits.get(firstBitIndex, lastBitIndex + 1), pointer.position, chunk);
                pointer.position += lastBitIndex - firstBitIndex + 1;
            }
            else{
                chunk.set(pointer.position++); 
                Utilities.writeBits(BitSet.valueOf(new long[]{startBitPosition}), pointer.position, chunk);
                pointer.position += BITS_TO_ENCODE_INDEX;
                Utilities.writeBits(BitSet.valueOf(new long[]{endBitPosition - startBitPosition}), pointer.position, chunk);
                pointer.position += BITS_TO_ENCODE_INDEX;
                Utilities.writeBits(prevValueBits.get(startBitPosition, endBitPosition + 1), pointer.position, chunk);
                pointer.position += endBitPosition - startBitPosition + 1;
            }
            firstBitIndex = startBitPosition;
            lastBitIndex = endBitPosition;
        }
        prevValueBits = valueBits;
        return true;
    }

    @Override
    public BigDecimal decode(BitSet chunk, Pointer pointer) throws NumberFormatException{
        // Control bit 0 means the value repeats, so prevValue is returned without touching any
        // state.
        if(chunk.get(pointer.position++)){
            if(chunk.get(pointer.position++)){
                // The window is replaced before makeXOR runs, because makeXOR places the span
                // starting at firstBitIndex.
                firstBitIndex = Utilities.intFromBits(chunk.get(pointer.position, pointer.position + BITS_TO_ENCODE_INDEX));
                pointer.position += BITS_TO_ENCODE_INDEX;
                int numOfBits = Utilities.intFromBits(chunk.get(pointer.position, pointer.position + BITS_TO_ENCODE_INDEX)) + 1;
                pointer.position += BITS_TO_ENCODE_INDEX;
                lastBitIndex = firstBitIndex + numOfBits - 1;
                makeXOR(chunk, pointer, numOfBits);
            }
            else{
                // Reuse case: the old window width is read, then the window narrows to the span's
                // real lowest and highest set bits, matching the encoder; an old window 40..50 and
                // read bits set at 2 and 7 give 42..47. lastBitIndex is updated first because both
                // lines need the old firstBitIndex.
                int numOfBits = lastBitIndex - firstBitIndex + 1;
                BitSet xorBits = makeXOR(chunk, pointer, numOfBits);
                lastBitIndex = firstBitIndex + xorBits.length() - 1;
                firstBitIndex = firstBitIndex + xorBits.nextSetBit(0);
            }
            
            // The decimal is rebuilt from the bits only when something changed.
            prevValue = toDecimal(prevValueBits);
        }
        return prevValue;
    }

    private static BigDecimal toDecimal(BitSet valueBits){
        // The 64-bit set is turned back into the raw long that longBitsToDouble expects.
        double value = Double.longBitsToDouble(Utilities.longFromBits(valueBits));
        if(Double.isNaN(value))
            return Constants.NaN; // NaN is represented as BigDecimal by convention
        else
            // valueOf keeps the double's shortest decimal representation
            return BigDecimal.valueOf(value);
    }

    /**
     * Reads numOfBits bits, moves them up to start at firstBitIndex and XORs them into
     * prevValueBits, which turns the previous value's bits into the current ones; the unshifted
     * span is returned so the caller can find its set bits.
     */
    protected BitSet makeXOR(BitSet chunk, Pointer pointer, int numOfBits){
        BitSet xorBits = chunk.get(pointer.position, pointer.position + numOfBits);
        pointer.position += numOfBits;

        BitSet shiftedXorBits = new BitSet(Double.SIZE);
        Utilities.writeBits(xorBits, firstBitIndex, shiftedXorBits); // sets xorValue's bits into proper places
        prevValueBits.xor(shiftedXorBits);
        return xorBits;
    }

	@Override
    public void skip(BitSet chunk, Pointer pointer){
        // Walks the same layout as decode and keeps the window in step, but leaves prevValueBits
        // and prevValue unchanged.
        if(chunk.get(pointer.position++)){
            if(chunk.get(pointer.position++)){
                firstBitIndex = Utilities.intFromBits(chunk.get(pointer.position, pointer.position + BITS_TO_ENCODE_INDEX));
                pointer.position += BITS_TO_ENCODE_INDEX;
                int numOfBits = Utilities.intFromBits(chunk.get(pointer.position, pointer.position + BITS_TO_ENCODE_INDEX)) + 1;
                pointer.position += BITS_TO_ENCODE_INDEX;
                lastBitIndex = firstBitIndex + numOfBits - 1;
                pointer.position += numOfBits;
            }
            else{
                int numOfBits = lastBitIndex - firstBitIndex + 1;
                BitSet xorBits = chunk.get(pointer.position, pointer.position + numOfBits);
                pointer.position += numOfBits;
                // previousSetBit(length()) is the highest set bit, the same value as length() - 1
                // in decode.
                lastBitIndex = firstBitIndex + xorBits.previousSetBit(xorBits.length());
                firstBitIndex = firstBitIndex + xorBits.nextSetBit(0);
            }
        }
    }

	@Override
	public XorCodecState getState() {
		// The bits are cloned so that later decoding, which XORs in place, cannot alter the saved
		// snapshot.
		return new XorCodecState((BitSet) prevValueBits.clone(), firstBitIndex, lastBitIndex);
	}

	@Override
	public void setState(ValueCodecState codecState) {
		// A copy, because decode xors prevValueBits in place and the state may be restored again.
		this.prevValueBits = (BitSet) ((XorCodecState) codecState).getPrevValueBits().clone();
		this.firstBitIndex = ((XorCodecState) codecState).getFirstBitIndex();
		this.lastBitIndex = ((XorCodecState) codecState).getLastBitIndex();
		// prevValue is not part of the snapshot and is recomputed from the restored bits.
		this.prevValue = toDecimal(this.prevValueBits);
	}

	@Override
	public void encodeItself(BitSet chunk, Pointer pointer) {
		// After the type marker come 64 bits of prevValueBits, then the first and last index in
		// six bits each; createCodec reads these 76 bits back in the same order.
		codecType.encodeType(chunk, pointer);
		Utilities.writeBits(prevValueBits, pointer.position, chunk);
		pointer.position += Double.SIZE;
		Utilities.writeBits(BitSet.valueOf(new long[]{firstBitIndex}), pointer.position, chunk);
		pointer.position += BITS_TO_ENCODE_INDEX;
		Utilities.writeBits(BitSet.valueOf(new long[]{lastBitIndex}), pointer.position, chunk);
		pointer.position += BITS_TO_ENCODE_INDEX;
	}

	@Override
	public void reset() {
		// Returns to the constructor's starting state, so the next value is encoded as if the
		// stream began anew.
		this.prevValueBits = new BitSet();
		this.firstBitIndex = 0;
		this.lastBitIndex = 0;
		this.prevValue = BigDecimal.ZERO;
	}
	
	/**
	 * This codec gathers no statistics, so the body is empty.
	 */
	@Override
	public void collectDiffs(byte[] value, TreeMap<Long, Integer> numOfPeaks,
			TreeMap<Long, Integer> expNumOfPeaks) {};
	
	/**
	 * The caller must already have consumed the type marker; prevValue is not serialized, so it is
	 * rebuilt from prevValueBits as decode builds it.
	 */
	static XorDoubleCodec createCodec(BitSet chunk, Pointer pointer){
        BitSet prevValueBits = chunk.get(pointer.position, pointer.position + Double.SIZE);
        pointer.position += Double.SIZE;
        int firstBitIndex = Utilities.intFromBits(chunk.get(pointer.position, pointer.position + BITS_TO_ENCODE_INDEX));
        pointer.position += BITS_TO_ENCODE_INDEX;
        int lastBitIndex = Utilities.intFromBits(chunk.get(pointer.position, pointer.position + BITS_TO_ENCODE_INDEX));
        pointer.position += BITS_TO_ENCODE_INDEX;
        return new XorDoubleCodec(toDecimal(prevValueBits), prevValueBits, firstBitIndex, lastBitIndex);
    }

	@Override
	public boolean equals(Object obj) {
		// Equality covers the state that encodeItself serializes plus the codec type; prevValue is
		// not compared.
		if(obj == null || obj instanceof XorDoubleCodec == false)
			return false;
		XorDoubleCodec that = (XorDoubleCodec) obj;
		return this.prevValueBits.equals(that.prevValueBits)
				&& this.firstBitIndex == that.firstBitIndex
				&& this.lastBitIndex == that.lastBitIndex
				&& this.codecType == that.codecType;
	}
	
	/**
	 * Snapshot of the three fields that encoding and decoding depend on, created by getState and
	 * read by setState.
	 */
	private class XorCodecState implements ValueCodecState{
		BitSet prevValueBits;
		int firstBitIndex;
		int lastBitIndex;
		public XorCodecState(BitSet prevValueBits, int firstBitIndex, int lastBitIndex){
			this.prevValueBits = prevValueBits;
			this.firstBitIndex = firstBitIndex;
			this.lastBitIndex = lastBitIndex;
		}
		public BitSet getPrevValueBits(){
			return prevValueBits;
		}
		public int getFirstBitIndex(){
			return firstBitIndex;
		}
		public int getLastBitIndex(){
			return lastBitIndex;
		}
	}

	@Override
	public String toString() {
		// Prints only the codec type, none of the state.
		return codecType.toString();
	}
}
