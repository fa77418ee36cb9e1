/*
 * Delegates both directions to CtoDecrytion.ctoDecKey and ignores stationaryKey and option, so
 * encoding and decoding make the same call; encryptKey must parse as an int.
 */
package com.evvifen.video_player.encryption.function.impl;

import com.evvifen.video_player.encryption.function.EncryFunction;
import com.example.ctodec.CtoDecrytion;

/**
 * CtoDec 加解密函数类
 */
public class EncryFunctionTwo implements EncryFunction {
    /**
     * @param content 原字符串
     * @param encryptKey 加密key
     */
    @Override
    public String encrypt(String content, String encryptKey, String stationaryKey, int option) {
        CtoDecrytion ctoDecrytion=new CtoDecrytion();
        return ctoDecrytion.ctoDecKey(content, Integer.parseInt(encryptKey));
    }
}
