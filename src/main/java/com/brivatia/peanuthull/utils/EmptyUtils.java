/*
 * Treats a null collection the same as one with no elements.
 */
package com.brivatia.peanuthull.utils;

import java.util.Collection;

public class EmptyUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
