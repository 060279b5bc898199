/*
 * Throws a RuntimeException at the first pair out of non-decreasing order, unless ignore is set;
 * lists of zero or one item always pass.
 */
package com.bellenor.liban.utils;

import java.util.List;

public class ComparableUtils {
    public static <T extends Comparable<T>> void assertSorted(List<T> list, boolean ignore) {
        if (!ignore) {
            for (int i = 0; i < list.size() - 1; i++) {
                T item0 = list.get(i);
                T item1 = list.get(i + 1);
                if (item0.compareTo(item1) > 0)
                    throw new RuntimeException("List is not sorted!");
            }
        }
    }
}
