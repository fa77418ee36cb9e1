/*
 * Hosts a video player inside a Weex page and relays its controls and state between native views
 * and script. It switches between an IjkVideoView and an AliyunRenderView, both taken from the
 * PlayerView host view. updatePlayerWithConfig must run before most other calls: it parses the
 * config JSON, records the player type, and prepares and starts the chosen player. Script calls
 * (@JSMethod), PlayerView button callbacks and player state changes all turn into Weex events,
 * most under one shared event name with a keyed payload. A 500 ms timer polls the stream speed and
 * reports it through a main-thread handler. The static mShowMode carries the orientation across
 * instances until onActivityDestroy resets it to portrait.
 */
package com.evvifen.video_player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.torrodex.cto51_aliplayer.baselibrary.view.choice.AlivcShowMoreDialog;
import com.torrodex.cto51_aliplayer.baselibrary.widget.AliyunRenderView;
import com.evvifen.video_player.encryption.CryptoUtils;
import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.impl.Algorithm;
import com.evvifen.video_player.localServer.M3u8Server;
import com.evvifen.video_player.media.ChapterBean;
import com.evvifen.video_player.media.ChapterView;
import com.evvifen.video_player.media.DefinitionBean;
import com.evvifen.video_player.media.IjkVideoView;
import com.evvifen.video_player.media.PlayerBean;
import com.evvifen.video_player.media.PlayerDataManager;
import com.evvifen.video_player.media.PlayerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放器组件
 */
public class VideoPlayer extends WXComponent<PlayerView> implements PlayerView.OnButtonListener {
    private static final String TAG = VideoPlayer.class.getSimpleName();

    /**
     * 展示方式
     */
    private static int mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

    private Context mContext;

    /**
     * Replaced only when a config's video object contains a dispatch array, so otherwise it keeps
     * the previous config's list, or null before any. Passed to the host view for the definition
     * picker on the IjkVideoView path.
     */
    private List<DefinitionBean> definitionBeanList;
    /**
     * Replaced only when a config contains a top-level list array, so otherwise it keeps the
     * previous list, or null before any. onChapterClick builds the chapter dialog from it.
     */
    private List<ChapterBean> chapterList;

    /**
     * title and type are assigned only in initVideoPlayer. On the AliyunRenderView path they keep
     * an earlier config's values, or null, yet the previous and next events still send them.
     */
    private String title;
    private String type;
    /**
     * Base stream URL from the last config. It is stored only by initVideoPlayer.
     * onDefinitionClick reuses it and appends a freshly derived code to it.
     */
    private String url;
    private String encryptionKey;
    /**
     * lessonId is combined with a seckey to derive the access code. onDefinitionClick reuses it
     * with each chosen definition's seckey.
     */
    private String lessonId;
    /**
     * Null until the first config. Every branch compares it to one literal: a match selects the
     * IjkVideoView path, and any other value, null included, selects the AliyunRenderView path.
     */
    private String playerType;
    /**
     * Id of the video in the last config, set for both player types. The chapter dialog ignores
     * taps on items with this id.
     */
    private String chapterId;

    private IjkVideoView mVideoView;
    /**
     * 阿里播放器
     */
    private AliyunRenderView mAliVideoView;
    /**
     * Written only by onSwitchClick, and set to false by previous or next. It starts false, so
     * onSwitchClick with an unrecognised mode resolves to landscape.
     */
    private boolean mPortrait;

    /**
     * The handler is created in initComponentHostView and nulled in onActivityDestroy. The timer
     * task reads it from a background thread.
     */
    private BandwidthHandler bandwidthHandler;
    private Timer mBandwidthTimer = new Timer();
    private TimerTask mBandwidthTask;
    /**
     * Message code that the timer task sends and BandwidthHandler matches.
     */
    private static final int GET_BANDWIDTH = 21;
    /**
     * 播放器状态
     */
    private int playerState;
    /**
     * Raw IPlayer state from the last AliyunRenderView callback. isVideoPlay reads it to decide
     * whether start or pause is needed.
     */
    private int mState;
    /**
     * 阿里播放器状态
     */
    private int aliPlayerState;
    /**
     * Used only for the music stream. Its maximum is read once in initComponentHostView and cached
     * in mMaxVolume.
     */
    private AudioManager mAudioManager;
    /**
     * 音量
     */
    private int mMaxVolume;
    /**
     * Kept as a field so unlocked orientation changes and activity pause can dismiss it. Each
     * chapter click replaces it with a new dialog.
     */
    private AlivcShowMoreDialog showMoreDialog;

