/*
 * Embeds a video player in a Weex page and plays each lesson through one of two backends: the
 * Aliyun render view or the Tencent SuperPlayer. The page sends a JSON config to
 * updatePlayerWithConfig. That method parses the config into a PlayerBean and stores it globally.
 * The player type in the config decides which backend is started and which one is released. State
 * changes, progress, chapter picks and on-screen button taps are all reported back as
 * "teslaEventClik" events carrying nested maps. The page's control methods (play, pause, seek,
 * speed, duration) dispatch on isTXVideo to whichever player is active. initComponentHostView must
 * run first, because it sets the context, the audio manager and both video views that every later
 * call relies on.
 */
package com.torrodex.cto51_aliplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.torrodex.cto51_aliplayer.baselibrary.view.choice.AlivcShowMoreDialog;
import com.torrodex.cto51_aliplayer.baselibrary.widget.AliyunRenderView;
import com.torrodex.cto51_aliplayer.baseutils.util.SpUtil;
import com.evvifen.video_player.localServer.M3u8Server;
import com.evvifen.video_player.media.ChapterBean;
import com.evvifen.video_player.media.ChapterView;
import com.evvifen.video_player.media.DefinitionBean;
import com.evvifen.video_player.media.PlayerBean;
import com.evvifen.video_player.media.PlayerDataManager;
import com.torrodex.cto51_aliplayer.media.PlayerView;
import com.torrodex.cto51_aliplayer.media.TXCSDKService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.liteav.demo.superplayer.SuperPlayerVideoId;
import com.tencent.liteav.demo.superplayer.model.SuperPlayer;
import com.tencent.liteav.demo.superplayer.model.SuperPlayerImpl;
import com.tencent.liteav.demo.superplayer.model.SuperPlayerObserver;
import com.tencent.liteav.demo.superplayer.model.download.VideoDownloadCenter;
import com.tencent.liteav.demo.superplayer.model.entity.VideoQuality;
import com.tencent.rtmp.TXTrackInfo;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements PlayerView.OnButtonListener so that the host view's buttons call back here.
 * updatePlayerWithConfig registers this listener again after each player init.
 */
public class VideoPlayer extends WXComponent<PlayerView> implements PlayerView.OnButtonListener {

    /**
     * Static, so the value is shared by every instance and survives into a newly created
     * component. 7 means portrait and 6 means landscape, as in onSwitchClick. onActivityDestroy
     * resets it to 7.
     */
    private static int mShowMode = 7;
    private String title;
    private long mDuration;
    /**
     * Last state code sent to the page. Both the Aliyun state listener and the Tencent observer
     * write it before firing a "state" event.
     */
    private int pageState;
    private int playerState;
    private SuperPlayer mSuperPlayer;
    private TXCloudVideoView mTXCloudVideoView;
    private AliyunRenderView mAliVideoView;
    private PlayerBean mPlayerBean;
    private String playerType;
    /**
     * Together with chapterId and title, echoed back to the page in the "previous" and "next"
     * events.
     */
    private String type;
    /**
     * Id of the video now loaded. A chapter pick with this id fires nothing.
     */
    private String chapterId;

    private static final int GET_BANDWIDTH = 21;

    private static final String TAG = "VideoPlayer";

    private Context mContext;
    /**
     * Created with the component. release cancels it, and startGetBandwidth makes a new one only
     * when the field is null.
     */
    private Timer mBandwidthTimer = new Timer();
    private TimerTask mBandwidthTask;
    private BandwidthHandler bandwidthHandler;
    /**
     * Filled from the config's video.dispatch array. It keeps its old value when a later config
     * has no "dispatch".
     */
    private List<DefinitionBean> definitionBeanList;
    private AlivcShowMoreDialog showMoreDialog;
    private List<ChapterBean> chapterList;
    /**
     * Set by onSwitchClick, onPreviousClick and onNextClick. onSwitchClick derives mShowMode from
     * it. It starts false.
     */
    private boolean mPortrait;
    private AudioManager mAudioManager;
    /**
     * Maximum index of the music stream, read once in initComponentHostView. setVolume clamps
     * requests to this value.
     */
    private int mMaxVolume;
    /**
     * Last Aliyun player state. Only the Aliyun state listener updates it, so isVideoPlay reflects
     * the Aliyun backend alone.
     */
    private int mState;
    /**
     * True when the resolved player type equals "TENCENT" exactly. Every control method branches
     * on it.
     */
    private boolean isTXVideo;
    /**
     * Tells whether the Tencent player has already made its one seek to the resume position for
     * the current config. updatePlayerWithConfig clears it, and the first onPlayProgress with a
     * positive duration sets it.
     */
    private boolean isTxInitPos;

