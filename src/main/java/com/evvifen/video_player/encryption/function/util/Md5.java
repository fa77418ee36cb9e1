/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex.
 */
package com.evvifen.video_player.encryption.function.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5 摘要
 */
public class Md5 {
    /**
     * @return 32 位小写十六进制，无 MD5 时为 null
     */
    public static String md5Hex(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255 so that %02x always writes two digits.
                // Byte -1 becomes 255 and prints "ff", and 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
