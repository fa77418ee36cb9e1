/*
 * Identity step in the transform chain: returns content unchanged, whatever the keys or option.
 */
package com.evvifen.video_player.encryption.function.impl;

import com.evvifen.video_player.encryption.function.EncryFunction;

public class EncryFunctionFour implements EncryFunction {
    @Override
    public String encrypt(String content, String encryptKey, String stationaryKey, int option) {
        return content;
    }
}
