/*
 * Compresses millisecond timestamps by writing, per value, the change between successive deltas
 * (DOD), using one clear bit when that change is zero. In seconds mode a DOD divisible by 1000
 * goes to secondsEncoder in whole seconds. The first DOD that is not divisible switches the codec
 * for good to millisEncoder, and an extra flag bit lets decode switch at the same point. encode,
 * decode and collectLong all advance the same lastTimestamp/lastDelta chain, so encoder and
 * decoder must start from equal state, which encodeItself and createCodec carry across a chunk.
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
 * Encodes timestamps. Based on DOD (Delta of Delta) approach. It switches encoding automatically
 * from seconds scale to milliseconds as soon as timestamp has non-zero
 * digits in lower 3 decimal places. Useful for collecting of timestamps with seconds/milliseconds precision mixed
 */

public class AdaptiveTimestampCodec implements TimestampCodec {
	TimestampCodecType codecType = TimestampCodecType.ADAPTIVE;
	/**
	 * Both start at zero, so the first timestamp's delta and DOD equal the timestamp itself: 5000
	 * gives DOD 5000, written as 5 in seconds mode.
	 */
	private long lastTimestamp = 0;
	private long lastDelta = 0;
	/**
	 * inSeconds, transformator and dodCodec always change together; transformator turns a decoded
	 * DOD back into milliseconds.
	 */
	private boolean inSeconds = true;
	private Transformator transformator = new SecondsTransformator();
	
	LongEncoder dodCodec; // current while in specific DOD scale
	LongEncoder secondsEncoder;
	LongEncoder millisEncoder;
	
	public AdaptiveTimestampCodec() {
		this(new SymmetricEncoder(Constants.SEC_BITS),
				new SymmetricEncoder(Constants.MILLIS_BITS));
	}
	
	public AdaptiveTimestampCodec(LongEncoder secondsEncoder,
			LongEncoder millisEncoder) {
		this.secondsEncoder = secondsEncoder;
		this.millisEncoder = millisEncoder;
		
		dodCodec = secondsEncoder;
	}
	
	/**
	 * Used by createCodec; picks the transformator and active encoder from inSeconds so decoding
	 * resumes in the stored scale.
	 */
	private AdaptiveTimestampCodec(long lastTimestamp, long lastDelta,
			boolean inSeconds, LongEncoder secondsEncoder, LongEncoder millisEncoder) {
		
		this.lastTimestamp = lastTimestamp;
		this.lastDelta = lastDelta;
		this.inSeconds = inSeconds;
		
		this.secondsEncoder = secondsEncoder;
		this.millisEncoder = millisEncoder;
		
		if (inSeconds) {
			transformator = new SecondsTransformator();
			dodCodec = this.secondsEncoder;
		} else {
			transformator = new MillisecondsTransformator();
			dodCodec = this.millisEncoder;
		}
	}
	
	@Override
	public void encode(long timestamp, BitSet chunk, Pointer ptr) {
		// With lastDelta 10000, a timestamp giving delta 12000 makes DOD 2000, written as bits 1,
		// 0 and then 2; delta 10500 makes DOD 500, written as 1, 1 and then 500 via millisEncoder.
		long newDelta = timestamp - lastTimestamp;
		long dod = newDelta - lastDelta;
		lastTimestamp = timestamp;
		lastDelta = newDelta;
		if (dod == 0) {
			ptr.position++;
		} else {
			chunk.set(ptr.position++);
			if (inSeconds) {
				// Java's % keeps the sign, so -2000 also counts as whole seconds and divides
				// exactly to -2.
				if (dod % 1000 != 0) {
					chunk.set(ptr.position++);
					// Switching before the encode call makes this DOD and every later one go
					// unscaled through millisEncoder; only reset or setState return to seconds.
					switchToMilliseconds();
				} else {
					ptr.position++;
					// Convert DOD to seconds scale
					dod /= 1000;
				}
			}
			dodCodec.encode(dod, chunk, ptr);
		}
		
	}
	
	@Override
	public long decode(BitSet chunk, Pointer ptr) {
		if (chunk.get(ptr.position++)) {
			// The second flag bit exists only in seconds mode; short-circuit && keeps the pointer
			// from moving once in milliseconds, matching encode.
			if (inSeconds && chunk.get(ptr.position++)) switchToMilliseconds();
			// In seconds mode extend multiplies by 1000, so a decoded 2 adds 2000 ms to the delta.
			lastDelta += transformator.extend(dodCodec.decode(chunk, ptr));
		}
		
		lastTimestamp += lastDelta;
		return lastTimestamp;
	}
	
	@Override
	public void getState(TimestampCodecState parameters) {
		parameters.lastTimestamp = lastTimestamp;
		parameters.lastDelta = lastDelta;
		parameters.inSeconds = inSeconds;
	}
	
