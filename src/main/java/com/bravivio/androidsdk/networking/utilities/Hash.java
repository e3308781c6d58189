/*
 * Hashes a string with MD5 and formats the digest as uppercase hex. If hashing throws, the input
 * is returned unchanged.
 */
package com.bravivio.androidsdk.networking.utilities;

import java.security.MessageDigest;

public class Hash {

    public static String md5(String content) {
        String result = content;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes());
            result = printHexBinary(digest);
        } catch (Exception ee) {
        }
        return result;
    }

    public static String printHexBinary(byte[] data) {
        // Each byte becomes exactly two hex digits, so a 16-byte MD5 digest gives 32 characters.
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data)
            r.append(String.format("%02X", b & 0xFF));
        return r.toString();
    }
}
