/*
 * Collects static text helpers used around the player: clock strings from seconds or milliseconds,
 * date strings from epoch milliseconds, byte sizes, prices, HTML cleanup and phone-number masking
 * on a TextView. secondToString, secondToStringChinese and stringForTime all write into one static
 * StringBuilder through one static Formatter, clearing it first and returning its content at once.
 * currentTimeString, getCurrentDate and transformTwoDate reuse static SimpleDateFormat instances,
 * while the other date helpers create a fresh formatter on each call. transformTwoDate first
 * normalizes its inputs through fillDateStringToMilliseconds.
 */
package com.torrodex.cto51_aliplayer.baseutils.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * The lazy [\s\S]*? spans line breaks yet stops at the first closing tag, so two style blocks
     * are removed one by one rather than everything between them.
     */
    private static final String REGEX_STYLE = "<style[^>]*?>[\\s\\S]*?<\\/style>";
    private static final String REGEX_HTML = "<[^>]+>";
    /**
     * Shared by the three clock formatters. Formatter appends to this builder, so each call must
     * empty it before formatting.
     */
    private static StringBuilder mFormatBuilder = new StringBuilder();
    private static Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    private static final int    A_KB = 1024;
    /**
     * A_MB is 1,048,576 and A_GB is 1,073,741,824. The GB product is computed in int and fits,
     * since 2^30 is below Integer.MAX_VALUE.
     */
    private static final long   A_MB = A_KB * A_KB;
    private static final long   A_GB = A_KB * A_KB * A_KB;

    /**
     * The fixed Locale.CHINA keeps the patterns' digits and separators independent of device
     * language, but the time zone is still the device default.
     */
    private static final SimpleDateFormat DATE_FORMAT_YYMMDD    = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private static final SimpleDateFormat DATE_FORMAT_PART = new SimpleDateFormat("HH:mm", Locale.CHINA);
    public static String currentTimeString() {
        Date currentDate = Calendar.getInstance().getTime();
        return DATE_FORMAT_PART.format(currentDate);
    }

    /**
     * 过滤style标签，并给img标签加上自适应样式
     */
    public static String delHTMLTag(String htmlStr) {
        // Style removal is case-insensitive, but the String.replaceAll on "<img" is
        // case-sensitive, so an upper-case <IMG tag gets no added style.
        Pattern pattern = Pattern.compile(REGEX_STYLE, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlStr); // 过滤style标签
        htmlStr = matcher.replaceAll("");
        htmlStr = htmlStr.replaceAll("<img", "<img style='max-width:100%;height:auto;'");
        return htmlStr.trim(); // 返回文本字符串
    }

    /**
     * 不够13位的补齐13位
     *
     * @param date
     * @return
     */
    private static String fillDateStringToMilliseconds(String date) {
        // Normalizes a numeric string to 13 digits, the length of current epoch milliseconds. A
        // 10-digit seconds value such as "1600000000" gains three zeros, and anything longer than
        // 13 is cut to its first 13 characters.
        StringBuilder stringBuilder = new StringBuilder(date);
        if (stringBuilder.length() < 13) {
            int i = 13 - stringBuilder.length();
            for (int j = 0; j < i; j++) {
                stringBuilder.append("0");
            }
        }else if (stringBuilder.length()>13){
            stringBuilder.delete(13,stringBuilder.length());
        }
        return stringBuilder.toString();
    }

    public static String filterHtmlTag(String htmlStr) {
        Pattern pattern = Pattern.compile(REGEX_HTML, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlStr);
        return matcher.replaceAll(""); // 过滤html标签
    }

    public static String fmtSpace(long lData) {
        if (lData <= 0) {
            return "0KB";
        }

        // Units are tried from largest down, and the first quotient of at least 1 wins: 1,572,864
        // bytes is 0.0015 GB, then 1.5 MB, giving "1.50MB". Values under 1 KB still print in KB,
        // so 512 gives "0.50KB". String.format uses the default locale, so the decimal separator
        // follows the device.
        double value = (double) lData / A_GB;
        if (value >= 1) {
            return String.format("%.2fGB", value);
        }

        value = (double) lData / A_MB;
        if (value >= 1) {
            return String.format("%.2fMB", value);
        }

        value = (double) lData / A_KB;
        return String.format("%.2fKB", value);
    }

    /**
     * 转换为GB
     *
     * @param lData
     * @return
     */
    public static double fmtSpaceToGB(long lData) {
        if (lData <= 0) {
            return 0;
        }
        double value = (double) lData / A_GB;
        // Rounds to whole gigabytes, half up: 1.5 GB gives 2.0, and anything below half a gigabyte
        // gives 0.
        return new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double formatPrice(String price) {
        // The BigDecimal string constructor throws NumberFormatException for non-numeric text and
        // NullPointerException for null. Rounding is half up to two places, so "12.345" gives
        // 12.35.
        BigDecimal bigDecimal = new BigDecimal(price);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static String getCurrentDate() {
        Date currentDate = Calendar.getInstance().getTime();
        return DATE_FORMAT_YYMMDD.format(currentDate);
    }

    /**
     * 获得时间字符串
     *
     * @param time
     * @return
     */
    public static String getDate(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        return formatter.format(new Date(time));
    }

    // *** 时间处理部分
    public static String getMinTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        return formatter.format(new Date(time));
    }

    /**
     * @param time
     * @return
     */
    public static String getStartDate(long time){
        SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        return formatter.format(new Date(time));
    }

    // 获取时间字符串 yyyy-MM-dd HH:mm:ss
    public static String getStringTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return formatter.format(new Date(time));
    }

    /**
     * 隐藏电话号码的中间数字
     *
     * @param phoneView   要加密的手机号码控件
     * @param phoneNumber 手机号码string
     * @param maskMiddle  是否要加密
     */
    public static void hideMiddleOfPhone(TextView phoneView, String phoneNumber, boolean maskMiddle) {
        if (phoneView == null) {
            return;
        }

        if (maskMiddle) {
            // When masking, the custom filter runs before LengthFilter(11), and both apply to
            // setText as well as to typing.
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // 隐藏输入的电话号码中间4位
                            if (source.length() == 11) {
                                StringBuilder sb = new StringBuilder(source.toString());
                                sb.replace(3, 7, "****");
                                return sb.toString();
                            } else {
                                return null;
                            }

                        }
                    }, new InputFilter.LengthFilter(11)};

            phoneView.setFilters(filters);
        } else {
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter.LengthFilter(11)};
            phoneView.setFilters(filters);
        }

        // setText runs after setFilters so the filters act on this text, and a null number clears
        // the view.
        if (phoneNumber != null) {
            phoneView.setText(phoneNumber);
        } else {
            phoneView.setText("");
        }
    }

    /**
     * 字符串转int
     *
     * @param str
     * @return
     */
    public static int integerOf(String str) {
        try {
            // Any failure, including null, non-digits or a value beyond int range, is logged and
            // yields 0, so a result of 0 cannot tell bad input from "0".
            return Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean isAnswered(List<String> userAnswers) {
        // A null list is not answered and an empty list is, while any blank or null entry makes
        // the result false.
        return userAnswers != null && !userAnswers.contains("") && !userAnswers.contains(null);
    }

    /**
     * 把两段各3个字符拼接成字符串
     *
     * @param partOne
     * @param partTwo
     * @return
     */
    public static String pvRefer(char[] partOne,char[] partTwo){
        // Both halves must be non-null and exactly 3 chars long; otherwise null is returned
        // instead of a 6-char string.
        if (partOne==null || partOne.length!=3 || partTwo==null || partTwo.length!=3){
            return null;
        }
        char[] pv = new char[partOne.length+partTwo.length];
        System.arraycopy(partOne,0,pv,0,partOne.length);
        System.arraycopy(partTwo,0,pv,partOne.length,partTwo.length);
        return new String(pv);
    }

    /**
     * 秒数转时分秒格式
     *
     * @param seconds
     * @return
     */
    public static String secondToString(long seconds) {
        try {
            // 3725 s gives hour 1, minute 2 and second 5, formatted "1:02:05". Under an hour only
            // mm:ss is printed, and hours are not wrapped at 24.
            int second = (int) (seconds % 60);
            int minute = (int) ((seconds / 60) % 60);
            int hour = (int) (seconds / 3600);
            mFormatBuilder.setLength(0);
            if (hour > 0) {
                return mFormatter.format("%d:%02d:%02d", hour, minute, second).toString();
            } else {
                return mFormatter.format("%02d:%02d", minute, second).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 秒数转中文时分秒显示
     *
     * @param seconds
     * @return
     */
    public static String secondToStringChinese(long seconds) {
        try {
            int second = (int) (seconds % 60);
            int minute = (int) ((seconds / 60) % 60);
            // Under an hour, zero parts are dropped, so 120 gives "2分钟". With an hour all three
            // parts print, so 3600 gives "1小时0分钟0秒".
            int hour = (int) (seconds / 3600);
            mFormatBuilder.setLength(0);
            if (hour > 0) {
                return mFormatter.format("%d小时%d分钟%d秒", hour, minute, second).toString();
            } else {
                if (minute>0){
                    if (second>0){
                        return mFormatter.format("%d分钟%d秒", minute, second).toString();
                    }
                    return mFormatter.format("%d分钟", minute).toString();
                }else {
                    if (second>0){
                        return mFormatter.format("%d秒", second).toString();
                    }
                    // Zero or negative totals under an hour fall through to here and return null
                    // rather than a string.
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String stringForTime(long timeMs) {
        try {
            // Same split as secondToString after dropping milliseconds: 65,500 ms gives 65 s,
            // printed "01:05".
            int totalSeconds = (int) (timeMs / 1000);
            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;
            mFormatBuilder.setLength(0);
            if (hours > 0) {
                return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                return mFormatter.format("%02d:%02d", minutes, seconds).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 同一天的日期合并 相同年份省略年份
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static String transformTwoDate(String startDate, String endDate){
        // Inputs are epoch-millisecond strings. After padding, Long.parseLong throws
        // NumberFormatException on non-digit text, and this method does not catch it.
        startDate =fillDateStringToMilliseconds(startDate);
        endDate =fillDateStringToMilliseconds(endDate);
        Date first = new Date(Long.parseLong(startDate));
        // One Calendar is reused for both instants, and clear() before each setTime resets its
        // fields. It uses the device's default time zone, as DATE_FORMAT_PART does.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.clear();
        calendar.setTime(first);
        int firstY = calendar.get(Calendar.YEAR);
        int firstM = calendar.get(Calendar.MONTH) + 1;
        int firstD = calendar.get(Calendar.DAY_OF_MONTH);
        String firstTime = DATE_FORMAT_PART.format(first);
        Date second = new Date(Long.parseLong(endDate));
        calendar.clear();
        calendar.setTime(second);
        int secondY = calendar.get(Calendar.YEAR);
        int secondM = calendar.get(Calendar.MONTH) + 1;
        int secondD = calendar.get(Calendar.DAY_OF_MONTH);
        String secondTime = DATE_FORMAT_PART.format(second);
        // Same day prints one date and a time range after a space, e.g. "03月05日 10:00~12:00".
        // Other days in the same year print both dates with their times and no space, e.g.
        // "03月05日10:00~03月06日12:00". Different years add the year to both dates.
        if (firstY == secondY) {
            if (firstM == secondM) {
                if (firstD == secondD) {
                    return String.format("%02d月%02d日",firstM,firstD) + ' ' + String.format("%s~%s", firstTime, secondTime);
                }else {
                    return String.format("%02d月%02d日",firstM,firstD) + firstTime + '~' + String.format("%02d月%02d日",secondM,secondD) + secondTime;
                }
            }else {
                return String.format("%02d月%02d日",firstM,firstD) + firstTime + '~' + String.format("%02d月%02d日",secondM,secondD) + secondTime;
            }
        } else {
            return String.format("%d年%02d月%02d日",firstY,firstM,firstD) + firstTime + '~' + String.format("%d年%02d月%02d日",secondY,secondM,secondD)+ secondTime;
        }
    }
}
