/*
 * Runs per-video downloads through the Aliyun media downloader and mirrors their state into the
 * in-memory download queue and the database. downloadVideoWithVod finds or creates one downloader
 * per video id in mDownloaderMap, then setListener prepares it with the VidAuth and registers
 * callbacks. When preparation finishes, a track is chosen and the download started. Progress
 * stores the percent and DLING state. Error or completion sets FAIL or DONE, saves the fields,
 * releases the downloader and sends a local broadcast. Releasing removes the map entry, so the
 * next download of that id starts with a new downloader.
 */
package com.evvifen.download.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.evvifen.download.Constant;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbContract;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.utils.FileUtils;
import com.evvifen.download.utils.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 阿里云官方sdk的视频下载管理者类
 */

public class AliDownLoadManager {

    private static final String  TAG = "AliDlManager";
    private static AliDownLoadManager mInstance = null;
    /**
     * One downloader per video id. Entries are added only in downloadVideoWithVod and removed only
     * by releaseDownloader, which pauseDownload and the error and completion callbacks call.
     */
    private LinkedHashMap<String, AliMediaDownloader> mDownloaderMap = new LinkedHashMap<>();
    private final Context mContext;
    private DbContract.Presenter mDbPresenter;

    private AliDownLoadManager(Context context) {
        mContext = context;
        mDbPresenter = new DbPresenter(context);
    }

