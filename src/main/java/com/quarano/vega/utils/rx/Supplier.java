package com.quarano.vega.utils.rx;

/**
 * Hands out a value each time it is asked; implementations wrap checked exceptions themselves.
 */
public interface Supplier<T> {
    T get();
}
