/*
 * Identifies each value codec by a 2-bit index, which serialized codecs store first. encodeType
 * writes the index and advances the pointer two bits. createCodec reads those bits and passes the
 * same pointer to the matching codec's createCodec, which reads that codec's remaining state.
 */
package com.gallator.codecs.value;

import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.BitSet;

public enum ValueCodecType {

    DECIMAL ("DecimalCodec", 0),
    XOR     ("XorDoubleCodec", 1),
    DEC_XOR ("XorDecimalCodec", 2),
    MOCK    ("MockValueCodec", 3);

    private final String name;
    private final int index;
    /**
     * Two bits hold exactly the four indices 0 to 3, so a fifth type would need a wider tag.
     */
    private final static int ENCODING_LENGTH = 2;

    private ValueCodecType (String name, int index) {
        this.name = name;
        this.index = index;
    }

    void encodeType(BitSet chunk, Pointer pointer) {
        Utilities.writeBits(Utilities.bitsOfInt(index), pointer.position, chunk);
        pointer.position+= ENCODING_LENGTH;
    }

    public String toString() {
        return name;
    }

    public static ValueCodec createCodec(BitSet codecEncoding, Pointer pointer) {
        int newPosition = pointer.position + ENCODING_LENGTH;
        BitSet typeBits = codecEncoding.get(pointer.position, newPosition);
        pointer.position = newPosition;
        int codecIndex = Utilities.intFromBits(typeBits);

        // Stays null if the index matches no case.
        ValueCodec vCodec = null;

        switch (codecIndex) {
            case 0: vCodec = DecimalCodec.createCodec(codecEncoding, pointer); break;
            case 1: vCodec = XorDoubleCodec.createCodec(codecEncoding, pointer); break;
            case 2: vCodec = XorDecimalCodec.createCodec(codecEncoding, pointer); break;
            case 3: vCodec = MockValueCodec.createCodec(codecEncoding, pointer); break;
        }

        return vCodec;
    }
}
