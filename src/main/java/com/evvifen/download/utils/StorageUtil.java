/*
 * Reports external storage size in bytes and builds the download folder path relative to the
 * external storage root.
 */
package com.evvifen.download.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {

    /**
     * 外部存储总大小（字节）
     */
    public static long getTotalExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    /**
     * 外部存储可用大小（字节）
     */
    public static long getAvailableExternalMemorySize() {
        // getUsableSpace() counts only the bytes this app can write, which can be less than the
        // free space.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * 下载保存的目录，相对外部存储根目录
     */
    public static String getSaveRootPath(Context context) {
        // For package "a.b" this gives "/Android/data/a.b/files/download". It has no external-root
        // prefix, so callers must prepend one.
        return File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName()
                + File.separator + "files" + File.separator + "download";
    }
}