    public VideoPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Sets up mAliVideoView for one lesson. It first frees any Tencent player, then chooses a
     * local URL source or an online VidAuth source, prepares with autoplay, and attaches listeners
     * that turn Aliyun events into host-view updates and page events. mAliVideoView must already
     * be fetched from the host view, which updatePlayerWithConfig does.
     */
    private void initAliPlayer(final PlayerBean playerBean) {
        // 释放txPlayer
        releaseTxPlayer();

        // Local playback is chosen only when local info exists and its URL is non-empty. Otherwise
        // the online vid/playAuth path runs.
        PlayerBean.LocalInfo localInfo = playerBean.getVideoLocalInfo();
        if (localInfo != null && !TextUtils.isEmpty(localInfo.getLocalUrl())) {
            // 不需要线上清晰度
            List<PlayerBean.ExtendBtnsBean> extendBtns = playerBean.getExtendBtns();
            // When the button list is null or empty, neither button is hidden. Otherwise the
            // definition and note buttons stay only if the list names them.
            if (extendBtns != null && extendBtns.size() > 0) {
                boolean hasDefinition = false;
                boolean hasNote = false;
                for (PlayerBean.ExtendBtnsBean extendBtn : extendBtns) {
                    if (extendBtn.getCode().equals("definition")) {
                        hasDefinition = true;
                    } else if (extendBtn.getCode().equals("note")) {
                        hasNote = true;
                    }
                    // Stops scanning once both codes have been seen, since nothing more can
                    // change.
                    if (hasDefinition && hasNote)
                        break;
                }
                if (!hasDefinition) {
                    // 不显示清晰度按钮
                    getHostView().hideDefinitionBtn();
                }
                if (!hasNote) {
                    // 不显示笔记按钮
                    getHostView().hideNoteBtn();
                }
            }
            UrlSource urlSource = new UrlSource();
            urlSource.setUri(localInfo.getLocalUrl());
            mAliVideoView.setDataSource(urlSource);
        } else {
            // setting online data source 在线才有清晰度
            VidAuth vidAuth = new VidAuth();
            // The Aliyun source is authorised with the video id plus the play auth string taken
            // from the config.
            vidAuth.setPlayAuth(playerBean.getVideo().getPlayAuth());
            vidAuth.setVid(playerBean.getVideo().getVideoId());
            mAliVideoView.setDataSource(vidAuth);

            // Restores the saved definition on top of the online source. This step is skipped for
            // local files.
            processTrack();
        }
        mAliVideoView.prepare();
        // With autoplay on, the player moves from prepared to started without a play call. That
        // transition triggers the first-start seek below.
        mAliVideoView.setAutoPlay(true);

        // 开始位置
        final boolean[] isInitPos = {false};
        Log.d(TAG, "======*********HTIME=" + playerBean.getVideo().getHtime());
        Log.d(TAG, "======*********Duration=" + playerBean.getVideo().getDuration());
        // Resume position in ms, built from Htime in seconds. Example: Htime 125 with duration 600
        // gives 125000. Htime 0 gives 0, and Htime 600 (already finished) also gives 0, so
        // playback restarts from the beginning.
        long playerPosition;
        if (playerBean.getVideo().getHtime() == 0 || playerBean.getVideo().getHtime() == playerBean.getVideo().getDuration()) {
            playerPosition = 0;
        } else {
            playerPosition = playerBean.getVideo().getHtime() * 1000;
        }
        Log.d(TAG, "======*********playerPosition=" + playerPosition);

        // The spinner shows and the view ignores clicks until the first started state clears both.
        getHostView().setProgressBar(true);
        getHostView().setClickable(false);
        getHostView().setPlayerState(IPlayer.started);
        mAliVideoView.setSurfaceType(AliyunRenderView.SurfaceType.SURFACE_VIEW);

        // The one-element boolean array and this final copy let the anonymous listener read the
        // position and flip the flag. Each initAliPlayer call creates a fresh flag, so pausing and
        // resuming within one lesson never seeks again.
        final long finalPlayerPosition = playerPosition;
        /*
          状态切换监听
         */
        mAliVideoView.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
                // Stored before anything else so that play and pause see the new state through
                // isVideoPlay.
                mState = newState;
                Log.d(TAG, "==========mState==========" + mState);
                getHostView().setPlayerState(newState);
                // pageState codes sent to the page: 1 started, 2 prepared, 3 paused, 4
                // stopped, completed or failed. Any other state keeps the previous code, and the
                // event below is still fired with it.
                switch (newState) {
                    case IPlayer.prepared: {
                        Log.d(TAG, "==========prepared==========");
                        pageState = 2;
                        break;
                    }
                    case IPlayer.started: {
                        Log.d(TAG, "==========started==========");
                        pageState = 1;
                        // 首次开始播放时跳到上次的位置
                        if (!isInitPos[0]) {
                            // Set before the seek, so a started state that repeats during the seek
                            // cannot trigger a second jump.
                            isInitPos[0] = true;
                            mAliVideoView.seekTo(finalPlayerPosition, IPlayer.SeekMode.Accurate);
                        }
                        getHostView().setProgressBar(false);// 隐藏菊花图标
                        getHostView().setClickable(true);
                        break;
                    }
                    case IPlayer.paused: {
                        Log.d(TAG, "==========paused==========");
                        pageState = 3;
                        break;
                    }
                    case IPlayer.stopped: {
                        Log.d(TAG, "==========stopped==========");
                        pageState = 4;
                        break;
                    }
                    case IPlayer.completion: {
                        Log.d(TAG, "==========completion==========");
                        pageState = 4;
                        break;
                    }
                    case IPlayer.error: {
                        pageState = 4;
                        break;
                    }
                    default:
                        break;
                }

                // Event shape is {"state":{"current":pageState}}. It is sent on every state
                // change, even when pageState did not change.
                Map<String, Object> params0 = new HashMap<>();
                Map<String, Object> params1 = new HashMap<>();
                params1.put("current", pageState);
                params0.put("state", params1);
                fireEvent("teslaEventClik", params0);
            }
        });

        mAliVideoView.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
                // Every info event goes to the host view first, whatever its code.
                getHostView().setAliVideoSourceInfo(playerBean, infoBean);
                if (infoBean.getCode() == InfoCode.CurrentPosition) {
                    // 当前进度
                    long time = infoBean.getExtraValue() / 1000;
                    // The extra value is in ms and integer division floors it to seconds. For
                    // example, 65432 is sent as 65, the same unit the Tencent observer's progress
                    // carries.
                    Map<String, Object> params0 = new HashMap<>();
                    Map<String, Object> params1 = new HashMap<>();
                    params1.put("duration", time);
                    params0.put("currentTime", params1);
                    fireEvent("teslaEventClik", params0);
                }
            }
        });

        // 准备就绪
        mAliVideoView.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.d(TAG, "==========onPrepared==========");
                // The host view gets the Aliyun view itself once the source is prepared. The
                // Tencent path passes null instead.
                getHostView().setAliVideoSourcePrepared(playerBean, mAliVideoView);
            }
        });

        mAliVideoView.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                Log.d(TAG, "==========onLoadingBegin==========");
                // Ties the spinner to buffering. onLoadingEnd below hides it again.
                getHostView().setProgressBar(true);
            }

            @Override
            public void onLoadingProgress(int i, float v) {

            }

            @Override
            public void onLoadingEnd() {
                Log.d(TAG, "==========onLoadingEnd==========");
                getHostView().setProgressBar(false);
            }
        });

        mAliVideoView.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                Log.d(TAG, "==========onCompletion==========");
                // 播放完成
                getHostView().completion();
                // Redraws the controls for the current show mode after the host view handles
                // completion.
                getHostView().showMode(mShowMode);
            }
        });

        mAliVideoView.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.d(TAG, "==========onError==========,信息=" + errorInfo.getMsg()
                        + "，code=" + errorInfo.getCode().name()
                        + "，extra=" + errorInfo.getExtra());
                // 停止loading and show the error, as the Tencent player's errors do
                getHostView().setProgressBar(false);
                // Shows the player's message as a toast in the component's context.
                Toast.makeText(mContext, errorInfo.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets up the Tencent SuperPlayer for one lesson. It frees the Aliyun view, creates the player
     * once, stops the previous video, and then plays either a cached download found through
     * VideoDownloadCenter or an online fileId/pSign pair.
     */
    private void initTxPlayer(PlayerBean playerBean) {
        // 释放aliPlayer
        releaseAliPlayer();

        // A single SuperPlayerImpl, bound to mTXCloudVideoView, is reused across lessons until
        // releaseTxPlayer or destroyPlayer clears the field. Its PlayerObserver maps Tencent
        // callbacks onto the same pageState codes and events the Aliyun listener uses.
        if (mSuperPlayer == null) {
            mSuperPlayer = new SuperPlayerImpl(mContext, mTXCloudVideoView);
            mSuperPlayer.setObserver(new PlayerObserver());
            getHostView().setTxPlayer(mSuperPlayer);
        }

        // Stops the previous lesson before the new model is loaded into the same player.
        mSuperPlayer.stop();

        PlayerBean.LocalInfo localInfo = playerBean.getVideoLocalInfo();
        if (localInfo != null && !TextUtils.isEmpty(localInfo.getLocalUrl())) {
            // 不需要线上清晰度
            List<PlayerBean.ExtendBtnsBean> extendBtns = playerBean.getExtendBtns();
            if (extendBtns != null && extendBtns.size() > 0) {
                boolean hasDefinition = false;
                boolean hasNote = false;
                for (PlayerBean.ExtendBtnsBean extendBtn : extendBtns) {
                    if (extendBtn.getCode().equals("definition")) {
                        hasDefinition = true;
                    } else if (extendBtn.getCode().equals("note")) {
                        hasNote = true;
                    }
                    if (hasDefinition && hasNote)
                        break;
                }
                if (!hasDefinition) {
                    // 不显示清晰度按钮
                    getHostView().hideDefinitionBtn();
                }
                if (!hasNote) {
                    // 不显示笔记按钮
                    getHostView().hideNoteBtn();
                }
            }

            // 清晰度:1080、540
            int downloadQuality;
            // Dispatch is compared case-insensitively. "hd" or "HD" gives 1080, and any other
            // value, such as "SD", gives 540. This quality, along with the app id, video id and
            // lesson id, selects the cached entry to look up.
            if (localInfo.getDispatch().toUpperCase().equals("HD")) {
                downloadQuality = 1080;
            } else {
                downloadQuality = 540;
            }

            // 查询存储在本地的下载资源的信息
            VideoDownloadCenter.getInstance().getDownloadMediaInfo(playerBean.getVideo().getAppId(),
                    playerBean.getVideo().getVideoId(),
                    downloadQuality,
                    playerBean.getVideo().getId(),
                    new VideoDownloadCenter.OnMediaInfoFetchListener() {
                        /**
                         * @param download 返回下载信息
                         */
                        @Override
                        public void onReady(TXVodDownloadMediaInfo download) {
                            // The lookup reports back through this callback. When it returns no
                            // download info, nothing is played and the spinner set at the end of
                            // initTxPlayer stays on.
                            if (download != null) {
                                SuperPlayerModel superPlayerModel = new SuperPlayerModel();
                                superPlayerModel.appId = download.getDataSource().getAppId();
                                superPlayerModel.videoId = new SuperPlayerVideoId();
                                superPlayerModel.videoId.fileId = download.getDataSource().getFileId();
                                superPlayerModel.videoId.pSign = download.getDataSource().getPSign();
                                superPlayerModel.isPlayCache = true;
                                superPlayerModel.title = localInfo.getTitle();
                                superPlayerModel.playAction = SuperPlayerModel.PLAY_ACTION_AUTO_PLAY;
                                // Plays from the local play path of the download. isPlayCache
                                // marks it as cached content.
                                superPlayerModel.url = download.getPlayPath();

                                mSuperPlayer.play(superPlayerModel);
                                Log.i("authMa:", "离线播放：" + download.getDataSource().getFileId());
                            }
                        }
                    });
        } else {
            // 在线点播
            SuperPlayerModel superPlayerModel = new SuperPlayerModel();
            // Online playback passes the play auth field as the pSign that goes with the file id.
            superPlayerModel.appId = playerBean.getVideo().getAppId();
            superPlayerModel.videoId = new SuperPlayerVideoId();
            superPlayerModel.videoId.fileId = playerBean.getVideo().getVideoId();
            superPlayerModel.videoId.pSign = playerBean.getVideo().getPlayAuth();
            // 是否优先播放下载好的视频
            superPlayerModel.isPlayCache = false;
            superPlayerModel.playAction = SuperPlayerModel.PLAY_ACTION_AUTO_PLAY;

            mSuperPlayer.play(superPlayerModel);
            Log.i("authMa:", "在线播放：" + playerBean.getVideo().getVideoId());
        }
        // As on the Aliyun path, the spinner shows and clicks are blocked until onPlayBegin clears
        // them.
        getHostView().setProgressBar(true);
        getHostView().setClickable(false);
        getHostView().setPlayerState(IPlayer.started);
    }

    /**
     * Meaningful only for the Aliyun backend, because mState changes only through its listener.
     */
    private boolean isVideoPlay() {
        return mState == IPlayer.started;
    }

    /**
     * Reapplies the saved Aliyun track index from SpUtil. Any exception from reading or scheduling
     * is printed and swallowed, so initAliPlayer still goes on to prepare the source.
     */
    private void processTrack() {
        try {
            int savedTrackIndex = SpUtil.getInstance(mContext).getDefinations();
            if (savedTrackIndex != -1) {
                // A saved index of -1 means no stored choice. Otherwise the track is selected 2000
                // ms after this call rather than at once, unless a Tencent video or destroyPlayer
                // has released the Aliyun player by then.
                mAliVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAliVideoView != null) {
                            mAliVideoView.selectTrack(savedTrackIndex);
                            // The host's definition display is refreshed only after the track has
                            // been switched.
                            getHostView().setDefination();
                        }
                    }
                }, 2000);
            } else
                getHostView().setDefination();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Weex component teardown. The parent is destroyed first, and then both players and the
     * bandwidth machinery are released.
     */
    @Override
    public void destroy() {
        super.destroy();
        Log.d(TAG, "===========播放器destroy");
        release();
    }

    /**
     * Shared by destroy and onActivityDestroy, so it can run twice. The handler and both players
     * are checked for null, and the second run skips them.
     */
    private void release() {
        if (mBandwidthTimer != null) {
            mBandwidthTimer.cancel();
        }
        if (bandwidthHandler != null) {
            // Dropping all pending messages with a null token keeps showBandwidth from firing
            // after teardown.
            bandwidthHandler.removeCallbacksAndMessages(null);
            bandwidthHandler = null;
        }
        // 停止m3u8服务器
        M3u8Server.finish();
        // 释放txPlayer
        releaseTxPlayer();
        // 释放aliPlayer
        releaseAliPlayer();
    }

    /**
     * Clearing the field makes the control methods' null checks skip the Aliyun branch until
     * updatePlayerWithConfig fetches the view again.
     */
    private void releaseAliPlayer() {
        if (mAliVideoView != null) {
            mAliVideoView.release();
            mAliVideoView = null;
        }
    }

    /**
     * Stopped and then dropped, so the next initTxPlayer builds a new SuperPlayerImpl and
     * observer.
     */
    private void releaseTxPlayer() {
        if (mSuperPlayer != null) {
            mSuperPlayer.stop();
            mSuperPlayer = null;
        }
    }

    /**
     * Static, with only a weak reference to the component, so queued messages do not keep the
     * component reachable. It is built in initComponentHostView, which binds it to that thread's
     * looper.
     */
    private static class BandwidthHandler extends Handler {

        private final WeakReference<VideoPlayer> mOuter;

        public BandwidthHandler(VideoPlayer player) {
            mOuter = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == GET_BANDWIDTH) {
                // Reads the text stored under "bandwidth" in the message's bundle and passes it on
                // unchanged.
                String info = msg.getData().getString("bandwidth");
                mOuter.get().showBandwidth(info);
            }
        }
    }

    /**
     * Sends {"detail":{"bandwidth":info}} as the "onBandwidth" event.
     */
    private void showBandwidth(String info) {
        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        params1.put("bandwidth", info);
        params0.put("detail", params1);
        fireEvent("onBandwidth", params0);
    }

    /**
     * Schedules mBandwidthTask on the timer's own thread to run immediately and then every 500 ms.
     */
    private void startGetBandwidth() {
        mBandwidthTask = new TimerTask() {
            @Override
            public void run() {
            }
        };

        if (mBandwidthTimer == null) {
            mBandwidthTimer = new Timer();
        }
        mBandwidthTimer.schedule(mBandwidthTask, 0, 500);
    }


    @JSMethod
    public void play() {
        // 播放,只有在player不为空时才处理
        Log.d(TAG, "==========play==========");
        // The player in use is started: the Tencent one resumes, and the Aliyun one starts only
        // when it is not already started. The host view is told to play in every case.
        if (isTXVideo) {
            if (mSuperPlayer != null) {
                mSuperPlayer.resume();
            }
        } else if (mAliVideoView != null) {
            if (!isVideoPlay()) {
                mAliVideoView.start();
            }
        }
        getHostView().startPlay();
    }

    /**
     * The Tencent player is paused unconditionally. The Aliyun player is paused only when it is in
     * the started state. The host view is told to stop in every case.
     */
    @JSMethod
    public void pause() {
        Log.d(TAG, "==========pause==========");
        // 暂停
        if (isTXVideo) {
            if (mSuperPlayer != null) {
                mSuperPlayer.pauseVod();
            }
        } else {
            if (isVideoPlay() && mAliVideoView != null) {
                mAliVideoView.pause();
            }
        }
        getHostView().stopPlay();
    }

    /**
     * Frees both players as releaseAliPlayer and releaseTxPlayer do, but leaves the timer, the
     * handler and the m3u8 server running. A later updatePlayerWithConfig can therefore start
     * playback again.
     */
    @JSMethod
    public void destroyPlayer() {
        Log.d(TAG, "==========destroyPlayer==========");
        // 销毁
        if (mAliVideoView != null) {
            mAliVideoView.release();
            mAliVideoView = null;
        }

        if (mSuperPlayer != null) {
            mSuperPlayer.stop();
            mSuperPlayer = null;
        }
    }

    @JSMethod
    public void getCurrentPosition(JSCallback jsCallback) {
        // The host view keeps the last position reported: seconds from the Tencent observer, ms
        // from the Aliyun view.
        if (jsCallback != null) {
            JSONObject jsonObject = new JSONObject();
            // Always reported in ms. For example, a Tencent position of 12 becomes 12000, and an
            // Aliyun position of 12000 stays 12000.
            jsonObject.put("currentPosition", getHostView().getCurrentPosition() * (isTXVideo ? 1000 : 1));
            jsCallback.invoke(jsonObject);
        }
    }

    /**
     * pos is in seconds. The Tencent player seeks in seconds and the Aliyun player in ms, so 30
     * becomes seek(30) or seekTo(30000).
     */
    @JSMethod
    public void seekTo(int pos) {
        // 将播放时间设置为pos
        Log.d(TAG, "==========seekTo==========");
        if (isTXVideo) {
            if (mSuperPlayer != null) mSuperPlayer.seek(pos);
        } else {
            if (mAliVideoView != null) mAliVideoView.seekTo(pos * 1000, IPlayer.SeekMode.Accurate);
        }
    }

    @JSMethod
    public void seekToPostion(int pos) {
        // pos is in ms, as the other player's seekToPostion.
        if (isTXVideo) {
            // Integer division drops the sub-second part. For example, 45500 becomes seek(45) on
            // Tencent, while Aliyun receives 45500 exactly.
            if (mSuperPlayer != null) mSuperPlayer.seek(pos / 1000);
        } else {
            if (mAliVideoView != null) mAliVideoView.seekTo(pos, IPlayer.SeekMode.Accurate);
        }
    }

    /**
     * Reports the duration in ms, or 0 when the active player is absent. A Tencent duration of
     * 12.3456 s is rounded to 12346.
     */
    @JSMethod
    public void getDuration(JSCallback jsCallback) {
        if (jsCallback != null) {
            JSONObject jsonObject = new JSONObject();
            if (isTXVideo) {
                jsonObject.put("duration", mSuperPlayer != null ? Math.round(mSuperPlayer.getVodDuration() * 1000) : 0);
            } else {
                jsonObject.put("duration", mAliVideoView != null ? mAliVideoView.getDuration() : 0);
            }
            jsCallback.invoke(jsonObject);
        }
    }

    @JSMethod
    public void getCurrentVolume(JSCallback jsCallback) {
        // 获取当前音量
        if (jsCallback != null) {
            JSONObject jsonObject = new JSONObject();
            // Current index of the music stream. mAudioManager comes from initComponentHostView,
            // so this requires the host view to exist.
            int nowVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            jsonObject.put("volume", nowVolume);
            jsCallback.invoke(jsonObject);
        }
    }

    @JSMethod
    public void getMaxVolume(JSCallback jsCallback) {
        // 获取最大音量
        if (jsCallback != null) {
            JSONObject jsonObject = new JSONObject();
            // Uses the value cached at view creation, not a fresh query.
            jsonObject.put("volume", mMaxVolume);
            jsCallback.invoke(jsonObject);
        }
    }

    @JSMethod
    public void getPlaybackSpeed(JSCallback jsCallback) {
        if (jsCallback != null) {
            JSONObject jsonObject = new JSONObject();
            if (isTXVideo) {
                // Falls back to 1 (normal speed) when the active player has been released.
                jsonObject.put("speed", mSuperPlayer != null ? mSuperPlayer.getRate() : 1f);
            } else {
                jsonObject.put("speed", mAliVideoView != null ? mAliVideoView.getAliPlayer().getSpeed() : 1f);
            }
            jsCallback.invoke(jsonObject);
        }
    }

    /**
     * Sets the window's brightness override, which Android reads on a 0 to 1 scale, where a
     * negative value means no override. The call is ignored when the context is not an Activity.
     */
    @JSMethod
    public void setBrightness(float brightness) {
        if (mContext instanceof Activity) {
            Window window = ((Activity) mContext).getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = brightness;
            window.setAttributes(layoutParams);
        }
    }

    @JSMethod
    public void setVolume(int volume) {
        if (volume < 0) {
            return;
        }
        // Negative values return early, and values above the maximum are clamped: with a maximum
        // of 15, a request for 20 sets 15. Flags of 0 change the volume without showing the system
        // volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume > mMaxVolume ? mMaxVolume : volume, 0);
    }

    @JSMethod
    public void setPlaybackSpeed(String speed) {
        // Applied as the on-screen speed buttons apply it, and kept by the host view.
        float rate = Float.parseFloat(speed);
        // Float.parseFloat throws for null or non-numeric text, before either player is touched.
        if (isTXVideo) {
            if (mSuperPlayer != null) mSuperPlayer.setRate(rate);
        } else {
            if (mAliVideoView != null) mAliVideoView.setSpeed(rate);
        }
        getHostView().setSpeed(rate);
    }

    @JSMethod
    public void setScreenOrientation(String orientation) {
        // As the full-screen switch ("landscape") and back ("portrait") do.
        onSwitchClick(TextUtils.equals(orientation, "landscape") ? 6 : 7);
    }

    @JSMethod
    public void toggleScreen() {
        // Flips between the two modes. From 6 (landscape) it switches to portrait, and from any
        // other value it switches to landscape.
        onSwitchClick(mShowMode == 6 ? 7 : 6);
    }

    /**
     * Runs on the UI thread. It parses the config twice: Gson builds the PlayerBean, and org.json
     * reads the raw "list" and "video.dispatch" arrays.
     */
    @JSMethod(uiThread = true)
    public void updatePlayerWithConfig(String param) {
        // Cleared so that a new Tencent video seeks once to its own resume point.
        isTxInitPos = false;
        PlayerBean playerBean = new Gson().fromJson(param, PlayerBean.class);
        Log.d("authMa:", "启动播放fId：" + playerBean.getVideo().getFileId());

        // A non-empty player type in the local info overrides the one in the video block, so a
        // cached file can be routed to a different backend.
        if (playerBean.getVideoLocalInfo() != null) {
            String localPlayerType = playerBean.getVideoLocalInfo().getPlayerType();
            if (localPlayerType != null && !TextUtils.isEmpty(localPlayerType))
                playerBean.getVideo().setPlayerType(localPlayerType);
        }

        mPlayerBean = playerBean;
        // 腾讯云点播
        isTXVideo = TextUtils.equals(playerBean.getVideo().getPlayerType(), "TENCENT");
        // releaseAliPlayer clears the field but the view stays in the layout, so each lesson takes
        // it again.
        mAliVideoView = getHostView().getAliVideoView();
        // Only the active backend's view is visible. The other is GONE and takes no layout space.
        mAliVideoView.setVisibility(isTXVideo ? View.GONE : View.VISIBLE);
        mTXCloudVideoView.setVisibility(isTXVideo ? View.VISIBLE : View.GONE);
        // Cached for the chapter dialog and for the previous/next events.
        chapterId = playerBean.getVideo().getId();
        title = playerBean.getVideo().getTitle();
        type = playerBean.getVideo().getType();

        playerType = playerBean.getVideo().getPlayerType();

        // 保存全局数据
        PlayerDataManager.getInstance().setPlayerBean(playerBean);

        try {
            // A JSONException from any lookup in this block is caught below. In that case neither
            // player is initialised and the button listener is not registered.
            org.json.JSONObject data = new org.json.JSONObject(param);
            org.json.JSONObject dataObject = data.getJSONObject("video");
            // Without "list", the chapter list keeps whatever an earlier config set, and the
            // player is still initialised.
            Gson gson = new Gson();
            if (data.has("list")) {
                JSONArray dataArray = data.getJSONArray("list");
                // Json转章节列表
                chapterList = gson.fromJson(dataArray.toString(), new TypeToken<List<ChapterBean>>() {
                }.getType());
            }
            // Json转清晰度列表
            if (dataObject.has("dispatch"))
                definitionBeanList = gson.fromJson(dataObject.getJSONArray("dispatch").toString(), new TypeToken<List<DefinitionBean>>() {
                }.getType());

            // 初始化播放器
            if (isTXVideo) {
                // The chosen init releases the other backend, so only one player holds resources
                // at a time.
                initTxPlayer(playerBean);
            } else {
                initAliPlayer(playerBean);
            }
            getHostView().setOnButtonBackListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases everything and returns the activity to portrait without full screen. It also
     * disables the host view and clears its speed and full-screen lock. mShowMode goes back to 7
     * so that the next component starts in portrait.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d(TAG, "=====onActivityDestroy=====");
        // 释放aliplayer或txplayer
        release();
        // 恢复方向
        if (mContext instanceof Activity) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Runs after release and after the orientation is restored.
        getHostView().disable();

        getHostView().setSpeed(0.0f);
        getHostView().setFullScreenLocked(false);
        mShowMode = 7;
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "=====onActivityResume=====");
        // 如果横屏固定，返回后显示横屏
        if (getHostView().isFullScreenLocked()) {
            // A locked full screen is restored on return: the mode is set to 6, the full-screen
            // flag is applied before Android 12 (S), and sensor landscape is requested.
            mShowMode = 6;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ((Activity) mContext).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getHostView().disable();
        }
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
        Log.d(TAG, "=====onActivityStop=====");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.d(TAG, "=====onActivityPause=====");
        // Closes the chapter dialog so it is not left open over a paused activity.
        if (showMoreDialog != null) {
            showMoreDialog.dismiss();
        }
    }

    /**
     * 后退
     */
    @Override
    public void onBackClick() {
        // Reports {"back":{"screenOrientation":"portrait"}}, then sets the host view's speed to
        // 0.0f and unlocks full screen.
        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        params1.put("screenOrientation", "portrait");
        params0.put("back", params1);
        fireEvent("teslaEventClik", params0);

        getHostView().setSpeed(0.0f);
        getHostView().setFullScreenLocked(false);
    }

    /**
     * 视频清晰度
     */
    @Override
    public void onDefinitionClick() {
        // Reports the tap, loads the active backend's definition list into the host view, and
        // registers a listener that applies and saves the user's choice.
        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        Map<String, Object> params2 = new HashMap<>();
        params2.put("code", "definition");
        params2.put("label", "清晰度");
        params2.put("type", "text");
        params1.put("extendBtnObject", params2);
        params0.put("extendBtn", params1);
        fireEvent("teslaEventClik", params0);

        if (isTXVideo) {
            getHostView().setTxDefinitionData();
        } else {
            getHostView().setAliDefinitionData(mAliVideoView);
        }

        getHostView().setOnDefinitionChangedListener(new PlayerView.OnDefinitionChangedListener() {
            @Override
            public void onDefinitionChanged(TrackInfo trackInfo) {
                // Applies the chosen track now and saves its index for the next Aliyun video.
                mAliVideoView.selectTrack(trackInfo.getIndex());
                // The same index is reapplied by processTrack for later online Aliyun videos.
                int trackIndex = trackInfo.getIndex();
                SpUtil.getInstance(mContext).setDefinations(trackIndex);
            }

            @Override
            public void onTxDefinitionChanged(VideoQuality videoQuality) {
                mSuperPlayer.setVideoQuality(videoQuality.getName());
                // The saved value is abs(index - 1). Index 1 saves 0, which onPlayBegin reads as
                // "HD". Index 0 or 2 saves 1, which it reads as "LD".
                int txQuality = Math.abs(videoQuality.index - 1);
                SpUtil.getInstance(mContext).setTxDefinations(txQuality);
            }
        });
    }

    /**
     * 笔记
     */
    @Override
    public void onNoteClick() {
        // Redraws the controls in the current mode, then reports the note button with type
        // "default".
        getHostView().showMode(mShowMode);

        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        Map<String, Object> params2 = new HashMap<>();
        params2.put("code", "note");
        params2.put("label", "笔记");
        params2.put("type", "default");
        params1.put("extendBtnObject", params2);
        params0.put("extendBtn", params1);
        fireEvent("teslaEventClik", params0);
    }

    /**
     * 章节
     */
    @Override
    public void onChapterClick() {
        // Reports the tap, sets the host view's mode to 6 without changing the activity
        // orientation, and opens a dialog listing chapterList around the current video. Picking a
        // chapter only fires a "selectPlay" event; the component itself loads nothing.
        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        Map<String, Object> params2 = new HashMap<>();
        params2.put("code", "charpter");
        params2.put("label", "章节");
        params2.put("type", "text");
        params1.put("extendBtnObject", params2);
        params0.put("extendBtn", params1);
        fireEvent("teslaEventClik", params0);

        mShowMode = 6;
        getHostView().showMode(mShowMode);

        // A new dialog is created on every tap. The field keeps the latest one so that pause and
        // configuration changes can dismiss it.
        showMoreDialog = new AlivcShowMoreDialog(mContext);


        // The current id is read from the bean held by PlayerDataManager, which is where
        // updatePlayerWithConfig stored it.
        PlayerBean.VideoBean videoBean = PlayerDataManager.getInstance().getPlayerBean().getVideo();
        ChapterView chapterView = new ChapterView(mContext, chapterList, videoBean.getId());

        chapterView.setOnItemClickListener(new ChapterView.OnItemClickListener() {
            @Override
            public void onItemClick(ChapterBean chapterBean) {
                // A parent entry counts only when it has no children and is not the video already
                // loaded. Otherwise the tap does nothing and the dialog stays open.
                if ((chapterBean.getChildren() == null || chapterBean.getChildren().isEmpty())
                        && !chapterBean.getId().equals(chapterId)) {
                    Map<String, Object> params0 = new HashMap<>();
                    Map<String, Object> params1 = new HashMap<>();
                    params1.put("id", chapterBean.getId());
                    params1.put("title", chapterBean.getTitle());
                    params1.put("type", chapterBean.getType());
                    params0.put("selectPlay", params1);
                    fireEvent("teslaEventClik", params0);
                    showMoreDialog.dismiss();
                }
            }
        });

        chapterView.setOnItemChildClickListener(new ChapterView.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(ChapterBean.ChildrenBean chapterBean) {
                // A child entry is reported unless it is the video already loaded.
                if (!chapterBean.getId().equals(chapterId)) {
                    Map<String, Object> params0 = new HashMap<>();
                    Map<String, Object> params1 = new HashMap<>();
                    params1.put("id", chapterBean.getId());
                    params1.put("title", chapterBean.getTitle());
                    params1.put("type", chapterBean.getType());
                    params0.put("selectPlay", params1);
                    fireEvent("teslaEventClik", params0);
                    showMoreDialog.dismiss();
                }
            }
        });

        showMoreDialog.setContentView(chapterView);
        showMoreDialog.show();
    }

    /**
     * 倍速
     */
    @Override
    public void onSpeedClick() {
        // Only reports the tap. No playback rate is changed here.
        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        Map<String, Object> params2 = new HashMap<>();
        params2.put("code", "speed");
        params2.put("label", "倍速");
        params2.put("type", "text");
        params1.put("extendBtnObject", params2);
        params0.put("extendBtn", params1);
        fireEvent("teslaEventClik", params0);
    }

    /**
     * 横竖屏切换
     *
     * @param orientation 7为竖屏，6为横屏
     */
    @Override
    public void onSwitchClick(int orientation) {
        // 7 requests portrait, clears full screen and, from Lollipop on, lays out behind a white
        // navigation bar. 6 requests landscape and, before Android 12 only, sets full screen with
        // hidden navigation. Any other value changes no window state, yet the event still reports
        // "landscape".
        if (orientation == 7) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                ((Activity) mContext).getWindow().setNavigationBarColor(Color.WHITE);
            }
            mPortrait = true;
            getHostView().setPortraitSpace();
        } else if (orientation == 6) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ((Activity) mContext).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    ((Activity) mContext).getWindow().setNavigationBarColor(Color.TRANSPARENT);
                }
            }
            mPortrait = false;
            getHostView().setLandscapeSpace();
        }
        // Derived from mPortrait. After an unknown orientation value it keeps the last choice, or
        // 6 on a fresh component, where mPortrait is still false.
        mShowMode = mPortrait ? 7 : 6;
        getHostView().showMode(mShowMode);

        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        params1.put("screenOrientation", orientation == 7 ? "portrait" : "landscape");
        params0.put("rotation", params1);
        fireEvent("teslaEventClik", params0);
    }

    /**
     * 锁
     *
     * @param isLock 是否锁定
     */
    @Override
    public void onLockClick(boolean isLock) {
        // Sent as a flat {"lockScreen":bool} map rather than nested under "state".
        Map<String, Object> params0 = new HashMap<>();
        params0.put("lockScreen", isLock);
        fireEvent("teslaEventClik", params0);
    }

    /**
     * Reports play/pause with the state code. Code 1 adds "play":true and code 3 adds
     * "pause":true; other codes send only "current".
     */
    @Override
    public void onPlayClick(int state) {
        // 播放/暂停
        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        params1.put("current", state);
        switch (state) {
            case 1:
                params1.put("play", true);
                break;
            case 3:
                params1.put("pause", true);
                break;
        }
        params0.put("state", params1);
        fireEvent("teslaEventClik", params0);
    }

    /**
     * Pauses the active player, reports "previous" with the current id, title and type, and sets
     * landscape spacing and mode without requesting a new orientation. When isTXVideo is true but
     * the Tencent player is gone, the Aliyun check runs instead.
     */
    @Override
    public void onPreviousClick() {
        // 上一
        if (isTXVideo && mSuperPlayer != null) {
            mSuperPlayer.pauseVod();
        } else {
            if (isVideoPlay() && mAliVideoView != null) {
                mAliVideoView.pause();
            }
        }
        getHostView().stopPlay();

        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        params1.put("id", chapterId);
        params1.put("title", title);
        params1.put("type", type);
        params0.put("previous", params1);
        fireEvent("teslaEventClik", params0);
        mPortrait = false;
        mShowMode = 6;
        getHostView().showMode(mShowMode);
        getHostView().setLandscapeSpace();
    }

    /**
     * Unlike onPreviousClick, this does not pause either player directly. It only calls the host
     * view's stopPlay before reporting "next".
     */
    @Override
    public void onNextClick() {
        // 下一
        getHostView().stopPlay();

        Map<String, Object> params0 = new HashMap<>();
        Map<String, Object> params1 = new HashMap<>();
        params1.put("id", chapterId);
        params1.put("title", title);
        params1.put("type", type);
        params0.put("next", params1);
        fireEvent("teslaEventClik", params0);
        mPortrait = false;
        mShowMode = 6;
        getHostView().showMode(mShowMode);
        getHostView().setLandscapeSpace();
    }

    /**
     * Weex calls this to build the host view. It also sets up shared state: the context, the
     * bandwidth handler and timer, the audio manager, the m3u8 server (started only when its
     * static instance is null), both video views, and the orientation handling.
     */
    @Override
    protected PlayerView initComponentHostView(@NonNull Context context) {
        // The Tencent SDK service is initialised before PlayerView is constructed.
        TXCSDKService.init(context);
        PlayerView playerView = new PlayerView(context);
        mContext = context;

        bandwidthHandler = new BandwidthHandler(this);
        startGetBandwidth();

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "mMaxVolume:" + mMaxVolume);

        if (M3u8Server.server == null) {
            M3u8Server.execute();
        }

        mAliVideoView = playerView.getAliVideoView();

        mTXCloudVideoView = playerView.getTXVideoView();

        playerView.setOnConfigurationChanged(new PlayerView.OnConfigurationChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // While full screen is locked, the rotation is ignored entirely: the mode, layout
                // and dialog are left as they are.
                boolean isFullScreenLocked = playerView.isFullScreenLocked();
                Log.d(TAG, "mIsFullScreenLocked:" + isFullScreenLocked);
                if (isFullScreenLocked) {
                    return;
                }
                // Portrait clears full screen, sets mode 7 and calls the host view's setGone.
                // Landscape sets full screen before Android 12 and mode 6. Any other orientation
                // keeps mShowMode but still dismisses the dialog and redraws.
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ((Activity) mContext).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mShowMode = 7;
                    getHostView().setPortraitSpace();

                    getHostView().setGone();
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        ((Activity) mContext).getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    mShowMode = 6;
                    getHostView().setLandscapeSpace();
                }
                if (showMoreDialog != null)
                    showMoreDialog.dismiss();
                playerView.showMode(mShowMode);
                playerView.onConfigChanged();
            }
        });

        // The initial layout follows the static mShowMode, so a component created while it is 6
        // starts in landscape spacing.
        playerView.showMode(mShowMode);
        if (mShowMode == 7) {
            playerView.setPortraitSpace();
        } else {
            playerView.setLandscapeSpace();
        }
        return playerView;
    }

    /**
     * 腾讯播放器回调
     */
    class PlayerObserver extends SuperPlayerObserver {

        /**
         * Hides the spinner before showing the error text.
         */
        private void showToast(String cause) {
            // 停止loading
            getHostView().setProgressBar(false);
            Toast.makeText(mContext, cause, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRcvSubTitleTrackInformation(List<TXTrackInfo> subTitleTrackInfo) {
        }

        /**
         * Reports state 1 and enables the controls, then applies any saved Tencent quality before
         * the host view refreshes its definition display.
         */
        @Override
        public void onPlayBegin(String playUrl) {
            Log.d("authMa:", "tx_onPlayBegin");
            pageState = 1;
            getHostView().setProgressBar(false);// 隐藏菊花图标
            getHostView().setClickable(true);

            uploadPlayState();

            // 设置清晰度
            int savedTxQuality = SpUtil.getInstance(mContext).getTxDefinations();
            if (savedTxQuality != -1) {
                String quality;
                // The Tencent preference, apart from the Aliyun track index: -1 means nothing
                // saved, 0 means "HD" and any other value means "LD".
                if (savedTxQuality == 0) {
                    quality = "HD";
                } else {
                    quality = "LD";
                }
                mSuperPlayer.setVideoQuality(quality);
            }
            getHostView().setDefination();
        }

        /**
         * Reports state 2. The host view receives null in place of a view, because only the Aliyun
         * backend has one to pass.
         */
        @Override
        public void onPlayPrepare() {
            Log.d("authMa:", "tx_onPlayPrepare");
            pageState = 2;
            uploadPlayState();
            getHostView().setAliVideoSourcePrepared(mPlayerBean, null);
        }

        /**
         * When duration is positive, it is written into the bean so that startPos can compare
         * against it, and the one resume seek is made. Example: Htime 120 and duration 600 seek to
         * 120.
         */
        @Override
        public void onPlayProgress(long current, long duration, long playable) {
            // 更新播放进度
            if (duration > 0) {
                mPlayerBean.getVideo().setDuration((int) duration);

                if (!isTxInitPos) {
                    isTxInitPos = true;
                    mSuperPlayer.seek((int) startPos());
                }
            }
            getHostView().setTxVideoSourceInfo(mPlayerBean, current, duration);

            // Progress is reported only while current is below duration, so the final tick where
            // they are equal is not sent.
            if (current < duration) {
                Map<String, Object> params0 = new HashMap<>();
                Map<String, Object> params1 = new HashMap<>();
                params1.put("duration", current);
                params0.put("currentTime", params1);
                fireEvent("teslaEventClik", params0);
            }
        }

        @Override
        public void onPlayPause() {
            Log.d("authMa:", "tx_onPlayPause");
            pageState = 3;
            uploadPlayState();
        }

        @Override
        public void onPlayStop() {
            Log.d("authMa:", "tx_onPlayStop");
            pageState = 4;
            uploadPlayState();
        }

        /**
         * Sends the same {"state":{"current":pageState}} shape as the Aliyun state listener.
         */
        private void uploadPlayState() {
            Map<String, Object> params0 = new HashMap<>();
            Map<String, Object> params1 = new HashMap<>();
            params1.put("current", pageState);
            params0.put("state", params1);
            fireEvent("teslaEventClik", params0);
        }

        @Override
        public void onPlayLoading() {
            // 缓冲中
            Log.d("authMa:", "tx_onPlayLoading");
            getHostView().setProgressBar(true);
        }

        /**
         * Only ends loading and reports state 4. The message text arrives separately through
         * onError, which shows it as a toast.
         */
        @Override
        public void onPlayError() {
            // 错误
            Log.d("authMa:", "tx_onPlayError");
            getHostView().setProgressBar(false);
            pageState = 4;
            uploadPlayState();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            showToast(errorMsg);
        }

        @Override
        public void onSeek(int position) {
            // 拖动
        }

        /**
         * Hides the spinner that buffering may have shown during the seek.
         */
        @Override
        public void onSeekComplete() {
            // 拖动结束
            getHostView().setProgressBar(false);
        }

        @Override
        public void onVideoQualityListChange(List<VideoQuality> videoQualityList, VideoQuality defaultVideoQuality) {
            // Hands the qualities to the host view, which uses them for the definition menu.
            getHostView().setVideoQualities(videoQualityList);
        }
    }

    /**
     * Resume point in seconds. Htime is used only when it is non-zero and strictly below the
     * duration recorded by onPlayProgress. Example: Htime 600 with duration 600 gives 0.
     */
    private long startPos() {
        return mPlayerBean.getVideo().getHtime() != 0
                && mPlayerBean.getVideo().getHtime() < mPlayerBean.getVideo().getDuration()
                ? mPlayerBean.getVideo().getHtime() : 0L;
    }
}
