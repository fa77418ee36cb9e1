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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import hls.Hls;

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
    private final Map<TXVodDownloadMediaInfo, Hls.Download> mTasks = new ConcurrentHashMap<>();
    private final Map<VideoDownloadListener, TXVodDownloadMediaInfo> mListeners = new ConcurrentHashMap<>();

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
        final Hls.Download task = new Hls.Download();
        Hls.Download running = mTasks.put(info, task);
        if (running != null) {
            running.stop();
        }
        info.setDownloadState(EVENT_START);
        event(EVENT_START, info, task);
        new Thread(() -> download(info, task), "VideoDownloadCenter").start();
    }

    public void stopDownload(TXVodDownloadMediaInfo info) {
        Hls.Download task = mTasks.remove(info);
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
        Hls.Download task = mTasks.remove(info);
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

    private void download(TXVodDownloadMediaInfo info, Hls.Download task) {
        TXVodDownloadDataSource source = info.getDataSource();
        try {
            String playlistUrl = variant(source.getFileId(), source.getQuality());
            File playlist = task.run(playlistUrl, Hls.playlist(playlistUrl), dir(info), "", "index.m3u8", (done, count) -> {
                info.setProgress(done / (float) count);
                info.setDownloadState(EVENT_PROGRESS);
                event(EVENT_PROGRESS, info, task);
            });
            if (playlist == null) {
                return;
            }
            info.setPlayPath(playlist.getAbsolutePath());
            if (mTasks.remove(info, task)) {
                info.setProgress(1f);
                info.setDownloadState(EVENT_FINISH);
                event(EVENT_FINISH, info, task);
            }
        } catch (IOException e) {
            if (!task.isStopped()) {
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
    private void event(final int event, final TXVodDownloadMediaInfo info, final Hls.Download task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Map.Entry<VideoDownloadListener, TXVodDownloadMediaInfo> entry : mListeners.entrySet()) {
                if (entry.getValue() == info && (task == null || !task.isStopped())) {
                    entry.getKey().onDownloadEvent(event, info);
                }
            }
        });
    }

    private void error(final TXVodDownloadMediaInfo info, final String msg, final Hls.Download task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Map.Entry<VideoDownloadListener, TXVodDownloadMediaInfo> entry : mListeners.entrySet()) {
                if (entry.getValue() == info && !task.isStopped()) {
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
        List<Hls.Variant> variants = Hls.variants(fileId, Hls.playlist(fileId));
        List<Integer> heights = new ArrayList<>();
        for (Hls.Variant variant : variants) {
            if (variant.attributes == null || variant.height() == quality) {
                return variant.url;
            }
            heights.add(variant.height());
        }
        throw new IOException("no quality " + quality + " in " + fileId + ", only " + heights);
    }
}
