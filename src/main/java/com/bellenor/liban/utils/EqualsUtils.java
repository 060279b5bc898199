package com.bellenor.liban.utils;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Set;

public class EqualsUtils {
    /**
     * Marks a cached hash code as not computed yet; a computed hash equal to it is stored as
     * HASHCODE_INVALID_REPLACEMENT instead.
     */
    public static final int HASHCODE_INVALID = 0;
    public static final int HASHCODE_INVALID_REPLACEMENT = 1;

    public static boolean equalsCheckNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hashCodeCheckNull(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /**
     * Same items: in the same order, or for sets in any order.
     */
    public static boolean itemsEqual(Collection<?> a, Collection<?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.size() == b.size() && (a instanceof Set ? a.containsAll(b) : Iterables.elementsEqual(a, b));
    }

    public static int itemsHashCode(Iterable<?> items) {
        int hash = 1;
        for (Object o : items) {
            hash = 31 * hash + hashCodeCheckNull(o);
        }
        return hash;
    }
}
