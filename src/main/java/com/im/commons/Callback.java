package com.im.commons;

/**
 * An action run with a single value, for example when an item is created or invalidated.
 *
 * @param <T> the type of the value
 */
public interface Callback<T> {

    /**
     * Returns nothing, so any outcome must happen through side effects.
     */
    void apply(T value);
}
