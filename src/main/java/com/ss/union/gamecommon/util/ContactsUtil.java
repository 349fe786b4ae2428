/*
 * Reads the device's own phone number and normalizes it.
 */
package com.ss.union.gamecommon.util;

import android.telephony.TelephonyManager;

public class ContactsUtil {

    private ContactsUtil() {
    }

    /**
     * The device's own number, digits only, without a leading "86" country code. "" when unknown.
     * Throws SecurityException without the READ_PHONE_STATE permission.
     */
    public static String getLocalMobile(TelephonyManager tm) {
        String number = tm.getLine1Number();
        if (number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        String digits = sb.toString();
        // Example: "+86 123 4567 8901" becomes "8612345678901", which is 13 digits starting with
        // 86, so "12345678901" is returned. Digit strings of any other length are left as they
        // are.
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }
}
