// Stand-in for xUtils 2's HttpUtils: file downloads over HTTP on its own thread pool, with the
// retry count and timeouts that the config calls set.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    /**
     * Each instance has its own pool here, and resizing shuts it down and makes a new one, whereas
     * in xUtils 2 every HttpUtils shares one static executor whose size this call changes.
     */
    private ExecutorService pool = newPool(3);
    private int retryCount = 3;
    private int timeout = 15 * 1000;
    private int soTimeout = 15 * 1000;

    private static ExecutorService newPool(int size) {
        return Executors.newFixedThreadPool(size, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "HttpUtils");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        pool.shutdown();
        pool = newPool(size);
        return this;
    }

    public HttpUtils configRequestRetryCount(int count) {
        retryCount = count;
        return this;
    }

    public HttpUtils configTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpUtils configSoTimeout(int timeout) {
        soTimeout = timeout;
        return this;
    }

    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callback) {
        HttpHandler<File> handler = new HttpHandler<>(url, target, autoResume, autoRename, retryCount,
                timeout, soTimeout, callback);
        handler.start(pool);
        return handler;
    }
}
