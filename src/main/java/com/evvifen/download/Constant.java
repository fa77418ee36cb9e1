/*
 * Shared definitions for the download code: the download states and a static app id.
 */
package com.evvifen.download;

/**
 * 下载模块的常量
 */
public class Constant {

    /**
     * 下载状态，名称保存在数据库的state列中
     */
    public enum VideoState {
        /**
         * Because these names are stored as text, renaming or removing a constant changes how
         * existing rows read back.
         */
        DLING, WAITING, PAUSING, FAIL, DONE
    }

    /**
     * 腾讯点播的appId，由VideoDownload.download设置
     */
    public static int txAppId;
}
