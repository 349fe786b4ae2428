/*
 * Rounds decimal strings through BigDecimal.
 */
package com.ss.union.gamecommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathExtend {

    private MathExtend() {
    }

    /**
     * Rounds half up to scale decimals, e.g. ("6.5", 2) gives "6.50".
     */
    public static String round(String value, int scale) {
        // A non-numeric value throws NumberFormatException. Negative halves round away from zero,
        // so -2.5 with scale 0 gives -3.
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
