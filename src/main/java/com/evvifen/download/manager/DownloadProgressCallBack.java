/*
 * Handles the result of one segment url download for a video whose files are saved under fullPath,
 * keeping the in-memory queues of DownloadQueueManager and the database records of DbPresenter in
 * step. On success the video's segment count rises by one and the url leaves the pending set. Its
 * record is marked done on a worker thread. Then either the saved files are checked, if the count
 * reached the total, or the next pending url is started on the UI thread. On failure, HTTP 416
 * counts the segment as already done. Other failures clear every queue when neither Wi-Fi nor
 * Ethernet is connected, and otherwise mark the video FAIL. Outcomes go out as local broadcasts.
 */
package com.evvifen.download.manager;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvifen.download.Constant;
import com.evvifen.download.bean.DownInfo;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbContract;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.utils.CheckUtils;
import com.evvifen.download.utils.FileUtils;
import com.evvifen.download.utils.ThreadUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@Keep
public class DownloadProgressCallBack<T> extends RequestCallBack<T> {
    public static final String TAG = DownloadProgressCallBack.class.getSimpleName();
    private final String url;
    private final VideoInfo videoInfo;
    private final String fullPath;
    private final DbPresenter mDbPresenter;
    private DownInfo mDownInfo;

    public DownloadProgressCallBack(final VideoInfo videoInfo, final String url, final String fullPath, final DbContract.Presenter presenter) {
        this.videoInfo = videoInfo;
        this.url = url;
        this.fullPath = fullPath;
        // The presenter must be a DbPresenter, or the cast throws ClassCastException; its
        // applicationContext field is used for every manager, connectivity check and broadcast
        // below.
        this.mDbPresenter = (DbPresenter) presenter;
    }

    /**
     * Cancels only a handler that is not already cancelled, so a finished request's handler is
     * released without a second cancel.
     */
    private void cancelDownload(HttpHandler<File> handler) throws Exception {
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
    }

    /**
     * Puts this VideoInfo back into the video queue, drops its whole pending url set and its url
     * records, then saves state, size and both local paths. Any exception is swallowed, so the
     * success broadcast that follows is still sent.
     */
    private void deleteAllTsAndUpdate(String vid) {
        try {
            DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
            DownloadQueueManager.getInstance().dequeueAllDownInfoByID(vid);
            mDbPresenter.deleteUrlById(vid);
            mDbPresenter.updateVideo(videoInfo, "state", "size", "localFilePath", "localCover");
        } catch (Exception e) {
        }
    }

    /**
     * The database record goes first and outside the try, so a failing queue removal cannot leave
     * the record behind.
     */
    private void deleteOneTsRecord(String vid) {
        mDbPresenter.deleteUrl(url);
        try {
            DownloadQueueManager.getInstance().dequeueSingleDownInfoByURL(vid, url);
        } catch (Exception e) {
        }
    }

