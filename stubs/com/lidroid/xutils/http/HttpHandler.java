// Stand-in for xUtils 2's HttpHandler: one file download run on a pool thread over
// HttpURLConnection, reporting to its RequestCallBack on the main thread until it is cancelled.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHandler<T> implements Runnable {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

    private final String url;
    private final File target;
    private final boolean autoResume;
    private final boolean autoRename;
    private final int retryCount;
    private final int connectTimeout;
    private final int readTimeout;
    private final RequestCallBack<T> callback;
    private volatile boolean cancelled;
    private volatile Future<?> future;
    private volatile HttpURLConnection connection;

    public HttpHandler(String url, String target, boolean autoResume, boolean autoRename, int retryCount,
                       int connectTimeout, int readTimeout, RequestCallBack<T> callback) {
        this.url = url;
        this.target = new File(target);
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.retryCount = retryCount;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.callback = callback;
    }

    public void start(ExecutorService pool) {
        future = pool.submit(this);
    }

    public void cancel() {
        cancelled = true;
        Future<?> f = future;
        if (f != null) {
            f.cancel(true);
        }
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void post(final Runnable step) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    step.run();
                }
            }
        });
    }

    @Override
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        for (int attempt = 0; ; attempt++) {
            try {
                final File result = fetch();
                if (cancelled) {
                    break;
                }
                post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        callback.onSuccess(new ResponseInfo<T>((T) result));
                    }
                });
                return;
            } catch (final HttpException e) {
                fail(e);
                return;
            } catch (IOException e) {
                if (cancelled) {
                    break;
                }
                if (attempt >= retryCount) {
                    fail(new HttpException(e));
                    return;
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCancelled();
            }
        });
    }

    private void fail(final HttpException e) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e, e.getMessage());
            }
        });
    }

    /** Writes the body to the target, asking for the rest of a partial file when resuming. */
    private File fetch() throws IOException, HttpException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long have = autoResume && target.exists() ? target.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        this.connection = connection;
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new HttpException(code, connection.getResponseMessage());
            }
            boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long length = connection.getContentLengthLong();
            final long total = length < 0 ? -1 : length + (append ? have : 0);
            long current = append ? have : 0;
            long reported = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    // Progress goes out at most every 500 ms, a fixed interval, whereas xUtils 2's
                    // RequestCallBack paces onLoading by a rate it can set, 1000 ms by default.
                    if (System.currentTimeMillis() - reported > 500) {
                        reported = System.currentTimeMillis();
                        final long now = current;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoading(total, now, false);
                            }
                        });
                    }
                }
            }
            if (autoRename) {
                String disposition = connection.getHeaderField("Content-Disposition");
                Matcher m = disposition != null ? FILE_NAME.matcher(disposition) : null;
                if (m != null && m.find()) {
                    File renamed = new File(target.getParentFile(), new File(m.group(1)).getName());
                    if (target.renameTo(renamed)) {
                        return renamed;
                    }
                }
            }
            return target;
        } finally {
            connection.disconnect();
        }
    }
}
