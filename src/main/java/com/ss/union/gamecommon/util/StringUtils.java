/*
 * Null-safe string checks, plus a reversible XOR-and-hex encoding of strings.
 */
package com.ss.union.gamecommon.util;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    public static final int XOR_KEY = 0x05;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        // A string of only whitespace does not count as empty.
        return str == null || str.length() == 0;
    }

    public static boolean equal(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Every UTF-8 byte XOR XOR_KEY, written as two lowercase hex digits. Null or empty gives "".
     */
    public static String encryptWithXor(String str) {
        if (isEmpty(str)) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            bytes = str.getBytes();
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // & 0xff turns a negative byte into 0..255, so v >> 4 stays a valid index. For
            // example, 'a' is 0x61, and 0x61 ^ 0x05 is 0x64, which is written as "64".
            int v = (b ^ XOR_KEY) & 0xff;
            sb.append(HEX_DIGITS[v >> 4]).append(HEX_DIGITS[v & 0x0f]);
        }
        return sb.toString();
    }
}
