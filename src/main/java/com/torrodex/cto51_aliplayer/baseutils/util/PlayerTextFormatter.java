/*
 * Turns a millisecond duration into a colon-separated clock string and maps short quality codes to
 * the labels shown in the player. Both methods are static and pure, and they share no state.
 */
package com.torrodex.cto51_aliplayer.baseutils.util;

/**
 * 格式化播放器Text
 */
public class PlayerTextFormatter {

    /**
     * 流畅
     */
    public static final String QUALITY_FLUENT = "FD";
    /**
     * 标清
     */
    public static final String QUALITY_STAND = "SD";
    /**
     * 高清
     */
    public static final String QUALITY_HIGH = "HD";
    /**
     * 普清
     */
    public static final String QUALITY_LOW = "LD";

    public static final String QUALITY_2K = "2K";

    public static final String QUALITY_4K = "4K";

    /**
     * Unlike the other codes this one is lower case, and the switch in formatQuality compares
     * case-sensitively, so only "od" maps to the original-picture label.
     */
    public static final String QUALITY_ORIGINAL = "od";

    /**
     * 把毫秒转化成xx:xx的字符串样式 当超过60分钟 显示 xx:xx:xx
     *
     * @param time
     * @return
     */
    public static String formatMs(long time) {

        // Integer division drops the sub-second remainder: 3,725,000 ms gives 3725 s, split into
        // hour 1, minutes 2 and seconds 5, and the branches below build "01:02:05".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hour = totalSeconds / 3600;
        StringBuilder stringBuilder = new StringBuilder("");
        // The hour part is left out entirely when it is zero, so anything under an hour prints as
        // mm:ss. Hours of 10 or more print without padding.
        if (hour > 9) {
            stringBuilder.append(hour).append(":");
        } else if (hour > 0) {
            stringBuilder.append("0").append(hour).append(":");
        }
        if (minutes > 9) {
            stringBuilder.append(minutes).append(":");
        } else if (minutes > 0) {
            stringBuilder.append("0").append(minutes).append(":");
        } else {
            // Minutes are always printed, as "00" when zero, so 5,000 ms gives "00:05".
            stringBuilder.append("00").append(":");
        }
        if (seconds > 9) {
            stringBuilder.append(seconds);
        } else if (seconds > 0) {
            stringBuilder.append("0").append(seconds);
        } else {
            stringBuilder.append("00");
        }
        return stringBuilder.toString();
    }

    /**
     * 转换品质显示内容
     *
     * @param quality
     * @return
     */
    public static String formatQuality(String quality) {
        String strQuality = "";
        // Switching on a null String throws NullPointerException, and any code not listed falls to
        // default and returns the empty string.
        switch (quality) {
            case QUALITY_FLUENT:
                strQuality = "流畅";
                break;
            case QUALITY_LOW:
                strQuality = "普清";
                break;
            case QUALITY_STAND:
                strQuality = "标清";
                break;
            case QUALITY_HIGH:
                strQuality = "高清";
                break;
            case QUALITY_2K:
                strQuality = "2K";
                break;
            case QUALITY_4K:
                strQuality = "4K";
                break;
            case QUALITY_ORIGINAL:
                strQuality = "原画";
                break;
            default:
                break;
        }
        return strQuality;
    }
}
