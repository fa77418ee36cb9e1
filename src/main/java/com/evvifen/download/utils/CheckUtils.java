/*
 * Answers connectivity questions from the active network and tests strings for emptiness.
 */
package com.evvifen.download.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class CheckUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when no network is active, and both checks treat
        // that as not connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 是否有网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前连接是否为wifi或有线网络
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Mobile data gives false here even when it is connected. Only Wi-Fi and Ethernet count.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isNotNull(String str) {
        // True for any non-empty string, including whitespace such as " "; false for null or "".
        return !TextUtils.isEmpty(str);
    }
}
