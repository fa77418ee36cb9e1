/*
 * Encrypts a string with AES in CBC mode using the fixed key and IV constants, and returns the
 * ciphertext as Base64. The cipher is created without padding, so zeroPad first extends the UTF-8
 * bytes with zero bytes to a multiple of the 16-byte block. A failure in either step is printed
 * and turned into a null result.
 */
package com.evvifen.video_player.encryption;

import com.evvifen.video_player.encryption.function.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具类（AES算法）
 */
public class CryptoUtils {
    /**
     * Each constant must encode to 16 bytes in UTF-8, which selects AES-128 for the key and
     * matches the block size CBC needs for the IV.
     */
    private static final String KEY = "EFCNMUVLCJKLMNOP";
    private static final String IV = "19870123bcdaefg0";

    /**
     *
     * @description 加密，加密后以base64返回
     */
    public static String encrypt(String content) {
        try {
            AlgorithmParameterSpec iv = new IvParameterSpec(IV.getBytes("UTF-8"));// 使用CBC模式，需要一个向量iv，可增加加密算法的强度

            SecretKeySpec key = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

            // With NOPADDING, doFinal rejects input that is not a whole number of blocks, which is
            // why zeroPad runs first.
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv); // 初始化

            byte[] results =cipher.doFinal(zeroPad(content));
            return Base64.encode(results);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    private static byte[] zeroPad(String params) {
        byte[] result;
        try {
            result = params.getBytes("UTF-8");
            int len = result.length;
            // padding ranges from 1 to 16. A 5-byte input gets 11 zero bytes, 16 in total, and an
            // input of exactly 16 bytes gets a whole extra block, 32 in all.
            int padding = 16 - len % 16;
            if (padding > 0) {
                len += padding;
            }
            byte[] b = new byte[len];
            // The original bytes go to the front of the new array, and the tail holds only zero
            // bytes.
            System.arraycopy(result, 0, b, 0, result.length);
            for (int i = 0; i < padding; i++) {
                b[i + result.length] = '\0';
            }
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    private static byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        ((Buffer) cb).flip();
        // The buffer was flipped just before this so that encode reads from position 0 up to the
        // characters put wrote; without the flip, nothing would be read.
        ByteBuffer bb = cs.encode(cb);

        return bb.array();

    }
}
