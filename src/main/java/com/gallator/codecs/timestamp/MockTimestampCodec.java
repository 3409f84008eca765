/*
 * Writes each timestamp as a full 64-bit value offset by a running call counter, with no
 * compression. encode and decode both add one to the counter after each call, so a decoder only
 * recovers the values if it starts from the same counter and reads them in the same order.
 * encodeItself and createCodec carry that counter.
 */
package com.gallator.codecs.timestamp;

import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.BitSet;
import java.util.TreeMap;

public class MockTimestampCodec implements TimestampCodec {
	TimestampCodecType codecType = TimestampCodecType.MOCK;
	/**
	 * Counts encode or decode calls since construction, reset or restored state, despite its name.
	 */
	long lastDelta = 0;
	
	private static final int BITS_USED = 64;
	
	@Override
	public void encode(long timestamp, BitSet chunk, Pointer pointer) {
		// With counter 0 then 1, encoding 100 twice writes 100 and then 101.
		Utilities.writeBits(Utilities.bitsOfLong(timestamp + lastDelta), pointer.position,
				chunk);
		pointer.position += BITS_USED;
		lastDelta++;
	}

	@Override
	public long decode(BitSet chunk, Pointer pointer) {
		
		BitSet bits = chunk.get(pointer.position, pointer.position + BITS_USED);
		pointer.position += BITS_USED;
		// Subtracts the same counter that encode added, so reading 101 at counter 1 returns 100.
		long timestamp = Utilities.longFromBits(bits) - lastDelta;
		lastDelta++;
		return timestamp;
	}

	@Override
	public void getState(TimestampCodecState parameters) {
		parameters.lastDelta = lastDelta;
	}
	
	@Override
	public void setState(TimestampCodecState parameters) {
		lastDelta = parameters.lastDelta;
	}
	
	@Override
	public TimestampCodecType getType() {
		return codecType;
	}
	
	@Override
	public void encodeItself(BitSet chunk, Pointer pointer) {
		codecType.encodeType(chunk, pointer);
		// Only the counter is stored, as 64 bits after the type bits; createCodec reads it back.
		Utilities.writeBits(Utilities.bitsOfLong(lastDelta), pointer.position,
				chunk);
		pointer.position += BITS_USED;
		
	}
	
	@Override
	public void reset() {
		lastDelta = 0;
	}
	
	@Override
	public void collectLong(Long timestamp, TreeMap<Long, Integer> secondsCounter, TreeMap<Long, Integer> millisCounter) {
		// Left blank intentionally. It's mock codec that doesn't touch real data
	}
	
	/**
	 * Creates codec with properties according to the start of provided chunk
	 * @param codecEncoding Chunk to read encoded information from
	 * @param pointer Pointer to start of TimestampCodec encoding in the Chunk
	 */
	static MockTimestampCodec createCodec(BitSet codecEncoding,
			Pointer pointer) {
		MockTimestampCodec codec = new MockTimestampCodec();
		
		BitSet bits = codecEncoding.get(pointer.position, pointer.position
				+ BITS_USED);
		pointer.position += BITS_USED;
		codec.lastDelta = Utilities.longFromBits(bits);
		
		return codec;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof MockTimestampCodec))
			return false;
		
		MockTimestampCodec that = (MockTimestampCodec) obj;
		return lastDelta == that.lastDelta;
	}

	@Override
	public String toString() {
		return codecType.toString();
	}
}
