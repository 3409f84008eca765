package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.BitSet;

import static com.gallator.utils.Utilities.bitsOfLong;
import static com.gallator.utils.Utilities.longFromBits;
import static com.gallator.utils.Utilities.writeBits;

/**
 * Please, avoid using this LongEncoder. It is implemented for test purposes.
 * Neither decrease of space nor increase of speed is expected.
 * It just writes input long number as it is
 */
public class MockLongEncoder implements LongEncoder {

    final LongEncoderType encoderType = LongEncoderType.MOCK;

    @Override
    public void encode(long number, BitSet chunk, Pointer ptr) {
        // Every value, sign included, takes a fixed 64 bits. No sign flag or length prefix is
        // written.
        writeBits(bitsOfLong(number), ptr.position, chunk);
        ptr.position += 64;
    }

    @Override
    public long decode(BitSet chunk, Pointer ptr) {
        BitSet bits = chunk.get(ptr.position, ptr.position + 64);
        ptr.position += 64;
        return longFromBits(bits);
    }

    @Override
    public void skip(BitSet chunk, Pointer ptr) {
        // A fixed width lets skip advance without reading the chunk.
        ptr.position += 64;
    }


    @Override
    public void encodeItself(BitSet chunk, Pointer ptr) {
        // Only the type is written. createEncoder reads no parameters, so both sides consume the
        // same bits.
        encoderType.encodeType(chunk, ptr);
    }

    @Override
    public LongEncoderType getType() {
        return encoderType;
    }

    @Override
    public String toString() {
        return encoderType.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof MockLongEncoder;
    }

    public static MockLongEncoder createEncoder(BitSet codecEncoding, Pointer pointer) {
        return new MockLongEncoder();
    }
}
