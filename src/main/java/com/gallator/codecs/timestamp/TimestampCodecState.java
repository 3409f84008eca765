/*
 * Carries codec chain state between getState and setState.
 */
package com.gallator.codecs.timestamp;

public class TimestampCodecState {
	public long lastTimestamp;
	public long lastDelta;
	public boolean inSeconds;
}
