/*
 * Wraps the Base64 class for strings: encode uses the string's default-charset bytes, decode reads
 * the decoded bytes as UTF-8, and the login-info pair swaps '+' and '-' around them.
 */
package com.evvifen.video_player.encryption.function.util;

import android.text.TextUtils;

/**
 * base64加密解密(包含自定义修改)
 */
public class Base64Utils {
    public static String encode(String data) {
        return Base64.encode(data.getBytes());
    }

    public static String decode(String cipherText) {
        String str = "";
        try {
            // Any exception thrown here is swallowed, so the method then returns an empty string.
            str = new String(Base64.decode(cipherText), "UTF-8");
        } catch (Exception e) {
        }
        return str;
    }

    public static String encodeLoginInfo(String userName) {
        String result = Base64Utils.encode(userName);
        return result.replaceAll("[+]", "-");
    }

    public static String decodeLoginInfo(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return "";
        }
        String result = userName.replaceAll("-", "+");
        return Base64Utils.decode(result);
    }
}
