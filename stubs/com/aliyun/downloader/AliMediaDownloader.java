// Stand-in for the Aliyun player SDK's media downloader (the SDK and its VOD cloud can't be had here).
// The cloud's play info is read from the address that the source's playAuth names: a JSON object of
// definition -> media URL, e.g. {"SD":"http://host/a_sd.mp4","HD":"http://host/a_hd.mp4"}, one track
// per definition in that order. The work runs on a thread of its own; listeners are called on the
// main thread, and none after stop.
package com.aliyun.downloader;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AliMediaDownloader {

    public interface OnPreparedListener {
        void onPrepared(MediaInfo mediaInfo);
    }

    public interface OnProgressListener {
        void onDownloadingProgress(int percent);

        void onProcessingProgress(int percent);
    }

    public interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private volatile OnPreparedListener mOnPreparedListener;
    private volatile OnProgressListener mOnProgressListener;
    private volatile OnErrorListener mOnErrorListener;
    private volatile OnCompletionListener mOnCompletionListener;
    private volatile String mSaveDir;
    private volatile VidAuth mSource;
    private volatile int mSelectedIndex = -1;
    private volatile String mFilePath;
    private volatile boolean mStopped;
    private volatile URLConnection mConnection;

    AliMediaDownloader() {
    }

    public void setSaveDir(String saveDir) {
        mSaveDir = saveDir;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Asks the cloud for the source's definitions and reports them through onPrepared.
     */
    public void prepare(final VidAuth source) {
        mSource = source;
        mStopped = false;
        new Thread(() -> {
            JSONObject playInfo;
            try {
                playInfo = readPlayInfo(source);
            } catch (Exception e) {
                fail(ErrorCode.ERROR_SERVER_VOD_UNKNOWN, "play info unavailable: " + e.getMessage());
                return;
            }
            List<TrackInfo> tracks = new ArrayList<>();
            Iterator<String> definitions = playInfo.keys();
            for (int i = 0; definitions.hasNext(); i++) {
                tracks.add(new TrackInfo(i, definitions.next()));
            }
            MediaInfo mediaInfo = new MediaInfo(tracks);
            post(() -> {
                OnPreparedListener listener = mOnPreparedListener;
                if (listener != null) {
                    listener.onPrepared(mediaInfo);
                }
            });
        }, "AliMediaDownloader-prepare").start();
    }

    public void selectItem(int index) {
        mSelectedIndex = index;
    }

    /**
     * The source (its playAuth) that start reads the play info with.
     */
    public void updateSource(VidAuth source) {
        mSource = source;
    }

    /**
     * Writes the selected item into the save dir, reporting percent done, then onCompletion.
     */
    public void start() {
        mStopped = false;
        final VidAuth source = mSource;
        final int index = mSelectedIndex;
        final String saveDir = mSaveDir;
        new Thread(() -> download(source, index, saveDir), "AliMediaDownloader").start();
    }

    private void download(VidAuth source, int index, String saveDir) {
        String definition = null;
        String url;
        try {
            JSONObject playInfo = readPlayInfo(source);
            Iterator<String> definitions = playInfo.keys();
            for (int i = 0; definitions.hasNext(); i++) {
                String name = definitions.next();
                if (i == index) {
                    definition = name;
                }
            }
            if (definition == null) {
                throw new IOException("no item " + index);
            }
            url = playInfo.getString(definition);
        } catch (Exception e) {
            fail(ErrorCode.ERROR_SERVER_VOD_UNKNOWN, "play info unavailable: " + e.getMessage());
            return;
        }

        InputStream in;
        long total;
        try {
            URLConnection connection = open(url);
            mConnection = connection;
            in = connection.getInputStream();
            total = connection.getContentLengthLong();
        } catch (IOException e) {
            if (!mStopped) {
                fail(ErrorCode.ERROR_NETWORK_UNKNOWN, "media unavailable: " + e.getMessage());
            }
            return;
        }

        File file = new File(saveDir, source.getVid() + "_" + definition + extensionOf(url));
        mFilePath = file.getAbsolutePath();
        OutputStream out;
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
        } catch (IOException e) {
            close(in);
            fail(ErrorCode.ERROR_UNKNOWN, "cannot write " + file + ": " + e.getMessage());
            return;
        }

        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int reported = -1;
            int n;
            while (!mStopped && (n = in.read(buffer)) != -1) {
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    fail(ErrorCode.ERROR_UNKNOWN, "cannot write " + file + ": " + e.getMessage());
                    return;
                }
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent > reported) {
                    reported = percent;
                    post(() -> {
                        OnProgressListener listener = mOnProgressListener;
                        if (listener != null) {
                            listener.onDownloadingProgress(percent);
                        }
                    });
                }
            }
            if (!mStopped && total > 0 && done < total) {
                throw new IOException("connection closed at " + done + " of " + total + " bytes");
            }
        } catch (IOException e) {
            if (!mStopped) {
                fail(ErrorCode.ERROR_NETWORK_UNKNOWN, "media unavailable: " + e.getMessage());
            }
            return;
        } finally {
            close(in);
            close(out);
        }
        if (!mStopped) {
            post(() -> {
                OnCompletionListener listener = mOnCompletionListener;
                if (listener != null) {
                    listener.onCompletion();
                }
            });
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void stop() {
        mStopped = true;
        URLConnection connection = mConnection;
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }

    public void release() {
        stop();
        mOnPreparedListener = null;
        mOnProgressListener = null;
        mOnErrorListener = null;
        mOnCompletionListener = null;
    }

    private void fail(ErrorCode code, String msg) {
        final ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setCode(code);
        errorInfo.setMsg(msg);
        VidAuth source = mSource;
        errorInfo.setExtra(source == null ? null : source.getVid());
        post(() -> {
            OnErrorListener listener = mOnErrorListener;
            if (listener != null) {
                listener.onError(errorInfo);
            }
        });
    }

    private void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mStopped) {
                callback.run();
            }
        });
    }

    private static JSONObject readPlayInfo(VidAuth source) throws Exception {
        if (source == null || source.getPlayAuth() == null) {
            throw new IOException("no source");
        }
        try (InputStream in = open(source.getPlayAuth()).getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            return new JSONObject(text.toString("UTF-8"));
        }
    }

    private static URLConnection open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + url);
            }
        }
        return connection;
    }

    private static String extensionOf(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : ".mp4";
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
