/*
 * Wraps one private SharedPreferences file for two download settings: a JSON string of
 * authorization request info and the number of concurrent downloads.
 */
package com.evvifen.download.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
    private static final String NAME = "video_download";
    private static final String KEY_UPDATE_ALI_AUTH_INFO = "update_ali_auth_info";
    private static final String KEY_DOWNLOADING_LIMIT = "downloading_limit";
    private final SharedPreferences sp;

    private SharedPreferenceUtil(Context context) {
        // Using the application context lets a new instance be created per call without holding
        // the caller's context.
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferenceUtil getInstance(Context context) {
        return new SharedPreferenceUtil(context);
    }

    /**
     * 保存获取阿里视频下载凭证的接口信息（json）
     */
    public void saveUpdateAliAuthInfo(String info) {
        // apply() writes to disk asynchronously, but later reads in the same process already see
        // the new value.
        sp.edit().putString(KEY_UPDATE_ALI_AUTH_INFO, info).apply();
    }

    public String getUpdateAliAuthInfo() {
        // Null until saveUpdateAliAuthInfo has stored something.
        return sp.getString(KEY_UPDATE_ALI_AUTH_INFO, null);
    }

    /**
     * 同时下载的视频个数
     */
    public void setDownloadingLimit(int limit) {
        sp.edit().putInt(KEY_DOWNLOADING_LIMIT, limit).apply();
    }

    public int getDownloadingLimit() {
        // Defaults to 1 when nothing was saved, so downloads run one at a time until a limit is
        // set.
        return sp.getInt(KEY_DOWNLOADING_LIMIT, 1);
    }
}
