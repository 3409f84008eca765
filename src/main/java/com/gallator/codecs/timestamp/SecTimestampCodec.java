/*
 * Compresses timestamps held in milliseconds but written in whole seconds: each DOD between
 * successive deltas is divided by 1000 before dodCodec encodes it, and decode multiplies by 1000.
 * A clear bit stands for a zero DOD. encode and decode advance the same lastTimestamp/lastDelta
 * chain, which encodeItself and createCodec store and restore with the encoder.
 */
package com.gallator.codecs.timestamp;

import com.gallator.codecs.longvalue.LongEncoder;
import com.gallator.codecs.longvalue.LongEncoderType;
import com.gallator.codecs.longvalue.SymmetricEncoder;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.BitSet;
import java.util.TreeMap;

/**
 * Encodes timestamps. Supports seconds timestamp precision. Based on DOD
 * (Delta of Delta) approach
 */

public class SecTimestampCodec implements TimestampCodec {
	TimestampCodecType codecType = TimestampCodecType.SECONDS;
	private long lastTimestamp = 0;
	private long lastDelta = 0;
	private LongEncoder dodCodec;
	
	public SecTimestampCodec() {
		this(new SymmetricEncoder(Constants.SEC_BITS));
	}
	
	public SecTimestampCodec(LongEncoder dodCodec) {
		this.dodCodec = dodCodec;
	}
	
	private SecTimestampCodec(long lastTimestamp, long lastDelta,
			LongEncoder dodCodec) {
		this.lastTimestamp = lastTimestamp;
		this.lastDelta = lastDelta;
		this.dodCodec = dodCodec;
	}
	
	@Override
	public void encode(long timestamp, BitSet chunk, Pointer ptr) {
		// With lastDelta 60000, a timestamp giving delta 61000 makes DOD 1000, written as bit 1
		// then 1; decode turns that 1 back into 1000 and lastDelta 61000.
		long newDelta = timestamp - lastTimestamp;
		long dod = newDelta - lastDelta;
		lastTimestamp = timestamp;
		lastDelta = newDelta;
		if (dod != 0) {
			chunk.set(ptr.position++);
			
			dodCodec.encode(dod / 1000, chunk, ptr);
		} else {
			ptr.position++;
		}
		
	}
	
	@Override
	public long decode(BitSet chunk, Pointer ptr) {
		if (chunk.get(ptr.position++)) {
			// A clear flag reuses lastDelta, so the timestamp advances by the previous step.
			lastDelta += dodCodec.decode(chunk, ptr) * 1000;
		}
		
		lastTimestamp += lastDelta;
		return lastTimestamp;
	}
	
	@Override
	public void getState(TimestampCodecState parameters) {
		parameters.lastTimestamp = lastTimestamp;
		parameters.lastDelta = lastDelta;
	}
	
	@Override
	public void setState(TimestampCodecState parameters) {
		lastTimestamp = parameters.lastTimestamp;
		lastDelta = parameters.lastDelta;
	}
	
	@Override
	public TimestampCodecType getType() {
		return codecType;
	}
	
	@Override
	public void encodeItself(BitSet chunk, Pointer pointer) {
		codecType.encodeType(chunk, pointer);
		// Layout after the type bits: 44 bits lastTimestamp, then only 32 bits lastDelta, then the
		// encoder; createCodec must use these same widths.
		Utilities.writeBits(Utilities.bitsOfLong(lastTimestamp),
				pointer.position, chunk);
		pointer.position += 44;
		
		Utilities.writeBits(Utilities.bitsOfLong(lastDelta), pointer.position,
				chunk);
		pointer.position += 32;
		
		dodCodec.encodeItself(chunk, pointer);
	}
	
	/**
	 * Creates codec with properties according to the start of provided chunk
	 * @param chunk Chunk to read encoded information from
	 * @param ptr Pointer to start of TimestampCodec encoding in the Chunk
	 */
	static SecTimestampCodec createCodec(BitSet chunk, Pointer ptr) {
		// The caller has already read the type bits, so ptr points at lastTimestamp.
		long lastTimestamp = Utilities.longFromBits(chunk.get(ptr.position,
				ptr.position + 44));
		ptr.position += 44;
		long lastDelta = Utilities.longFromBits(chunk.get(ptr.position,
				ptr.position + 32));
		ptr.position += 32;
		
		LongEncoder dodCodec = LongEncoderType.createEncoder(chunk, ptr);
		
		return new SecTimestampCodec(lastTimestamp, lastDelta, dodCodec);
	}

	@Override
	public void reset() {
		lastTimestamp = 0;
		lastDelta = 0;
	}

	@Override
	public void collectLong(Long timestamp, TreeMap<Long, Integer> secondsCounter, TreeMap<Long, Integer> millisCounter) {
		long newDelta = timestamp - lastTimestamp;
		// Divides by 1000 as encode does, so secondsCounter keys match the values given to
		// dodCodec.
		long dod = (newDelta - lastDelta) / 1000;
		lastTimestamp = timestamp;
		lastDelta = newDelta;
		Utilities.incrementCounter(dod, secondsCounter);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof SecTimestampCodec))
			return false;
		SecTimestampCodec that = (SecTimestampCodec) obj;
		return lastTimestamp == that.lastTimestamp
				&& lastDelta == that.lastDelta
				&& dodCodec.equals(that.dodCodec);
	}
	@Override
	public String toString() {
		return codecType.toString() + " with: \n\t"
				+ dodCodec.toString() + " as DOD codec";
	}
}
