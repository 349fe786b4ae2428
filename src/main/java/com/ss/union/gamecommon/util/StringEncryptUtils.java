/*
 * Hashes strings with a named MessageDigest algorithm and renders the digest as lowercase hex.
 */
package com.ss.union.gamecommon.util;

import java.security.MessageDigest;

public class StringEncryptUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringEncryptUtils() {
    }

    /**
     * Lowercase hex of the digest of data's UTF-8 bytes with algorithm (e.g. "MD5"); null on error.
     */
    public static String encrypt(String data, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking after the shift removes the sign extension of negative bytes: 0xAB is
                // -85, -85 >> 4 is -6, and -6 & 0x0f is 10, so the byte is written as "ab".
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.w("StringEncryptUtils", "encrypt failed: " + e);
            return null;
        }
    }
}
