/*
 * Runs plain HTTP file downloads through a shared xUtils HttpUtils client and keeps one DownInfo
 * per started request, so requests can be cancelled by video id. download prepares the vid's save
 * directory, and downloadNextTs then fetches one URL into it, with progress handled by a
 * DownloadProgressCallBack bound to the queued VideoInfo. saveDownInfo records a video's URL list
 * in the database and queue once. pauseDownload cancels the video's requests and marks it PAUSING.
 * The path getters build storage locations that the Aliyun manager also uses.
 */
package com.evvifen.download.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.evvifen.download.Constant;
import com.evvifen.download.bean.DownInfo;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbContract;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.utils.CheckUtils;
import com.evvifen.download.utils.FileUtils;
import com.evvifen.download.utils.StorageUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadManager {

    private static final String TAG = "DownloadManager";
    private static final int REQUEST_RETRY_COUNT = 3;
    /**
     * 180 * 1000 ms is three minutes, used as both the connection timeout and the socket timeout.
     */
    private static final int TIME_OUT = 180 * 1000;
    private static final int MAX_DOWNLOAD_THREAD = 10;
    private final HttpUtils mHttp;
    private static DownloadManager downloadManager;
    /**
     * Holds started requests in memory only. addNewDownload appends to it, and removeTask cancels
     * and drops entries that match.
     */
    private List<DownInfo> downInfoList;
    private final Context applicationContext;
    private final DbContract.Presenter mDbPresenter;

    private DownloadManager(Context context) {
        applicationContext = context;
        if (downInfoList == null) {
            downInfoList = new ArrayList<>();
        }
        mDbPresenter = new DbPresenter(context);
        mHttp = new HttpUtils();
        // Up to 10 concurrent requests and 3 retries apply to every download made through this
        // shared client.
        mHttp.configRequestThreadPoolSize(MAX_DOWNLOAD_THREAD);
        mHttp.configRequestRetryCount(REQUEST_RETRY_COUNT);
        mHttp.configTimeout(TIME_OUT);
        mHttp.configSoTimeout(TIME_OUT);
    }

    public static DownloadManager getInstance(Context context) {
        if (downloadManager == null) {
            synchronized (DownloadManager.class) {
                if (downloadManager == null) {
                    downloadManager = new DownloadManager(context);
                }
            }
        }
        return downloadManager;
    }

    /**
     * The DownInfo goes to the callback before the request starts, so progress callbacks can reach
     * it. The vid and handler are filled in only after download returns. target is a full file
     * path.
     */
    private void addNewDownload(String url, String target, boolean autoResume, VideoInfo videoInfo, DownloadProgressCallBack<File> callback) throws Exception {
        DownInfo downInfo = new DownInfo();
        callback.setInfo(downInfo);
        HttpHandler<File> downloadHandler = mHttp.download(url, target, false, autoResume, callback);
        downInfo.setVideoId(videoInfo.getVid());
        downInfo.setHandler(downloadHandler);
        downInfoList.add(downInfo);
    }

    private void createNoMediaFile(String savePath) {
        try {
            File saveDir = new File(savePath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // savePath is joined directly to the name, so it must end with a separator for
            // .nomedia to land inside the directory. The empty .nomedia file tells Android's media
            // scanner to skip the folder. Failures are only printed.
            File noMedia = new File(savePath + ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /***
     * 开始下载，先创建保存目录及 .nomedia 文件
     * @param url  下载地址
     **/
    public void download(String videoId, String url) throws Exception {
        String savePath = null;
        try {
            savePath = getSavePath(videoId);
            // A null save path stops the download. An exception while preparing the directory is
            // only printed, and the download still goes ahead.
            if (savePath == null) return;
            createNoMediaFile(savePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadNextTs(videoId, url, savePath);

    }

    /**
     * 下载下一个文件
     *
     * @param url 要下载的文件地址
     */
    synchronized void downloadNextTs(String videoId, String url, String savePath) {
        //从队列中获取视频信息
        VideoInfo videoInfo = DownloadQueueManager.getInstance().getVideoInfoByID(videoId);
        // With no network, a queued video is marked FAIL with a no-connection reason in both the
        // queue and the database, and nothing starts. A vid that is not in the queue is skipped
        // without notice.
        if (!CheckUtils.isNetworkConnected(applicationContext)) {
            if (videoInfo != null) {
                videoInfo.setState(Constant.VideoState.FAIL.name());
                videoInfo.setFailReason("无网络连接！");
                DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
                mDbPresenter.updateVideo(videoInfo, "state", "failReason");
            }
            return;
        }

        if (videoInfo != null) {
            try {
                DownloadProgressCallBack<File> downloadProgressCallBack = new DownloadProgressCallBack<File>(videoInfo, url, savePath, mDbPresenter);
                boolean autoResume = false;
                if (url.endsWith(".ts")) {
                    autoResume = true;
                }
                autoResume = !autoResume;
                // The target name is the URL text after its last slash, added to savePath:
                // ".../seg/0001.ts" is saved as savePath + "0001.ts".
                addNewDownload(url, savePath + url.substring(url.lastIndexOf("/") + 1), autoResume, videoInfo, downloadProgressCallBack);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取封面的保存目录
    public String getCoverSavePath(String fid) {
        // Each path getter joins the external storage root with the app's save root and passes
        // that, with the video id, to a FileUtils helper.
        String saveRootPath = StorageUtil.getSaveRootPath(applicationContext);
        return FileUtils.getDynamicCoverPathByVideoId(Environment.getExternalStorageDirectory() + saveRootPath, fid);
    }

    //获取视频的总目录
    public String getDlVideoDir(String fid) {
        String saveRootPath = StorageUtil.getSaveRootPath(applicationContext);
        return FileUtils.getDlVideoDir(Environment.getExternalStorageDirectory() + saveRootPath, fid);
    }

    //获取视频保存的路径
    public String getSavePath(String videoId) {
        String saveRootPath = StorageUtil.getSaveRootPath(applicationContext);
        return FileUtils.getDynamicPathByVideoId(Environment.getExternalStorageDirectory() + saveRootPath, videoId);
    }


    /**
     * 暂停下载
     */
    public void pauseDownload(VideoInfo videoinfo) throws Exception {
        // Requests are cancelled even for finished videos; DONE only skips the state change. Queue
        // and database writes both run on the caller's thread here.
        removeTask(videoinfo.getVid());
        if (!Constant.VideoState.DONE.name().equals(videoinfo.getState())) {
            DownloadQueueManager.getInstance().updateVideoState(videoinfo.getVid(), Constant.VideoState.PAUSING.name());
            mDbPresenter.updateVideoState(videoinfo.getVid(), Constant.VideoState.PAUSING.name());
        }
    }


    /**
     * 取消并移除指定视频的下载任务
     */
    public void removeTask(String videoid) {
        if (TextUtils.isEmpty(videoid)) {
            return;
        }
        try {
            if (downInfoList == null || downInfoList.isEmpty()) {
                return;
            }
            Iterator<DownInfo> iterator = downInfoList.iterator();
            while (iterator.hasNext()) {
                DownInfo downInfo = iterator.next();
                // Every entry for the vid is cancelled and removed, since downloadNextTs can add
                // several. Removal goes through the iterator so the list can change during the
                // loop.
                if (downInfo.getVideoId().equals(videoid)) {
                    HttpHandler<File> httpHandler = downInfo.getHandler();
                    if (httpHandler != null && !httpHandler.isCancelled()) {
                        httpHandler.cancel();
                    }
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 保存下载信息
     **/
    public void saveDownInfo(final List<String> urls, final VideoInfo videoInfo) throws Exception {
        int urlCount = urls.size();
        List<DownInfo> downInfos = new ArrayList<>();
        String videoID = videoInfo.getVid();
        // Runs only when the database has no URLs for the vid yet, so calling it again for the
        // same video adds nothing. An empty urls list writes nothing.
        if (mDbPresenter.getUrlCount(videoInfo.getVid()) == 0) {
            for (int i = 0; i < urlCount; i++) {
                DownInfo down = new DownInfo();
                down.setUrl(urls.get(i));
                down.setVideoId(videoID);
                downInfos.add(down);
            }
            if (downInfos.size() > 0) {
                mDbPresenter.saveOrUpdateAll(downInfos);
                DownloadQueueManager.getInstance().enqueueAllDownInfo(videoID, urls);
            }
        }
    }

}
