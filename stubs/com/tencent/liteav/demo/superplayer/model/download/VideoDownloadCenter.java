// Stand-in for the Tencent super player's download center (the SDK and its VOD cloud can't be had
// here). A file id has no cloud behind it here: it names an HLS playlist (http(s) URL or file), as for
// the player stand-in. The quality id picks the master playlist's variant of that many lines
// (RESOLUTION=WxH); a media playlist is its only quality. Its segments and a playlist naming them
// are written under the temporary directory (the app's cache directory on Android), progress being
// the share of segments written. Downloads are kept in this process per app id, file id, quality id
// and user name. Each runs on a thread of its own; listeners are called on the main thread.
package com.tencent.liteav.demo.superplayer.model.download;

import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoDownloadCenter {

    public interface OnMediaInfoFetchListener {
        void onReady(TXVodDownloadMediaInfo info);
    }

    private static final int EVENT_START = 1;
    private static final int EVENT_PROGRESS = 2;
    private static final int EVENT_STOP = 3;
    private static final int EVENT_FINISH = 4;
    private static final int ERROR_DOWNLOAD = -1;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=\\d+x(\\d+)");

    private static final VideoDownloadCenter sInstance = new VideoDownloadCenter();

    private final Map<String, TXVodDownloadMediaInfo> mDownloads = new ConcurrentHashMap<>();
    private final Map<TXVodDownloadMediaInfo, Task> mTasks = new ConcurrentHashMap<>();
    private final Map<VideoDownloadListener, TXVodDownloadMediaInfo> mListeners = new ConcurrentHashMap<>();

    /**
     * One run of a download; stop ends it.
     */
    private static class Task {
        volatile boolean stopped;
        volatile HttpURLConnection connection;

        void stop() {
            stopped = true;
            if (connection != null) {
                connection.disconnect();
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
     * Stops the download, forgets it and deletes its files; false when it was not kept.
     */
    public boolean deleteDownloadMediaInfo(TXVodDownloadMediaInfo info) {
        Task task = mTasks.remove(info);
        if (task != null) {
            task.stop();
        }
        mListeners.values().removeIf(registered -> registered == info);
        File[] files = dir(info).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir(info).delete();
        return mDownloads.remove(key(info), info);
    }

    private void download(TXVodDownloadMediaInfo info, Task task) {
        TXVodDownloadDataSource source = info.getDataSource();
        try {
            String playlistUrl = variant(source.getFileId(), source.getQuality());
            List<String> lines = readPlaylist(playlistUrl);
            int count = 0;
            for (String line : lines) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    count++;
                }
            }
            File dir = dir(info);
            dir.mkdirs();
            StringBuilder local = new StringBuilder();
            int done = 0;
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) {
                    local.append(line).append('\n');
                    continue;
                }
                String url = resolve(playlistUrl, line);
                String name = done + extensionOf(url);
                copy(url, new File(dir, name), task);
                if (task.stopped) {
                    return;
                }
                local.append(name).append('\n');
                done++;
                info.setProgress(done / (float) count);
                info.setDownloadState(EVENT_PROGRESS);
                event(EVENT_PROGRESS, info, task);
            }
            File playlist = new File(dir, "index.m3u8");
            try (OutputStream out = new FileOutputStream(playlist)) {
                out.write(local.toString().getBytes(StandardCharsets.UTF_8));
            }
            info.setPlayPath(playlist.getAbsolutePath());
            if (mTasks.remove(info, task)) {
                info.setProgress(1f);
                info.setDownloadState(EVENT_FINISH);
                event(EVENT_FINISH, info, task);
            }
        } catch (IOException e) {
            if (!task.stopped) {
                // A failed download is left stopped, so that it can be resumed.
                mTasks.remove(info, task);
                info.setDownloadState(EVENT_STOP);
                error(info, e.getMessage(), task);
            }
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

    private static File dir(TXVodDownloadMediaInfo info) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "txvod"), key(info).replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private static String key(TXVodDownloadMediaInfo info) {
        TXVodDownloadDataSource source = info.getDataSource();
        return key(source.getAppId(), source.getFileId(), source.getQuality(), info.getUserName());
    }

    private static String key(int appId, String fileId, int qualityId, String userName) {
        return appId + "/" + fileId + "/" + qualityId + "/" + userName;
    }

    /**
     * The playlist of the variant of fileId's master playlist that has quality lines, or fileId itself
     * when it is a media playlist.
     */
    private static String variant(String fileId, int quality) throws IOException {
        if (fileId == null) {
            throw new IOException("no file id");
        }
        List<String> lines = readPlaylist(fileId);
        List<String> heights = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF:")) {
                Matcher resolution = RESOLUTION.matcher(lines.get(i));
                String height = resolution.find() ? resolution.group(1) : "";
                heights.add(height);
                for (i++; i < lines.size(); i++) {
                    if (!lines.get(i).isEmpty() && !lines.get(i).startsWith("#")) {
                        if (height.equals(String.valueOf(quality))) {
                            return resolve(fileId, lines.get(i));
                        }
                        break;
                    }
                }
            }
        }
        if (heights.isEmpty()) {
            return fileId;
        }
        throw new IOException("no quality " + quality + " in " + fileId + ", only " + heights);
    }

    private static void copy(String url, File file, Task task) throws IOException {
        InputStream in;
        if (isHttp(url)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            task.connection = connection;
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while (!task.stopped && (n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static List<String> readPlaylist(String url) throws IOException {
        InputStream in;
        if (isHttp(url)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + url);
        }
        return lines;
    }

    private static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static String resolve(String base, String ref) {
        if (isHttp(base) || base.startsWith("file:")) {
            return URI.create(base).resolve(ref).toString();
        }
        if (ref.contains("://") || ref.startsWith("/")) {
            return ref;
        }
        return new File(new File(base).getParentFile(), ref).getPath();
    }

    private static String extensionOf(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : ".ts";
    }
}
