/*
 * Hands out one lazily created DbUtils for the download database, behind a synchronized singleton.
 */
package com.evvifen.download.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * 下载数据库的唯一入口
 */
public class DbManager {
    private static final String DB_NAME = "video_download.db";
    /**
     * 版本2：video_info_t增加appId列
     */
    private static final int DB_VERSION = 2;
    /**
     * Created on first getInstance(), which is synchronized, so concurrent callers get one object.
     */
    private static DbManager instance;
    private DbUtils dbUtils;

    private DbManager() {
    }

    public static synchronized DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
        return instance;
    }

    /**
     * The first caller's application context builds the DbUtils, and later contexts are ignored.
     * The application context keeps the database from holding on to an activity.
     */
    public synchronized DbUtils getDbUtils(Context context) {
        if (dbUtils == null) {
            dbUtils = DbUtils.create(context.getApplicationContext(), DB_NAME, DB_VERSION, new DownloadDbUpgradeListener());
        }
        return dbUtils;
    }
}
