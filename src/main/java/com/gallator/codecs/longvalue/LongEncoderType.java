package com.gallator.codecs.longvalue;

import com.gallator.utils.Pointer;

import java.util.BitSet;

import static com.gallator.utils.Utilities.bitsOfInt;
import static com.gallator.utils.Utilities.intFromBits;
import static com.gallator.utils.Utilities.writeBits;

/**
 * Provides options of type of LongEncoders.
 * Defines encoding of each element and provides creation method
 */
public enum LongEncoderType {
    /***
     * Index of this encoder: 0
     */
    TWO_PREFIX("TwoPrefixEncoder", 0),
    /**
     * Index of this encoder: 1
     */
    UNARY_PREFIX("UnaryPrefixEncoder", 1),
    /**
     * Index of this encoder: 2
     */
    ASYMMETRIC("AsymmetricEncoder", 2),
    /**
     * Index of this encoder: 3
     */
    SYMMETRIC("SymmetricEncoder", 3),
    /**
     * Index of this encoder: 4
     */
    GOOD("GoodEncoder", 4),
    /**
     * Please, avoid using this encoder. It is implemented for test purposes.
     * Neither decrease of space nor increase of speed is expected.
     * Index of this encoder is 5
     */
    MOCK("MockLongEncoder", 5),
    /**
     * Index of this encoder: 6
     */
    SEGMENT("SegmentEncoder", 6),
    /**
     * Index of this encoder: 7
     */
    ZERO("ZeroEncoder", 7);

    /**
     * Returned by toString, so it also appears in each encoder's toString output.
     */
    private final String name;
    private final int index;

    /**
     * Three bits hold indices 0..7, exactly the eight constants. A ninth type would need a wider
     * field, and that changes the serialized format.
     */
    private static final int ENCODING_LENGTH = 3;

    LongEncoderType(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Encodes type of this encoder in int number.
     * @param  chunk	BitSet to encode in
     * @param  ptr		Pointer which indicates where information should be encoded
     */
    public void encodeType(BitSet chunk, Pointer ptr) {
        // The pointer always advances by exactly ENCODING_LENGTH, so the index must fit in 3 bits.
        writeBits(bitsOfInt(index), ptr.position, chunk);
        ptr.position += ENCODING_LENGTH;
    }

    @Override
    public String toString() {
        return name;
    }

    public static int getEncodingLength() {
        return ENCODING_LENGTH;
    }

    /**
     * Creates LongEncoder from its encoding
     * @param  codecEncoding	BitSet in which encoder was encoded
     * @param  pointer		Pointer where information should be started to decode
     * @return created encoder
     */
    public static LongEncoder createEncoder(BitSet codecEncoding, Pointer pointer) {
            int newPosition = pointer.position + ENCODING_LENGTH;
            BitSet typeBits = codecEncoding.get(pointer.position, newPosition);
            pointer.position = newPosition;
            int codecIndex = intFromBits(typeBits);
            LongEncoder encoder = null;
            switch (codecIndex) {
                case 0: encoder = TwoPrefixEncoder.createEncoder();
                        break;
                case 1: encoder = UnaryPrefixEncoder.createEncoder();
                        break;
                case 2: encoder = AsymmetricEncoder.createEncoder(codecEncoding, pointer);
                        break;
                case 3: encoder = SymmetricEncoder.createEncoder(codecEncoding, pointer);
                        break;
                case 4: encoder = GoodEncoder.createEncoder(codecEncoding, pointer);
                    break;
                case 5: encoder = MockLongEncoder.createEncoder(codecEncoding, pointer);
                        break;
                case 6: encoder = SegmentEncoder.createEncoder(codecEncoding, pointer);
                    break;
                case 7: encoder = ZeroEncoder.createEncoder(codecEncoding, pointer);
                        break;
            }
            return encoder;
    }

    /**
     * Creates encoder of this type with given bits arrays
     * @param  bits		array of distribution numbers in case of creation AsymmetricEncoder or SymmetricEncoder
     * @return created encoder
     */
    public LongEncoder createEncoder(int[] bits) {
        LongEncoder encoder = null;
        switch (index) {
            case 0: encoder = TwoPrefixEncoder.createEncoder();
                    break;
            case 1: encoder = UnaryPrefixEncoder.createEncoder();
                    break;
            case 2: encoder = new AsymmetricEncoder(bits);
                    break;
            case 3: encoder = new SymmetricEncoder(bits);
                    break;
            case 4: encoder = new GoodEncoder(bits);
                break;
            case 5: encoder = new MockLongEncoder();
                    break;
            case 6: encoder = SegmentEncoder.getOneSegmentEncoder();
                    break;
            case 7: encoder = new ZeroEncoder(bits);
                    break;
        }
        return encoder;
    }

}