	@Override
	public void setState(TimestampCodecState parameters) {
		lastTimestamp = parameters.lastTimestamp;
		lastDelta = parameters.lastDelta;
		inSeconds = parameters.inSeconds;
		
		if (inSeconds) {
			transformator = new SecondsTransformator();
			dodCodec = secondsEncoder ;
		} else {
			transformator = new MillisecondsTransformator();
			dodCodec = millisEncoder;
		}
	}
	
	@Override
	public TimestampCodecType getType() {
		return codecType;
	}
	
	@Override
	public void reset() {
		lastTimestamp = 0;
		lastDelta = 0;
		inSeconds = true;
		
		transformator = new SecondsTransformator();
		dodCodec = secondsEncoder;
	}
	
	@Override
	public void collectLong(Long timestamp, TreeMap<Long, Integer> secondsCounter, TreeMap<Long, Integer> millisCounter) {
		long newDelta = timestamp - lastTimestamp;
		long dod = newDelta - lastDelta;
		lastTimestamp = timestamp;
		lastDelta = newDelta;
		// Follows encode's branching, including the switch, so the counters match what encode
		// would write from the same start; a zero DOD is counted as key 0 in secondsCounter,
		// though encode writes it as one bit.
		if (inSeconds) {
			if (dod % 1000 != 0) {
				Utilities.incrementCounter(dod, millisCounter);
				switchToMilliseconds();
			} else {
				Utilities.incrementCounter(dod / 1000, secondsCounter);
			}
		} else {
			Utilities.incrementCounter(dod, millisCounter);
		}
	}
	
	@Override
	public void encodeItself(BitSet chunk, Pointer pointer) {
		codecType.encodeType(chunk, pointer);
		// After the type bits: 44 bits lastTimestamp, 42 bits lastDelta, one inSeconds bit, then
		// both encoders; createCodec must read the same widths in this order.
		Utilities.writeBits(Utilities.bitsOfLong(lastTimestamp), pointer.position, chunk);
		pointer.position += 44;
		Utilities.writeBits(Utilities.bitsOfLong(lastDelta), pointer.position, chunk);
		pointer.position += 42;
		
		if (inSeconds)
			chunk.set(pointer.position);
		pointer.position++;
		
		secondsEncoder.encodeItself(chunk, pointer);
		millisEncoder.encodeItself(chunk, pointer);
	}
	
	/**
	 * Creates codec with properties according to the start of provided chunk
	 * @param chunk Chunk to read encoded information from
	 * @param ptr Pointer to start of TimestampCodec encoding in the Chunk
	 */
	static AdaptiveTimestampCodec createCodec(BitSet chunk, Pointer ptr) {
		// TimestampCodecType.createCodec has already consumed the type bits, so ptr points at
		// lastTimestamp here.
		long lastTimestamp = Utilities.longFromBits(chunk.get(ptr.position,
				ptr.position + 44));
		ptr.position += 44;
		
		long lastDelta = Utilities.longFromBits(chunk.get(ptr.position,
				ptr.position + 42));
		ptr.position += 42;
		
		boolean inSeconds = chunk.get(ptr.position++);
		
		LongEncoder dodSecCodec = LongEncoderType.createEncoder(chunk, ptr);
		LongEncoder dodMillisCodec = LongEncoderType.createEncoder(chunk, ptr);
		
		return new AdaptiveTimestampCodec(lastTimestamp, lastDelta, inSeconds,
				dodSecCodec, dodMillisCodec);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof AdaptiveTimestampCodec))
			return false;
		
		AdaptiveTimestampCodec that = (AdaptiveTimestampCodec) obj;
		return lastTimestamp == that.lastTimestamp
				&& lastDelta == that.lastDelta
				&& inSeconds == that.inSeconds
				&& secondsEncoder.equals(that.secondsEncoder)
				&& millisEncoder.equals(that.millisEncoder)
				&& dodCodec.equals(that.dodCodec);
	}
	
	private void switchToMilliseconds() {
		transformator = new MillisecondsTransformator();
		inSeconds = false;
		dodCodec = millisEncoder;
	}
	
	private interface Transformator {
		long extend(long value);
	}
	
	private static class SecondsTransformator implements Transformator {
		@Override
		public long extend(long value) {
			return value * 1000;
		}
	}
	
	private static class MillisecondsTransformator implements Transformator {
		@Override
		public long extend(long value) {
			return value;
		}
	}
	
	@Override
	public String toString() {
		return codecType.toString() + " with: \n\t"
				+ secondsEncoder.toString() + " as DOD seconds codec, and \n\t"
				+ millisEncoder.toString() + " as DOD milliseconds codec";
	}
}