    public VideoPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected PlayerView initComponentHostView(Context context) {
        // Polling starts here, before any player exists. The task skips its send until the
        // IjkVideoView reports a non-empty speed.
        PlayerView playerView = new PlayerView(context);
        mContext = context;

        // Handler() binds to the looper of the calling thread. Creating it here lets timer results
        // be handled on the thread that built the view instead of the timer thread.
        bandwidthHandler = new BandwidthHandler(this);
        startGetBandwidth();

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Log.d(TAG, "mMaxVolume:" + mMaxVolume);

        // The server reference is a static field, so the first component starts it and later ones
        // reuse it until onActivityDestroy calls finish.
        if (M3u8Server.server == null) {
            M3u8Server.execute();
        }

        mVideoView = playerView.getVideoView();
        mAliVideoView = playerView.getAliVideoView();

        playerView.setOnConfigurationChanged(new PlayerView.OnConfigurationChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {

                // While full screen is locked, orientation changes are ignored entirely, so the
                // window flags, layout, dialog and show mode all stay as they were.
                boolean isFullScreenLocked = playerView.isFullScreenLocked();
                Log.d(TAG, "mIsFullScreenLocked:" + isFullScreenLocked);
                if (isFullScreenLocked) {
                    return;
                }

                // Portrait: clear full screen, let content lay out under the status bar with a
                // white navigation bar on Lollipop and later, then apply portrait spacing and
                // setGone on the host view.
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ((Activity) mContext).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        ((Activity) mContext).getWindow().setNavigationBarColor(Color.WHITE);
                    }
                    mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    getHostView().setPortraitSpace();
                    getHostView().setGone();
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((Activity) mContext).getWindow()
                            .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Landscape: full screen, with immersive flags that hide the navigation bar
                    // and a transparent bar colour on Lollipop and later, then landscape spacing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        ((Activity) mContext).getWindow().setNavigationBarColor(Color.TRANSPARENT);
                    }
                    mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    getHostView().setLandscapeSpace();
                }

                if (showMoreDialog != null) {
                    showMoreDialog.dismiss();
                }

