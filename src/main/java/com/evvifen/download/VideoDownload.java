/*
 * Exposes video download control to Weex JavaScript: queueing videos, pausing, resuming, deleting,
 * listing them, reporting storage sizes, setting how many videos download at once, and saving Ali
 * credential settings. Queueing, pause, resume and delete go through the binder of
 * DownloadService. If binder is null or serviceConnected is false, the method binds a new
 * connection and runs the action in onServiceConnected; otherwise it runs the action at once.
 * Queue state is read from the DownloadQueueManager singleton, and the database is read through
 * dbPresenter when the queue is empty or has no match. putVideo, pauseDLvideo, goOnDLvideo and
 * getDlVideos first call copyAssets, which copies encrypted assets and initializes PrivateService.
 */
package com.evvifen.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.private_service.PrivateService;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbContract;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.manager.DownloadQueueManager;
import com.evvifen.download.manager.DownloadService;
import com.evvifen.download.utils.Common;
import com.evvifen.download.utils.FileUtils;
import com.evvifen.download.utils.SharedPreferenceUtil;
import com.evvifen.download.utils.StorageUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class VideoDownload  extends WXModule {
    /**
     * Set only by the onServiceConnected callbacks; download and the execute methods dereference
     * it without a null check, so they may only run after a connection has delivered it.
     */
    private DownloadService.MyBinder binder;
    /**
     * Cleared on disconnect while binder keeps its old reference, which is why every caller checks
     * both binder and serviceConnected before reusing the binder.
     */
    private boolean serviceConnected;
    private Common commonUtils;
    /**
     * Created lazily on first need by putVideo, executeGoOn or executePause, then reused for every
     * later database lookup in this module.
     */
    private DbContract.Presenter dbPresenter;
    private static final String TAG = "VideoDownload";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (DownloadService.MyBinder) service;
            serviceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    /**
     * 拷贝加密文件
     */
    private void copyAssets(Context applicationContext) {
        // Runs the copy at most once per module instance, because commonUtils stays set after the
        // first call, even if the copy later fails.
        if (commonUtils != null) {
            return;
        }
        // The trailing separator matters: the success callback appends the file name directly,
        // giving the full path of encryptedApp.dat inside this directory.
        final String encryptFileRootDir = FileUtils.getDir(applicationContext) + "encrypt" + File.separator;
        //拷贝assets中的加密文件到SD卡
        commonUtils = Common.getInstance(applicationContext).copyAssetsToSD("encrypt", encryptFileRootDir);
        // PrivateService is initialized only in onSuccess; on failure the error is just logged and
        // no later call retries the copy.
        commonUtils.setFileOperateCallback(new Common.FileOperateCallback() {
            @Override
            public void onSuccess() {
                //拷贝成功，初始化服务
                Log.e(TAG, "=========copyAssets() 成功");
                PrivateService.initService(applicationContext, encryptFileRootDir + "encryptedApp.dat");
            }

            @Override
            public void onFailed(String error) {
                Log.e(TAG, "=========copyAssets()出错，error=" + error);
            }
        });
    }


    @JSMethod
    public void putVideo(final List<JSONObject> params) {
        copyAssets(mWXSDKInstance.getContext().getApplicationContext());
        if (params != null && params.size() > 0) {
            Log.i(TAG, "加入下载队列接口，收到的数据：" + params.size());
            ConcurrentSkipListMap<String, VideoInfo> videos =
                    DownloadQueueManager.getInstance().getVideoInfoQueue();
            if (videos == null || videos.size() <= 0) {
                //从数据库中取得数据
                if (dbPresenter == null) {
                    dbPresenter = new DbPresenter(mWXSDKInstance.getContext().getApplicationContext());
                }

                List<VideoInfo> list = dbPresenter.getAllVideos();
                if (list != null && list.size() > 0) {
                    DownloadQueueManager.getInstance().enqueueAllVideo(list);
                }
            }


            //使用绑定服务的方式进行下载
            if (binder == null || !serviceConnected) {
                Intent intent = new Intent(mWXSDKInstance.getContext(), DownloadService.class);
                mWXSDKInstance.getContext().bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i(TAG, "putVideo方法 onServiceConnected");
                        binder = (DownloadService.MyBinder) service;
                        serviceConnected = true;
                        download(params);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        serviceConnected = false;
                    }
                }, Context.BIND_AUTO_CREATE);
            } else {
                download(params);
            }
        }

    }

    /**
     * Builds one VideoInfo per JSON object and passes the whole batch to the service in a single
     * multiDownload call; any exception there is printed and swallowed, so the JavaScript caller
     * gets no failure signal.
     */
    private void download(List<JSONObject> params) {
        Log.i(TAG, "download方法,，params：" + params.size());
        List<VideoInfo> videoInfos = new ArrayList<>();
        for (JSONObject param : params) {
            VideoInfo videoInfo = new VideoInfo();
            // Writes a shared static, so when several items carry appId the last one processed
            // wins.
            if(param.containsKey("appId")){
                Constant.txAppId = param.getIntValue("appId");
            }
            String fid = param.getString("fid");
            String title = param.getString("title");
            String lid = param.getString("lid");
            String cid = param.getString("cid");
            String ctitle = param.getString("ctitle");
            String cover = param.getString("cover");
            Float size = param.getFloat("size");
            String playerType = param.getString("playerType");
            String dispatch = param.getString("dispatch");
            String secret = param.getString("secret");
            // fastjson's getIntValue yields 0 when the key is absent, so items without appId are
            // stored with 0.
            int appId = param.getIntValue("appId");

            //下载地址列表：ts文件只保留文件名，并记录其根路径，以逗号拼接
            JSONArray dlsrc = param.getJSONArray("dlSrc");
            if (dlsrc != null && dlsrc.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < dlsrc.size(); i++) {
                    // Each element must be a String or the cast throws, and this loop has no catch
                    // around it.
                    String dlsrcItem = (String) dlsrc.get(i);
                    if (dlsrcItem.endsWith(".ts")) {
                        int start = dlsrcItem.lastIndexOf("/") + 1;
                        String name = dlsrcItem.substring(start);
                        Log.i(TAG, "截取ts文件名，name=" + name);
                        stringBuilder.append(name);

                        //设置ts文件的根路径
                        if (TextUtils.isEmpty(videoInfo.getTsFileRootUrl())) {
                            int end = dlsrcItem.lastIndexOf("/") + 1;
                            String rootUrl = dlsrcItem.substring(0, end);
                            videoInfo.setTsFileRootUrl(rootUrl);
                            Log.i(TAG, "截取ts root路径，路径=" + rootUrl);
                        }


                    } else {
                        stringBuilder.append(dlsrcItem);
                    }
                    // Commas go only between entries, so the joined string has no trailing
                    // separator.
                    if (i < dlsrc.size() - 1) {
                        stringBuilder.append(",");
                    }
                }

                videoInfo.setVideoUrl(stringBuilder.toString());
                // Counts entries, not bytes; transformVideoInfo later divides by this count to
                // turn IJK file counts into a percentage.
                videoInfo.setTotalFileSize(dlsrc.size());

            }

            String videoId = param.getString("videoId");
            String playAuth = param.getString("playAuth");
            String region = param.getString("region");


            videoInfo.setVid(fid);
            videoInfo.setTitle(title);
            videoInfo.setLid(lid);
            videoInfo.setCid(cid);
            videoInfo.setCtitle(ctitle);
            videoInfo.setCover(cover);
            videoInfo.setAppId(appId);
            // size is nullable, so VideoInfo keeps its own default when the key is missing; secret
            // and the three Ali fields below follow the same rule.
            if (size != null) {
                videoInfo.setVideoSize(size);
            }
            videoInfo.setPlayerType(playerType);
            videoInfo.setDispatch(dispatch);
            if (secret != null) {
                videoInfo.setSecret(secret);
            }

            if (videoId != null) {
                videoInfo.setAliVideoId(videoId);
            }

            if (playAuth != null) {
                videoInfo.setAliPlayAuth(playAuth);
            }

            if (region != null) {
                videoInfo.setAliRegion(region);
            }

            videoInfos.add(videoInfo);
        }

        try {
            binder.multiDownload(videoInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行删除
     */
    private void executeDelete(List<String> params) {
        // Passes the id list straight to the service with no null or empty check and no catch.
        binder.multiDelete(params);
    }

    /**
     * 执行继续下载
     * <p>
     * 如果vid为空，则会对所有暂停或者失败的视频进行下载
     */
    private void executeGoOn(String vid) {

        Log.i(TAG, "executeGoOn方法 ");
        if (!TextUtils.isEmpty(vid)) {

            VideoInfo videoInfo = DownloadQueueManager
                    .getInstance()
                    .getVideoInfoByID(vid);
            if (videoInfo == null) {
                if (dbPresenter == null) {
                    dbPresenter = new DbPresenter(mWXSDKInstance.getContext().getApplicationContext());
                }

                videoInfo = dbPresenter.getVideoById(vid);
            }
            if (videoInfo != null
                    && (videoInfo.getState().equals(Constant.VideoState.PAUSING.name())
                    || videoInfo.getState().equals(Constant.VideoState.FAIL.name()))) {

                try {
                    binder.resume(videoInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The database fallback is used only when the queue has no paused or failed videos,
            // and that list is used in the order the database returns it, unsorted.
            List<VideoInfo> list = DownloadQueueManager.getInstance().getVideosPausedAndFailed();
            if (list == null || list.size() <= 0) {
                if (dbPresenter == null) {
                    dbPresenter = new DbPresenter(mWXSDKInstance.getContext().getApplicationContext());
                }

                list = dbPresenter.getPausedAndFailedVideos();
            } else {
                // Uses VideoInfo's natural ordering, so the service receives queue items in that
                // order.
                Collections.sort(list);
            }
            if (list != null && list.size() > 0) {
                try {
                    binder.multiResume(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 执行停止
     */
    private void executePause(String vid) {
        if (!TextUtils.isEmpty(vid)) {
            // The catch also covers the lookups, so a database error for one vid is printed and
            // the call returns quietly.
            try {
                VideoInfo videoInfo = DownloadQueueManager
                        .getInstance()
                        .getVideoInfoByID(vid);
                if (videoInfo == null) {
                    if (dbPresenter == null) {
                        dbPresenter = new DbPresenter(mWXSDKInstance.getContext().getApplicationContext());
                    }

                    videoInfo = dbPresenter.getVideoById(vid);
                }

                if (videoInfo != null) {
                    binder.stop(videoInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            List<VideoInfo> list = DownloadQueueManager.getInstance().getVideosDownloadingAndWaiting();
            if (list == null || list.size() <= 0) {
                if (dbPresenter == null) {
                    dbPresenter = new DbPresenter(mWXSDKInstance.getContext().getApplicationContext());
                }

                list = dbPresenter.getDownloadingAndWaitingVideos();
            } else {
                Collections.sort(list);
            }

            if (list != null && list.size() > 0) {
                try {
                    binder.multiStop(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @JSMethod
    public void deleteDlVideo(final List<String> params) {
        if (binder == null || !serviceConnected) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), DownloadService.class);
            mWXSDKInstance.getContext().bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.i(TAG, "deleteDlVideo方法 onServiceConnected");
                    binder = (DownloadService.MyBinder) service;
                    serviceConnected = true;
                    executeDelete(params);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceConnected = false;
                }
            }, Context.BIND_AUTO_CREATE);
        } else {
            executeDelete(params);
        }
    }

    @JSMethod
    public void setUpdateAliVideoInfo(JSONObject jsonObject) {
        Log.i(TAG, "设置原生获取阿里视频下载凭证所需相关接口信息");
        //阿里点播源接口更新方法
        if (jsonObject != null) {
            String info = jsonObject.toJSONString();
            if(!TextUtils.isEmpty(info) && !info.equals("{}")) {
                SharedPreferenceUtil.getInstance(mWXSDKInstance.getContext().getApplicationContext())
                        .saveUpdateAliAuthInfo(info);
            }
        }
    }

    @JSMethod
    public void pauseDLvideo(final String vid) {
        copyAssets(mWXSDKInstance.getContext().getApplicationContext());
        if (binder == null || !serviceConnected) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), DownloadService.class);
            mWXSDKInstance.getContext().bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.i(TAG, "pauseDLvideo方法 onServiceConnected");
                    binder = (DownloadService.MyBinder) service;
                    serviceConnected = true;
                    executePause(vid);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceConnected = false;
                }
            }, Context.BIND_AUTO_CREATE);
        } else {
            executePause(vid);
        }

    }


    @JSMethod
    public void goOnDLvideo(final String vid) {
        copyAssets(mWXSDKInstance.getContext().getApplicationContext());
        if (binder == null || !serviceConnected) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), DownloadService.class);
            mWXSDKInstance.getContext().bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.i(TAG, "goOnDLvideo方法 onServiceConnected");
                    binder = (DownloadService.MyBinder) service;
                    serviceConnected = true;
                    executeGoOn(vid);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceConnected = false;
                }
            }, Context.BIND_AUTO_CREATE);
        } else {
            executeGoOn(vid);
        }
    }

    /**
     * Runs off the UI thread and returns synchronously, giving {"memory": total, "left":
     * available} in the units StorageUtil reports, or null if either query throws.
     */
    @JSMethod(uiThread = false)
    public JSONObject getMemoryAndLeft() {

        try {
            //内存
            long memory = StorageUtil.getTotalExternalMemorySize();
            //剩余
            long left = StorageUtil.getAvailableExternalMemorySize();
            Log.i(TAG, "手机总内存=" + memory);
            Log.i(TAG, "手机剩余内存=" + left);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("memory", memory);
            jsonObject.put("left", left);

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @JSMethod(uiThread = false)
    public List<JSONObject> getDlVideos(String videoStatus) {
        copyAssets(mWXSDKInstance.getContext().getApplicationContext());
        if (TextUtils.isEmpty(videoStatus)) {
            ConcurrentSkipListMap<String, VideoInfo> map =
                    DownloadQueueManager.getInstance().getVideoInfoQueue();
            if (map != null && map.size() > 0) {
                Log.i(TAG, "getDlVideos方法，从缓存队列里拿到数据");
                List<VideoInfo> list = new ArrayList<>();
                // Null entries and null values are skipped so that sorting and conversion below
                // never see them.
                for (Map.Entry<String, VideoInfo> entry : map.entrySet()) {
                    if (entry != null && entry.getValue() != null) {
                        list.add(entry.getValue());
                    }
                }

                Collections.sort(list);
                return transformVideoInfo(list);
            }
        } else {
            List<VideoInfo> list = DownloadQueueManager.getInstance()
                    .getVideoInfoByState(videoStatus);
            if (list != null && list.size() > 0) {
                Log.i(TAG, "getDlVideos方法，从缓存队列里拿到数据");
                Collections.sort(list);
                return transformVideoInfo(list);
            }
        }
        return null;
    }

    /**
     * 转成jsonobject形式
     */
    private List<JSONObject> transformVideoInfo(List<VideoInfo> videoInfos) {
        if (videoInfos != null && videoInfos.size() > 0) {
            Log.i(TAG, "transformVideoInfo方法，数据size=" + videoInfos.size());
            List<JSONObject> jsonList = new ArrayList<>();
            for (VideoInfo info : videoInfos) {
                Log.i(TAG, "transformVideoInfo方法，" + info);
                JSONObject json = new JSONObject();
                json.put("fid", info.getVid());
                json.put("title", info.getTitle());
                json.put("lid", info.getLid());
                json.put("cid", info.getCid());
                json.put("ctitle", info.getCtitle());
                json.put("cover", info.getCover());
                json.put("localCover",info.getLocalCoverPath());
                json.put("dispatch", info.getDispatch());
                json.put("size", info.getVideoSize());
                json.put("playerType", info.getPlayerType());
                json.put("dlState", info.getState());
                json.put("failErr", info.getFailReason());
                json.put("appId", info.getAppId());

                //IJK播放器按已下载文件数计算百分比
                int progress = info.getSize();
                if (info.getPlayerType().equals("IJK") && info.getTotalFileSize() != 0) {
                    progress = info.getSize() * 100 / info.getTotalFileSize();
                }

                json.put("dlProgress", progress);
                // Estimated bytes done from the percentage: a videoSize of 80.0 at 25 percent
                // gives 20.0.
                json.put("dlSize", info.getVideoSize() * progress / 100.0F);
                json.put("secret", info.getSecret());
                json.put("localUrl", info.getLocalFilePath());
                json.put("videoId", info.getAliVideoId());
                json.put("playAuth", info.getAliPlayAuth());
                json.put("region", info.getAliRegion());
                jsonList.add(json);
            }
            return jsonList;
        } else {
            Log.i(TAG, "transformVideoInfo方法，数据size=0");
        }

        return null;
    }



    @JSMethod
    public void setDLvideoNumber(int number) {
        //设置同时下载视频的个数
        Log.i(TAG, "设置同时下载视频个数setDLvideoNumber，num=" + number);
        if (number > 0) {
            SharedPreferenceUtil.getInstance(mWXSDKInstance.getContext()
                    .getApplicationContext())
                    .setDownloadingLimit(number);
        }
    }

    @JSMethod(uiThread = false)
    public static int getVirtualBarHeight(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        int height = 0;
        try {
            //反射获取屏幕真实尺寸，与可用显示高度之差即虚拟导航栏高度
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(display, outMetrics);
            // Example: a real height of 2340 and a usable height of 2210 give 130; if the
            // reflective call fails, height stays 0 and 0 is returned.
            height = outMetrics.heightPixels - display.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }
}
