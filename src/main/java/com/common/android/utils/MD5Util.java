/*
 * Hashes text to a 32-character lowercase hex MD5 string, in which each of the 16 digest bytes
 * becomes two hex digits.
 */
package com.common.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the text.
     */
    public static String encodeByMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as its unsigned value padded to two digits, e.g. -1 gives ff
                // and 10 gives 0a.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
