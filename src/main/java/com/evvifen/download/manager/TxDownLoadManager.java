/*
 * Drives VideoDownloadCenter downloads for VideoInfo records and keeps the database, the
 * DownloadQueueManager and local broadcasts in step with them. downloadVideoWithVod,
 * releaseDownloader and removeDownloader each map the dispatch value to a quality id. Each then
 * looks up any existing media info through VideoDownloadCenter and acts inside the onReady
 * callback. A TxVideoDownloadListener registered per download turns progress, pause, completion
 * and error callbacks into VideoInfo state changes, database column updates and broadcasts.
 * pauseDownload sets the queue state, then stops the downloader, then saves the paused state on a
 * worker thread.
 */
package com.evvifen.download.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aliyun.player.source.VidAuth;
import com.evvifen.download.Constant;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbContract;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.utils.FileUtils;
import com.evvifen.download.utils.ThreadUtils;
import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.liteav.demo.superplayer.SuperPlayerVideoId;
import com.tencent.liteav.demo.superplayer.model.download.VideoDownloadCenter;
import com.tencent.liteav.demo.superplayer.model.download.VideoDownloadModel;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

public class TxDownLoadManager {

    private static final String TAG = "authMa:";
    private static TxDownLoadManager mInstance;
    private final Context mContext;
    /**
     * Created once in the constructor and shared by every listener and by pauseDownload for
     * database writes.
     */
    private DbContract.Presenter mDbPresenter;

    private TxDownLoadManager(Context context) {
        mContext = context;
        mDbPresenter = new DbPresenter(context);
    }

    /**
     * 单例
     */
    public static TxDownLoadManager getInstance(Context context) {
        // Creates the single instance on the first call; later calls return it and ignore their
        // context, so the first context passed is kept for broadcasts and DownloadManager lookups.
        if (mInstance == null) {
            synchronized (AliDownLoadManager.class) {
                if (mInstance == null) {
                    mInstance = new TxDownLoadManager(context);
                }
            }
        }
        return mInstance;
    }

