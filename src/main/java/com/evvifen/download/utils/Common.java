/*
 * Copies the files directly under one assets directory into a folder on a new thread, then posts
 * success or failure to the main thread. Each getInstance() call returns a new object holding its
 * own callback. That lets a caller chain copyAssetsToSD(...).setFileOperateCallback(...), because
 * the callback is read only when the main-thread post runs.
 */
package com.evvifen.download.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把assets中某个目录的文件拷贝到存储卡，完成后在主线程回调结果
 */
public class Common {
    private final Context context;
    private FileOperateCallback callback;

    private Common(Context context) {
        // Keeping only the application context lets the background thread outlive the calling
        // activity without holding it.
        this.context = context.getApplicationContext();
    }

    public static Common getInstance(Context context) {
        return new Common(context);
    }

    /**
     * 在子线程中拷贝assetDir下的文件到destDir；没有可拷贝的文件也算失败
     */
    public Common copyAssetsToSD(final String assetDir, final String destDir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    AssetManager assets = context.getAssets();
                    String[] names = assets.list(assetDir);
                    // An empty or missing asset directory is reported through onFailed rather than
                    // as success.
                    if (names == null || names.length == 0) {
                        error = "assets中没有" + assetDir + "目录下的文件";
                    } else {
                        File dir = new File(destDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        for (String name : names) {
                            // Each name is opened relative to assetDir and written under the same
                            // name into destDir. Try-with-resources closes both streams even when
                            // a copy throws.
                            try (InputStream in = assets.open(assetDir + "/" + name);
                                 OutputStream out = new FileOutputStream(new File(dir, name))) {
                                FileUtils.copy(in, out);
                            }
                        }
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so error stays
                    // non-null and the failure is still reported.
                    error = String.valueOf(e.getMessage());
                }
                report(error);
            }
        }).start();
        return this;
    }

    // 结果回到主线程，此时调用方已设置好回调
    private void report(final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // When no callback is set by the time the post runs, the result is dropped.
                if (callback == null) {
                    return;
                }
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void setFileOperateCallback(FileOperateCallback callback) {
        this.callback = callback;
    }

    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }
}
