/*
 * Selects, with one flag bit at the start of the codec description, whether a segment uses a fixed
 * pair of default codecs or codecs serialized in the bits that follow. The flag is handled first
 * by readEncoderType or encodeType. getTimestampCodec and then getValueCodec must follow in that
 * order, because in the custom case each is handed the shared pointer where the previous step
 * stopped.
 */
package com.gallator.codecs.timeseries;

import com.gallator.codecs.timestamp.AdaptiveTimestampCodec;
import com.gallator.codecs.timestamp.TimestampCodec;
import com.gallator.codecs.timestamp.TimestampCodecType;
import com.gallator.codecs.value.ValueCodec;
import com.gallator.codecs.value.ValueCodecType;
import com.gallator.codecs.value.XorDecimalCodec;
import com.gallator.utils.Pointer;
import com.gallator.utils.Utilities;

import java.util.BitSet;

enum EncoderType {
    DEFAULT_ENCODER("Default encoder - instance of RelibleEncoder with default arrays" +
                            " to encode timestamps, and with default inner state.", 0),
    CUSTOM_ENCODER("Custom encoder.", 1);

    private final int typeIndex;
    private final String encoderDescription;
    private final static int ENCODING_LENGTH = 1;

    EncoderType(String encoderDescription, int typeIndex) {
        this.encoderDescription = encoderDescription;
        this.typeIndex = typeIndex;
    }

    /**
     * A set bit means CUSTOM_ENCODER and a clear bit means DEFAULT_ENCODER; the pointer always
     * advances by exactly one bit, so any codec description starts right after the flag.
     */
    static EncoderType readEncoderType(BitSet encoderBits, Pointer pointer) {
        if (encoderBits.get(pointer.position++)) {
            return CUSTOM_ENCODER;
        }
        return DEFAULT_ENCODER;
    }

    /**
     * Writes the type index at the current position, then moves the pointer by ENCODING_LENGTH,
     * the single bit that readEncoderType consumes.
     */
    void encodeType(BitSet chunk, Pointer ptr) {
        Utilities.writeBits(Utilities.bitsOfInt(typeIndex), ptr.position, chunk);
        ptr.position += ENCODING_LENGTH;
    }

    @Override
    public String toString() {
        return encoderDescription;
    }

    /**
     * Index 0 builds a fresh codec without reading the bits or moving the pointer; index 1 passes
     * both on so the serialized timestamp codec can be read.
     */
    public TimestampCodec getTimestampCodec(BitSet encoderBits, Pointer pointer) {
        switch (typeIndex) {
            case 0:
                return new AdaptiveTimestampCodec();
            case 1:
                return TimestampCodecType.createCodec(encoderBits, pointer);
            default:
                throw new IllegalStateException("Invalid Encoder type index.");
        }
    }

    public ValueCodec getValueCodec(BitSet encoderBits, Pointer pointer) {
        switch (typeIndex) {
            case 0:
                return new XorDecimalCodec();
            case 1:
                return ValueCodecType.createCodec(encoderBits, pointer);
            default:
                throw new IllegalStateException("Invalid Encoder type index.");
        }
    }

    /**
     * Only the custom type stores codec descriptions after its flag bit, so encodeItself writes
     * them only when this returns true.
     */
    public boolean shouldEncodeTimestampAndValueCodecs() {
        switch (typeIndex) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IllegalStateException("Invalid Encoder type index.");
        }
    }
}
