// Stand-in for the CtoDec decryption library (com.example.ctodec, a native library that can't be
// had): NOT its algorithm, only a keyed, reversible transform so that a play code depends on the
// content and the key. Each letter or digit at position i is moved back by (key + i) places in
// 0-9A-Za-z (the encoding side moves it forward by the same amount); other characters stay.
package com.example.ctodec;

public class CtoDecrytion {

    private static final String ALPHABET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public String ctoDecKey(String content, int key) {
        StringBuilder result = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            int index = ALPHABET.indexOf(c);
            if (index < 0) {
                result.append(c);
            } else {
                int shift = (int) (((long) key + i) % ALPHABET.length());
                result.append(ALPHABET.charAt(Math.floorMod(index - shift, ALPHABET.length())));
            }
        }
        return result.toString();
    }
}
