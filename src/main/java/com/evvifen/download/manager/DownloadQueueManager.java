/*
 * Keeps a process-wide, in-memory registry keyed by video id. One map holds each VideoInfo, and
 * the other holds the sorted set of that video's still-pending segment urls. Download callbacks
 * remove urls as they finish and read the first remaining one to continue, while the state queries
 * filter the video map by state name. Both maps are ConcurrentSkipListMaps, so iteration runs in
 * key order and null keys are rejected. Compound reads and updates synchronize on the shared lock.
 * Update methods change the stored VideoInfo objects in place, and these are the same instances
 * callers enqueued.
 */
package com.evvifen.download.manager;

import android.text.TextUtils;

import com.evvifen.download.Constant;
import com.evvifen.download.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

public class DownloadQueueManager {
    /**
     * Created lazily with double-checked locking on the class object.
     */
    private static DownloadQueueManager mInstance;
    /**
     * Each TreeSet keeps a video's pending urls sorted, so first() is the smallest string; the set
     * itself is not thread-safe, which is why first() and remove() run under lock.
     */
    private final ConcurrentSkipListMap<String, TreeSet<String>> mDownloadInfoQueue;
    private final ConcurrentSkipListMap<String, VideoInfo> mVideoInfoQueue;
    /**
     * Compound reads and updates of queued VideoInfo objects, and taking the first url of or
     * removing one from a pending set, synchronize on this object.
     */
    private static final byte[] lock = new byte[0];

    private DownloadQueueManager() {
        mDownloadInfoQueue = new ConcurrentSkipListMap<>();
        mVideoInfoQueue = new ConcurrentSkipListMap<>();
    }

