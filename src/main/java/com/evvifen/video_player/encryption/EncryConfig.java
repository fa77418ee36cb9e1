/*
 * Shared constants for the encryption chain: a Base64 stationary key, the marker character table
 * and the option codes.
 */
package com.evvifen.video_player.encryption;

public interface EncryConfig {
    final static String STATIONARY_KEY = "ZUR1XzUxQ3RvX3NpeXVhblRsdw==";
    final static char[] ENCRYPT_SORT = {'s','i','y','u','a','n','t','l','w','x'};
    interface OPTION{  //加密处理用
        int DECODE = 1;
        int ENCODE = 2;
    }
}
