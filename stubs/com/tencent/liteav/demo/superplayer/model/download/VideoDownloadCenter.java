// Stand-in for the Tencent super player's download center (the SDK and its VOD cloud can't be had
// here). The cloud's play info is read from the address that the pSign names: a JSON object of
// quality id -> media URL, e.g. {"540":"http://host/a_540.mp4","1080":"http://host/a_1080.mp4"}.
// Downloads are kept in this process per app id, file id, quality id and user name, and written under
// the temporary directory (the app's cache directory on Android). Each runs on a thread of its own;
// listeners are called on the main thread.
package com.tencent.liteav.demo.superplayer.model.download;

import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoDownloadCenter {

    public interface OnMediaInfoFetchListener {
        void onReady(TXVodDownloadMediaInfo info);
    }

    private static final int EVENT_START = 1;
    private static final int EVENT_PROGRESS = 2;
    private static final int EVENT_STOP = 3;
    private static final int EVENT_FINISH = 4;
    private static final int ERROR_DOWNLOAD = -1;

    private static final VideoDownloadCenter sInstance = new VideoDownloadCenter();

    private final Map<String, TXVodDownloadMediaInfo> mDownloads = new ConcurrentHashMap<>();
    private final Map<TXVodDownloadMediaInfo, Task> mTasks = new ConcurrentHashMap<>();
    private final Map<VideoDownloadListener, TXVodDownloadMediaInfo> mListeners = new ConcurrentHashMap<>();

    /**
     * One run of a download; stop ends it.
     */
    private static class Task {
        volatile boolean stopped;
        volatile URLConnection connection;

        void stop() {
            stopped = true;
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    public static VideoDownloadCenter getInstance() {
        return sInstance;
    }

    /**
     * Answers the download kept for these keys, or null when there is none.
     */
    public void getDownloadMediaInfo(int appId, String fileId, int qualityId, String userName, OnMediaInfoFetchListener listener) {
        listener.onReady(mDownloads.get(key(appId, fileId, qualityId, userName)));
    }

    public TXVodDownloadMediaInfo startDownload(VideoDownloadModel model) {
        SuperPlayerModel playerModel = model.getPlayerModel();
        TXVodDownloadMediaInfo info = new TXVodDownloadMediaInfo(new TXVodDownloadDataSource(playerModel.appId,
                playerModel.videoId.fileId, playerModel.videoId.pSign, model.getQualityId()), model.getUserName());
        TXVodDownloadMediaInfo kept = mDownloads.putIfAbsent(key(info), info);
        if (kept != null) {
            info = kept;
        }
        resumeDownload(info);
        return info;
    }

    public void registerDownloadListener(TXVodDownloadMediaInfo info, VideoDownloadListener listener) {
        mListeners.put(listener, info);
    }

    public void unRegisterDownloadListener(VideoDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts the download again from the beginning; a finished one only reports that it is finished.
     */
    public void resumeDownload(final TXVodDownloadMediaInfo info) {
        if (info.getDownloadState() == EVENT_FINISH) {
            event(EVENT_FINISH, info, null);
            return;
        }
        final Task task = new Task();
        Task running = mTasks.put(info, task);
        if (running != null) {
            running.stop();
        }
        info.setDownloadState(EVENT_START);
        event(EVENT_START, info, task);
        new Thread(() -> download(info, task), "VideoDownloadCenter").start();
    }

    public void stopDownload(TXVodDownloadMediaInfo info) {
        Task task = mTasks.remove(info);
        if (task != null) {
            task.stop();
        }
        if (info.getDownloadState() != EVENT_FINISH) {
            info.setDownloadState(EVENT_STOP);
            event(EVENT_STOP, info, null);
        }
    }

    /**
     * Stops the download, forgets it and deletes its file; false when it was not kept.
     */
    public boolean deleteDownloadMediaInfo(TXVodDownloadMediaInfo info) {
        Task task = mTasks.remove(info);
        if (task != null) {
            task.stop();
        }
        mListeners.values().removeIf(registered -> registered == info);
        if (info.getPlayPath() != null) {
            new File(info.getPlayPath()).delete();
        }
        return mDownloads.remove(key(info), info);
    }

    private void download(TXVodDownloadMediaInfo info, Task task) {
        TXVodDownloadDataSource source = info.getDataSource();
        InputStream in = null;
        OutputStream out = null;
        try {
            String url = readPlayInfo(source.getPSign()).optString(String.valueOf(source.getQuality()), null);
            if (url == null) {
                throw new IOException("no quality " + source.getQuality() + " for " + source.getFileId());
            }
            URLConnection connection = open(url);
            task.connection = connection;
            in = connection.getInputStream();
            long total = connection.getContentLengthLong();

            File dir = new File(System.getProperty("java.io.tmpdir"), "txvod");
            dir.mkdirs();
            File file = new File(dir, source.getAppId() + "_" + source.getFileId() + "_" + source.getQuality() + "_"
                    + info.getUserName() + extensionOf(url));
            info.setPlayPath(file.getAbsolutePath());
            out = new FileOutputStream(file);

            byte[] buffer = new byte[8192];
            long done = 0;
            int reported = -1;
            int n;
            while (!task.stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent > reported) {
                    reported = percent;
                    info.setProgress(percent / 100f);
                    info.setDownloadState(EVENT_PROGRESS);
                    event(EVENT_PROGRESS, info, task);
                }
            }
            if (!task.stopped && total > 0 && done < total) {
                throw new IOException("connection closed at " + done + " of " + total + " bytes");
            }
            if (!task.stopped) {
                mTasks.remove(info, task);
                info.setProgress(1f);
                info.setDownloadState(EVENT_FINISH);
                event(EVENT_FINISH, info, task);
            }
        } catch (Exception e) {
            if (!task.stopped) {
                // A failed download is left stopped, so that it can be resumed.
                mTasks.remove(info, task);
                info.setDownloadState(EVENT_STOP);
                error(info, e.getMessage(), task);
            }
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Calls the listeners registered for info on the main thread, unless task has been stopped by then.
     */
    private void event(final int event, final TXVodDownloadMediaInfo info, final Task task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Map.Entry<VideoDownloadListener, TXVodDownloadMediaInfo> entry : mListeners.entrySet()) {
                if (entry.getValue() == info && (task == null || !task.stopped)) {
                    entry.getKey().onDownloadEvent(event, info);
                }
            }
        });
    }

    private void error(final TXVodDownloadMediaInfo info, final String msg, final Task task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Map.Entry<VideoDownloadListener, TXVodDownloadMediaInfo> entry : mListeners.entrySet()) {
                if (entry.getValue() == info && !task.stopped) {
                    entry.getKey().onDownloadError(info, ERROR_DOWNLOAD, msg);
                }
            }
        });
    }

    private static String key(TXVodDownloadMediaInfo info) {
        TXVodDownloadDataSource source = info.getDataSource();
        return key(source.getAppId(), source.getFileId(), source.getQuality(), info.getUserName());
    }

    private static String key(int appId, String fileId, int qualityId, String userName) {
        return appId + "/" + fileId + "/" + qualityId + "/" + userName;
    }

    private static JSONObject readPlayInfo(String address) throws Exception {
        if (address == null) {
            throw new IOException("no pSign");
        }
        try (InputStream in = open(address).getInputStream()) {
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
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