                // showMode runs after mShowMode is updated, so the host view redraws for the
                // orientation just applied. For orientations other than portrait or landscape, the
                // previous mode is reapplied.
                playerView.showMode(mShowMode);
                playerView.onConfigChanged();
            }
        });
        playerView.showMode(mShowMode);

        // mShowMode is static, so a component created after another left it in landscape starts
        // with the landscape layout until onActivityDestroy resets it.
        if (mShowMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            playerView.setPortraitSpace();
        } else {
            playerView.setLandscapeSpace();
        }

        return playerView;
    }

    /**
     * 更新播放器配置
     */
    @JSMethod(uiThread = true)
    public void updatePlayerWithConfig(String configJson) {
        // The JSON is parsed twice. Gson fills PlayerBean for the video fields, and org.json finds
        // the optional list and dispatch arrays, which Gson then converts to typed lists.
        Log.d(TAG, "json:" + configJson);
        Gson gson = new Gson();
        PlayerBean playerBean = gson.fromJson(configJson, PlayerBean.class);
        chapterId = playerBean.getVideo().getId();
        playerType = playerBean.getVideo().getPlayerType();
        // Stored in the singleton so onChapterClick can later read the current video's id without
        // keeping the bean here.
        PlayerDataManager.getInstance().setPlayerBean(playerBean);
        try {
            JSONObject jsonObject = new JSONObject(configJson);

            // getJSONObject throws JSONException when video is absent. The catch only prints it,
            // so neither player is set up for that config.
            JSONObject videoJsObject = jsonObject.getJSONObject("video");
            // Without "list", the chapter list keeps whatever an earlier config set, and the
            // player is still set up.
            if (jsonObject.has("list")) {
                JSONArray listJsonArray = jsonObject.getJSONArray("list");
                chapterList = gson.fromJson(listJsonArray.toString(),
                        new TypeToken<List<ChapterBean>>() {
                        }.getType());
            }

            if (videoJsObject.has("dispatch")) {
                JSONArray dispatchJsonArray = videoJsObject.getJSONArray("dispatch");
                definitionBeanList = gson.fromJson(dispatchJsonArray.toString(),
                        new TypeToken<List<DefinitionBean>>() {
                        }.getType());
            }

            // Only the chosen view stays visible. initVideoPlayer derives an access code and plays
            // a URL, while initAliPlayer uses VidAuth credentials.
            if ("51cto".equals(playerType)) {
                mVideoView.setVisibility(View.VISIBLE);
                mAliVideoView.setVisibility(View.GONE);
                initVideoPlayer(playerBean);
            } else {
                mVideoView.setVisibility(View.GONE);
                mAliVideoView.setVisibility(View.VISIBLE);
                initAliPlayer(playerBean);
            }

            // Registered after either player is initialised, so button callbacks reach this
            // component only once a config has been applied.
            getHostView().setOnButtonBackListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化播放器
     */
    private void initVideoPlayer(PlayerBean playerBean) {
        // Key, file id, title, type and URL are kept in fields, because definition switches and
        // previous or next events need them later.
        encryptionKey = playerBean.getVideo().getSeckey();
        lessonId = playerBean.getVideo().getFileId();
        title = playerBean.getVideo().getTitle();
        type = playerBean.getVideo().getType();

        url = playerBean.getVideo().getUrl();
        Log.d(TAG, "url:" + url);

        // A code is derived from the seckey and file id through Algorithm and then CryptoUtils,
        // and sent as the code query parameter of the stream URL.
        Algorithm algorithm = new Algorithm();
        String tempCode = algorithm.mainEntranceEncrypt(encryptionKey, lessonId, EncryConfig.OPTION.DECODE);
        String code = CryptoUtils.encrypt(tempCode);
        Log.d(TAG, "code:" + code);

        // The old stream is released before the new URI is prepared, so only one IjkVideoView
        // stream is active. start is called before seekTo moves to the resume point.
        releasePlayer();
        preparePlayer(Uri.parse(url + "?code=" + code));
        mVideoView.start();

        long startPosition = 0;
        // Resume only if a watch time exists and differs from the duration. For example, htime 90
        // and duration 600 give 90000 ms, while htime 600 and duration 600 restart at 0.
        if (playerBean.getVideo().getHtime() != 0 && playerBean.getVideo().getHtime() != playerBean.getVideo().getDuration()) {
            startPosition = playerBean.getVideo().getHtime() * 1000;
        }
        mVideoView.seekTo((int) startPosition);
        getHostView().setPlayerStatus(1);

        getHostView().setVideoSourceInfo(mVideoView, playerBean, definitionBeanList);

        // Position reports from the host view are forwarded as currentTime.duration only while the
        // IjkVideoView is playing, so paused reports are dropped.
        getHostView().setOnInfoListener(new PlayerView.OnInfoListener() {
            @Override
            public void onInfo(int duration) {
                if (mVideoView.isPlaying()) {
                    Map<String, Object> params = new HashMap<>();

                    Map<String, Object> fireParamsTime = new HashMap<>();
                    fireParamsTime.put("duration", duration);

                    params.put("currentTime", fireParamsTime);
                    fireEvent("teslaEventClik", params);
                }
            }
        });
    }

    /**
     * 初始化阿里播放器
     */
    private void initAliPlayer(PlayerBean playerBean) {
        // The AliyunRenderView path plays by video id and play-auth token instead of a URL.
        // Autoplay is enabled so playback begins once preparation completes.
        VidAuth vidAuth = new VidAuth();
        vidAuth.setPlayAuth(playerBean.getVideo().getPlayAuth());
        vidAuth.setVid(playerBean.getVideo().getVideoId());
        mAliVideoView.setDataSource(vidAuth);
        mAliVideoView.prepare();
        mAliVideoView.setAutoPlay(true);

        // Same resume rule as initVideoPlayer: a nonzero htime that differs from the duration is
        // converted from seconds to milliseconds, otherwise the start is 0.
        long startPosition = 0;
        if (playerBean.getVideo().getHtime() != 0 && playerBean.getVideo().getHtime()
                != playerBean.getVideo().getDuration()) {
            startPosition = playerBean.getVideo().getHtime() * 1000;
        }

        mAliVideoView.seekTo(startPosition, IPlayer.SeekMode.Accurate);

        // The spinner is shown and the host view made non-clickable until the started state
        // arrives in the state listener.
        getHostView().setProgressBar(true);
        getHostView().setClickable(false);
        getHostView().setPlayerState(IPlayer.started);

        mAliVideoView.setSurfaceType(AliyunRenderView.SurfaceType.SURFACE_VIEW);
        mAliVideoView.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
                mState = newState;
                Log.d(TAG, "==========mState==========" + mState);
                getHostView().setPlayerState(newState);

                // Maps IPlayer states to the codes sent to script: prepared 2, started 1, paused
                // 3, stopped and completion both 4.
                switch (newState) {
                    case IPlayer.idle:
                        break;
                    case IPlayer.initalized:
                        break;
                    case IPlayer.prepared:
                        Log.d(TAG, "==========prepared==========");
                        aliPlayerState = 2;
                        break;
                    case IPlayer.started:
                        Log.d(TAG, "==========started==========");
                        aliPlayerState = 1;
                        getHostView().setProgressBar(false);
                        getHostView().setClickable(true);
                        break;
                    case IPlayer.paused:
                        Log.d(TAG, "==========paused==========");
                        aliPlayerState = 3;
                        break;
                    case IPlayer.stopped:
                        Log.d(TAG, "==========stopped==========");
                        aliPlayerState = 4;
                        break;
                    case IPlayer.error:
                        break;
                    case IPlayer.completion:
                        Log.d(TAG, "==========completion==========");
                        aliPlayerState = 4;
                        break;
                }

                // This runs for every state change. For idle, initialized and error,
                // aliPlayerState keeps its previous value, and that value is sent again.
                Map<String, Object> params = new HashMap<>();

                Map<String, Object> fireParamsState = new HashMap<>();
                fireParamsState.put("current", aliPlayerState);

                params.put("state", fireParamsState);
                fireEvent("teslaEventClik", params);
            }
        });

        mAliVideoView.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
                // Every info callback is passed to the host view first. Only CurrentPosition is
                // also forwarded to script.
                getHostView().setAliVideoSourceInfo(playerBean, infoBean);

                if (infoBean.getCode() == InfoCode.CurrentPosition) {
                    // The extra value is in milliseconds and integer division drops the remainder.
                    // For example, 12345 becomes 12 seconds.
                    long duration = infoBean.getExtraValue() / 1000;

                    Map<String, Object> params = new HashMap<>();

                    Map<String, Object> fireParamsTime = new HashMap<>();
                    fireParamsTime.put("duration", duration);

                    params.put("currentTime", fireParamsTime);
                    fireEvent("teslaEventClik", params);
                }
            }
        });

        mAliVideoView.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.d(TAG, "==========onPrepared==========");
                // Once prepared, the host view receives the bean and the player so it can fill in
                // source details such as definitions.
                getHostView().setAliVideoSourcePrepared(playerBean, mAliVideoView);
            }
        });

        mAliVideoView.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                Log.d(TAG, "==========onLoadingBegin==========");
                // Loading begin and end toggle the spinner, which covers buffering after the first
                // start as well.
                getHostView().setProgressBar(true);
            }

            @Override
            public void onLoadingProgress(int percent, float kbps) {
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
                // After completion, the host view is reset and the current show mode is reapplied,
                // as in the IjkVideoView end state.
                getHostView().completion();
                getHostView().showMode(mShowMode);
            }
        });
    }

    @Override
    public void onBackClick() {
        // Reports back with portrait orientation, then resets the host view's speed to 0 and
        // clears the full-screen lock.
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsBack = new HashMap<>();
        fireParamsBack.put("screenOrientation", "portrait");

        params.put("back", fireParamsBack);
        fireEvent("teslaEventClik", params);

        getHostView().setSpeed(0);
        getHostView().setFullScreenLocked(false);
    }

    @Override
    public void onPlayClick(int status) {
        // status is forwarded as current. Code 1 also sets play true and code 3 sets pause true,
        // while other codes are sent with no flag.
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsState = new HashMap<>();
        fireParamsState.put("current", status);
        switch (status) {
            case 1:
                fireParamsState.put("play", true);
                break;
            case 3:
                fireParamsState.put("pause", true);
                break;
        }

        params.put("state", fireParamsState);
        fireEvent("teslaEventClik", params);
    }

    @Override
    public void onSwitchClick(int mode) {
        // Requests a fixed orientation and applies the same window flags as the configuration
        // listener. Only the two sensor modes are handled.
        if (mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity) mContext).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                ((Activity) mContext).getWindow().setNavigationBarColor(Color.WHITE);
            }

            mPortrait = true;
            getHostView().setPortraitSpace();
        } else if (mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ((Activity) mContext).getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                ((Activity) mContext).getWindow().setNavigationBarColor(Color.TRANSPARENT);
            }

            mPortrait = false;
            getHostView().setLandscapeSpace();
        }

        // For a mode that matches neither branch, mPortrait keeps its last value, so the resulting
        // show mode repeats the last explicit choice.
        mShowMode = mPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        getHostView().showMode(mShowMode);

        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsRotation = new HashMap<>();
        // Any mode other than sensor portrait is reported as landscape, including an unrecognised
        // one.
        fireParamsRotation.put("screenOrientation", mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? "portrait" : "landscape");

        params.put("rotation", fireParamsRotation);
        fireEvent("teslaEventClik", params);
    }

    @Override
    public void onPreviousClick() {
        // Pauses whichever player is active before notifying script. isVideoPlay avoids pausing an
        // AliyunRenderView that has not started.
        if ("51cto".equals(playerType)) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        } else {
            if (isVideoPlay()) {
                mAliVideoView.pause();
            }
        }
        getHostView().stopPlay();

        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsPreviousMap = new HashMap<>();
        // The payload carries the current video's id, title and type.
        fireParamsPreviousMap.put("id", chapterId);
        fireParamsPreviousMap.put("title", title);
        fireParamsPreviousMap.put("type", type);

        params.put("previous", fireParamsPreviousMap);
        fireEvent("teslaEventClik", params);

        // Leaves the component in landscape mode and layout without requesting an orientation
        // change.
        mPortrait = false;
        mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        getHostView().showMode(mShowMode);
        getHostView().setLandscapeSpace();
    }

    @Override
    public void onNextClick() {
        // Only the host view's stopPlay runs here. The event payload and the switch to landscape
        // mode match onPreviousClick.
        getHostView().stopPlay();

        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsNextMap = new HashMap<>();
        fireParamsNextMap.put("id", chapterId);
        fireParamsNextMap.put("title", title);
        fireParamsNextMap.put("type", type);

        params.put("next", fireParamsNextMap);
        fireEvent("teslaEventClik", params);

        mPortrait = false;
        mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        getHostView().showMode(mShowMode);
        getHostView().setLandscapeSpace();
    }

    @Override
    public void onSpeedClick() {
        // Only reports the tap to script. The speed itself is changed elsewhere, for example
        // through setPlaybackSpeed.
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsTextMap = new HashMap<>();
        fireParamsTextMap.put("code", "speed");
        fireParamsTextMap.put("label", "倍速");
        fireParamsTextMap.put("type", "text");

        Map<String, Object> fireParamsBtnMap = new HashMap<>();
        fireParamsBtnMap.put("extendBtnObject", fireParamsTextMap);

        params.put("extendBtn", fireParamsBtnMap);
        fireEvent("teslaEventClik", params);
    }

    @Override
    public void onDefinitionClick() {
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsTextMap = new HashMap<>();
        fireParamsTextMap.put("code", "definition");
        fireParamsTextMap.put("label", "清晰度");
        fireParamsTextMap.put("type", "text");

        Map<String, Object> fireParamsBtnMap = new HashMap<>();
        fireParamsBtnMap.put("extendBtnObject", fireParamsTextMap);

        params.put("extendBtn", fireParamsBtnMap);
        fireEvent("teslaEventClik", params);

        // The definition picker is rebuilt on each tap. The IjkVideoView path uses the dispatch
        // list, and the AliyunRenderView path uses the player's own tracks.
        if ("51cto".equals(playerType)) {
            getHostView().setDefinitionData(definitionBeanList);

            getHostView().setOnItemClickListener(new PlayerView.OnItemClickListener() {
                @Override
                public void onItemClick(DefinitionBean definitionBean) {
                    Log.d(TAG, "==========DefinitionBean==========" + definitionBean.getName());
                    Algorithm algorithm = new Algorithm();
                    // A new code is derived from the chosen definition's seckey and the stored
                    // lessonId. The stream URL stays the same and only the code query changes.
                    String tempCode = algorithm.mainEntranceEncrypt(definitionBean.getSeckey(), lessonId, EncryConfig.OPTION.DECODE);
                    String code = CryptoUtils.encrypt(tempCode);

                    // The position is read before release, because release discards it. The new
                    // stream then seeks back to it and takes the host view's current speed.
                    int currentPosition = mVideoView.getCurrentPosition();
                    releasePlayer();
                    preparePlayer(Uri.parse(url + "?code=" + code));
                    mVideoView.seekTo(currentPosition);
                    mVideoView.setSpeed(getHostView().getSpeed());
                    mVideoView.start();
                }
            });
        } else {
            getHostView().setAliDefinitionData(mAliVideoView);
            getHostView().setOnDefinitionChangedListener(new PlayerView.OnDefinitionChangedListener() {
                @Override
                public void onDefinitionChanged(TrackInfo trackInfo) {
                    // The AliyunRenderView switches quality in place by track index, without
                    // re-preparing.
                    mAliVideoView.selectTrack(trackInfo.getIndex());
                }
            });
        }
    }

    @Override
    public void onChapterClick() {
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsTextMap = new HashMap<>();
        fireParamsTextMap.put("code", "charpter");
        fireParamsTextMap.put("label", "章节");
        fireParamsTextMap.put("type", "text");

        Map<String, Object> fireParamsBtnMap = new HashMap<>();
        fireParamsBtnMap.put("extendBtnObject", fireParamsTextMap);

        params.put("extendBtn", fireParamsBtnMap);
        fireEvent("teslaEventClik", params);

        // Opening the chapter dialog forces landscape mode on the host view without requesting an
        // orientation change.
        mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        getHostView().showMode(mShowMode);

        showMoreDialog = new AlivcShowMoreDialog(mContext);
        // The bean comes from the singleton filled by updatePlayerWithConfig, so the dialog
        // highlights the most recently configured video.
        PlayerBean playerBean = PlayerDataManager.getInstance().getPlayerBean();
        PlayerBean.VideoBean videoBean = playerBean.getVideo();
        ChapterView chapterView = new ChapterView(mContext, chapterList, videoBean.getId());
        chapterView.setOnItemClickListener(new ChapterView.OnItemClickListener() {
            @Override
            public void onItemClick(ChapterBean chapterBean) {
                // Only a leaf chapter with no children, other than the current one, sends
                // selectPlay and closes the dialog. Taps on parent chapters or the current video
                // do nothing here.
                if ((chapterBean.getChildren() == null || chapterBean.getChildren().isEmpty())
                        && !chapterBean.getId().equals(chapterId)) {
                    Map<String, Object> params = new HashMap<>();

                    Map<String, Object> fireParamsSelectPlayMap = new HashMap<>();
                    fireParamsSelectPlayMap.put("id", chapterBean.getId());
                    fireParamsSelectPlayMap.put("title", chapterBean.getTitle());
                    fireParamsSelectPlayMap.put("type", chapterBean.getType());

                    params.put("selectPlay", fireParamsSelectPlayMap);
                    fireEvent("teslaEventClik", params);

                    showMoreDialog.dismiss();
                }
            }
        });
        chapterView.setOnItemChildClickListener(new ChapterView.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(ChapterBean.ChildrenBean childrenBean) {
                // A child item sends selectPlay unless its id matches the current video. The
                // dialog stays open in that case.
                if (!childrenBean.getId().equals(chapterId)) {
                    Map<String, Object> params = new HashMap<>();

                    Map<String, Object> fireParamsSelectPlayMap = new HashMap<>();
                    fireParamsSelectPlayMap.put("id", childrenBean.getId());
                    fireParamsSelectPlayMap.put("title", childrenBean.getTitle());
                    fireParamsSelectPlayMap.put("type", childrenBean.getType());

                    params.put("selectPlay", fireParamsSelectPlayMap);
                    fireEvent("teslaEventClik", params);

                    showMoreDialog.dismiss();
                }
            }
        });
        showMoreDialog.setContentView(chapterView);
        showMoreDialog.show();
    }

    @Override
    public void onNoteClick() {
        // Reapplies the current show mode before reporting. This event's type is default, while
        // the other extend buttons send text.
        getHostView().showMode(mShowMode);
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsTextMap = new HashMap<>();
        fireParamsTextMap.put("code", "note");
        fireParamsTextMap.put("label", "笔记");
        fireParamsTextMap.put("type", "default");

        Map<String, Object> fireParamsBtnMap = new HashMap<>();
        fireParamsBtnMap.put("extendBtnObject", fireParamsTextMap);

        params.put("extendBtn", fireParamsBtnMap);
        fireEvent("teslaEventClik", params);
    }

    @Override
    public void onLockClick(boolean isLock) {
        // The lock flag is sent as a plain boolean at the top level of the payload, not nested
        // like the other events.
        Map<String, Object> params = new HashMap<>();
        params.put("lockScreen", isLock);

        fireEvent("teslaEventClik", params);
    }

    private boolean isVideoPlay() {
        // Relies on mState, which is updated only by the AliyunRenderView state listener, so it is
        // meaningless on the IjkVideoView path.
        return mState == IPlayer.started;
    }

    @JSMethod
    public void toggleScreen() {
        // As the full-screen switch does, to the other orientation.
        onSwitchClick(mShowMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @JSMethod
    public void play() {
        Log.d(TAG, "==========play==========");
        // Before any config, playerType is null, so the AliyunRenderView branch is taken. It is
        // skipped after destroyPlayer has nulled that view.
        if ("51cto".equals(playerType)) {
            if (mVideoView != null) {
                mVideoView.start();
            }
        } else {
            if (mAliVideoView != null && !isVideoPlay()) {
                mAliVideoView.start();
            }
        }

        // The host view's play state is updated even when no player was started.
        getHostView().startPlay();
    }

    @JSMethod
    public void pause() {
        Log.d(TAG, "==========pause==========");
        // With no player type yet, neither player is touched, but the host view still switches to
        // its stopped state.
        if (playerType != null && !TextUtils.isEmpty(playerType)) {
            if (playerType.equals("51cto")) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
            } else {
                if (isVideoPlay()) {
                    mAliVideoView.pause();
                }
            }
        }

        getHostView().stopPlay();
    }

    @JSMethod
    public void seekTo(int m) {
        // m is in seconds and both players take milliseconds. For example, 30 becomes 30000.
        Log.d(TAG, "==========seekTo==========");
        if ("51cto".equals(playerType)) {
            if (mVideoView != null) {
                mVideoView.seekTo(m * 1000);
            }
        } else {
            if (mAliVideoView != null) {
                mAliVideoView.seekTo(m * 1000, IPlayer.SeekMode.Accurate);
            }
        }
    }

    @JSMethod
    public void destroyPlayer() {
        Log.d(TAG, "==========destroyPlayer==========");
        // The IjkVideoView is stopped but kept, so a later config can reuse it. Only the
        // AliyunRenderView is released.
        if ("51cto".equals(playerType)) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } else if (playerType != null) {
            if (mAliVideoView != null) {
                mAliVideoView.release();
                // Nulled after release, so the null checks in play(), seekTo() and
                // onActivityDestroy skip it afterwards. Before any config (no player type yet)
                // nothing is released, so a config can still follow.
                mAliVideoView = null;
            }
        }
    }

    private void releasePlayer() {
        // Called before every new IjkVideoView source and again in onActivityDestroy.
        if (mVideoView != null) {
            mVideoView.release(true);
        }
    }

    /**
     * Sets the URI and installs a fresh state listener. The spinner is shown and clicks disabled
     * until state 1 arrives.
     */
    private void preparePlayer(Uri uri) {
        if (mVideoView != null) {
            mVideoView.setVideoURI(uri);
            getHostView().setProgressBar(true);
            getHostView().setClickable(false);
            mVideoView.setPlayerStateChangedListener(new IjkVideoView.PlayerStateChangedListener() {
                @Override
                public void onPlayerStateChanged(int state) {
                    playerState = state;
                    // 0 空闲, 1 准备完成, 2 缓冲中, 3 暂停, 4 结束
                    switch (state) {
                        case 0:
                            Log.d(TAG, "==========空闲==========");
                            break;
                        case 1:
                            Log.d(TAG, "==========准备完成==========");
                            // State 1 hides the spinner and syncs the host view's play and pause
                            // control. State 2 shows the spinner again while buffering.
                            getHostView().setProgressBar(false);
                            getHostView().setClickable(true);
                            getHostView().updatePausePlay();
                            break;
                        case 2:
                            Log.d(TAG, "==========缓冲中==========");
                            getHostView().setProgressBar(true);
                            getHostView().setClickable(false);
                            break;
                        case 3:
                            Log.d(TAG, "==========暂停==========");
                            break;
                        case 4:
                            Log.d(TAG, "==========结束==========");
                            getHostView().completion();
                            getHostView().showMode(mShowMode);
                            break;
                        default:
                            Log.d(TAG, "==========未知==========");
                            break;
                    }

                    // The raw IjkVideoView state is sent as current, but these codes differ from
                    // the AliyunRenderView mapping: 1 means prepared there and 2 buffering here.
                    Map<String, Object> params = new HashMap<>();

                    Map<String, Object> fireParamsState = new HashMap<>();
                    fireParamsState.put("current", state);

                    params.put("state", fireParamsState);
                    fireEvent("teslaEventClik", params);
                }
            });
        }
    }

    private void startGetBandwidth() {
        // The task runs on the Timer's own thread. It only reads the speed and posts a message,
        // and showBandwidth runs on the handler's thread.
        mBandwidthTask = new TimerTask() {
            @Override
            public void run() {
                // Read once: onActivityDestroy nulls the field on the main thread.
                BandwidthHandler handler = bandwidthHandler;
                // The IjkVideoView speed is polled even while the AliyunRenderView is in use. An
                // empty or null speed sends nothing.
                if (handler != null && mVideoView != null && !TextUtils.isEmpty(mVideoView.getTcpSpeed())) {
                    Message message = new Message();
                    message.what = GET_BANDWIDTH;
                    Bundle bundle = new Bundle();
                    // The speed string gets the suffix appended. For example, 128 becomes 128KB/s.
                    bundle.putString("bandwidth", mVideoView.getTcpSpeed() + "KB/s");
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        };
        if (mBandwidthTimer == null) {
            mBandwidthTimer = new Timer();
        }

        // Runs immediately and then every 500 ms until onActivityDestroy cancels the timer.
        mBandwidthTimer.schedule(mBandwidthTask, 0, 500);
    }

    /**
     * 初始化播放器
     */
    @JSMethod
    public void initAndPlay(String url, String encryptionKey, String lessonId) {
        Log.d(TAG, "initAndPlay");
        // Key and lesson id are stored so later definition switches use them. The url field keeps
        // its value from the last config.
        this.encryptionKey = encryptionKey;
        this.lessonId = lessonId;

        Algorithm algorithm = new Algorithm();
        String tempCode = algorithm.mainEntranceEncrypt(encryptionKey, lessonId, EncryConfig.OPTION.DECODE);
        String code = CryptoUtils.encrypt(tempCode);

        releasePlayer();
        preparePlayer(Uri.parse(url + "?code=" + code));
        mVideoView.start();
        getHostView().setPlayerStatus(1);
    }

    private void showBandwidth(String bandwidth) {
        // Uses its own event name and nests the value under detail, unlike the shared click event
        // used elsewhere.
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> fireParamsBandwidth = new HashMap<>();
        fireParamsBandwidth.put("bandwidth", bandwidth);

        params.put("detail", fireParamsBandwidth);
        fireEvent("onBandwidth", params);
    }

    @JSMethod
    public void getCurrentPosition(JSCallback jsCallback) {
        // Reads the IjkVideoView regardless of player type. The callback is skipped when the view
        // or callback is missing.
        if (mVideoView != null && jsCallback != null) {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("currentPosition", mVideoView.getCurrentPosition());
            jsCallback.invoke(result);
        }
    }

    @JSMethod
    public void getDuration(JSCallback jsCallback) {
        if (mVideoView != null && jsCallback != null) {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("duration", mVideoView.getDuration());
            jsCallback.invoke(result);
        }
    }

    @JSMethod
    public void getCurrentVolume(JSCallback jsCallback) {
        if (jsCallback != null) {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            // Reports the current music-stream volume on the device's own scale, from 0 to the
            // value returned by getMaxVolume.
            result.put("volume", mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            jsCallback.invoke(result);
        }
    }

    @JSMethod
    public void getMaxVolume(JSCallback jsCallback) {
        if (jsCallback != null) {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("volume", mMaxVolume);
            jsCallback.invoke(result);
        }
    }

    @JSMethod
    public void setVolume(int volume) {
        // Negative values are ignored and larger ones are clamped. For example, with a maximum of
        // 15, 20 sets 15. Flags 0 means no system volume UI.
        if (volume >= 0) {
            int finalVolume = volume > mMaxVolume ? mMaxVolume : volume;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, 0);
        }
    }

    @JSMethod
    public void setPlaybackSpeed(String speed) {
        // The speed arrives as a string. For example, 1.5 is parsed with Float.parseFloat and
        // applied only to the IjkVideoView.
        float finalSpeed = Float.parseFloat(speed);
        if (mVideoView != null) {
            mVideoView.setSpeed(finalSpeed);
        }
    }

    @JSMethod
    public void getPlaybackSpeed(JSCallback jsCallback) {
        // The callback is not invoked at all when there is no IjkVideoView, so script gets no
        // reply in that case.
        if (mVideoView != null) {
            float speed = mVideoView.getSpeed();

            if (jsCallback != null) {
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("speed", speed);
                jsCallback.invoke(result);
            }
        }
    }

    @JSMethod
    public void seekToPostion(int position) {
        if (mVideoView != null) {
            // Unlike seekTo, the position is passed through unscaled, in IjkVideoView's
            // milliseconds.
            mVideoView.seekTo(position);
        }
    }

    @JSMethod
    public void playLocalFile(String url, String encryptionKey, String lessonId) {
        Algorithm algorithm = new Algorithm();
        String tempCode = algorithm.mainEntranceEncrypt(encryptionKey, lessonId, EncryConfig.OPTION.DECODE);
        String code = CryptoUtils.encrypt(tempCode);

        String playUrl = Uri.parse(url).toString() + "?code=" + code;
        String newUrl = String.format("http://127.0.0.1:%d/%s", 8081, playUrl);

        // The local server is started again if no instance is running, before the loopback URL is
        // played.
        if (M3u8Server.server == null) {
            M3u8Server.execute();
        }

        releasePlayer();
        preparePlayer(Uri.parse(newUrl));
        mVideoView.start();
        getHostView().setPlayerStatus(1);
    }


    @JSMethod
    public void setBrightness(float bright) {
        // screenBrightness applies only to this window. By Android's convention, values from 0 to
        // 1 set a level and a negative value follows the system setting.
        if (mContext instanceof Activity) {
            Window window = ((Activity) mContext).getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = bright;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "=====onActivityResume=====");
        // If the lock was on when the activity paused, landscape full screen is restored on resume
        // and the host view is disabled.
        if (getHostView().isFullScreenLocked()) {
            mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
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

        // The chapter or definition dialog is closed so it does not outlive the paused activity.
        if (showMoreDialog != null) {
            showMoreDialog.dismiss();
        }
    }

    @Override
    public void destroy() {
        // A component removed from the page while the activity stays is torn down the same way.
        onActivityDestroy();
        super.destroy();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d(TAG, "=====onActivityDestroy=====");

        // Teardown order: stop the stream and bandwidth polling first, then the local server and
        // window state, then reset the host view.
        releasePlayer();

        if (mBandwidthTimer != null) {
            mBandwidthTimer.cancel();
        }

        if (bandwidthHandler != null) {
            // Pending messages are dropped and the field nulled, so a timer run already in
            // progress finds no handler and sends nothing.
            bandwidthHandler.removeCallbacksAndMessages(null);
            bandwidthHandler = null;
        }

        // Stops the shared local server, so a component created later starts it again in
        // initComponentHostView.
        M3u8Server.finish();

        // Restores portrait and clears full screen so the activity is not left in the player's
        // landscape state.
        if (mContext instanceof Activity) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity) mContext).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }

        if (mAliVideoView != null) {
            mAliVideoView.release();
            // Nulled so that play, seekTo and destroyPlayer skip the released view.
            mAliVideoView = null;
        }

        getHostView().disable();
        getHostView().setSpeed(0);
        getHostView().setFullScreenLocked(false);
        // mShowMode is static, so resetting it here makes the next component start in portrait
        // layout.
        mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Static, with only a weak reference to the component, so messages queued by the timer do not
     * keep the component alive.
     */
    private static class BandwidthHandler extends Handler {
        private final WeakReference<VideoPlayer> mOuter;

        public BandwidthHandler(VideoPlayer playerComponent) {
            mOuter = new WeakReference<VideoPlayer>(playerComponent);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_BANDWIDTH:
                    String bandwidth = msg.getData().getString("bandwidth");
                    // Passes the formatted speed to showBandwidth, which emits the bandwidth
                    // event.
                    mOuter.get().showBandwidth(bandwidth);
                    break;
            }
        }
    }

}
