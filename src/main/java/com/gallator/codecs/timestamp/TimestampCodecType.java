package com.gallator.codecs.timestamp;

import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.BitSet;

public enum TimestampCodecType {
	ADAPTIVE("AdaptiveTimestampCodec", 0),
	MILLIS("MillisTimestampCodec", 1),
	SECONDS("SecTimestampCodec", 2),
	/**
	 * Indexes are written into chunks and must match the cases in createCodec.
	 */
	MOCK("MockTimestampCodec", 3);
	
	private final String name;
	private final int index;
	
	/**
	 * Two bits hold at most four codec types; adding a type needs a wider field, which changes
	 * every stored header.
	 */
	private static final int ENCODING_LENGTH = 2;
	
	TimestampCodecType(String name, int index) {
		this.name = name;
		this.index = index;
	}
	
	void encodeType(BitSet chunk, Pointer ptr) {
		Utilities.writeBits(Utilities.bitsOfInt(index), ptr.position, chunk);
		ptr.position += ENCODING_LENGTH;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Creates codec with properties according to <b>CodecType</b> written at
	 * the start of provided chunk
	 * @param codecEncoding
	 *            Chunk to read encoded information from
	 * @param pointer
	 *            Pointer to start of TimestampCodec encoding in the Chunk
	 */
	public static TimestampCodec createCodec(BitSet codecEncoding,
			Pointer pointer) {
		int newPosition = pointer.position + ENCODING_LENGTH;
		BitSet typeBits = codecEncoding.get(pointer.position, newPosition);
		pointer.position = newPosition;
		int codecIndex = Utilities.intFromBits(typeBits);
		// An index with no case returns null, with the pointer already moved past the type bits.
		TimestampCodec codec = null;
		switch (codecIndex) {
			case 0:
				codec = AdaptiveTimestampCodec.createCodec(codecEncoding,
						pointer);
				break;
			case 1:
				codec = MillisTimestampCodec.createCodec(codecEncoding, pointer);
				break;
			case 2:
				codec = SecTimestampCodec.createCodec(codecEncoding, pointer);
				break;
			case 3:
				codec = MockTimestampCodec.createCodec(codecEncoding, pointer);
				break;
			default:
				break;
		}
		
		return codec;
	}
}
