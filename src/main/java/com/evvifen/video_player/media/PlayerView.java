/*
 * Shows two video surfaces, an IjkVideoView and an AliyunRenderView, under one set of overlay
 * controls. Each play, pause, seek and speed action goes to one of them, chosen by comparing
 * mPlayerType with a single type string. A main-looper Handler runs a once-per-second progress
 * loop for the ijk view, deferred gesture seeks and the hiding of the center boxes.
 * AutoHideRunnable toggles the control bars after five seconds, and PlayerGestureListener turns
 * drags on the container into seeks, brightness or volume. Speed, brightness, volume and the
 * fullscreen lock are static, so every PlayerView in the process shares them.
 */
package com.evvifen.video_player.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.TrackInfo;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.view.quality.QualityItem;
import com.torrodex.cto51_aliplayer.baselibrary.widget.AliyunRenderView;
import com.torrodex.cto51_aliplayer.baseutils.util.PlayerTextFormatter;
import com.torrodex.cto51_aliplayer.baseutils.util.ScreenUtils;
import com.torrodex.cto51_aliplayer.baseutils.util.StringUtils;
import com.evvifen.video_player.R;
import com.evvifen.video_player.adapter.AliDefinitionAdapter;
import com.evvifen.video_player.adapter.DefinitionAdapter;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayerView extends FrameLayout implements View.OnClickListener {

    /**
     * The what codes handled by mHandler: a progress tick, a deferred gesture seek, and hiding the
     * center boxes.
     */
    private static final int MESSAGE_SHOW_PROGRESS = 1;
    private static final int MESSAGE_SEEK_NEW_POSITION = 3;
    private static final int MESSAGE_HIDE_CENTER_BOX = 4;
    private static final int MESSAGE_RESTART_PLAY = 5;
    /**
     * The ijk seek bar runs from 0 to this value, so a progress of 500 is half the duration;
     * setAliVideoSourceInfo replaces the max with a millisecond count.
     */
    private static final int PROGRESS_BAR_MAX = 1000;
    /**
     * Static, so it carries over to any later PlayerView; 0 means no speed has been chosen yet,
     * and the setup methods then read the player's own speed instead.
     */
    private static float speed = 0;
    /**
     * A negative value means the current gesture has not captured a brightness yet;
     * onBrightnessSlide reads the window value on first use and endGesture puts it back to -1.
     */
    private static float brightness = -1;
    /**
     * -1 makes the next onVolumeSlide read the stream volume first; endGesture restores -1 so each
     * gesture starts from the current system volume.
     */
    private static int volume = -1;
    /**
     * Every message runs on the main thread, so the cases below can change views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MESSAGE_SHOW_PROGRESS:
                    long pos = syncProgress();
                    // While the user drags the seek bar the loop is not rescheduled;
                    // onStopTrackingTouch starts it again one second after release.
                    if (!isDragging) {
                        sendMessageDelayed(obtainMessage(MESSAGE_SHOW_PROGRESS), 1000);
                    }
                    //每隔1秒钟,记录当前的播放时长
                    if (onInfoListener != null) {
                        // Milliseconds to whole seconds, for example 65400 gives 65.
                        onInfoListener.onInfo((int) (pos / 1000));
                    }
                    break;
                case MESSAGE_SEEK_NEW_POSITION:
                    // newPosition is -1 when no gesture seek is pending, and it is reset after the
                    // seek, so a duplicate message does nothing.
                    if (newPosition >= 0) {
                        if ("51cto".equals(mPlayerType)) {
                            // The ijk seekTo takes an int, so the millisecond target is narrowed.
                            videoView.seekTo((int) newPosition);
                        } else {
                            aliVideoView.seekTo(newPosition, IPlayer.SeekMode.Accurate);
                        }
                        newPosition = -1L;
                    }
                    break;
                case MESSAGE_HIDE_CENTER_BOX:
                    // Posted 300 ms after a gesture ends; all three boxes hide together, whichever
                    // one was shown.
                    llFastForward.setVisibility(View.GONE);
                    llVolume.setVisibility(View.GONE);
                    llBrightness.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Read once at construction; onScroll compares the touch-down x with half of it.
     */
    private int screenWidthPixels;
    private IjkVideoView videoView;
    private LinearLayout llTop, llBottom, llProgressBar, llVolume, llBrightness, llFastForward, llPlayBottom,
            llHorizontalTime, llHorizontalPlayBottom, llSpeed, llDefinition, llBottomMenu;
    private ProgressBar progressBar;
    private TextView tvProgress, tvBrightness, tvVolume, tvFastForwardTarget, tvCurrentTime,
            tvTotalTime, tvSpeed, tvTitle, tvChapter, tvNote,
            tvHorizontalCurrentTime, tvHorizontalTotalTime, tvDefinition;
    private ImageView ivVolume, ivBack, ivPlay, ivHorizontalPlay, ivPrevious, ivNext, ivLockScreen, ivSwitch,
            ivMore, ivDownload;
    private SeekBar seekBar;
    private SeekBar seekBarVolume;
    private SeekBar seekBarBrightness;
    /**
     * Highest index of STREAM_MUSIC; it turns a drag fraction into volume steps and a step back
     * into a percent.
     */
    private int mMaxVolume;
    private int mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;//竖屏7，横屏6
    /**
     * Index into the current definition list, -1 until a stored name matches or an item is
     * clicked; the click handlers compare with it to skip re-selecting the same entry.
     */
    private int selectedPosition = -1;//清晰度列表选中项
    /**
     * Target of a pending gesture seek in milliseconds, or -1 when none; the slide methods set it
     * and MESSAGE_SEEK_NEW_POSITION consumes it.
     */
    private long newPosition = -1;
    /**
     * Whether the control bars are up; show() and hide() do nothing when it already has the wanted
     * value.
     */
    private boolean isShowing;
    /**
     * Set only on the ijk path while the seek bar is touched, so syncProgress does not move the
     * thumb under the finger.
     */
    private boolean isDragging;
    /**
     * Copied from the bean; when true the seek bar and speed label are disabled and horizontal
     * drags do not seek.
     */
    private boolean isDisableUi;
    private FrameLayout flContainer;
    private Context mContext;
    private AudioManager audioManager;
    private OnInfoListener onInfoListener;
    private OnButtonListener onButtonListener;
    private OnItemClickListener itemClickListener;
    /**
     * A single instance, so start() and stop() always act on the same posted callback.
     */
    private AutoHideRunnable mAutoHideRunnable = new AutoHideRunnable();
    private int playerStatus = 0;//1，播放，3暂停
    /**
     * While the fullscreen lock is on, this tracks whether the lock icon is currently visible;
     * taps and AutoHideRunnable flip it.
     */
    private boolean isLockScreen = false;//锁屏状态
    private OnDefinitionChangedListener definitionChangedListener;
    private OrientationEventListener orientationEventListener;
    private RecyclerView rvDefinition;
    private RadioGroup rgSpeed;
    /**
     * Kept across rebuilds of the definition list, so setDefinitionData and setAliDefinitionData
     * reselect the entry with this name.
     */
    private String definitionName;//清晰度名称
    /**
     * Static, so a PlayerView built while it is true starts in the locked landscape state set up
     * in initVideoView.
     */
    private static boolean mIsFullScreenLocked = false;
    /**
     * Equal to the one type string, the IjkVideoView is used; any other value, null included,
     * selects the AliyunRenderView.
     */
    private String mPlayerType;
    /**
     * Aliyun player state, set by callers through setPlayerState and flipped between
     * IPlayer.started and IPlayer.paused by the play button and double tap.
     */
    private int mPlayerState;
    private OnConfigurationChangedListener onConfigurationChangedListener;
    private AliyunRenderView aliVideoView;
    /**
     * Last Aliyun position in milliseconds from an InfoCode.CurrentPosition event;
     * onProgressSlideAli starts its seek from here instead of asking the player.
     */
    private long mCurrentPosition;
    private long mDuration;//总时长（秒），时长标签所示

    /**
     * Every constructor stores the context and runs initVideoView; the context must be an
     * Activity, because the brightness and orientation calls cast it.
     */
    public PlayerView(@NonNull Context context) {
        super(context);
        this.mContext = context;
        initVideoView(context);
    }

    public PlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initVideoView(context);
    }

    public PlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initVideoView(context);
    }

    public PlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        initVideoView(context);
    }

    /**
     * The layout must be inflated into this FrameLayout before initView looks up children, and
     * initListener needs those children, so the order of these calls matters.
     */
    private void initVideoView(Context context) {
        inflate(context, R.layout.plugin_video, this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        screenWidthPixels = context.getResources().getDisplayMetrics().widthPixels;
        initView();
        initListener(context);
        // With the static lock already on, the new view starts locked: sensor tracking off, the
        // bars hidden, the lock image set and landscape requested.
        if (mIsFullScreenLocked) {//锁屏
            disable();
            ivLockScreen.setImageResource(R.drawable.icon_lock);
            ivBack.setVisibility(GONE);
            tvTitle.setVisibility(GONE);
            ivDownload.setVisibility(GONE);
            ivMore.setVisibility(GONE);
            llPlayBottom.setVisibility(GONE);
            llHorizontalTime.setVisibility(GONE);
            llHorizontalPlayBottom.setVisibility(GONE);
            isLockScreen = true;
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Binds each field to its child in R.layout.plugin_video; it only finds them after inflate has
     * run.
     */
    private void initView() {
        flContainer = findViewById(R.id.fl_container);
        videoView = findViewById(R.id.video_view);
        llTop = findViewById(R.id.ll_top);
        llBottom = findViewById(R.id.ll_bottom);
        aliVideoView = findViewById(R.id.ali_video_view);
        llProgressBar = findViewById(R.id.ll_progress_bar);
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        ivBack = findViewById(R.id.iv_back);
        ivDownload = findViewById(R.id.iv_download);
        ivMore = findViewById(R.id.iv_more);
        ivLockScreen = findViewById(R.id.iv_lock_screen);
        ivPlay = findViewById(R.id.iv_play);
        ivHorizontalPlay = findViewById(R.id.iv_horizontal_play);
        ivSwitch = findViewById(R.id.iv_switch);
        ivPrevious = findViewById(R.id.iv_previous);
        ivNext = findViewById(R.id.iv_next);
        seekBar = findViewById(R.id.seek_bar);
        llPlayBottom = findViewById(R.id.ll_play_bottom);
        llHorizontalTime = findViewById(R.id.ll_horizontal_time);
        llHorizontalPlayBottom = findViewById(R.id.ll_horizontal_play_bottom);
        tvTitle = findViewById(R.id.tv_title);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvHorizontalCurrentTime = findViewById(R.id.tv_horizontal_current_time);
        tvHorizontalTotalTime = findViewById(R.id.tv_horizontal_total_time);
        tvSpeed = findViewById(R.id.tv_speed);
        tvDefinition = findViewById(R.id.tv_definition);
        tvChapter = findViewById(R.id.tv_chapter);
        tvNote = findViewById(R.id.tv_note);
        llBottomMenu = findViewById(R.id.ll_bottom_menu);
        rvDefinition = findViewById(R.id.rv_definition);
        llSpeed = findViewById(R.id.ll_speed);
        llDefinition = findViewById(R.id.ll_definition);
        rgSpeed = findViewById(R.id.rg_speed);
        llFastForward = findViewById(R.id.ll_fast_forward);
        tvFastForwardTarget = findViewById(R.id.tv_fast_forward_target);
        llVolume = findViewById(R.id.ll_volume);
        ivVolume = findViewById(R.id.iv_volume);
        tvVolume = findViewById(R.id.tv_volume);
        seekBarVolume = findViewById(R.id.seek_bar_volume);
        llBrightness = findViewById(R.id.ll_brightness);
        tvBrightness = findViewById(R.id.tv_brightness);
        seekBarBrightness = findViewById(R.id.seek_bar_brightness);
    }

    /**
     * The values are raw pixels, as setPadding takes them, so the visible gap depends on screen
     * density.
     */
    public void setPortraitSpace() {
        llTop.setPadding(10, 0, 10, 0);
        llBottom.setPadding(10, 0, 10, 0);
    }

    public void setLandscapeSpace() {
        llTop.setPadding(120, 0, 120, 0);
        llBottom.setPadding(120, 0, 120, 0);
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    /**
     * This view is the single OnClickListener for every button; onClick tells them apart by id.
     */
    private void initListener(Context context) {
        flContainer.setOnClickListener(this);
        videoView.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        ivDownload.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        ivLockScreen.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        ivHorizontalPlay.setOnClickListener(this);
        ivSwitch.setOnClickListener(this);
        ivPrevious.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        tvSpeed.setOnClickListener(this);
        tvDefinition.setOnClickListener(this);
        tvChapter.setOnClickListener(this);
        tvNote.setOnClickListener(this);
        // Only the ijk player reports here: while it buffers, the spinner shows and clicks on the
        // container are blocked, and the first rendered frame starts the progress loop.
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d("PlayerView", "IMediaPlayer:701");
                        setProgressBar(true);
                        // setClickable is overridden below to act on flContainer only.
                        setClickable(false);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d("PlayerView", "IMediaPlayer:702");
                        setProgressBar(false);
                        setClickable(true);
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.d("PlayerView", "IMediaPlayer:3");
                        // Each new source renders once more; the loop of the one before is
                        // replaced, not doubled.
                        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
                        mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
                        break;
                    case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                        Log.d("PlayerView", "IMediaPlayer:703");
                    default:
                        break;
                }
                return true;
            }
        });
        // Fixed scale for the ijk path; setAliVideoSourceInfo replaces it for the Aliyun path.
        seekBar.setMax(PROGRESS_BAR_MAX);
        seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // Gestures are read only from touches on flContainer.
        GestureDetector gestureDetector = new GestureDetector(context, new PlayerGestureListener());
        flContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new touch cancels the pending auto-hide so the bars do not change mid-gesture;
                // endGesture arms it again on lift.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    if (mAutoHideRunnable != null) {
                        mAutoHideRunnable.stop();
                    }
                }
                // An up that the detector consumes, such as a tap that onSingleTapUp handles,
                // skips endGesture below.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    endGesture();
                }
                return false;
            }
        });
        // Checking a speed button, whether by the user or by rgSpeed.check in the setup methods,
        // applies that speed at once; checking the button that is already checked does not fire
        // this.
        rgSpeed.setOnCheckedChangeListener((group, checkedId) -> {
            changeSpeed(checkedId);
        });
        // The view starts with its bars hidden, matching isShowing false, so the first tap calls
        // show().
        tvTitle.setVisibility(GONE);
        ivDownload.setVisibility(GONE);
        ivMore.setVisibility(GONE);
        ivLockScreen.setVisibility(GONE);
        llPlayBottom.setVisibility(GONE);
        llHorizontalPlayBottom.setVisibility(GONE);
        // Releases a forced orientation once the device is physically turned to match it: in
        // landscape mode, reaching about 90 or 270 degrees hands rotation back to the sensor, and
        // in portrait mode, coming within 10 degrees of 0 does; the listener then turns itself off
        // until enable().
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {// 监听屏幕方向
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    //手机平放时，检测不到有效的角度
                    // 只检测是否有四个角度的改变
                    return;
                } else if (orientation >= 10 && orientation <= 350) {//设置屏幕方向
                    // Holding the device upside down, about 180 degrees, never releases the
                    // orientation.
                    if (orientation > 170 && orientation < 190) {//反竖屏
                        return;
                    } else if ((orientation > 80 && orientation < 100) || (orientation > 260 && orientation < 280)) {//横屏
                        if (mShowMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            orientationEventListener.disable();
                        }
                    }
                } else {
                    if (mShowMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        orientationEventListener.disable();
                    }
                }
            }
        };
        // On from construction; enable() and disable() toggle it later.
        orientationEventListener.enable();
    }

    public boolean isFullScreenLocked() {
        return mIsFullScreenLocked;
    }

    /**
     * Sets only the static flag; no view changes until lockScreen runs or a new PlayerView reads
     * it.
     */
    public void setFullScreenLocked(boolean isFullScreenLocked) {
        mIsFullScreenLocked = isFullScreenLocked;
    }

    @Override
    public void setClickable(boolean clickable) {
        if (flContainer != null) {
            flContainer.setClickable(clickable);
        }
    }

    /**
     * Only the two play icons change; neither player is started.
     */
    public void startPlay() {
        ivPlay.setImageResource(R.drawable.icon_pause);
        ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
    }

    /**
     * Only the two play icons change; neither player is paused.
     */
    public void stopPlay() {
        ivPlay.setImageResource(R.drawable.icon_play);
        ivHorizontalPlay.setImageResource(R.drawable.icon_play);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the raw configuration; the bars are switched by onConfigChanged, not here.
        if (onConfigurationChangedListener != null) {
            onConfigurationChangedListener.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The progress loop that onDetachedFromWindow stopped starts again for a loaded video.
        if (videoView.getDuration() > 0) {
            // Removing first keeps a single loop even if a tick is still queued.
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The progress loop reschedules itself on the main looper, so it stops with the window;
        // else it would keep this view and its activity alive after the screen closes.
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
    }

    /**
     * Turns sensor tracking back on, so the next physical rotation can release a forced
     * orientation.
     */
    public void enable() {
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }
    }

    public void disable() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    /**
     * Chooses the bars from mShowMode, not from the real configuration, so showMode must be set
     * before this is called.
     */
    public void onConfigChanged() {
        if (!isLandscapeMode()) {
            showPortraitViews();
        } else {
            showFullScreenViews();
        }
    }

    /**
     * Fills the ijk path's labels from the bean. Its durations are seconds, so secondToString is
     * used here, while syncProgress later writes millisecond positions through generateTime.
     * mPlayerType is set first, so later player-type branches take the ijk path, and mDuration
     * keeps the seconds that syncProgress compares against.
     */
    public void setVideoSourceInfo(IjkVideoView videoView, PlayerBean bean,
                                   List<DefinitionBean> definitionDataList) {
        mPlayerType = bean.getVideo().getPlayerType();
        tvTitle.setText(bean.getVideo().getTitle());
        ivDownload.setVisibility(bean.isAllowDownload() ? View.VISIBLE : View.GONE);
        ivMore.setVisibility(bean.isAllowDownload() ? View.VISIBLE : View.GONE);
        tvCurrentTime.setText(StringUtils.secondToString(bean.getVideo().getPlayDuration()));
        tvTotalTime.setText(StringUtils.secondToString(bean.getVideo().getDuration()));
        mDuration = bean.getVideo().getDuration();
        tvHorizontalCurrentTime.setText(StringUtils.secondToString(bean.getVideo().getPlayDuration()));
        tvHorizontalTotalTime.setText(StringUtils.secondToString(bean.getVideo().getDuration()));
        ivPrevious.setVisibility(bean.isPrevious() ? View.VISIBLE : View.GONE);
        ivNext.setVisibility(bean.isNext() ? View.VISIBLE : View.GONE);
        isDisableUi = bean.isDisableUi();
        seekBar.setEnabled(!isDisableUi);
        tvSpeed.setEnabled(!isDisableUi);
        // Selects the matching speed button, and through the rgSpeed listener that speed is
        // applied to the player.
        setSpeed(videoView);
    }

    /**
     * Handles Aliyun info events, acting only on InfoCode.CurrentPosition. Here the seek bar runs
     * in milliseconds: the duration in seconds times 1000 is its max, and the position from
     * getExtraValue is its progress.
     */
    public void setAliVideoSourceInfo(PlayerBean bean, InfoBean infoBean) {
        if (infoBean.getCode() == InfoCode.CurrentPosition) {
            long position = infoBean.getExtraValue();
            long duration = bean.getVideo().getDuration();
            seekBar.setMax((int) duration * 1000);
            tvTotalTime.setText(PlayerTextFormatter.formatMs(duration * 1000));
            tvHorizontalTotalTime.setText(PlayerTextFormatter.formatMs(duration * 1000));
            mCurrentPosition = position;
            // The formatted strings are compared, so when position and duration format the same
            // the label shows the position as is; otherwise it shows one second ahead, for example
            // position 59400 is shown from 60400.
            if (PlayerTextFormatter.formatMs(position).equals(PlayerTextFormatter.formatMs(duration * 1000))) {
                tvCurrentTime.setText(PlayerTextFormatter.formatMs(position));
                tvHorizontalCurrentTime.setText(PlayerTextFormatter.formatMs(position));
            } else {
                tvCurrentTime.setText(PlayerTextFormatter.formatMs(position + 1000));
                tvHorizontalCurrentTime.setText(PlayerTextFormatter.formatMs(position + 1000));
            }
            seekBar.setProgress((int) position);
        }
    }

    /**
     * The setup of setVideoSourceInfo for a prepared Aliyun player, minus the time labels, which
     * setAliVideoSourceInfo fills. A null bean returns at once, leaving the previous player type
     * in place.
     */
    public void setAliVideoSourcePrepared(PlayerBean bean, AliyunRenderView aliplayer) {
        if (bean == null) {
            return;
        }
        mPlayerType = bean.getVideo().getPlayerType();
        tvTitle.setText(bean.getVideo().getTitle());
        ivDownload.setVisibility(bean.isAllowDownload() ? View.VISIBLE : View.GONE);
        ivMore.setVisibility(bean.isAllowDownload() ? View.VISIBLE : View.GONE);
        ivPrevious.setVisibility(bean.isPrevious() ? View.VISIBLE : View.GONE);
        ivNext.setVisibility(bean.isNext() ? View.VISIBLE : View.GONE);
        isDisableUi = bean.isDisableUi();
        seekBar.setEnabled(!isDisableUi);
        tvSpeed.setEnabled(!isDisableUi);
        float playerSpeed;
        // With no speed chosen yet, the player's current speed picks the button; otherwise the
        // shared static speed wins, so a speed picked for one video carries into the next.
        if (speed == 0) {
            playerSpeed = aliplayer.getAliPlayer().getSpeed();
        } else {
            playerSpeed = getSpeed();
        }
        int position;
        // Exact float matches to the five speed buttons by child index; any other value, such as
        // 1.1, falls back to index 1, the 1.0 button, so the child order of rg_speed must follow
        // these speeds.
        if (playerSpeed == 0.75F) {
            position = 0;
        } else if (playerSpeed == 1.0F) {
            position = 1;
        } else if (playerSpeed == 1.25F) {
            position = 2;
        } else if (playerSpeed == 1.5F) {
            position = 3;
        } else if (playerSpeed == 2.0F) {
            position = 4;
        } else {
            position = 1;
        }
        // Checking by id fires the rgSpeed listener, which calls changeSpeed.
        rgSpeed.check(rgSpeed.getChildAt(position).getId());
    }

    /**
     * The same mapping as setAliVideoSourcePrepared, but it reads the ijk player's speed when none
     * is stored.
     */
    private void setSpeed(IjkVideoView videoView) {
        float playerSpeed;
        if (speed == 0) {
            playerSpeed = videoView.getSpeed();
        } else {
            playerSpeed = getSpeed();
        }
        int position;
        if (playerSpeed == 0.75F) {
            position = 0;
        } else if (playerSpeed == 1.0F) {
            position = 1;
        } else if (playerSpeed == 1.25F) {
            position = 2;
        } else if (playerSpeed == 1.5F) {
            position = 3;
        } else if (playerSpeed == 2.0F) {
            position = 4;
        } else {
            position = 1;
        }
        rgSpeed.check(rgSpeed.getChildAt(position).getId());
    }

    /**
     * An unknown id leaves the previous speed. Until setVideoSourceInfo or
     * setAliVideoSourcePrepared sets mPlayerType, it is null and, as in every other branch on the
     * player type, the Aliyun view is used.
     */
    private void changeSpeed(int checkedId) {
        if (checkedId == R.id.rb_speed_1) {
            speed = 0.75f;
        } else if (checkedId == R.id.rb_speed_2) {
            speed = 1.0f;
        } else if (checkedId == R.id.rb_speed_3) {
            speed = 1.25f;
        } else if (checkedId == R.id.rb_speed_4) {
            speed = 1.5f;
        } else if (checkedId == R.id.rb_speed_5) {
            speed = 2.0f;
        }
        //设置倍速
        if ("51cto".equals(mPlayerType)) {
            videoView.setSpeed(speed);
        } else {
            aliVideoView.setSpeed(speed);
        }
        // Java's float formatting gives 1.0X for 1.0f and 0.75X for 0.75f.
        tvSpeed.setText(speed + "X");
        // Choosing a speed closes the speed panel and clears the dim background that onClick gave
        // the menu.
        if (llSpeed.getVisibility() == View.VISIBLE) {
            llSpeed.setVisibility(GONE);
            llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        }
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Stores only; the players keep their speed until changeSpeed or a setup method runs.
     */
    public void setSpeed(float speed) {
        PlayerView.speed = speed;
    }

    /**
     * Runs when a finger lifts and the detector did not consume the up. Clearing volume and
     * brightness makes the next slide read the system values again; a pending seek is sent at
     * once, replacing any queued one; the center boxes hide 300 ms later; and auto-hide is armed.
     */
    private void endGesture() {
        volume = -1;
        brightness = -1f;
        if (newPosition >= 0) {
            mHandler.removeMessages(MESSAGE_SEEK_NEW_POSITION);
            mHandler.sendEmptyMessage(MESSAGE_SEEK_NEW_POSITION);
        }
        mHandler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
        mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 300);
        if (mAutoHideRunnable != null) {
            mAutoHideRunnable.start();
        }
    }

    /**
     * Shows the name QualityItem gives for the track's VOD definition.
     */
    public void setDefinitionText(TrackInfo trackInfo) {
        QualityItem qualityItem = QualityItem.getItem(mContext, trackInfo.getVodDefinition(), false);
        tvDefinition.setText(qualityItem.getName());
    }

    /**
     * Hides the whole bottom menu and clears its background; llSpeed and llDefinition keep their
     * own visibility.
     */
    public void setGone() {
        llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        llBottomMenu.setVisibility(View.GONE);
    }

    /**
     * percent is the horizontal drag as a fraction of the view width, positive to the right. The
     * step is that fraction of the smaller of 100 s and the time left, for example duration
     * 600000, position 590000 and percent 0.5 give min(100000, 10000) * 0.5 = 5000 and a target of
     * 595000. The target is clamped to 0..duration and only queued; endGesture sends the seek.
     */
    private void onProgressSlideAli(float percent) {
        long duration = aliVideoView.getDuration();
        long position = mCurrentPosition;
        long delta = (long) (Math.min(100000L, duration - position) * percent);
        newPosition = delta + position;
        if (newPosition > duration) {
            newPosition = duration;
        } else if (newPosition <= 0) {
            newPosition = 0;
            delta = -position;
        }
        // The cast binds before the division: delta is narrowed to int, then divided into whole
        // seconds, so the box appears only once the move reaches one second.
        int showDelta = (int) delta / 1000;
        if (showDelta != 0) {
            llFastForward.setVisibility(View.VISIBLE);
            // The box shows the target time, not the offset.
            tvFastForwardTarget.setText(generateTime(newPosition));
        }
        // Also raises the control bars; show() does nothing if they are already up.
        show();
    }

    /**
     * The same step as onProgressSlideAli, but it reads the live ijk position on each scroll event
     * instead of a stored one.
     */
    private void onProgressSlide(float percent) {
        long position = videoView.getCurrentPosition();
        long duration = videoView.getDuration();
        long delta = (long) (Math.min(100000L, duration - position) * percent);
        newPosition = delta + position;
        if (newPosition <= 0) {
            newPosition = 0;
            delta = -position;
        }
        int showDelta = (int) delta / 1000;
        if (showDelta != 0) {
            llFastForward.setVisibility(View.VISIBLE);
            tvFastForwardTarget.setText(generateTime(newPosition));
        }
        show();
    }

    /**
     * The volume captured for the current gesture, or -1 when none is held.
     */
    public int getVolume() {
        return volume;
    }

    /**
     * Stores the value in the static field and sets STREAM_MUSIC with no flags, so no system
     * volume UI appears.
     */
    public void setVolume(int volume) {
        PlayerView.volume = volume;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public float getBrightness() {
        return brightness;
    }

    /**
     * Overrides brightness for this activity's window only; as WindowManager.LayoutParams defines
     * it, a negative value follows the system setting.
     */
    public void setBrightness(float brightness) {
        PlayerView.brightness = brightness;
        WindowManager.LayoutParams lpa = ((Activity) mContext).getWindow().getAttributes();
        lpa.screenBrightness = PlayerView.brightness;
        ((Activity) mContext).getWindow().setAttributes(lpa);
    }

    /**
     * percent is the vertical drag from the touch-down point as a fraction of the player height,
     * positive upward. The start volume is read once per gesture and the offset is added to it,
     * for example max 15, start 5 and percent 0.4 give 6 + 5 = 11, shown as 73%.
     */
    private void onVolumeSlide(float percent) {
        if (volume == -1) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0) {
                volume = 0;
            }
        }
        int index = (int) (percent * mMaxVolume) + volume;
        if (index > mMaxVolume) {
            index = mMaxVolume;
        } else if (index < 0) {
            index = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int volumePercent = (int) (index * 1.0 / mMaxVolume * 100);
        llVolume.setVisibility(View.VISIBLE);
        llBrightness.setVisibility(View.GONE);
        // The muted icon is used only at exactly 0%.
        ivVolume.setImageResource(volumePercent == 0 ? R.drawable.icon_volume_off : R.drawable.icon_volume_on);
        tvVolume.setText(volumePercent + "%");
        seekBarVolume.setProgress(volumePercent);
    }

    /**
     * The window brightness is captured on the first call of a gesture; 0 or below, including the
     * negative follow-system value, becomes 0.5 so the drag starts mid-range.
     */
    private void onBrightnessSlide(float percent) {
        if (brightness < 0) {
            brightness = ((Activity) mContext).getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f) {
                brightness = 0.50f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            }
        }
        Log.d(getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        llBrightness.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lpa = ((Activity) mContext).getWindow().getAttributes();
        // The captured start plus the total drag, clamped to 0.01..1.0 so the window never goes
        // fully dark; for example a start of 0.5 and percent -0.3 give 0.2, shown as 20%.
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        tvBrightness.setText(((int) (lpa.screenBrightness * 100)) + "%");
        seekBarBrightness.setProgress((int) (lpa.screenBrightness * 100));
        ((Activity) mContext).getWindow().setAttributes(lpa);
    }

    /**
     * Keeps the back button only in portrait and the lock icon only while the fullscreen lock is
     * on; it stops the timer, because run() would otherwise show the bars again.
     */
    public void hide() {
        if (isShowing) {
            tvTitle.setVisibility(View.GONE);
            if (!isLandscapeMode()) {
                ivBack.setVisibility(VISIBLE);
            } else {
                ivBack.setVisibility(GONE);
            }
            ivDownload.setVisibility(View.GONE);
            ivMore.setVisibility(View.GONE);
            ivLockScreen.setVisibility(mIsFullScreenLocked ? View.VISIBLE : View.GONE);
            llPlayBottom.setVisibility(View.GONE);
            llHorizontalTime.setVisibility(View.GONE);
            llHorizontalPlayBottom.setVisibility(View.GONE);
            isShowing = false;
            mAutoHideRunnable.stop();
        }
    }

    /**
     * Picks the bars for mShowMode and arms the five-second auto-hide; a start() while one is
     * armed does not extend it.
     */
    public void show() {
        if (!isShowing) {
            if (!isLandscapeMode()) {
                showPortraitViews();
            } else {
                showFullScreenViews();
            }
            isShowing = true;
            mAutoHideRunnable.start();
        }
    }

    public void setProgressBar(boolean visible) {
        llProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgress(int percent) {
        tvProgress.setVisibility(View.VISIBLE);
        tvProgress.setText(percent + "%");
    }

    /**
     * updatePausePlay reads it to decide whether the ijk player keeps playing or pauses.
     */
    public void setPlayerStatus(int playerStatus) {
        this.playerStatus = playerStatus;
    }

    /**
     * Acts only while the ijk player is playing: status 1 keeps it going with pause icons, any
     * other status pauses it. If the player is already stopped, nothing changes, the icons
     * included.
     */
    public void updatePausePlay() {
        if (videoView.isPlaying()) {
            if (playerStatus == 1) {
                ivPlay.setImageResource(R.drawable.icon_pause);
                ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
                videoView.start();
            } else {
                ivPlay.setImageResource(R.drawable.icon_play);
                ivHorizontalPlay.setImageResource(R.drawable.icon_play);
                videoView.pause();
            }
        }
    }

    /**
     * Maps the ijk position onto the 0..1000 bar, for example 30000 of 120000 gives 250; the
     * buffer percent 0..100 is multiplied by 10 to fit the same scale. It returns 0 while
     * dragging.
     */
    private long syncProgress() {
        if (isDragging) {
            return 0;
        }
        long position = videoView.getCurrentPosition();
        long duration = videoView.getDuration();
        if (seekBar != null) {
            if (duration > 0) {
                // The product is formed in long before dividing, which keeps precision and keeps a
                // long video's position times 1000 from overflowing.
                long pos = PROGRESS_BAR_MAX * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }
        // Compares whole seconds with the duration that the total-time label shows. Below it, the
        // label shows one second ahead. Past it, the label shows the total.
        if (position / 1000 > mDuration) {
            tvCurrentTime.setText(tvTotalTime.getText().toString());
            tvHorizontalCurrentTime.setText(tvTotalTime.getText().toString());
        } else if (position / 1000 < mDuration) {
            tvCurrentTime.setText(generateTime(position + 1000));
            tvHorizontalCurrentTime.setText(generateTime(position + 1000));
        } else {
            tvCurrentTime.setText(generateTime(position));
            tvHorizontalCurrentTime.setText(generateTime(position));
        }
        return position;
    }

    /**
     * Milliseconds to mm:ss, or to hh:mm:ss from one hour up; for example 3723000 gives 01:02:03
     * and 65000 gives 01:05.
     */
    private String generateTime(long time) {
        int totalSeconds = (int) time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }

    public IjkVideoView getVideoView() {
        return videoView;
    }

    public AliyunRenderView getAliVideoView() {
        return aliVideoView;
    }

    /**
     * Reflects the mode requested through mShowMode, not the device's physical orientation.
     */
    private boolean isLandscapeMode() {
        return mShowMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public void setPlayerState(int state) {
        mPlayerState = state;
    }

    /**
     * Only records the mode; onConfigChanged applies it to the bars.
     */
    public void showMode(int showMode) {
        mShowMode = showMode;
    }

    /**
     * Locking turns sensor tracking off, hides every bar but the lock button and marks the lock
     * icon as shown; unlocking turns tracking on and restores the fullscreen bars. Either way
     * landscape is requested, the auto-hide timer is armed (while locked it later hides the lock
     * icon), and the listener gets the new state.
     */
    public void lockScreen(boolean isChecked) {
        mIsFullScreenLocked = isChecked;
        if (mIsFullScreenLocked) {
            disable();
            ivLockScreen.setImageResource(R.drawable.icon_lock);
            ivBack.setVisibility(GONE);
            tvTitle.setVisibility(GONE);
            ivDownload.setVisibility(GONE);
            ivMore.setVisibility(GONE);
            llPlayBottom.setVisibility(GONE);
            llHorizontalTime.setVisibility(GONE);
            llHorizontalPlayBottom.setVisibility(GONE);
            isLockScreen = true;
        } else {
            enable();
            ivLockScreen.setImageResource(R.drawable.icon_unlock);
            showFullScreenViews();
        }
        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mAutoHideRunnable.start();
        if (onButtonListener != null) {
            onButtonListener.onLockClick(mIsFullScreenLocked);
        }
    }

    /**
     * Builds a new adapter on each call and replaces the RecyclerView's. If definitionName matches
     * an entry's name, that index is selected, the last one when names repeat. A click on another
     * item updates the selection, label and stored name; any click closes the panel and notifies
     * itemClickListener, even for the selected item.
     */
    public void setDefinitionData(List<DefinitionBean> definitionList) {
        DefinitionAdapter definitionAdapter = new DefinitionAdapter(R.layout.item_definition,
                definitionList);
        //切换全屏时选中项不变
        if (!TextUtils.isEmpty(definitionName)) {
            for (int i = 0; i < definitionList.size(); i++) {
                if (definitionList.get(i).getName().equals(definitionName)) {
                    selectedPosition = i;
                    definitionAdapter.setSelectedPosition(selectedPosition);
                }
            }
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false);
        rvDefinition.setLayoutManager(linearLayoutManager);
        rvDefinition.setAdapter(definitionAdapter);
        definitionAdapter.setOnItemClickListener(new com.torrodex.cto51_aliplayer.baselibrary.baseadapter
                .BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    definitionAdapter.setSelectedPosition(selectedPosition);
                    adapter.notifyDataSetChanged();
                    // The label is the upper-cased name passed through formatQuality.
                    tvDefinition.setText(PlayerTextFormatter.formatQuality(definitionList.get(position).getName().toUpperCase()));
                    definitionName = definitionList.get(position).getName();
                }
                if (llDefinition.getVisibility() == View.VISIBLE) {
                    llDefinition.setVisibility(GONE);
                    llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(definitionList.get(position));
                }
            }
        });
    }

    /**
     * The same flow for Aliyun tracks: it matches and stores getVodDefinition strings instead of
     * names and passes the clicked TrackInfo to definitionChangedListener.
     */
    public void setAliDefinitionData(AliyunRenderView aliplayer) {
        List<TrackInfo> definitionList = aliplayer.getMediaInfo().getTrackInfos();
        AliDefinitionAdapter definitionAdapter = new AliDefinitionAdapter(R.layout.item_definition,
                aliplayer.getMediaInfo().getTrackInfos());
        if (!TextUtils.isEmpty(definitionName)) {
            for (int i = 0; i < definitionList.size(); i++) {
                // Here definitionName holds a VOD definition string, shared with the ijk path's
                // display names.
                if (definitionList.get(i).getVodDefinition().equals(definitionName)) {
                    selectedPosition = i;
                    definitionAdapter.setSelectedPosition(selectedPosition);
                }
            }
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false);
        rvDefinition.setLayoutManager(linearLayoutManager);
        rvDefinition.setAdapter(definitionAdapter);
        definitionAdapter.setOnItemClickListener(new com.torrodex.cto51_aliplayer.baselibrary.baseadapter
                .BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    definitionAdapter.setSelectedPosition(selectedPosition);
                    adapter.notifyDataSetChanged();
                    // The label comes from QualityItem, as in setDefinitionText, so both ways of
                    // setting it give the same name.
                    QualityItem qualityItem = QualityItem.getItem(mContext, definitionList.get(position).getVodDefinition(), false);
                    tvDefinition.setText(qualityItem.getName());
                    definitionName = definitionList.get(position).getVodDefinition();
                }
                if (llDefinition.getVisibility() == View.VISIBLE) {
                    llDefinition.setVisibility(GONE);
                    llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                }
                if (definitionChangedListener != null) {
                    definitionChangedListener.onDefinitionChanged(definitionList.get(position));
                }
            }
        });
    }

    /**
     * Only the icons go back to play; the seek bar and time labels keep their last values.
     */
    public void completion() {
        ivPlay.setImageResource(R.drawable.icon_play);
        ivHorizontalPlay.setImageResource(R.drawable.icon_play);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnDefinitionChangedListener(OnDefinitionChangedListener definitionChangedListener) {
        this.definitionChangedListener = definitionChangedListener;
    }

    /**
     * Branches on the clicked view's id; ids with no branch do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            // In landscape, back returns to portrait instead of leaving: it rebuilds the portrait
            // bars, asks the listener to switch, records the mode, and turns sensor tracking on so
            // turning the device can release the forced orientation.
            if (isLandscapeMode()) {
                showPortraitViews();
                if (onButtonListener != null) {
                    onButtonListener.onSwitchClick(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                enable();
            } else {
                if (onButtonListener != null) {
                    onButtonListener.onBackClick();
                }
            }
        } else if (v.getId() == R.id.iv_download) {

        } else if (v.getId() == R.id.iv_lock_screen) {
            // Toggles the static lock.
            lockScreen(!mIsFullScreenLocked);
        } else if (v.getId() == R.id.iv_play || v.getId() == R.id.iv_horizontal_play) {
            // The ijk branch asks the player itself whether it plays, while the Aliyun branch
            // relies on mPlayerState, which callers keep current through setPlayerState.
            if ("51cto".equals(mPlayerType)) {
                if (videoView.isPlaying()) {
                    ivPlay.setImageResource(R.drawable.icon_play);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_play);
                    playerStatus = 3;
                    videoView.pause();
                } else {
                    ivPlay.setImageResource(R.drawable.icon_pause);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
                    playerStatus = 1;
                    videoView.start();
                }
                if (onButtonListener != null) {
                    onButtonListener.onPlayClick(playerStatus);
                }
            } else {
                if (mPlayerState == IPlayer.started) {
                    ivPlay.setImageResource(R.drawable.icon_play);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_play);
                    mPlayerState = IPlayer.paused;
                    aliVideoView.pause();
                    if (onButtonListener != null) {
                        // The same codes the ijk branch stores in playerStatus.
                        onButtonListener.onPlayClick(3);
                    }
                } else {
                    ivPlay.setImageResource(R.drawable.icon_pause);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
                    mPlayerState = IPlayer.started;
                    aliVideoView.start();
                    if (onButtonListener != null) {
                        onButtonListener.onPlayClick(1);
                    }
                }
            }
        } else if (v.getId() == R.id.iv_switch) {
            // Without a listener the switch button does nothing, not even a layout change; the new
            // bars are shown before the listener is asked to rotate, and the mode is recorded
            // last.
            if (onButtonListener != null) {
                enable();
                if (!isLandscapeMode()) {
                    showFullScreenViews();
                    onButtonListener.onSwitchClick(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                } else {
                    showPortraitViews();
                    onButtonListener.onSwitchClick(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                }
            }
        } else if (v.getId() == R.id.iv_previous) {
            // Previous and next record landscape mode before the listener is called, so the next
            // layout refresh picks the fullscreen bars.
            mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            if (onButtonListener != null) {
                onButtonListener.onPreviousClick();
            }
        } else if (v.getId() == R.id.iv_next) {
            mShowMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            if (onButtonListener != null) {
                onButtonListener.onNextClick();
            }
        } else if (v.getId() == R.id.tv_speed) {
            // Dims the bottom menu, hides the bars and shows only the speed panel; a tap or a
            // speed choice clears the dim again.
            llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.alivc_common_bg_black_alpha_70));
            hide();
            llBottomMenu.setVisibility(VISIBLE);
            llSpeed.setVisibility(View.VISIBLE);
            llDefinition.setVisibility(View.GONE);
            if (onButtonListener != null) {
                onButtonListener.onSpeedClick();
            }
        } else if (v.getId() == R.id.tv_definition) {
            // Same as the speed panel, but shows only the definition list.
            llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.alivc_common_bg_black_alpha_70));
            hide();
            llBottomMenu.setVisibility(VISIBLE);
            llSpeed.setVisibility(View.GONE);
            llDefinition.setVisibility(VISIBLE);
            if (onButtonListener != null) {
                onButtonListener.onDefinitionClick();
            }
        } else if (v.getId() == R.id.tv_chapter) {
            // Hides the bars before handing off to the listener.
            hide();
            if (onButtonListener != null) {
                onButtonListener.onChapterClick();
            }
        } else if (v.getId() == R.id.tv_note) {
            if (onButtonListener != null) {
                onButtonListener.onNoteClick();
            }
        }
    }

    /**
     * Portrait uses the inline play button, switch button and time labels and hides the title and
     * lock; it changes neither isShowing nor the timer.
     */
    public void showPortraitViews() {
        ivBack.setVisibility(VISIBLE);
        tvTitle.setVisibility(View.GONE);
        ivLockScreen.setVisibility(View.GONE);
        llPlayBottom.setVisibility(VISIBLE);
        llHorizontalPlayBottom.setVisibility(View.GONE);
        ivPlay.setVisibility(VISIBLE);
        ivSwitch.setVisibility(VISIBLE);
        tvCurrentTime.setVisibility(VISIBLE);
        tvTotalTime.setVisibility(VISIBLE);
        llHorizontalTime.setVisibility(View.GONE);
    }

    /**
     * Swaps the inline controls for the horizontal bottom bar and time block, and shows the title
     * and lock.
     */
    private void showFullScreenViews() {
        ivBack.setVisibility(VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        ivLockScreen.setVisibility(View.VISIBLE);
        llPlayBottom.setVisibility(View.VISIBLE);
        llHorizontalPlayBottom.setVisibility(VISIBLE);
        ivPlay.setVisibility(View.GONE);
        ivSwitch.setVisibility(View.GONE);
        tvCurrentTime.setVisibility(View.GONE);
        tvTotalTime.setVisibility(View.GONE);
        llHorizontalTime.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the one OnButtonListener used by every button callback, not only back.
     */
    public void setOnButtonBackListener(OnButtonListener onButtonListener) {
        this.onButtonListener = onButtonListener;
    }

    public void setOnConfigurationChanged(OnConfigurationChangedListener onConfigurationChangedListener) {
        this.onConfigurationChangedListener = onConfigurationChangedListener;
    }

    /**
     * Called about once a second from the ijk progress loop with the position in whole seconds.
     */
    public interface OnInfoListener {
        void onInfo(int currentPosition);
    }

    public interface OnItemClickListener {
        void onItemClick(DefinitionBean definitionBean);
    }

    /**
     * onSwitchClick gets the ActivityInfo orientation constant to request, onPlayClick gets 1
     * after starting and 3 after pausing, and onLockClick gets the new lock state.
     */
    public interface OnButtonListener {
        void onSwitchClick(int mode);

        void onBackClick();

        void onPreviousClick();

        void onNextClick();

        void onPlayClick(int playerStatus);

        void onSpeedClick();

        void onDefinitionClick();

        void onChapterClick();

        void onNoteClick();

        void onLockClick(boolean isChecked);
    }

    /**
     * Called with the clicked Aliyun track from setAliDefinitionData.
     */
    public interface OnDefinitionChangedListener {
        void onDefinitionChanged(TrackInfo trackInfo);
    }

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration configuration);
    }

    /**
     * Posted on mHandler; mArmed says whether a run is pending, so stop() does nothing when none
     * is.
     */
    private class AutoHideRunnable implements Runnable {

        /**
         * Delay in milliseconds between arming and run().
         */
        private int AUTO_HIDE_INTERVAL = 5000;

        private boolean mArmed = false;

        /**
         * Returns early while a countdown is active, so repeated calls do not push the timeout
         * back. run() and stop() clear the flag, so a later start() counts down again.
         */
        public void start() {
            if (mArmed) {
                return;
            }
            mArmed = true;
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, AUTO_HIDE_INTERVAL);
        }

        public void stop() {
            if (mArmed) {
                mHandler.removeCallbacks(this);
                mArmed = false;
            }
        }

        /**
         * When unlocked it toggles the bars, so a timer armed while they are hidden, as endGesture
         * does after a volume or brightness drag, shows them again. When locked it toggles the
         * lock icon instead and arms again only after showing it, so the icon hides five seconds
         * later; mArmed is cleared first so that start() can arm again.
         */
        @Override
        public void run() {
            if (mArmed) {
                mHandler.removeCallbacks(this);
                mArmed = false;
                if (mIsFullScreenLocked) {
                    if (isLockScreen) {
                        ivLockScreen.setVisibility(GONE);
                        isLockScreen = false;
                        mAutoHideRunnable.stop();
                    } else {
                        ivLockScreen.setVisibility(VISIBLE);
                        isLockScreen = true;
                        mAutoHideRunnable.start();
                    }
                } else {
                    if (isShowing) {
                        hide();
                    } else {
                        show();
                    }
                }
            }
        }
    }

    /**
     * While the fullscreen lock is on, every callback but onSingleTapUp returns false without
     * acting, and taps only show or hide the lock icon.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        private float mXDown;
        private boolean isVolume;
        /**
         * True from onDown until the first scroll event, which fixes the drag's direction and side
         * for the rest of the gesture.
         */
        private boolean isDownTouch;
        private boolean isHorizontalScroll;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (mIsFullScreenLocked) {
                return false;
            }
            show();
            if ("51cto".equals(mPlayerType)) {
                if (videoView.isPlaying()) {
                    ivPlay.setImageResource(R.drawable.icon_play);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_play);
                    playerStatus = 3;
                    videoView.pause();
                } else {
                    ivPlay.setImageResource(R.drawable.icon_pause);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
                    playerStatus = 1;
                    videoView.start();
                }
                if (onButtonListener != null) {
                    onButtonListener.onPlayClick(playerStatus);
                }
            } else {
                if (mPlayerState == IPlayer.started) {
                    ivPlay.setImageResource(R.drawable.icon_play);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_play);
                    mPlayerState = IPlayer.paused;
                    aliVideoView.pause();
                } else {
                    ivPlay.setImageResource(R.drawable.icon_pause);
                    ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
                    mPlayerState = IPlayer.started;
                    aliVideoView.start();
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            if (mIsFullScreenLocked) {
                return false;
            }
            isDownTouch = true;
            mXDown = event.getX();
            return true;
        }

        /**
         * 滑动
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mIsFullScreenLocked) {
                return false;
            }
            float downX = e1.getX(), downY = e1.getY();
            float y = e2.getY();
            float x = e2.getX();
            float deltaY = downY - y;
            float deltaX = downX - x;
            if (isDownTouch) {
                // The first scroll step alone decides the direction: a step at least as wide as
                // tall makes the whole drag a seek.
                isHorizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                isVolume = downX > screenWidthPixels * 0.5f;
                isDownTouch = false;
            }
            if (isHorizontalScroll) {
                if (!isDisableUi) {//可拖动
                    if ("51cto".equals(mPlayerType)) {
                        // e1 is the down event, so this is the total drag so far, not the last
                        // step, and a drag to the right gives a positive fraction.
                        onProgressSlide(-deltaX / videoView.getWidth());
                    } else {
                        onProgressSlideAli(-deltaX / aliVideoView.getWidth());
                    }
                }
            } else {
                // Upward drags are positive because screen y grows downward; the distance is
                // divided by the height of the view in use.
                float percent = deltaY / ("51cto".equals(mPlayerType) ? videoView.getHeight() : aliVideoView.getHeight());
                int touchX = (int) downX;
                // The side is taken from the down point, so a drag that crosses the middle keeps
                // changing the same setting; a touch in neither region does nothing.
                if (ScreenUtils.isInLeft(flContainer, touchX)) {
                    // 左侧改变亮度
                    onBrightnessSlide(percent);
                } else if (ScreenUtils.isInRight(flContainer, touchX)) {
                    // 右侧改变声音
                    onVolumeSlide(percent);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mIsFullScreenLocked) {
                if (!isLockScreen) {
                    ivLockScreen.setVisibility(VISIBLE);
                    isLockScreen = true;
                    mAutoHideRunnable.start();
                } else {
                    ivLockScreen.setVisibility(GONE);
                    isLockScreen = false;
                    mAutoHideRunnable.stop();
                }
                return false;
            }
            if (isShowing) {
                hide();
            } else {
                show();
            }
            if (llSpeed.getVisibility() == View.VISIBLE) {
                llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                llSpeed.setVisibility(GONE);
            }
            if (llDefinition.getVisibility() == View.VISIBLE) {
                llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                llDefinition.setVisibility(GONE);
            }
            return true;
        }
    }

    /**
     * Only the ijk path pauses the progress loop while dragging and seeks on release; the Aliyun
     * path seeks on each user change instead.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if ("51cto".equals(mPlayerType)) {
                isDragging = true;
                mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            }
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Changes made by code, such as syncProgress, must not seek.
            if (!fromUser) {
                return;
            }
            if ("51cto".equals(mPlayerType)) {
                long duration = videoView.getDuration();
                // For example duration 120000 and progress 250 give 30000, shown as 00:30; only
                // the labels change until the finger lifts.
                long targetPosition = (long) ((duration * progress * 1.0) / PROGRESS_BAR_MAX);
                String time = generateTime(targetPosition);
                tvCurrentTime.setText(time);
                tvHorizontalCurrentTime.setText(time);
            } else {
                // The Aliyun bar is in milliseconds, as setAliVideoSourceInfo sets it, so the
                // progress is the seek target itself.
                aliVideoView.seekTo(progress, IPlayer.SeekMode.Accurate);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if ("51cto".equals(mPlayerType)) {
                long duration = videoView.getDuration();
                long targetPosition = (duration * bar.getProgress()) / PROGRESS_BAR_MAX;
                videoView.seekTo((int) targetPosition);
                // Any queued tick is removed before isDragging is cleared, and the loop resumes
                // after one second, so a single loop runs again.
                mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
                isDragging = false;
                mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
            }
        }
    };
}
