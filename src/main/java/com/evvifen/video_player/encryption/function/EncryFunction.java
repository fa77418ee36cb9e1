/*
 * Declares one reversible transform step, and a top-level entry that chains such steps.
 */
package com.evvifen.video_player.encryption.function;

public interface EncryFunction {
    //加解密接口
    public String encrypt(String content, String encryptKey, String stationaryKey, int option);

    //加解密主入口接口
    public interface MainEncryption {
        public String mainEntranceEncrypt(String content, String encryptKey, int option);
    }
}
