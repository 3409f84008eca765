package com.gallator.codecs.value;

/**
 * <p>A marker interface for the states of all
 * {@link ValueCodec} implementations.
 * </p>
 *
 * @see ValueCodec#getState()
 */
public interface ValueCodecState {}
