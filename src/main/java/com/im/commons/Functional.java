package com.im.commons;

/**
 * Functional helpers.
 */
public final class Functional {

    private Functional() {
    }

    /**
     * Folds the values from the left, starting with {@code initial}. Null values are skipped, so an
     * empty or all-null sequence gives {@code initial}.
     */
    public static <A, B> B foldlNull(CombiningFunction<? super A, B> f, B initial, Iterable<? extends A> values) {
        // Initial may be null; f is never called when there is no non-null value.
        B result = initial;
        // A null Iterable throws NullPointerException.
        for (A value : values) {
            if (value != null) {
                result = f.apply(result, value);
            }
        }
        return result;
    }
}
