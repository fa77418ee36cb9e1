/*
 * Runs as an Android service that starts, queues, pauses, resumes and deletes video downloads
 * while keeping the number of running tasks under a limit read from preferences. Requests arrive
 * through MyBinder or through the broadcast receivers registered in onCreate; starting or resuming
 * a task goes through download, which checks network, free space and free slots, then hands the
 * task to one of three download managers chosen by player type, or marks it WAITING. Task state is
 * held twice, in the in-memory DownloadQueueManager and in the database through mDbPresenter, and
 * the steps here update both. When a task fails, finishes, is stopped or deleted,
 * downloadInWaiting starts the next waiting one. Once nothing is waiting or running, it releases
 * the wake and Wi-Fi locks that keepAlive took.
 */
package com.evvifen.download.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aliyun.player.source.VidAuth;
import com.evvifen.download.Constant;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbContract;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.utils.CheckUtils;
import com.evvifen.download.utils.FileUtils;
import com.evvifen.download.utils.SharedPreferenceUtil;
import com.evvifen.download.utils.StorageUtil;
import com.evvifen.download.utils.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 控制下载、暂停的后台服务
 */
public class DownloadService extends Service {
    public static final String ACTION_DOWNLOAD_FROM_PLAYER_VIDEO = "action_download_from_player_video"; //播放器里下载
    private static final String TAG = "DownloadService";
    /**
     * 外部设置使用的
     */
    public static final String ACTION_STOP_FROM_SETTING = "action_stop_from_setting";
    /**
     * 主页面使用
     */
    public static final String ACTION_STOP_FROM_MAIN_TAB = "action_stop_from_main_tab";
    /**
     * 点击下载完成或下载失败弹框的按钮
     */
    public static final String ACTION_CLICK_NOTIFICATION_BUTTON = "action_click_notification_button";
    public static final String KEY_RUNNING_BACKGROUND_FROM_MAINTAB = "key_running_background_from_maintab";

    private static final String KEY_CHAPTER_COURSE_ID_OF_MSG = "key_chapter_course_id"; //消息map的课程id
    private static final String KEY_CHAPTER_ID_OF_MSG = "key_chapter_id"; //消息map的章节id
    private static final String KEY_CHAPTER_NAME_OF_MSG = "key_chapter_name"; //消息map的章节名
    private static final String KEY_CHAPTER_COURSE_NAME_OF_MSG = "key_chapter_course_name"; //消息map的课程名
    private static final String KEY_CHAPTER_STATE_OF_MSG = "key_chapter_state"; //消息map的状态
    private static final String KEY_COURSE_TYPE_OF_MSG = "key_course_type"; //消息map的课程类型
    private static final String KEY_PROGRESS_OF_MSG = "key_progress"; //消息map的进度


    private static final String NOTIFICATION_CHANNEL_ID = "download_service"; //消息通知id

    private static final int UPDATE_NOTIFICATION_MSG = 48;
    private static final int SHOW_NOTIFICATION_MSG = 41;
    private static final int CHANGE_NOTIFICATION_STATE_MSG = 40;

    public static final String ACTION_START_M3U8 = "action_start_m3u8";
    public static final String ACTION_VERIFY_VIDEO = "action_verify_video";

    /**
     * Created in onCreate and returned by onBind; the receivers also call it, so it has to exist
     * before the first broadcast arrives, and it is set to null in onDestroy.
     */
    private MyBinder mBinder;
    private StorageMountReceiver mStorageReceiver;
    private DownloadServiceReceiver mDownloadServiceReceiver;
    private NotifyButtonReceiver mNotifyButtonReceiver;
    private DbContract.Presenter mDbPresenter;
    /**
     * Created lazily by keepWifiAlive; released when nothing is waiting or downloading, by
     * stopAllDownloading and in onDestroy.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Only read and written through MyBinder; nothing else in the service consults it.
     */
    private boolean isBackgroundRun = false;
    private LocalReceiver mLocalReceiver;
    private NotificationManager mNotificationManager;
    private String moduleId;