    /**
     * Lazy singleton: the Context given on the first call is kept, and later calls ignore their
     * argument.
     */
    public static AliDownLoadManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AliDownLoadManager.class) {
                if (mInstance == null) {
                    mInstance = new AliDownLoadManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts preparing with the vid, play auth and region from vidAuth, then registers the
     * callbacks that carry the rest of the flow. Each callback captures videoInfo and changes it
     * in place, so the caller's object shows the latest state.
     */
    private void setListener(final VideoInfo videoInfo, final VidAuth vidAuth,final AliMediaDownloader aliMediaDownloader){
        Log.d(TAG,"===========setListener，videoId="+vidAuth.getVid());
        Log.d(TAG,"===========setListener，playAuth="+vidAuth.getPlayAuth());
        Log.d(TAG,"===========setListener，region="+vidAuth.getRegion());

        aliMediaDownloader.prepare(vidAuth);

        aliMediaDownloader.setOnPreparedListener(new AliMediaDownloader.OnPreparedListener() {
            @Override
            public void onPrepared(MediaInfo mediaInfo) {

                // Any exception while selecting or starting is only logged, and the video's state
                // is left unchanged.
                try {
                    List<TrackInfo> trackInfoList = mediaInfo.getTrackInfos();
                    // With no tracks, nothing is selected or started and no state is set, so the
                    // video stays as it was.
                    if (trackInfoList == null || trackInfoList.size() == 0) {
                        return;
                    }

                    Log.d(TAG, "==========onPrepared回调，TrackInfoList.size()=" + trackInfoList.size());


                    // With two or more tracks, the second track is the default. The loop then
                    // overrides it with the first track whose VOD definition equals the video's
                    // dispatch in upper case: dispatch "ab" matches a track reporting "AB". With a
                    // single track, that track is used.
                    if (trackInfoList.size() >= 2) {
                        aliMediaDownloader.selectItem(trackInfoList.get(1).getIndex());
                        for (TrackInfo trackInfo : trackInfoList) {
                            Log.d(TAG, "==========onPrepared回调，trackInfo.getVodDefinition()=" + trackInfo.getVodDefinition());
                            if (!TextUtils.isEmpty(videoInfo.getDispatch()) && videoInfo.getDispatch().toUpperCase().equals(trackInfo.getVodDefinition())) {
                                aliMediaDownloader.selectItem(trackInfo.getIndex());
                                break;
                            }
                        }
                    } else {
                        aliMediaDownloader.selectItem(trackInfoList.get(0).getIndex());
                    }

                    aliMediaDownloader.updateSource(vidAuth);
                    aliMediaDownloader.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "==========onPrepared回调" + e.getMessage());
                }
            }
        });

        aliMediaDownloader.setOnProgressListener(new AliMediaDownloader.OnProgressListener() {
            @Override
            public void onDownloadingProgress(final int percent) {
                Log.d(TAG, "==========onDownloadingProgress回调，fid=" + videoInfo.getVid() + ", progress=" + percent);
                // size holds the progress percent here, not a byte count. The queue is updated on
                // the callback thread, while the database write of size and state runs on a
                // background thread.
                videoInfo.setSize(percent);
                videoInfo.setState(Constant.VideoState.DLING.name());
                DownloadQueueManager.getInstance().updateVideoStateAndCount(videoInfo.getVid(), videoInfo.getState(), videoInfo.getSize());
                ThreadUtils.runOnSubThread(new Runnable() {
                    @Override
                    public void run() {
                        mDbPresenter.updateVideo(videoInfo,"size",
                                "state");
                    }
                });
            }

            @Override
            public void onProcessingProgress(int progress) {

            }
        });

        aliMediaDownloader.setOnErrorListener(new AliMediaDownloader.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.e(TAG, "==========onError回调: " + errorInfo.getCode() + "  " + errorInfo.getMsg());
                // Failure is set on the object, passed back to enqueueVideo and saved with its
                // reason on the callback thread, all before the downloader is released.
                videoInfo.setState(Constant.VideoState.FAIL.name());
                videoInfo.setFailReason(errorInfo.getMsg());
                DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
                mDbPresenter.updateVideo(videoInfo,"state", "failReason");
                releaseDownloader(videoInfo.getVid());
                //下载失败，发送广播
                Intent intent = new Intent();
                // The failure broadcast carries no extras, so receivers cannot tell which video
                // failed.
                intent.setAction("download_handler_fail_cast_action");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });

        aliMediaDownloader.setOnCompletionListener(new AliMediaDownloader.OnCompletionListener() {
            @Override
            public void onCompletion() {
                Log.d(TAG, "==========onCompletion回调");
                // DONE and the file path are set before the background task starts. That task
                // fetches the cover, then saves and broadcasts, so the success broadcast goes out
                // only after the database write.
                videoInfo.setState(Constant.VideoState.DONE.name());
                videoInfo.setLocalFilePath(aliMediaDownloader.getFilePath());
                //将封面网络地址转为本地路径
                ThreadUtils.runOnSubThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(videoInfo.getCover())) {
                                // The cover file name is the URL text after its last slash: a
                                // cover ending "/a/b.jpg" is saved as b.jpg in the vid's cover
                                // directory. If the fetch throws, localCoverPath stays unset, but
                                // the state is still saved and broadcast.
                                String coverName = videoInfo.getCover().substring(videoInfo.getCover().lastIndexOf("/") + 1);
                                String coverSavePath = DownloadManager.getInstance(mContext).getCoverSavePath(videoInfo.getVid());
                                String localCoverPath = coverSavePath + coverName;
                                FileUtils.getFileFromRemote(localCoverPath, videoInfo.getCover());
                                videoInfo.setLocalCoverPath(localCoverPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        //将下载完成的信息保存到数据库中
                        DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
                        mDbPresenter.updateVideo(videoInfo,"state", "size","localFilePath", "localCover");

                        //下载完成，发送广播
                        final Intent intent = new Intent();
                        intent.setAction("download_handler_success_cast_action");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                });


                // Runs right after the background task is scheduled, so the downloader may be
                // stopped and released while the cover fetch and database write are still pending.
                // The file path was read above, before this point.
                releaseDownloader(videoInfo.getVid());
            }
        });

    }

    //阿里云下载视频
    public synchronized void downloadVideoWithVod(VideoInfo videoInfo, VidAuth vidAuth) {
        Log.d(TAG, "============downloadVideoWithVod");
        // Both the vid and the play auth must be non-empty; otherwise the call only logs and
        // returns.
        if (videoInfo == null || vidAuth == null || TextUtils.isEmpty(vidAuth.getVid()) || TextUtils.isEmpty(vidAuth.getPlayAuth())) {
            Log.e(TAG, "downloadVideoWithVod 方法，AUTH相关参数缺失");
            return;
        }
        String dlVideoSaveDir = DownloadManager.getInstance(mContext).getSavePath(videoInfo.getVid());
        // A downloader already mapped for this vid is reused, and its save directory is not set
        // again. A new downloader gets the vid's save path.
        AliMediaDownloader aliMediaDownloader = mDownloaderMap.get(videoInfo.getVid());
        if (aliMediaDownloader == null) {
            aliMediaDownloader = AliDownloaderFactory.create(mContext);
            aliMediaDownloader.setSaveDir(dlVideoSaveDir);
            mDownloaderMap.put(videoInfo.getVid(), aliMediaDownloader);
        }

        // prepare and all listeners run again on every call, including for a reused downloader.
        setListener(videoInfo,vidAuth,aliMediaDownloader);

    }

    public void pauseDownload(final VideoInfo videoInfo) {
        // Finished videos are left as they are. The downloader is released at once, so a quick
        // resume gets a fresh one; the database write runs off the caller's thread.
        if (!Constant.VideoState.DONE.name().equals(videoInfo.getState())) {
            DownloadQueueManager.getInstance().updateVideoState(videoInfo.getVid(), Constant.VideoState.PAUSING.name());
            releaseDownloader(videoInfo.getVid());
            ThreadUtils.runOnSubThread(new Runnable() {
                @Override
                public void run() {
                    mDbPresenter.updateVideoState(videoInfo.getVid(), Constant.VideoState.PAUSING.name());
                }
            });
        }
    }

    /**
     * Stop comes before release, and the key is removed so a later download of the same vid
     * creates a fresh downloader. The map is used from several threads, so this and
     * downloadVideoWithVod hold the manager's lock.
     */
    public synchronized void releaseDownloader(String fid) {
        // An unknown fid does nothing, so a second release of the same vid, from pause and then a
        // callback, has no effect.
        if (mDownloaderMap != null && mDownloaderMap.containsKey(fid)) {
            AliMediaDownloader aliMediaDownloader = mDownloaderMap.get(fid);
            if (aliMediaDownloader != null) {
                aliMediaDownloader.stop();
                aliMediaDownloader.release();
            }
            mDownloaderMap.remove(fid);
        }
    }
}
