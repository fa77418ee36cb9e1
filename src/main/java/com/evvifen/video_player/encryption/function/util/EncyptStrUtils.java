package com.evvifen.video_player.encryption.function.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncyptStrUtils {
    /**
     * @param context 要重复的字符串
     * @param number  repeat(a,3);结果就是aaa
     */
    public static String repeat(String context, int number) {
        int length = number;
        char[] c = new char[length];
        return new String(c).replace("\0", context);
    }

    /**
     * 正则表达式匹配字符串，返回第一个匹配，没有则返回null
     */
    public static String getMatchRegexString(CharSequence context, String reg) {
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(context);
        String c = null;
        if (matcher.find()) {
            c = matcher.group(0);
        }
        return c;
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
