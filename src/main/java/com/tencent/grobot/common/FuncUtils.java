/*
 * Computes MD5 hex digests of text for the SDK.
 */
package com.tencent.grobot.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FuncUtils {

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String getStringMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives an int 0..255 and %02x pads it, so each byte becomes exactly two
                // digits, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // "" instead of an exception if the platform has no MD5.
            return "";
        }
    }
}
