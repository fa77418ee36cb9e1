/*
 * Runs tasks either on one shared background thread in submission order or on the main thread.
 */
package com.evvifen.download.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {
    /**
     * 一个后台线程按提交顺序执行，数据库和文件操作不会互相穿插
     */
    private static final ExecutorService SUB_THREAD = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "download-sub-thread");
            // As a daemon, the worker does not keep the process from exiting while tasks are still
            // queued.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnSubThread(Runnable runnable) {
        // Tasks run one after another, so a task submitted later never starts before an earlier
        // one finishes.
        SUB_THREAD.execute(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        // Each call builds a Handler on the main looper and posts, so the task runs later even
        // when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
