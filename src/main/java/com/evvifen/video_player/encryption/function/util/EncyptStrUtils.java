/*
 * Small string helpers for repeating text, finding the first regex match, and trimming whitespace
 * from one end.
 */
package com.evvifen.video_player.encryption.function.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncyptStrUtils {
    /**
     * @param text 要重复的字符串
     * @param number  repeat(a,3);结果就是aaa
     */
    public static String repeat(String text, int number) {
        char[] c = new char[number];
        // Each of the number NUL characters is replaced by text, so repeat("ab", 2) gives "abab";
        // zero gives "" and a negative number throws NegativeArraySizeException.
        return new String(c).replace("\0", text);
    }

    /**
     * 正则表达式匹配字符串，返回第一个匹配，没有则返回null
     */
    public static String getMatchRegexString(CharSequence text, String reg) {
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(text);
        String match = null;
        if (matcher.find()) {
            match = matcher.group(0);
        }
        return match;
    }

    /**
     * 右边去除空格
     */
    public static String rtrimLikePhp(String s) {
        return s.replaceAll("\\s+$", "");
    }

    /**
     * 左边去除空格
     */
    public static String ltrimLikePhp(String s) {
        return s.replaceAll("^\\s+", "");
    }
}
