/*
 * Null-tolerant equality helper.
 */
package com.ss.union.gamecommon.util;

public class MiscUtils {

    private MiscUtils() {
    }

    /**
     * Two nulls are equal; otherwise a's equals decides.
     */
    public static boolean nullEquals(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
