/*
 * Compresses millisecond timestamps by writing the DOD between successive deltas: one clear bit
 * when it is zero, otherwise a set bit followed by the DOD from dodCodec with no scaling. encode
 * and decode advance the same lastTimestamp/lastDelta chain in step, and encodeItself and
 * createCodec store and restore that chain with the encoder so a reader can resume mid-stream.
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
 * Encodes timestamps. Supports milliseconds timestamp precision. Based on DOD
 * (Delta of Delta) approach
 */

public class MillisTimestampCodec implements TimestampCodec {
	TimestampCodecType codecType = TimestampCodecType.MILLIS;
	private long lastTimestamp = 0;
	private long lastDelta = 0;
	LongEncoder dodCodec;
	
	public MillisTimestampCodec() {
		this(new SymmetricEncoder(Constants.MILLIS_BITS));
	}
	
	public MillisTimestampCodec(LongEncoder dodCodec) {
		this.dodCodec = dodCodec;
	}
	
	private MillisTimestampCodec(long lastTimestamp, long lastDelta,
			LongEncoder dodCodec) {
		this.lastTimestamp = lastTimestamp;
		this.lastDelta = lastDelta;
		this.dodCodec = dodCodec;
	}
	
	@Override
	public void encode(long timestamp, BitSet chunk, Pointer ptr) {
		// With lastTimestamp 1000 and lastDelta 1000, timestamp 2250 gives delta 1250 and DOD 250,
		// written as bit 1 then 250; timestamp 2000 would give DOD 0 and a single clear bit.
		long newDelta = timestamp - lastTimestamp;
		long dod = newDelta - lastDelta;
		lastTimestamp = timestamp;
		lastDelta = newDelta;
		if (dod != 0) {
			chunk.set(ptr.position++);
			
			dodCodec.encode(dod, chunk, ptr);
		} else {
			ptr.position++;
		}
		
	}
	
	@Override
	public long decode(BitSet chunk, Pointer ptr) {
		if (chunk.get(ptr.position++)) {
			// A clear flag leaves lastDelta as is, so the timestamp advances by the previous step.
			lastDelta += dodCodec.decode(chunk, ptr);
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
		// Layout after the type bits: 44 bits lastTimestamp, 42 bits lastDelta, then the encoder;
		// createCodec reads the same widths in this order.
		Utilities.writeBits(Utilities.bitsOfLong(lastTimestamp),
				pointer.position, chunk);
		pointer.position += 44;
		
		Utilities
				.writeBits(Utilities.bitsOfLong(lastDelta), pointer.position, chunk);
		pointer.position += 42;
		
		dodCodec.encodeItself(chunk, pointer);
	}
	
	/**
	 * Creates codec with properties according to the start of provided chunk
	 * @param chunk Chunk to read encoded information from
	 * @param ptr Pointer to start of TimestampCodec encoding in the Chunk
	 */
	static MillisTimestampCodec createCodec(BitSet chunk, Pointer ptr) {
		// The caller has already read the type bits, so ptr points at lastTimestamp.
		long lastTimestamp = Utilities.longFromBits(chunk.get(ptr.position,
				ptr.position + 44));
		ptr.position += 44;
		long lastDelta = Utilities.longFromBits(chunk.get(ptr.position,
				ptr.position + 42));
		ptr.position += 42;
		
		LongEncoder dodCodec = LongEncoderType.createEncoder(chunk, ptr);
		
		return new MillisTimestampCodec(lastTimestamp, lastDelta, dodCodec);
	}
	
	@Override
	public void reset() {
		// After reset the next timestamp's delta and DOD equal the timestamp itself.
		lastTimestamp = 0;
		lastDelta = 0;
	}
	
	@Override
	public void collectLong(Long timestamp, TreeMap<Long, Integer> secondsCounter, TreeMap<Long, Integer> millisCounter) {
		long newDelta = timestamp - lastTimestamp;
		long dod = newDelta - lastDelta;
		lastTimestamp = timestamp;
		lastDelta = newDelta;
		// Counts raw DODs only in millisCounter and leaves secondsCounter untouched, matching what
		// encode passes to dodCodec.
		Utilities.incrementCounter(dod, millisCounter);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof MillisTimestampCodec))
			return false;
		MillisTimestampCodec that = (MillisTimestampCodec) obj;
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