    public void downloadVideoWithVod(VideoInfo videoInfo, VidAuth vidAuth) {
        Log.d(TAG, "============downloadVideoWithVod");
        // All four of videoInfo, vidAuth, its vid and its play auth must be present; otherwise
        // only an error is logged and no download starts.
        if (videoInfo != null && vidAuth != null && !TextUtils.isEmpty(vidAuth.getVid()) && !TextUtils.isEmpty(vidAuth.getPlayAuth())) {

            SuperPlayerModel superPlayerModel = new SuperPlayerModel();
            // The app id, plus a file id and pSign taken from the vid and play auth, describe the
            // source the downloader fetches.
            superPlayerModel.appId = videoInfo.getAppId();

            SuperPlayerVideoId videoId = new SuperPlayerVideoId();
            videoId.fileId = vidAuth.getVid();
            videoId.pSign = vidAuth.getPlayAuth();
            superPlayerModel.videoId = videoId;

            // The match ignores case, so "hd" or "HD" gives 1080 and anything else gives 540;
            // releaseDownloader and removeDownloader use the same mapping, so their lookups find
            // the same record.
            int qualityId = videoInfo.getDispatch().toUpperCase().equals("HD") ? 1080 : 540;
            //1、先获取下载信息
            VideoDownloadCenter.getInstance().getDownloadMediaInfo(Constant.txAppId, videoInfo.getAliVideoId(), qualityId, videoInfo.getLid(), new VideoDownloadCenter.OnMediaInfoFetchListener() {
                @Override
                public void onReady(TXVodDownloadMediaInfo info) {
                    // A null info means no record exists for this app id, video id, quality and
                    // lesson id. A new model is then started with the lesson id as user name, and
                    // the info returned by startDownload is the one the listener is bound to.
                    if (info == null) {
                        //2、info==null，说明还没有下载过，则先初始化下载信息
                        VideoDownloadModel model = new VideoDownloadModel();
                        model.setQualityId(qualityId);
                        model.setPlayerModel(superPlayerModel);
                        model.setUserName(videoInfo.getLid());
                        info = VideoDownloadCenter.getInstance().startDownload(model);
                        //3、开始下载
                        VideoDownloadCenter.getInstance().registerDownloadListener(info, new TxVideoDownloadListener(superPlayerModel, qualityId, videoInfo));

                    } else {
                        int downloadState = info.getDownloadState();
                        // States 4, 2 and 3 all register a fresh listener and resume; any other
                        // existing state leaves the download untouched and adds no listener.
                        if (downloadState == 4) {
                            VideoDownloadCenter.getInstance().registerDownloadListener(info, new TxVideoDownloadListener(superPlayerModel, qualityId, videoInfo));
                            VideoDownloadCenter.getInstance().resumeDownload(info);
                        } else if (downloadState == 2 || downloadState == 3) {
                            VideoDownloadCenter.getInstance().registerDownloadListener(info, new TxVideoDownloadListener(superPlayerModel, qualityId, videoInfo));
                            VideoDownloadCenter.getInstance().resumeDownload(info);
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, "downloadVideoWithVod 方法，AUTH相关参数缺失");
        }
    }

    /**
     * One listener per started or resumed download; it updates its own VideoInfo and unregisters
     * itself after an error or event 4.
     */
    class TxVideoDownloadListener implements com.tencent.liteav.demo.superplayer.model.download.VideoDownloadListener {

        private final SuperPlayerModel mSuperPlayerModel;
        private final int mQualityId;
        /**
         * Each callback mutates this object (state, size, fail reason, paths) and then writes only
         * the named columns to the database.
         */
        private VideoInfo videoInfo;

        TxVideoDownloadListener(SuperPlayerModel superPlayerModel, int qualityId, VideoInfo videoInfo) {
            this.mSuperPlayerModel = superPlayerModel;
            this.mQualityId = qualityId;
            this.videoInfo = videoInfo;
        }

        @Override
        public void onDownloadError(TXVodDownloadMediaInfo info, int errorCode, String extraMsg) {
            // Marks the video FAIL with the downloader's message and passes it to
            // DownloadQueueManager.enqueueVideo. It writes state and failReason synchronously on
            // the callback thread, stops listening and broadcasts the fail action.
            Log.e(TAG, "==========onError回调: " + errorCode + "  " + extraMsg);
            videoInfo.setState(Constant.VideoState.FAIL.name());
            videoInfo.setFailReason(extraMsg);
            DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
            // 更新到数据库
            String[] columns = {"state", "failReason"};
            mDbPresenter.updateVideo(videoInfo, columns);
            //取消监听
            VideoDownloadCenter.getInstance().unRegisterDownloadListener(this);
            //错误进度通知
            Intent intent = new Intent();
            intent.setAction("download_handler_fail_cast_action");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        }

        @Override
        public void onDownloadEvent(int event, TXVodDownloadMediaInfo info) {
            // Events 1 and 2 report progress; if getProgress returns 0.456, size becomes 45
            // because the int cast truncates. The queue is updated at once, while the size and
            // state write is posted to a worker thread.
            if (event == 1 || event == 2) {
                int progress = (int) (info.getProgress() * 100);
                videoInfo.setSize(progress);
                videoInfo.setState(Constant.VideoState.DLING.name());

                DownloadQueueManager.getInstance().updateVideoStateAndCount(videoInfo.getVid(), videoInfo.getState(), videoInfo.getSize());
                ThreadUtils.runOnSubThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] columns = {"size", "state"};
                        mDbPresenter.updateVideo(videoInfo, columns);
                    }
                });

            } else if (event == 3) {
                // Event 3 only changes the in-memory state; nothing is queued, saved or broadcast
                // here.
                videoInfo.setState(Constant.VideoState.PAUSING.name());

            } else if (event == 4) {
                Log.d(TAG, "==========onCompletion回调");
                videoInfo.setState(Constant.VideoState.DONE.name());
                videoInfo.setLocalFilePath(info.getPlayPath());
                // The cover fetch and database write run on a worker thread, while the listener is
                // unregistered right after posting, so unregistering does not wait for them.
                ThreadUtils.runOnSubThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(videoInfo.getCover())) {
                                // The file name is the text after the last '/', so ".../img/a.jpg"
                                // gives "a.jpg"; it is appended to the cover save path with no
                                // separator added.
                                String fileName = videoInfo.getCover().substring(videoInfo.getCover().lastIndexOf("/") + 1);
                                String coverSavePath = DownloadManager.getInstance(mContext).getCoverSavePath(videoInfo.getVid());
                                String fullName = coverSavePath + fileName;
                                FileUtils.getFileFromRemote(fullName, videoInfo.getCover());
                                videoInfo.setLocalCoverPath(fullName);
                            }
                        } catch (Exception e) {
                            // A failed cover fetch is only printed, so the queue release, database
                            // write and success broadcast below still happen, with localCoverPath
                            // left as it was.
                            e.printStackTrace();
                        }
                        /* 下载完成后，从队列中释放 */
                        DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
                        // 更新到数据库
                        String[] columns = {"state", "size", "localFilePath", "localCover"};
                        mDbPresenter.updateVideo(videoInfo, columns);
                        //成功进度通知
                        Intent intent = new Intent();
                        intent.setAction("download_handler_success_cast_action");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                });
                //取消监听
                VideoDownloadCenter.getInstance().unRegisterDownloadListener(this);
            }
        }
    }

    //暂停下载
    public void pauseDownload(VideoInfo videoInfo) {
        //判断是否已下载完成
        if (Constant.VideoState.DONE.name().equals(videoInfo.getState())) {
            //已下载完成，则无需获取video.info进行验证是否处于等待下载队列中
            return;
        }
        //把下载队列中的video状态更改为暂停中
        DownloadQueueManager.getInstance().updateVideoState(videoInfo.getVid(), Constant.VideoState.PAUSING.name());
        // The queue state is set and the downloader stopped synchronously, so a quick resume is not
        // stopped afterwards. Saving PAUSING to the database happens on a worker thread. DONE
        // videos have already returned above.
        //释放下载器
        releaseDownloader(videoInfo);
        ThreadUtils.runOnSubThread(new Runnable() {
            @Override
            public void run() {
                mDbPresenter.updateVideoState(videoInfo.getVid(), Constant.VideoState.PAUSING.name());
            }
        });
    }

    //根据video.info，释放下载器
    public void releaseDownloader(VideoInfo videoInfo) {
        // Uses the same Constant.txAppId key as downloadVideoWithVod, so it finds the record that
        // method started.
        int qualityId = 540;
        if (videoInfo.getDispatch().toUpperCase().equals("HD")) {
            qualityId = 1080;
        }
        //1、先获取下载信息
        VideoDownloadCenter.getInstance().getDownloadMediaInfo(Constant.txAppId, videoInfo.getAliVideoId(), qualityId, videoInfo.getLid(), new VideoDownloadCenter.OnMediaInfoFetchListener() {
            @Override
            public void onReady(TXVodDownloadMediaInfo info) {
                // No record means nothing was started for this key, so there is nothing to stop.
                if (info == null) {
                    return;
                }
                int downloadState = info.getDownloadState();
                //未下载完成时停止下载
                if (downloadState != 4) {
                    Log.d(TAG, "停止下载 课时Id：" + videoInfo.getLid());
                    VideoDownloadCenter.getInstance().stopDownload(info);
                }
            }
        });
    }

    //根据video.info，删除下载信息
    public void removeDownloader(VideoInfo videoInfo) {
        // This lookup is keyed by the video's own app id, not Constant.txAppId. No record means
        // nothing is deleted, and the result of the deletion is only logged.
        int qualityId = 540;
        if (videoInfo.getDispatch().toUpperCase().equals("HD")) {
            qualityId = 1080;
        }
        //1、先获取下载信息
        VideoDownloadCenter.getInstance().getDownloadMediaInfo(videoInfo.getAppId(), videoInfo.getAliVideoId(), qualityId, videoInfo.getLid(), new VideoDownloadCenter.OnMediaInfoFetchListener() {
            @Override
            public void onReady(TXVodDownloadMediaInfo info) {
                if (info != null) {
                    boolean result = VideoDownloadCenter.getInstance().deleteDownloadMediaInfo(info);
                    Log.d(TAG, "删除 课时Id：" + videoInfo.getLid() + " 成功？=" + result);
                }

            }
        });
    }


}
