/*
 * Prefixes content with its length in hex and the first 16 characters of MD5(stationaryKey +
 * encryptKey), then passes it through ExtendBase64.encBase. Decoding returns the content only when
 * that prefix is found and the stated length matches; otherwise it returns null.
 */
package com.evvifen.video_player.encryption.function.impl;

import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.EncryFunction;
import com.evvifen.video_player.encryption.function.util.ExtendBase64;
import com.evvifen.video_player.encryption.function.util.Md5;

public class EncryFunctionSeven implements EncryFunction {
    @Override
    public String encrypt(String content, String encryptKey, String stationaryKey, int option) {
        if (option==EncryConfig.OPTION.DECODE){
            String decoded=ExtendBase64.encBase(content,option);
            String md5Val=Md5.md5Hex(stationaryKey+encryptKey);
            // The key prefix marks where the hex length ends; with a different key it is not
            // found, indexVal is -1, and the method returns null.
            int indexVal=decoded.indexOf(md5Val==null?null:md5Val.substring(0,16));  //0-16
            if (indexVal!=-1){
                // "hello" encodes as "5" + prefix + "hello", so the part before the prefix parses
                // to 5 and must equal the length of the remainder.
                int expectedLength=Integer.valueOf(decoded.substring(0,indexVal),16);
                String newString=decoded.substring(indexVal+16);
                if (newString.length()==expectedLength){
                    return newString;
                }
            }
        }
        else if (option==EncryConfig.OPTION.ENCODE){
            //长度(16进制) + md5前16位 + 原文
            String md5Val=Md5.md5Hex(stationaryKey+encryptKey);
            return ExtendBase64.encBase(Integer.toHexString(content.length())+md5Val.substring(0,16)+content,option);
        }
        return null;
    }
}
