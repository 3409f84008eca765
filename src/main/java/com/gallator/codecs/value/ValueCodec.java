package com.gallator.codecs.value;

import com.gallator.utils.Pointer;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.TreeMap;

/**
 * <p>A generic interface for all values codecs
 * Implementations of this interface are to define encode
 * and decode procedures.
 * </p>
 *
 * <p>A codec operates on two parameters: exponent and significand. A codec can be either lossless
 * or lossy</p>
 *
 * <p>Each codec is represented and can operate on the value in these forms:
 *     <ul>
 *         <li>a long array of two long fields - {@code (significand, exponent)}</li>
 *         <li>{@code long} significand and {@code int} exponent</li>
 *         <li>{@link BigDecimal} value</li>
 *         <li>{@code byte[]} of raw value</li>
 *     </ul>
 *
 *
 * </p>
 *
 * <p>One codec object should be used to encode and decode at most one time series, accumulating
 * all previous values as a state.
 * </p>
 *
 */
public interface ValueCodec {


    /**
     * Encodes a byte array and saves it to a {@code BitSet} chunk.
     * Related methods are #decode(BitSet, Pointer) and #skip(BitSet, Pointer)
     *
     * @deprecated {@link #encode(long, int, BitSet chunk, Pointer pointer)}
     * or {@link #encode(BigDecimal, BitSet, Pointer)} instead
     *
     * @param value byte array representation of a value
     * @param chunk bit set which will store encoded value
     * @param pointer current position in chunk
     * @return <code>true</code> if codec was set up correctly for storing the value, <code>false</code> otherwise.
     */
    @Deprecated
    boolean encode(byte[] value,
                   BitSet chunk,
                   Pointer pointer);


    /**
     * Encodes {@code BigDecimal} value and saves it to a {@code BitSet} chunk.
     * Related methods are {@link #decode(BitSet, Pointer)} and {@link #skip(BitSet, Pointer)}
     *
     * @deprecated {@link #encode(long, int, BitSet chunk, Pointer pointer)}
     * instead
     *
     * @param value BigDecimal value
     * @param chunk bit set which will store encoded value
     * @param pointer current position in chunk
     * @return <code>true</code> if codec was set up correctly for storing the value, <code>false</code> otherwise.
     */
    @Deprecated
    boolean encode(BigDecimal value,
                   BitSet chunk,
                   Pointer pointer);

    /**
     *  Encodes significand and exponent and saves them into {@code BitSet} chunk.
     *  Related methods are {@link #decode(BitSet , Pointer)} and {@link #skip(BitSet, Pointer)}
     *
     *
     * @param significand the significand to encode;
     * @param exponent  the exponent to encode;
     * @param chunk bit set which will store encoded values
     * @param pointer current position in chunk
     * @return <code>true</code> if codec was set up correctly for storing the value, <code>false</code> otherwise.
     */
    boolean encode(long significand,
                   int exponent,
                   BitSet chunk,
                   Pointer pointer);

    /**
     * Encodes a long array consisting of significand and exponent
     *
     * Mind, for all implementing codecs encode(long, int, BitSet, Pointer) encoding result
     * should be equal to encoding result of encode(long[], BitSet, Pointer) provided
     * long[0] equals significand and long[1] equals exponent
     *
     * @param significandAndExponent a long array consisting of significand and exponent
     * @param chunk bit set which will store encoded values
     * @param pointer current position in chunk
     * @return <code>true</code> if codec was set up correctly for storing the value, <code>false</code> otherwise.
     */
    boolean encode(long[] significandAndExponent, BitSet chunk, Pointer pointer);

    /**
     * Get the BigDecimal representation encoded by this codec.
     * <p>
     * Note: if the value was NaN initially, {@link Constants#NaN} is returned
     *
     * @param chunk bit set that stores the encoded value
     * @param pointer current position in chunk
     * @return BigDecimal encoded value
     */
    BigDecimal decode(BitSet chunk, Pointer pointer);

    /**
     * Skip BitSet position pointer to the next encoded value
     * by more effective way than method
     * {@link #decode(BitSet, Pointer)} provides.
     * <br/>
     * The use includes range searches, where a most of values
     * don't belong in a range and can be skipped for decoding.
     *
     * @param chunk bit set that stores the encoded value
     * @param pointer pointer to current encoded value
     */
    void skip(BitSet chunk, Pointer pointer);


    /**
     * Get current codec state. Encoding/decoding of any two subsequent values
     * both initializing codec with state received from the first value, should produce
     * the same result as encoding/decoding both values with it.
     * <p/>
     * For testing
     *
     * @return current codec state
     */
    ValueCodecState getState();


    /**
     * Initialize this codec with state. When two codecs have the same state,
     * encoding/decoding any further value is expected to return the same result for both
     * codecs.
     * <p/>
     * For testing
     *
     * @param state codec state.
     */
    void setState(ValueCodecState state);

    /**
     * Save the state of current codec to a chunk, so
     * it can be decoded from the {@link ValueCodecType#createCodec} method
     * @param codecEncoding bit set which will store the codec
     * @param pointer current position in codecEncoding
     */
    void  encodeItself(BitSet codecEncoding, Pointer pointer);

    /** Clear previously set values. This isn't equivalent
     * to instantiating new codec. */
    void reset();

    /**
     * Redeclared from Object. In these files it returns the codec type name, and DecimalCodec also
     * lists its exponent and significand encoders.
     */
    String toString();

    /**
     * Saves differences (differences between exponents and significands) between the value
     * and the previous one to the maps provided. Used for empirical estimation of
     * the particular encoder model without performing real encoding.
     *
     * @param value byte array representation of a value
     * @param signifCounts tree map to store frequencies of significand differences
     * @param expCounts tree map to store frequencies of exponents differences
     */
    void collectDiffs(byte[] value, TreeMap<Long, Integer> signifCounts, TreeMap<Long, Integer> expCounts);

}