    /**
     * 添加到等待队列
     *
     * @param vid
     * @param videoInfo
     */
    private void addToWaiting(String vid, VideoInfo videoInfo) {
        // When videoInfo is null the record is loaded from the database by vid, so that vid must
        // exist there; the task is then marked WAITING in memory and persisted with only its state
        // column.
        VideoInfo v = null;
        if (videoInfo == null) {
            v = mDbPresenter.getVideoById(vid);
        } else {
            v = videoInfo;
        }

        v.setState(Constant.VideoState.WAITING.name());

        DownloadQueueManager.getInstance().enqueueVideo(v);
        mDbPresenter.updateVideo(v, "state");
    }

    /**
     * 开始下载，正在下载的任务数已满时加入等待队列
     *
     * @param vid
     * @param videoInfo
     */
    private synchronized void download(String vid, VideoInfo videoInfo) {
        Log.d(TAG, "=============download");
        // Each early failure below marks the task FAIL with a reason, keeps it in the in-memory
        // queue, saves state and reason, and calls downloadInWaiting so the next waiting task gets
        // the slot.
        if (!CheckUtils.isNetworkConnected(getApplicationContext())) {
            Log.d(TAG, "=============download 无网络连接！");
            videoInfo.setState(Constant.VideoState.FAIL.name());
            videoInfo.setFailReason("无网络连接！");
            DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
            mDbPresenter.updateVideo(videoInfo, "state", "failReason");
            downloadInWaiting();
            return;
        }

        // The available size divided by 1024, less a margin of 1024, must exceed the video size;
        // e.g. 2,097,152 available gives 2048 - 1024 = 1024, so any video size of 1024 or more
        // fails here.
        if ((StorageUtil.getAvailableExternalMemorySize() / 1024 - 1024) <= videoInfo.getVideoSize()) {
            Log.d(TAG, "=============download 存储空间不足！");
            videoInfo.setState(Constant.VideoState.FAIL.name());
            videoInfo.setFailReason("存储空间不足！");
            DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
            mDbPresenter.updateVideo(videoInfo, "state", "failReason");
            downloadInWaiting();
            return;
        }

        // With a limit of 2 and two tasks already counted as downloading, a third call lands in
        // this branch and becomes WAITING instead of starting.
        int sumDownloadings = DownloadQueueManager.getInstance().getInDownloadingCount();
        int configCount = SharedPreferenceUtil.getInstance(getApplicationContext()).getDownloadingLimit();
        if (sumDownloadings >= configCount) {
            Log.d(TAG, "=============download  正在下载的任务数已满，加入等待队列");
            // An already queued task only has its state changed, in memory and in the database;
            // otherwise addToWaiting queues it.
            if (!DownloadQueueManager.getInstance().getVideoContainsInQueue(vid)) {
                addToWaiting(vid, videoInfo);
            } else {
                DownloadQueueManager.getInstance().updateVideoState(vid, Constant.VideoState.WAITING.name());
                mDbPresenter.updateVideoState(vid, Constant.VideoState.WAITING.name());
            }
        } else {
            try {
                if (!DownloadQueueManager.getInstance().getVideoContainsInQueue(vid)) {
                    DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
                }

                DownloadQueueManager.getInstance().updateVideoState(vid, Constant.VideoState.DLING.name()); //考虑并发问题，队列里已有对象，需要更新队列里的状态
                // The passed object is set to DLING as well, because it may be a different
                // instance from the queued one, and saveOrUpdate writes this object whole.
                videoInfo.setState(Constant.VideoState.DLING.name());
                mDbPresenter.saveOrUpdate(videoInfo);

                if (videoInfo.getPlayerType().equals("ALI") || videoInfo.getPlayerType().equals("TENCENT")) { //阿里、腾讯下载方式
                    // The saved parameters for the credential request are required; the request is
                    // asynchronous and the callbacks below act on its result.
                    String authApiParams = SharedPreferenceUtil.getInstance(getApplicationContext()).getUpdateAliAuthInfo();
                    Log.d(TAG, "==============开始阿里下载，请求更新凭证的接口信息：" + authApiParams);
                    if (!TextUtils.isEmpty(authApiParams)) {
                        new VideoBusiness().getAliDlAuth(videoInfo, authApiParams, new VideoBusiness.ReqCallback() {
                            @Override
                            public void onFail(String msg) {
                                // The callback may come back after the task was paused, deleted or
                                // failed meanwhile; it acts only while the queued copy still says
                                // DLING, so a late response does not overwrite a state the user
                                // changed.
                                VideoInfo old = DownloadQueueManager.getInstance().getVideoInfoByID(videoInfo.getVid());
                                if (old != null && Constant.VideoState.DLING.name().equals(old.getState())) {
                                    videoInfo.setState(Constant.VideoState.FAIL.name());
                                    videoInfo.setFailReason(msg);
                                    DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
                                    mDbPresenter.updateVideo(videoInfo, "state", "failReason");
                                    downloadInWaiting();
                                }
                            }

                            @Override
                            public void onSuccess(VidAuth data) {
                                // Same DLING guard as onFail before any download starts.
                                VideoInfo old = DownloadQueueManager.getInstance().getVideoInfoByID(videoInfo.getVid());
                                if (old != null && Constant.VideoState.DLING.name().equals(old.getState())) {
                                    if (videoInfo.getPlayerType().equals("TENCENT")) {
                                        // For this player type the vid carried by the returned
                                        // credential is stored on the task and persisted before
                                        // that manager starts downloading.
                                        videoInfo.setAliVideoId(data.getVid());
                                        mDbPresenter.updateVideo(videoInfo, "aliVideoId");
                                        TxDownLoadManager.getInstance(getApplicationContext()).downloadVideoWithVod(videoInfo, data);
                                    } else {
                                        AliDownLoadManager.getInstance(getApplicationContext()).downloadVideoWithVod(videoInfo, data);
                                    }
                                }
                            }
                        });
                    } else {
                        // With no auth endpoint saved the task can't start, so it fails and frees
                        // its slot for the next waiting one.
                        videoInfo.setState(Constant.VideoState.FAIL.name());
                        videoInfo.setFailReason("未设置请求更新AUTH的接口！");
                        DownloadQueueManager.getInstance().enqueueVideo(videoInfo);
                        mDbPresenter.updateVideo(videoInfo, "state", "failReason");
                        downloadInWaiting();
                    }
                } else { //自有下载方式
                    // When getSize() is zero or less, the item list is built from the
                    // comma-separated videoUrl: entries ending in .ts get getTsFileRootUrl()
                    // prefixed, others are kept, e.g. "a.ts,b.key" with root R gives R + "a.ts"
                    // and "b.key". The list is saved and its first item is passed to download.
                    if (videoInfo.getSize() <= 0) {
                        String videoUrl = videoInfo.getVideoUrl();
                        if (!TextUtils.isEmpty(videoUrl)) {
                            String[] list = videoUrl.split(",");
                            List<String> downInfoList = new ArrayList<>();
                            for (String s : list) {
                                if (s.endsWith(".ts")) {
                                    downInfoList.add(videoInfo.getTsFileRootUrl() + s);
                                } else {
                                    downInfoList.add(s);
                                }
                            }
                            DownloadManager.getInstance(getApplicationContext()).saveDownInfo(downInfoList, videoInfo);
                            DownloadManager.getInstance(getApplicationContext()).download(vid, downInfoList.get(0));
                        }
                    } else {
                        // Items still pending for this vid in memory win, so a resumed task
                        // continues where its queue stopped.
                        String downInfo = DownloadQueueManager.getInstance().getFirstDownInfoByVideoId(vid); //优先查队列里取下载项
                        if (downInfo != null) {
                            DownloadManager.getInstance(getApplicationContext()).download(vid, downInfo);
                        } else {
                            List<String> urls = mDbPresenter.getUrlsUnDone(vid);
                            if (urls != null && urls.size() > 0) { //其次查数据库里取下载项
                                // The unfinished URLs from the database are put back into the
                                // in-memory queue before starting, so later lookups for this vid
                                // find them in memory.
                                DownloadQueueManager.getInstance().enqueueAllDownInfo(vid, urls);
                                DownloadManager.getInstance(getApplicationContext()).download(vid, urls.get(0));
                            } else {
                                // Last resort when neither memory nor database has pending items:
                                // the list is rebuilt from videoUrl exactly as in the size-zero
                                // branch.
                                String videoUrl = videoInfo.getVideoUrl();
                                if (!TextUtils.isEmpty(videoUrl)) {
                                    String[] list = videoUrl.split(",");
                                    List<String> downInfoList = new ArrayList<>();
                                    for (String s : list) {  //兼容切片数据带域名、不带域名两种
                                        if (s.endsWith(".ts")) {
                                            downInfoList.add(videoInfo.getTsFileRootUrl() + s);
                                        } else {
                                            downInfoList.add(s);
                                        }
                                    }
                                    DownloadManager.getInstance(getApplicationContext()).saveDownInfo(downInfoList, videoInfo);
                                    DownloadManager.getInstance(getApplicationContext()).download(vid, downInfoList.get(0));
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从等待队列中，按照插入时间的先后顺序，先把未完成的、插入时间最早的那个，把它放入进行下载队列中
     */
    private void downloadInWaiting() {
        // Starts at most one task per call; because download's failure paths call back into this
        // method, a run of tasks that fail their checks is worked through one after another.
        try {
            VideoInfo videoInfo = DownloadQueueManager.getInstance().getFirstVideoInWaiting();
            if (videoInfo != null) {
                download(videoInfo.getVid(), videoInfo);
            } else {
                List<VideoInfo> videoInfoList = mDbPresenter.getWaitingVideos(); //从数据库查等待队列
                if (videoInfoList != null && videoInfoList.size() > 0) {
                    VideoInfo one = videoInfoList.get(0);
                    // Locks are taken again on the database path, since this can run after they
                    // were released.
                    keepAlive();
                    download(one.getVid(), one);
                    // The first entry was already handed to download, which queues it; the rest
                    // move into memory so later calls find them there instead of querying the
                    // database.
                    videoInfoList.remove(0);
                    DownloadQueueManager.getInstance().enqueueAllVideo(videoInfoList);
                } else if (!DownloadQueueManager.getInstance().hasVideoDownloading()) {
                    // Nothing waits and nothing downloads any more, so the locks are released;
                    // the next download takes them again.
                    releaseWakeLock();
                    releaseWifiLock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行使下载中的任务等待
     */
    private void executeStop(VideoInfo videoInfo) {
        // Dispatches the pause to the manager matching the player type; it starts no waiting task,
        // so callers such as MyBinder.stop do that themselves.
        try {
            if (videoInfo.getPlayerType().equals("ALI")) {
                AliDownLoadManager.getInstance(getApplicationContext()).pauseDownload(videoInfo);
            } else if (videoInfo.getPlayerType().equals("TENCENT")) {
                TxDownLoadManager.getInstance(getApplicationContext()).pauseDownload(videoInfo);
            } else {
                DownloadManager.getInstance(getApplicationContext()).pauseDownload(videoInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将新下载的任务插入数据库中
     */
    private List<VideoInfo> insertDownloadLog(List<VideoInfo> videoInfos) {
        // Returns the tasks that may start now. New tasks get insert times initTime + 1, + 2 and
        // so on, keeping the list order even within one millisecond; e.g. three new tasks at time
        // T get T+1, T+2, T+3.
        try {
            if (videoInfos != null && !videoInfos.isEmpty()) {
                int count = 0;
                List<VideoInfo> waitingList = new ArrayList<>();
                long initTime = System.currentTimeMillis();
                for (VideoInfo info : videoInfos) {
                    if (!DownloadQueueManager.getInstance().getVideoContainsInQueue(info.getVid())) {
                        count++;
                        long differTime = initTime + count;
                        info.setInsertDate(differTime);
                        info.setState(Constant.VideoState.WAITING.name());
                        DownloadQueueManager.getInstance().enqueueVideo(info);
                        mDbPresenter.saveOrUpdate(info);
                        waitingList.add(info);
                    } else {
                        // A task already queued is reset to WAITING only when PAUSING or FAIL; one
                        // that is downloading or already waiting is left alone and not returned.
                        VideoInfo oldInfo = DownloadQueueManager.getInstance().getVideoInfoByID(info.getVid());
                        if (oldInfo != null) {
                            String state = oldInfo.getState();
                            if (state.equals(Constant.VideoState.PAUSING.name()) || state.equals(Constant.VideoState.FAIL.name())) {
                                oldInfo.setState(Constant.VideoState.WAITING.name());
                                mDbPresenter.updateVideo(oldInfo, "state");
                                waitingList.add(oldInfo);
                            }
                        }
                    }
                }
                // Free slots are the limit minus running tasks, capped by the waiting list; e.g.
                // limit 3, 1 running and 5 waiting gives min(2, 5) = 2, so the first two are
                // returned. Null comes back when no slot is free, the input is empty or an
                // exception occurs, and the rest stay WAITING for downloadInWaiting.
                int sumDownloadings = DownloadQueueManager.getInstance().getInDownloadingCount();
                int downloadingLimit = SharedPreferenceUtil.getInstance(getApplicationContext()).getDownloadingLimit();
                if (sumDownloadings < downloadingLimit) {
                    int num = downloadingLimit - sumDownloadings;
                    num = num > waitingList.size() ? waitingList.size() : num;
                    if (num > 0) {
                        List<VideoInfo> videoInfoList = new ArrayList<>();
                        for (int i = 0; i < num; i++) {
                            videoInfoList.add(waitingList.get(i));
                        }
                        Log.d(TAG, "============insertDownloadLog");
                        return videoInfoList;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使wifi和CPU保持唤醒状态
     */
    private void keepAlive() {
        try {
            keepWifiAlive();
            keepCpuRun();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created once by keepCpuRun and reused; released by releaseWakeLock.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * 保持CPU唤醒，否则息屏时会被休眠掉
     */
    private void keepCpuRun() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "51CTO:FileDownloadRequire");
            }
            // Wake locks count acquisitions by default, so acquiring only when not held keeps one
            // release enough to free it.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保持wifi唤醒，否则息屏时会被休眠掉
     */
    private void keepWifiAlive() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLocKManager");
            }
            // Wi-Fi locks also count acquisitions by default; the isHeld check keeps a single
            // release in releaseWifiLock sufficient.
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理下载失败：移除任务并标记失败，然后开始下一个等待任务
     */
    private void processFailure(VideoInfo data) {
        // data may be null, in which case only the next waiting task is started. Otherwise the
        // task is removed, its pending items leave the queue, and its in-memory state becomes
        // FAIL.
        if (data != null) {
            DownloadManager.getInstance(getApplicationContext()).removeTask(data.getVid());
            DownloadQueueManager.getInstance().dequeueAllDownInfoByID(data.getVid());
            DownloadQueueManager.getInstance().updateVideoState(data.getVid(), Constant.VideoState.FAIL.name());
        }
        downloadInWaiting();
    }

    /**
     * 移除已完成的任务，然后开始下一个等待任务
     */
    private void processSuccess(String vid) {
        try {
            // An empty vid skips removal but still advances the waiting list.
            if (!TextUtils.isEmpty(vid)) {
                DownloadManager.getInstance(getApplicationContext()).removeTask(vid);
            }
            downloadInWaiting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放wakeLock
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放wifiLock
     */
    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the tasks DownloadServiceReceiver paused and cached when the connection left Wi-Fi
     * or ethernet, then clears the cache so they are not resumed twice.
     */
    private void resumeError() {
        if (mDownloadServiceReceiver != null) {
            mDownloadServiceReceiver.resumeErrorTasks(mDownloadServiceReceiver.mStopChapters);
            mDownloadServiceReceiver.mStopChapters = null;
        }
    }

    /**
     * 暂停全部下载中的任务，并释放唤醒锁
     */
    private void stopAllDownloading() throws Exception {
        // Memory comes first; the database is the fallback when memory reports none downloading.
        // Unlike waitingAllDownloading this also releases both locks, and mBinder must be
        // non-null.
        List<VideoInfo> videoInfoList = DownloadQueueManager.getInstance().getVideosInDownloading();
        if (videoInfoList == null || videoInfoList.size() <= 0) {
            videoInfoList = mDbPresenter.getDownloadingVideos(); //从数据库查正在下载的
        }
        if (videoInfoList != null) {
            mBinder.multiStop(videoInfoList);
        }
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * 暂停全部下载中的任务，并返回这些任务
     */
    private List<VideoInfo> waitingAllDownloading() throws Exception {
        // Pauses the same tasks as stopAllDownloading but keeps the locks and returns the list so
        // the caller can resume exactly these later; the result may be null or empty.
        List<VideoInfo> videoInfoList = DownloadQueueManager.getInstance().getVideosInDownloading();
        if (videoInfoList == null || videoInfoList.size() <= 0) {
            videoInfoList = mDbPresenter.getDownloadingVideos(); //从数据库查正在下载的
        }
        if (videoInfoList != null) {
            mBinder.multiStop(videoInfoList);
        }
        return videoInfoList;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the binder created in onCreate and only creates one if none exists.
        if (mBinder == null) {
            mBinder = new MyBinder();
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The presenter and binder are created before any receiver is registered, because
        // receivers use both as soon as a broadcast is delivered.
        mDbPresenter = new DbPresenter(getApplicationContext());
        try {
            mBinder = new MyBinder();

            mDownloadServiceReceiver = new DownloadServiceReceiver();
            IntentFilter filterService = new IntentFilter();
            // Priority 999 places this receiver near the front when an ordered broadcast matches
            // it.
            filterService.setPriority(999);
            filterService.addAction(ACTION_DOWNLOAD_FROM_PLAYER_VIDEO);
            filterService.addAction(ACTION_STOP_FROM_SETTING);
            filterService.addAction(ACTION_STOP_FROM_MAIN_TAB);

            // Connectivity changes drive the pause-and-cache on leaving Wi-Fi or ethernet and the
            // resume on regaining it in DownloadServiceReceiver.
            filterService.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerAppReceiver(mDownloadServiceReceiver, filterService);

            mStorageReceiver = new StorageMountReceiver();
            IntentFilter filter = new IntentFilter();
            filter.setPriority(999);
            // Media mount and eject broadcasts carry a file: data URI, so without this scheme the
            // filter would not match them.
            filter.addDataScheme("file");
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            registerReceiver(mStorageReceiver, filter);

            mNotifyButtonReceiver = new NotifyButtonReceiver(this);
            IntentFilter filterButton = new IntentFilter(ACTION_CLICK_NOTIFICATION_BUTTON);
            registerAppReceiver(mNotifyButtonReceiver, filterButton);

            // The download managers report failure, success, progress and segment checks through
            // in-process local broadcasts handled by LocalReceiver.
            mLocalReceiver = new LocalReceiver();
            IntentFilter filterLocal = new IntentFilter();
            filterLocal.addAction("download_handler_fail_cast_action");
            filterLocal.addAction("download_handler_success_cast_action");
            filterLocal.addAction("download_handler_progress_cast_action");
            filterLocal.addAction(ACTION_START_M3U8);
            filterLocal.addAction(ACTION_VERIFY_VIDEO);
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLocalReceiver, filterLocal);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // From Android 8 on, the service runs in the foreground with an empty notification on a
        // low-importance channel with vibration and lights off; below that no foreground call is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "下载服务", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false); //关闭震动
            channel.enableLights(false); //关闭闪光
            mNotificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).build();
            startForeground(1, notification);
        }
    }

    /**
     * 注册仅接收本应用及系统广播的接收器
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 and later require an explicit export flag on runtime receivers; older
        // versions instead only accept senders holding this package's internal broadcast
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
    }

    @Override
    public void onDestroy() {
        // Running tasks are paused before receivers are unregistered; each group sits in its own
        // try so a failure in one still lets the next run. Locks are released again in case
        // stopAllDownloading threw before reaching its own release.
        super.onDestroy();
        stopForeground(true);
        try {
            stopAllDownloading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mDownloadServiceReceiver);
            unregisterReceiver(mStorageReceiver);
            unregisterReceiver(mNotifyButtonReceiver);

            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLocalReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            releaseWifiLock();
            releaseWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBinder = null;
        mDbPresenter = null;
    }


    public static final int MAX_COUNT = 50;

    @Keep
    public class MyBinder extends Binder {

        public boolean getBackgroundRunning() {
            return isBackgroundRun;
        }

        public void setBackgroundRunning(boolean isBackgroundRun) {
            DownloadService.this.isBackgroundRun = isBackgroundRun;
        }

        /**
         * Pauses each task but, unlike stop, starts no waiting task; the storage, network and
         * shutdown paths use it for bulk pauses.
         */
        public void multiStop(List<VideoInfo> data) throws Exception {
            for (int i = 0; i < data.size(); i++) {
                VideoInfo video = data.get(i);
                executeStop(video);
            }
        }

        /**
         * Each task goes through download, so once the slot limit is reached the remaining ones
         * become WAITING instead of starting.
         */
        public void multiResume(List<VideoInfo> data) throws Exception {
            for (VideoInfo video : data) {
                resume(video);
            }
        }

        public void multiDownload(List<VideoInfo> data) throws Exception {
            Log.d(TAG, "============multiDownload");
            // Locks are taken first. insertDownloadLog registers every new task as WAITING and
            // returns only as many as there are free slots; those start now and the others wait
            // for downloadInWaiting.
            keepAlive();
            if (data != null && data.size() > 0) {
                List<VideoInfo> infoList = insertDownloadLog(data);
                if (infoList != null && infoList.size() > 0) {
                    for (VideoInfo video : infoList) {
                        download(video.getVid(), video);
                    }
                }
            }
        }

        /**
         * 删除课程目录下（或章节下）的全部任务
         *
         * @param ids
         */
        public void multiDelete(final List<String> ids) {
            // Counts deleted tasks that were downloading, because each one frees a slot.
            int count = 0;
            for (final String vid : ids) {
                VideoInfo video = DownloadQueueManager.getInstance().getVideoInfoByID(vid);
                if (video == null) {
                    video = mDbPresenter.getVideoById(vid);
                }
                if (video != null) { //从队列中移除
                    DownloadQueueManager.getInstance().dequeueSingleVideo(vid);
                    DownloadQueueManager.getInstance().dequeueAllDownInfoByID(vid);
                    String dlState = video.getState();
                    // Only a running task needs its downloader released or its task removed;
                    // waiting, paused or failed ones just leave the queues.
                    if (dlState.equals(Constant.VideoState.DLING.name())) {
                        count++;
                        if (video.getPlayerType().equals("ALI")) {
                            AliDownLoadManager.getInstance(getApplicationContext()).releaseDownloader(vid);
                        } else if (video.getPlayerType().equals("TENCENT")) {
                            TxDownLoadManager.getInstance(getApplicationContext()).releaseDownloader(video);
                        } else {
                            DownloadManager.getInstance(getApplicationContext()).removeTask(vid);
                        }
                    }
                    final VideoInfo finalVideo = video;
                    // Database rows and files are removed on a worker thread so the caller does
                    // not wait on disk work; one player type lets its manager remove the files,
                    // the others delete the task directory.
                    ThreadUtils.runOnSubThread(new Runnable() {
                        @Override
                        public void run() {
                            mDbPresenter.deleteUrlById(vid);
                            mDbPresenter.deleteVideoById(vid);

                            if (finalVideo.getPlayerType().equals("TENCENT")) {
                                TxDownLoadManager.getInstance(getApplicationContext()).removeDownloader(finalVideo);
                            } else {
                                String dir = DownloadManager.getInstance(getApplicationContext()).getDlVideoDir(vid);
                                FileUtils.deleteFile(new File(dir));
                            }
                        }
                    });
                }
            }
            // One downloadInWaiting call per freed slot, e.g. deleting two running tasks starts up
            // to two waiting ones; skipped when the memory queue is empty.
            if (count > 0) {
                ConcurrentSkipListMap<String, VideoInfo> videos = DownloadQueueManager.getInstance().getVideoInfoQueue();
                if (videos != null && videos.size() > 0) {
                    for (int i = 0; i < count; i++) {
                        downloadInWaiting();
                    }
                }
            }
        }

        public void stop(VideoInfo data) throws Exception {
            // Pauses one task and fills its slot from the waiting list; exceptions are caught here
            // despite the throws clause.
            try {
                executeStop(data);
                downloadInWaiting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void resume(VideoInfo data) throws Exception {
            // Takes the locks and reruns all of download's checks, so a resumed task may still
            // fail or wait; data must be non-null.
            keepAlive();
            download(data.getVid(), data);
        }
    }


    @Keep
    private static class NotifyButtonReceiver extends BroadcastReceiver {
        /**
         * Holds the service through a weak reference so the registered receiver does not keep it
         * reachable.
         */
        private final WeakReference<DownloadService> mOuter;

        public NotifyButtonReceiver(DownloadService outer) {
            mOuter = new WeakReference<DownloadService>(outer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The extra defaults to 0 when absent; the notification with id 0 is cancelled,
                // not the foreground one with id 1, and only the value 1 resumes the tasks cached
                // after losing Wi-Fi or ethernet.
                int action = intent.getIntExtra("action_button", 0);
                mOuter.get().mNotificationManager.cancel(0);
                if (action == 1) {
                    mOuter.get().resumeError();
                }
            }

        }
    }


    /**
     * sd卡被拔卸，广播接收器
     */
    @Keep
    class StorageMountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On eject, every task the database lists as stored on the SD card is paused; on
            // mount, the presenter is asked for tasks that failed because storage was removed.
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) { //sd卡被移除
                try {
                    List<VideoInfo> videos = mDbPresenter.getVideosInSDcard();
                    if (videos != null)
                        mBinder.multiStop(videos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) { //sd卡添加(sd卡再次被使用的时候)
                try {
                    mDbPresenter.getFailedByStorageRemoved();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Keep
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "download_handler_fail_cast_action":
                    // Failure broadcasts carry the whole task as a Parcelable under "data";
                    // success broadcasts carry only the vid.
                    VideoInfo data = intent.getParcelableExtra("data");
                    processFailure(data);
                    break;
                case "download_handler_success_cast_action":
                    String vid = intent.getStringExtra("vid");
                    processSuccess(vid);
                    break;

                case "download_handler_progress_cast_action":
                    break;

                case ACTION_START_M3U8:
                    break;

                case ACTION_VERIFY_VIDEO:
                    String fullPath = intent.getStringExtra("full_path");
                    String url = intent.getStringExtra("url");
                    String verifyVid = intent.getStringExtra("vid");

                    // All three extras are required; when any is missing the broadcast is dropped
                    // and no next segment is requested.
                    if (fullPath != null && url != null && verifyVid != null) {
                        DownloadManager.getInstance(getApplicationContext()).downloadNextTs(verifyVid, url, fullPath);
                    }
                    break;
            }
        }
    }


    @Keep
    class DownloadServiceReceiver extends BroadcastReceiver {
        /**
         * Tasks paused because the connection left Wi-Fi or ethernet, kept until such a connection
         * returns or the notification button resumes them through resumeError.
         */
        private List<VideoInfo> mStopChapters;

        private void resumeErrorTasks(List<VideoInfo> stopChapters) {
            // Goes through multiResume, so the slot limit still applies; a null or empty list does
            // nothing.
            try {
                if (stopChapters != null && stopChapters.size() > 0) {
                    mBinder.multiResume(stopChapters);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * 暂停全部下载并清空队列
         */
        private void judgeLogout() {
            try {
                stopAllDownloading();
                DownloadQueueManager.getInstance().dequeueAllVideo(); //全部等待下载，要把等待队列清空，否则只暂停了下载队列里的任务，而数据库查到的等待队列里的任务会变成下载状态
                DownloadQueueManager.getInstance().dequeueAllDownInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * 连接变化了如果不是wifi或有线网络就缓存下载中的任务并停止所有下载
         *
         * @param context
         */
        private void judgeConnectChange(Context context) {
            if (!CheckUtils.isWifiOrEthernetConnected(context)) {
                waitingAllAndCache();
            }
        }

        /**
         * 暂停时缓存信息
         */
        private void waitingAllAndCache() {
            try {
                // A null result leaves the earlier cache in place, so tasks cached by a previous
                // disconnect are not lost.
                List<VideoInfo> infolist = waitingAllDownloading();
                if (infolist != null) {
                    mStopChapters = infolist;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // With only_stop_all true everything is paused but the queues stay; false or
                // missing also empties both queues through judgeLogout. Connectivity events resume
                // the cache on Wi-Fi or ethernet and otherwise pause and cache.
                if (ACTION_STOP_FROM_SETTING.equals(action)) {
                    final boolean onlyStopAll = intent.getBooleanExtra("only_stop_all", false);
                    if (onlyStopAll) {
                        stopAllDownloading();
                    } else {
                        judgeLogout();
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    if (CheckUtils.isWifiOrEthernetConnected(context)) {
                        resumeErrorTasks(mStopChapters);
                        mStopChapters = null;
                    } else {
                        judgeConnectChange(context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