    /**
     * A PAUSING or FAIL video has its pending set dropped and nothing new is started. Otherwise
     * the in-memory queue is preferred, and the database refills it only when it is empty.
     */
    private void downloadNextTsIfExists(VideoInfo videoInfo) {
        try {
            if (videoInfo.getState().equals(Constant.VideoState.PAUSING.name()) ||
                    videoInfo.getState().equals(Constant.VideoState.FAIL.name())) {
                DownloadQueueManager.getInstance().dequeueAllDownInfoByID(videoInfo.getVid());
            } else {
                if (DownloadQueueManager.getInstance().getDownInfoSize(videoInfo.getVid()) > 0) {
                    String nextUrl = DownloadQueueManager.getInstance().getFirstDownInfoByVideoId(videoInfo.getVid());
                    DownloadManager.getInstance(mDbPresenter.applicationContext).downloadNextTs(videoInfo.getVid(), nextUrl, fullPath);
                } else {
                    getNextUrlFromDatabase(videoInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The failure path starts the next url with download() rather than downloadNextTs(), and it
     * takes no save path.
     */
    private void downloadNextTsWhenFailed() throws DbException {
        if (DownloadQueueManager.getInstance().getDownInfoSize(videoInfo.getVid()) > 0) {
            downloadNextTsWhenFailedFromQueue();
        } else {
            downloadNextTsWhenFailedFromDatabase();
        }
    }

    /**
     * Example: the database returns [a, b]; the pending set becomes {a, b} and a is requested. The
     * first url in the list's order is the one started, not the first in the set's sorted order.
     * With no undone urls left, the video is marked failed.
     */
    private void downloadNextTsWhenFailedFromDatabase() throws DbException {
        final List<String> urls = mDbPresenter.getUrlsUnDone(videoInfo.getVid());
        if (urls != null && urls.size() > 0) {
            DownloadQueueManager.getInstance().enqueueAllDownInfo(videoInfo.getVid(), urls);
            try {
                DownloadManager.getInstance(mDbPresenter.applicationContext).download(videoInfo.getVid(), urls.get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            sendFailureBroadcast(videoInfo);
        }
    }

    /**
     * Takes the first url in the sorted pending set, which is not removed here; onSuccess or
     * deleteOneTsRecord removes it later.
     */
    private void downloadNextTsWhenFailedFromQueue() {
        final String url = DownloadQueueManager.getInstance().getFirstDownInfoByVideoId(videoInfo.getVid());
        try {
            DownloadManager.getInstance(mDbPresenter.applicationContext).download(videoInfo.getVid(), url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the failed-path fallback, an empty result here starts nothing and sends no failure
     * broadcast.
     */
    private void getNextUrlFromDatabase(VideoInfo videoInfo) throws DbException {
        final List<String> nextUrls = mDbPresenter.getUrlsUnDone(videoInfo.getVid());
        if (nextUrls != null && nextUrls.size() > 0) {
            DownloadQueueManager.getInstance().enqueueAllDownInfo(videoInfo.getVid(), nextUrls);
            DownloadManager.getInstance(mDbPresenter.applicationContext).downloadNextTs(videoInfo.getVid(), nextUrls.get(0), fullPath);
        }
    }

    /**
     * On HTTP 416 the segment is already complete: its record is deleted, so it is not requested
     * again, and it counts as downloaded. The video is then verified if that was the last one, and
     * otherwise the next pending segment starts. Any exception ends in a failure broadcast.
     */
    private void judgeDuplicateFailed() {
        try {
            deleteOneTsRecord(videoInfo.getVid());
            // Example: size 9 of total 10 becomes 10, judgeSuccess is true and verification runs;
            // at 8 of 10 the next pending url starts instead.
            videoInfo.setSize(videoInfo.getSize() + 1);
            DownloadQueueManager.getInstance().updateDownloadedCount(videoInfo.getVid(), videoInfo.getSize());
            mDbPresenter.updateVideo(videoInfo, "size");
            if (judgeSuccess(videoInfo)) {
                // Verification lists files, runs database queries and can fetch the cover over the
                // network, so it runs off the calling thread.
                ThreadUtils.runOnSubThread(new Runnable() {
                    @Override
                    public void run() {
                        verifyAndSendBroadcast(videoInfo.getVid());
                    }
                });
            } else {
                downloadNextTsWhenFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureBroadcast(videoInfo);
        }
    }

    /**
     * Without Wi-Fi or Ethernet, the video and pending-url queues are emptied for every video, not
     * just this one, and no state change or broadcast is made.
     */
    private void judgeOtherFail() throws Exception {
        if (!CheckUtils.isWifiOrEthernetConnected(mDbPresenter.applicationContext)) {
            DownloadQueueManager.getInstance().dequeueAllVideo();
            DownloadQueueManager.getInstance().dequeueAllDownInfo();
        } else {
            sendFailureBroadcast(videoInfo);
        }
    }

    /**
     * A total of 0 means the segment count is not known yet, so the video never counts as
     * complete. Example: total 10 with size 10 or 11 gives true.
     */
    private boolean judgeSuccess(VideoInfo videoInfo) throws DbException {
        return videoInfo.getTotalFileSize() != 0 &&
                videoInfo.getSize() >= videoInfo.getTotalFileSize();
    }

    /**
     * The FAIL state is written to memory and the database before the broadcast. A database error
     * is logged, and the broadcast is still sent.
     */
    private void sendFailureBroadcast(VideoInfo videoInfo) {
        try {
            videoInfo.setState(Constant.VideoState.FAIL.name());
            mDbPresenter.updateVideoState(videoInfo.getVid(), Constant.VideoState.FAIL.name());
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Intent intent = new Intent();
        intent.setAction("download_handler_fail_cast_action");
        intent.putExtra("data", videoInfo);
        intent.putExtra("time", System.currentTimeMillis());
        // sendBroadcastSync delivers to the registered receivers before it returns, unlike the
        // asynchronous success and verify broadcasts.
        LocalBroadcastManager.getInstance(mDbPresenter.applicationContext).sendBroadcastSync(intent);
    }

    @WorkerThread
    private void sendSuccessBroadcast(VideoInfo videoInfo) {
        Intent intent = new Intent();
        intent.setAction("download_handler_success_cast_action");
        intent.putExtra("vid", videoInfo.getVid());
        LocalBroadcastManager.getInstance(mDbPresenter.applicationContext).sendBroadcast(intent);
    }

    @WorkerThread
    private void sendVerifyBroadcast(String vid, String url) {
        // Carries the folder and the first missing url, so a receiver can restart the missing
        // segments for this video.
        Intent intent = new Intent();
        intent.putExtra("full_path", fullPath);
        intent.putExtra("url", url);
        intent.putExtra("vid", vid);
        intent.setAction("action_verify_video");
        LocalBroadcastManager.getInstance(mDbPresenter.applicationContext).sendBroadcast(intent);
    }

    /**
     * Example: size 10 with 2 files missing sets size 8, the pending set becomes those 2 urls and
     * a verify broadcast names the first. With none missing the video becomes DONE, and its local
     * path and cover are filled in. A cover or path error is only logged, and the video still
     * finishes as DONE with a success broadcast.
     */
    @WorkerThread
    private void verifyAndSendBroadcast(String vid) {
        final ArrayList<String> urls = verifyLocalFiles();
        if (urls != null) {
            videoInfo.setSize(videoInfo.getSize() - urls.size());
            mDbPresenter.updateVideo(videoInfo, "state", "size");
            DownloadQueueManager.getInstance().updateDownloadedCount(vid, videoInfo.getSize());
            DownloadQueueManager.getInstance().enqueueAllDownInfo(vid, urls);
            sendVerifyBroadcast(vid, urls.get(0));
        } else {
            videoInfo.setState(Constant.VideoState.DONE.name());
            try {
                VideoLocalParser parser = new VideoLocalParser(mDbPresenter.applicationContext);
                String localPath = parser.getLocalPath(videoInfo);
                if (!TextUtils.isEmpty(localPath)) {
                    videoInfo.setLocalFilePath(localPath);
                }
                if (!TextUtils.isEmpty(videoInfo.getCover())) {
                    // The cover is saved under the video's cover folder with the part of its url
                    // after the last '/'. The fetch runs synchronously on this worker thread.
                    String name = videoInfo.getCover().substring(videoInfo.getCover().lastIndexOf("/") + 1);
                    String localCover = DownloadManager.getInstance(mDbPresenter.applicationContext).getCoverSavePath(videoInfo.getVid()) + name;
                    FileUtils.getFileFromRemote(localCover, videoInfo.getCover());
                    videoInfo.setLocalCoverPath(localCover);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleteAllTsAndUpdate(vid);
            sendSuccessBroadcast(videoInfo);
        }
    }

    /**
     * A url counts as present when its part after the last '/' matches a file name in fullPath.
     * For example, .../seg3.ts is present if seg3.ts exists there. Missing .m3u8 urls are dropped
     * and never reported. Returns null when nothing is missing or there are no url records;
     * otherwise it returns the missing urls in database order.
     */
    private ArrayList<String> verifyLocalFiles() {
        //验证本地文件
        final File[] savedFiles = new File(fullPath).listFiles();
        final HashSet<String> fileNames = new HashSet<>();
        for (File file : savedFiles) {
            fileNames.add(file.getName());
        }
        final ArrayList<String> allUrls = mDbPresenter.getUrlLinks(videoInfo.getVid());
        if (allUrls != null) {
            Iterator<String> iterator = allUrls.iterator();
            while (iterator.hasNext()) {
                String url = iterator.next();
                final String[] split = url.split("/");
                if (fileNames.contains(split[split.length - 1])) {
                    iterator.remove();
                } else {
                    if (url.endsWith(".m3u8")) {
                        iterator.remove();
                    }
                }
            }
            if (allUrls.size() > 0) {
                return allUrls;
            }
        }

        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    /**
     * The handler is cancelled first in both outcomes. Any exception while handling the failure
     * ends in the FAIL state and a failure broadcast.
     */
    @Override
    public void onFailure(HttpException e, String msg) {
        try {
            if (mDownInfo != null) {
                cancelDownload(mDownInfo.getHandler());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            if (416 == e.getExceptionCode()) {
                judgeDuplicateFailed();
            } else {
                judgeOtherFail();
            }
        } catch (Exception ex) {
            sendFailureBroadcast(videoInfo);
        }
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading) {
        super.onLoading(total, current, isUploading);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The count is raised and checked on the calling thread, and the url leaves the pending set
     * before the worker runs. A next-url lookup from the queue therefore cannot return this url
     * again. success is captured beforehand, so later count changes do not affect this outcome.
     */
    @Override
    public void onSuccess(ResponseInfo<T> responseInfo) {
        try {
            if (mDownInfo != null) {
                cancelDownload(mDownInfo.getHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (videoInfo != null) {
                videoInfo.setState(Constant.VideoState.DLING.name());
                videoInfo.setSize(videoInfo.getSize() + 1);
                DownloadQueueManager.getInstance().updateDownloadedCount(videoInfo.getVid(), videoInfo.getSize());
                final boolean success = judgeSuccess(videoInfo);
                DownloadQueueManager.getInstance().dequeueSingleDownInfoByURL(videoInfo.getVid(), url);
                ThreadUtils.runOnSubThread(new Runnable() {
                    @Override
                    public void run() {
                        mDbPresenter.updateUrlState(url, 1);
                        if (success) {
                            verifyAndSendBroadcast(videoInfo.getVid());
                        } else {
                            mDbPresenter.updateVideo(videoInfo, "state", "size");
                            // The next download is started from the UI thread after the size is
                            // saved.
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadNextTsIfExists(videoInfo);
                                }
                            });
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendFailureBroadcast(videoInfo);
        }
    }

    /**
     * Needed before a callback fires for its handler to be cancelled; while mDownInfo is null the
     * cancel step is skipped.
     */
    public void setInfo(DownInfo info) {
        this.mDownInfo = info;
    }
}
