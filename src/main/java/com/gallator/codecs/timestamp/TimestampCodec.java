/*
 * Common contract for the timestamp codecs: stateful encode/decode over a BitSet chunk, state save
 * and restore, DOD statistics through collectLong, and self-description through encodeItself.
 */
package com.gallator.codecs.timestamp;

import com.gallator.utils.Pointer;

import java.util.BitSet;
import java.util.TreeMap;

public interface TimestampCodec  {
	void encode(long timestamp, BitSet chunk, Pointer ptr);
	long decode(BitSet chunk, Pointer ptr);
	void getState(TimestampCodecState parameters);
	void setState(TimestampCodecState parameters);
	TimestampCodecType getType();
	void encodeItself(BitSet chunk, Pointer pointer);
	void reset();
	void collectLong(Long timestamp, TreeMap<Long, Integer> secondsCounter, TreeMap<Long, Integer> millisCounter);
	
	String toString();
	boolean equals(Object obj);
	
}
