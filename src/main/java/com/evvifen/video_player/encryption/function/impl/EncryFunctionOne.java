/*
 * Encoding scatters the characters of the MD5 hex of encryptKey plus stationaryKey into the
 * content and Base64-encodes the result. Any other option hands decoding to CtoDecrytion, with
 * encryptKey parsed as an integer. Null or empty input returns "-1".
 */
package com.evvifen.video_player.encryption.function.impl;

import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.EncryFunction;
import com.evvifen.video_player.encryption.function.util.Base64Utils;
import com.evvifen.video_player.encryption.function.util.Md5;
import com.example.ctodec.CtoDecrytion;

/**
 * @description: 加密时按md5计算的key分割插入后base64编码，解密交由CtoDec
 */
public class EncryFunctionOne implements EncryFunction {

    /**
     *
     * @param content 原字符串
     * @param encryptKey  加密key
     * @param stationaryKey 静默key
     * @param option    加解密标示
     * @description 加解密方法
     */
    @Override
    public String encrypt(String content, String encryptKey, String stationaryKey, int option) {
        if(content==null || encryptKey==null ||stationaryKey==null || "".equals(content) || "".equals(encryptKey) ||"".equals( stationaryKey))
        {
            return "-1";
        }
        String keyHash = Md5.md5Hex(encryptKey+stationaryKey);
        if(option == EncryConfig.OPTION.ENCODE){
            int length=keyHash.length();
            for(int i=0; i<length; i++)
            {
                // Each hash character's code, taken modulo the current content length, picks where
                // that character is inserted, and the content grows by one each round. With a
                // content length of 5, 'a' (97) goes in at 97 % 5 = 2.
                int jianti=keyHash.charAt(i);
                int zhengyucontent = jianti % content.length();
                content = content.substring(0,zhengyucontent)+keyHash.charAt(i)+content.substring(zhengyucontent);
            }
            return Base64Utils.encode(content);
        }else{
           // encryptKey must parse as an int, or Integer.parseInt throws NumberFormatException.
           return new CtoDecrytion().ctoDecKey(content,Integer.parseInt(encryptKey));
        }

    }

}
