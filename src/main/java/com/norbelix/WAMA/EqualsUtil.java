/*
 * Null-tolerant equality helper that defers to the first value's equals method.
 */
package com.norbelix.WAMA;

final class EqualsUtil {
    /**
     * Two nulls are equal; null and a value are not.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
