/*
 * Supplies a value on demand through call(), taking no arguments.
 */
package com.brivatia.peanuthull.rxjava;

public interface Suppiler<T> {
    /**
     * Gets the value.
     * @return the value
     */
    T call();
}