    public static DownloadQueueManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloadQueueManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadQueueManager();
                }
            }
        }
        return mInstance;
    }

    private void put(String id, VideoInfo vif) {
        mVideoInfoQueue.put(id, vif);
    }

    void dequeueAllDownInfo() {
        mDownloadInfoQueue.clear();
    }

    public void dequeueAllDownInfoByID(String videoId) {
        if (!TextUtils.isEmpty(videoId)) {
            mDownloadInfoQueue.remove(videoId);
        }
    }

    void dequeueAllVideo() {
        mVideoInfoQueue.clear();
    }

    /**
     * A video with no pending set, or an empty id or url, is a no-op.
     */
    void dequeueSingleDownInfoByURL(String videoId, String url) {
        synchronized (lock) {
            if (!TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(url)) {
                final TreeSet<String> urls = mDownloadInfoQueue.get(videoId);
                if (urls != null) {
                    urls.remove(url);
                }
            }
        }
    }

    public void dequeueSingleVideo(String id) {
        if (id != null)
            mVideoInfoQueue.remove(id);
    }

    /**
     * Replaces any existing set with a new one; duplicate urls collapse, a null list changes
     * nothing, and a null videoId makes the map throw.
     */
    void enqueueAllDownInfo(String videoId, List<String> urls) {
        if (urls != null) {
            final TreeSet<String> tmp = new TreeSet<>();
            tmp.addAll(urls);
            if (mDownloadInfoQueue.containsKey(videoId)) {
                mDownloadInfoQueue.remove(videoId);
            }
            mDownloadInfoQueue.put(videoId, tmp);
        }
    }

    /**
     * A later VideoInfo with the same vid overwrites the earlier entry.
     */
    public void enqueueAllVideo(List<VideoInfo> vifs) {
        if (vifs != null) {
            int size = vifs.size();
            for (int i = 0; i < size; i++) {
                VideoInfo vif = vifs.get(i);
                put(vif.getVid(), vif);
            }
        }
    }

    void enqueueVideo(VideoInfo videoInfo) {
        if (videoInfo != null)
            put(videoInfo.getVid(), videoInfo);
    }

    /**
     * Reads without the lock and returns 0 for an unknown video.
     */
    int getDownInfoSize(String videoId) {
        final TreeSet<String> urls = mDownloadInfoQueue.get(videoId);
        return urls != null ? urls.size() : 0;
    }

    /**
     * Example: a pending set {"b.ts", "a.ts"} yields "a.ts". An empty set makes first() throw
     * NoSuchElementException, which is caught and logged, and null is returned.
     */
    String getFirstDownInfoByVideoId(String videoId) {
        if (videoId != null) {
            try {
                synchronized (lock) {
                    final TreeSet<String> allUrlsWithAVideo = mDownloadInfoQueue.get(videoId);
                    return allUrlsWithAVideo != null ? allUrlsWithAVideo.first() : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the entry with the smallest video id, not the one queued earliest.
     */
    VideoInfo getFirstVideoFromQueue() {
        final Map.Entry<String, VideoInfo> entry = mVideoInfoQueue.firstEntry();
        if (entry != null) {
            return entry.getValue();
        }
        return null;
    }

    /**
     * Only WAITING videos with an insert date strictly before now qualify. Example: A at 100 and B
     * at 50 gives B; on equal dates the one earlier in key order is kept.
     */
    VideoInfo getFirstVideoInWaiting() {
        synchronized (lock) {
            VideoInfo earliest = null;
            final Set<Map.Entry<String, VideoInfo>> entries = mVideoInfoQueue.entrySet();
            long earliestDate = System.currentTimeMillis();
            for (Map.Entry<String, VideoInfo> entry : entries) {
                final VideoInfo videoInfo = entry.getValue();
                if (videoInfo.getState().equals(Constant.VideoState.WAITING.name())) {
                    final long insertDate = videoInfo.getInsertDate();
                    if (earliestDate > insertDate) {
                        earliest = videoInfo;
                        earliestDate = insertDate;
                    }
                }
            }
            return earliest;
        }
    }

    public int getInDownloadingCount() {
        synchronized (lock) {
            int i = 0;
            final Set<Map.Entry<String, VideoInfo>> entries = mVideoInfoQueue.entrySet();
            for (Map.Entry<String, VideoInfo> entry : entries) {
                final VideoInfo inDownloadingVideo = entry.getValue();
                if (inDownloadingVideo.getState().equals(Constant.VideoState.DLING.name())) {
                    i++;
                }
            }
            return i;
        }
    }

    boolean getVideoContainsInQueue(String videoId) {
        synchronized (lock) {
            return mVideoInfoQueue.containsKey(videoId);
        }
    }

    /**
     * Synchronizes on this instance, not on lock, so it does not exclude the lock-guarded methods.
     */
    public synchronized VideoInfo getVideoInfoByID(String videoId) {
        if (!TextUtils.isEmpty(videoId))
            return mVideoInfoQueue.get(videoId);
        return null;
    }

    /**
     * 根据{@link com.evvifen.download.Constant.VideoState}查找
     */
    public List<VideoInfo> getVideoInfoByState(String state) {
        synchronized (lock) {
            final Set<Map.Entry<String, VideoInfo>> entries = mVideoInfoQueue.entrySet();
            if (entries.size() > 0) {
                final List<VideoInfo> matching = new ArrayList<>();
                for (Map.Entry<String, VideoInfo> entry : entries) {
                    final VideoInfo videoInfo = entry.getValue();
                    if (videoInfo.getState().equals(state)) {
                        matching.add(videoInfo);
                    }
                }
                return matching;
            }
            return null;
        }
    }

    /**
     * Returns the live map, so changes made through it bypass lock and are seen by every method
     * here.
     */
    public ConcurrentSkipListMap<String, VideoInfo> getVideoInfoQueue() {
        return mVideoInfoQueue;
    }

    public List<VideoInfo> getVideosDownloadingAndWaiting() {
        synchronized (lock) {
            final List<VideoInfo> tmp = new ArrayList<>();
            final Set<Map.Entry<String, VideoInfo>> entries = mVideoInfoQueue.entrySet();
            for (Map.Entry<String, VideoInfo> entry : entries) {
                if (entry.getValue().getState().equals(Constant.VideoState.DLING.name())
                        || entry.getValue().getState().equals(Constant.VideoState.WAITING.name())) {
                    tmp.add(entry.getValue());
                }
            }
            return tmp;
        }
    }

    public List<VideoInfo> getVideosInDownloading() {
        synchronized (lock) {
            final List<VideoInfo> tmp = new ArrayList<>();
            final Set<Map.Entry<String, VideoInfo>> entries = mVideoInfoQueue.entrySet();
            for (Map.Entry<String, VideoInfo> entry : entries) {
                if (entry.getValue().getState().equals(Constant.VideoState.DLING.name())) {
                    tmp.add(entry.getValue());
                }
            }
            return tmp;
        }
    }

    public List<VideoInfo> getVideosPausedAndFailed() {
        synchronized (lock) {
            final List<VideoInfo> tmp = new ArrayList<>();
            final Set<Map.Entry<String, VideoInfo>> entries = mVideoInfoQueue.entrySet();
            for (Map.Entry<String, VideoInfo> entry : entries) {
                if (entry.getValue().getState().equals(Constant.VideoState.PAUSING.name())
                        || entry.getValue().getState().equals(Constant.VideoState.FAIL.name())) {
                    tmp.add(entry.getValue());
                }
            }
            return tmp;
        }
    }

    /**
     * Stops at the first DLING video found; an empty map gives false.
     */
    public boolean hasVideoDownloading() {
        synchronized (lock) {
            final Set<Map.Entry<String, VideoInfo>> entries = mVideoInfoQueue.entrySet();
            boolean has = false;
            for (Map.Entry<String, VideoInfo> entry : entries) {
                has = entry.getValue().getState().equals(Constant.VideoState.DLING.name());
                if (has) break;
            }
            return has;
        }
    }

    /**
     * Like the other update methods, it changes only a video already in the queue and does nothing
     * for an unknown id.
     */
    void updateDownloadedCount(String videoId, int count) {
        synchronized (lock) {
            final VideoInfo videoInfo = mVideoInfoQueue.get(videoId);
            if (videoInfo != null) {
                videoInfo.setSize(count);
            }
        }
    }

    void updateNeedDownloadTotalSize(String videoId, int totalSize) {
        synchronized (lock) {
            final VideoInfo videoInfo = mVideoInfoQueue.get(videoId);
            if (videoInfo != null) {
                videoInfo.setTotalFileSize(totalSize);
            }
        }
    }

    void updateVideoInsertDate(String videoId, long insertDate) {
        synchronized (lock) {
            final VideoInfo videoInfo = mVideoInfoQueue.get(videoId);
            if (videoInfo != null) {
                videoInfo.setInsertDate(insertDate);
            }
        }
    }

    public void updateVideoState(String videoId, String state) {
        synchronized (lock) {
            final VideoInfo videoInfo = mVideoInfoQueue.get(videoId);
            if (videoInfo != null) {
                videoInfo.setState(state);
            }
        }
    }

    public void updateVideoStateAndCount(String videoId, String state, int count) {
        synchronized (lock) {
            final VideoInfo videoInfo = mVideoInfoQueue.get(videoId);
            if (videoInfo != null) {
                videoInfo.setState(state);
                videoInfo.setSize(count);
            }
        }
    }

    void updateVideoStateAndInsertDate(String videoId, String state, long date) {
        synchronized (lock) {
            final VideoInfo videoInfo = mVideoInfoQueue.get(videoId);
            if (videoInfo != null) {
                videoInfo.setState(state);
                videoInfo.setInsertDate(date);
            }
        }
    }
}
