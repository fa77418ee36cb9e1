/*
 * Base64-encodes a string, turns the result into a bit string and re-reads it in 6-bit groups
 * through a custom symbol table; decoding reverses each stage.
 */
package com.evvifen.video_player.encryption.function.util;

import com.evvifen.video_player.encryption.EncryConfig;

public class ExtendBase64 {
    private static final String ALPHABET = "BqrCwxVefD9457mnoHINOPQRSUXLMabFcdghijyzkl6GApstuJKvW0YZ23ET81";

    //mode=2 编码, mode=1 解码
    public static String encBase(String data, int mode) {
        if (mode == EncryConfig.OPTION.ENCODE) {
            data = Base64Utils.encode(data);
            int length = data.length();
            StringBuilder result = new StringBuilder();
            StringBuilder bits = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // Each character code becomes exactly 8 binary digits; the digits are parsed as a
                // decimal number only so that %08d can zero-pad them.
                bits.append(String.format("%08d", Integer.valueOf(Integer.toBinaryString(data.charAt(i)))));
            }
            //左边补0，使长度为6的倍数
            int after = bits.length() % 6;
            // Six zeros are added even when the length is already a multiple of 6; e.g. 4
            // characters give 32 bits, 4 zeros are added, and 36 bits yield 6 symbols.
            bits.insert(0, EncyptStrUtils.repeat("0", 6 - after));

            length = bits.length();
            length = (int) Math.ceil(length / 6f);
            for (int i = 0; i < length; i++) {
                int index = Integer.parseInt(bits.substring(i * 6, (i + 1) * 6), 2);
                result.append(ALPHABET.charAt(index));
            }
            return result.toString();
        } else if (mode == EncryConfig.OPTION.DECODE) {
            int length = data.length();
            StringBuilder bits = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // A character missing from ALPHABET gives -1, whose 32-digit binary string makes
                // Integer.valueOf throw.
                int charCode = ALPHABET.indexOf(String.valueOf(data.charAt(i)));
                bits.append(String.format("%06d", Integer.valueOf(Integer.toBinaryString(charCode))));
            }
            // Dropping length % 8 leading bits removes the encoder's padding: 6 symbols give 36
            // bits, 4 are dropped, and 32 bits give 4 characters.
            bits = new StringBuilder(bits.substring(bits.length() % 8));
            length = bits.length();
            length = (int) Math.ceil(length / 8f);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < length; i++) {
                int ch = Integer.parseInt(bits.substring(i * 8, (i + 1) * 8), 2);
                result.append(Character.toString((char) ch));
            }
            return Base64Utils.decode(result.toString());
        }
        // Any other mode returns null.
        return null;
    }

}
