/*
 * Checks an 18-character ID string in three stages (format, birth date, check character) and
 * returns false at the first failure.
 */
package com.ss.union.login.sdk.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 18位居民身份证号校验：格式、出生日期、校验位
 */
public final class IdCardValidator {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    private IdCardValidator() {
    }

    public static boolean isValid(String id) {
        if (id == null || !id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        // 第7到14位是出生日期
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects impossible dates such as February 30 instead of rolling them
        // over into the next month.
        format.setLenient(false);
        Date birthday;
        try {
            birthday = format.parse(id.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        if (birthday.after(new Date())) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum of the first 17 digits, taken mod 11, picks the expected last
        // character: a sum of 189 gives 2, so the last character must be X or x.
        return Character.toUpperCase(id.charAt(17)) == CHECK_CODES.charAt(sum % 11);
    }
}
