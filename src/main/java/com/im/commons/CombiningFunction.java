package com.im.commons;

/**
 * Combines an accumulator with one element into a new accumulator; the step of a fold.
 *
 * @param <A> the element type
 * @param <B> the accumulator type
 */
public interface CombiningFunction<A, B> {

    /**
     * The result becomes the accumulator passed to the next call.
     */
    B apply(B accumulator, A element);
}
