package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.BitSet;

/**
 * This interface provides methods for encoding, decoding, skipping long values.
 * It offers to get this type of encoding after decoding. Also there are two methods
 * for accessing to encoding specific instance
 */
public interface LongEncoder {

    /**
     * Encodes value to BitSet chunk and increase Pointer by its encoding value length
     * @param  number	value to be encoded
     * @param  chunk	BitSet to encode in
     * @param  ptr		Pointer which indicates where information should be encoded
     */
    void encode(long number, BitSet chunk, Pointer ptr);

    /**
     * Decode value from BitSet chunk and increase Pointer by its encoding value
     * @param  chunk	BitSet to decode from
     * @param  ptr		Pointer which indicates where information should be decoded
     * @return decoded value
     */
    long decode(BitSet chunk, Pointer ptr);

    /**
     * Increase Pointer by encoding length of its decoded value
     * @param  chunk	BitSet to skip in
     * @param  ptr		Pointer which indicates where the encoded value starts
     */
    void skip(BitSet chunk, Pointer ptr);

    /**
     * Encode type of encoder and specific parameters:
     * bits for AsymmetricEncoder or SymmetricEncoder,
     * segments for SegmentEncoder
     * @param  chunk	BitSet to encode in
     * @param  ptr		Pointer which indicates where information should be encoded
     */
    void encodeItself(BitSet chunk, Pointer ptr);

    /**
     * Written first by encodeItself and read back by LongEncoderType.createEncoder to pick the
     * implementation.
     */
    LongEncoderType getType();

    /**
     * @return name of encoder and its specific parameters
     */
    @Override
    String toString();

    /**
     * In the shown implementations, equality compares the encoder class and, where present, its
     * bits array.
     */
    @Override
    boolean equals(Object object);
}
