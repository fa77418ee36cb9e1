/*
 * Draws the playback overlay for a video player and routes taps, drags and gestures to either an
 * Aliyun render view or a Tencent SuperPlayer, with isTxPlayer choosing between them from the
 * player type and whether a SuperPlayer is attached. The host feeds state in through
 * setAliVideoSourcePrepared, setAliVideoSourceInfo, setTxVideoSourceInfo, setPlayerState and the
 * definition setters, and hears back through the listener interfaces. Touches on the container go
 * through a GestureDetector: horizontal drags stage a seek that the main-thread Handler runs when
 * the finger lifts, vertical drags change brightness or volume, and taps toggle the overlay.
 * AutoHideRunnable hides the overlay on a timer. Volume, brightness, speed and the fullscreen lock
 * are static, so they carry over to a new instance.
 */
package com.torrodex.cto51_aliplayer.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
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
import com.torrodex.cto51_aliplayer.R;
import com.evvifen.video_player.adapter.AliDefinitionAdapter;
import com.evvifen.video_player.adapter.DefinitionAdapter;
import com.evvifen.video_player.media.DefinitionBean;
import com.evvifen.video_player.media.PlayerBean;
import com.torrodex.cto51_aliplayer.adapter.TxDefinitionAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseQuickAdapter;
import com.torrodex.cto51_aliplayer.baselibrary.view.quality.QualityItem;
import com.torrodex.cto51_aliplayer.baselibrary.widget.AliyunRenderView;
import com.torrodex.cto51_aliplayer.baseutils.util.PlayerTextFormatter;
import com.torrodex.cto51_aliplayer.baseutils.util.ScreenUtils;
import com.torrodex.cto51_aliplayer.baseutils.util.SpUtil;
import com.tencent.liteav.demo.superplayer.model.SuperPlayer;
import com.tencent.liteav.demo.superplayer.model.entity.VideoQuality;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.Iterator;
import java.util.List;

/**
 * Needs an Activity context, because the brightness, orientation and lock code casts mContext to
 * Activity. Positions, durations and seek bar values are in seconds for the Tencent player and in
 * milliseconds for the Aliyun one, so seeks and labels use the unit of the active player.
 */
public class PlayerView extends FrameLayout implements View.OnClickListener {

    // 7: 竖屏, 6: 横屏
    private int mShowMode = 7;

    private Context mContext;
    private SuperPlayer mSuperPlayer;

    private FrameLayout flContainer;
    private LinearLayout llTop;
    private LinearLayout llBottom;
    private AliyunRenderView aliVideoView;
    private TXCloudVideoView mTXCloudVideoView;
    private LinearLayout llProgressBar;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private ImageView ivBack;
    private ImageView ivDownload;
    private ImageView ivMore;
    private ImageView ivLockScreen;
    private ImageView ivPlay;
    private ImageView ivHorizontalPlay;
    private ImageView ivSwitch;
    private ImageView ivPrevious;
    private ImageView ivNext;
    private SeekBar seekBar;
    private LinearLayout llPlayBottom;
    private LinearLayout llHorizontalTime;
    private LinearLayout llHorizontalPlayBottom;
    private TextView tvTitle;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvHorizontalCurrentTime;
    private TextView tvHorizontalTotalTime;
    private TextView tvSpeed;
    private TextView tvDefinition;
    private TextView tvChapter;
    private TextView tvNote;
    private LinearLayout llBottomMenu;
    private RecyclerView rvDefinition;
    private LinearLayout llSpeed;
    private LinearLayout llDefinition;
    private RadioGroup rgSpeed;
    private LinearLayout llFastForward;
    private TextView tvFastForwardTarget;
    private LinearLayout llVolume;
    private ImageView ivVolume;
    private TextView tvVolume;
    private SeekBar seekBarVolume;
    private LinearLayout llBrightness;
    private TextView tvBrightness;
    private SeekBar seekBarBrightness;

    private OrientationEventListener orientationEventListener;

    private AudioManager audioManager;
    private int mMaxVolume;
    /**
     * Index of the highlighted entry in whichever definition list was built last. All three list
     * builders share it, and a click on the index that is already selected skips the relabelling.
     */
    private int selectedPosition = -1;
    private OnButtonListener onButtonListener;
    private OnConfigurationChangedListener onConfigurationChangedListener;
    private OnDefinitionChangedListener definitionChangedListener;
    private OnItemClickListener itemClickListener;
    private OnInfoListener onInfoListener;

    private int screenWidthPixels;

    /**
     * A value of -1 in volume or brightness means the next slide rereads the system value. Both
     * start so, and endGesture sets this after each gesture.
     */
    private static int volume = -1;
    // 当前亮度
    private static float brightness = -1f;
    /**
     * Zero until changeSpeed or setSpeed stores a value. setAliVideoSourcePrepared reads zero as
     * unset and asks the Aliyun player for its speed instead.
     */
    private static float speed;

    private static final int MESSAGE_SHOW_PROGRESS = 1;
    private static final int MESSAGE_SEEK_NEW_POSITION = 3;
    private static final int MESSAGE_HIDE_CENTER_BOX = 4;
    private static final int MESSAGE_RESTART_PLAY = 5;
    private static final int PROGRESS_BAR_MAX = 1000;
    /**
     * Target of a pending drag seek in the active player's unit, or -1 when no seek is pending.
     * onProgressSlideAli sets it, and the MESSAGE_SEEK_NEW_POSITION handler uses it and resets it.
     */
    private long newPosition = -1;

    private String mPlayerType;
    private long mCurrentPosition;
    private String definitionName;
    private boolean isShowing;
    /**
     * A single shared instance, so every show, hide, gesture and seek bar path arms or disarms the
     * same pending hide.
     */
    private AutoHideRunnable mAutoHideRunnable = new AutoHideRunnable();
    private List<VideoQuality> videoQualities;
    /**
     * Compared only against IPlayer.started. Any other value counts as not playing, so the play
     * toggles resume in that case.
     */
    private int mPlayerState;

    private boolean isDragging;
    // 是否禁用UI
    private boolean isDisableUi;

    /**
     * Static, so a PlayerView built while this is true starts locked; initVideoView applies that
     * state during construction.
     */
    private static boolean mIsFullScreenLocked = false;
    /**
     * While locked, tells whether the lock icon is on screen. AutoHideRunnable and onSingleTapUp
     * flip it together with the icon's visibility.
     */
    private boolean isLockScreen = false;
    /**
     * Bound to the main looper, so seeks and view changes from delayed messages run on the UI
     * thread. Only the seek message and the hide-center-box message are handled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SEEK_NEW_POSITION:
                    // A negative target means no drag staged a seek. The Tencent seek takes whole
                    // seconds, hence the int cast; the Aliyun seek takes milliseconds.
                    if (newPosition >= 0) {
                        if (isTxPlayer() && mSuperPlayer != null) {
                            mSuperPlayer.seek((int) newPosition);
                        } else {
                            aliVideoView.seekTo(newPosition, IPlayer.SeekMode.Accurate);//跳转到新的时间点
                        }
                        // Reset so that a later message or ACTION_UP without a new drag seeks
                        // nothing.
                        newPosition = -1;
                    }
                    break;
                case MESSAGE_HIDE_CENTER_BOX:
                    // Hides the seek, volume and brightness boxes together; endGesture posts this
                    // message 300 ms after the finger lifts.
                    llFastForward.setVisibility(View.GONE);
                    llVolume.setVisibility(View.GONE);
                    llBrightness.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Each constructor stores the context and runs the same setup, so every inflation path binds
     * the views and wires the listeners.
     */
    public PlayerView(@NonNull Context context) {
        super(context);
        mContext = context;
        initVideoView(context);
    }

    public PlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initVideoView(context);
    }

    public PlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initVideoView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initVideoView(context);
    }

    /**
     * Inflates the layout into this view, reads the media stream's maximum volume (onVolumeSlide
     * scales by it) and the display width, binds the views, then wires the listeners. The restore
     * of a static lock comes last because it uses views bound by initView and the orientation
     * listener created by initListener.
     */
    private void initVideoView(Context context) {
        FrameLayout.inflate(context, R.layout.plugin_video, this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        screenWidthPixels = context.getResources().getDisplayMetrics().widthPixels;
        initView();
        initListener(context);

        if (mIsFullScreenLocked) { // 恢复之前的锁屏状态
            disable();
            ivLockScreen.setImageResource(R.drawable.icon_lock);
            ivBack.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
            ivDownload.setVisibility(View.GONE);
            ivMore.setVisibility(View.GONE);
            llPlayBottom.setVisibility(View.GONE);
            llHorizontalTime.setVisibility(View.GONE);
            llHorizontalPlayBottom.setVisibility(View.GONE);
            isLockScreen = true;
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Binds each child by id from plugin_video. An id missing from that layout leaves its field
     * null, and the first use of that field fails.
     */
    private void initView() {
        flContainer = findViewById(R.id.fl_container);
        llTop = findViewById(R.id.ll_top);
        llBottom = findViewById(R.id.ll_bottom);
        aliVideoView = findViewById(R.id.ali_video_view);
        mTXCloudVideoView = findViewById(R.id.superplayer_cloud_video_view);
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
     * The paddings are raw pixels, not dp, so the visible inset changes with screen density.
     */
    public void setLandscapeSpace() {
        llTop.setPadding(120, 0, 120, 0);
        llBottom.setPadding(120, 0, 120, 0);
    }

    public void setPortraitSpace() {
        llTop.setPadding(10, 0, 10, 0);
        llBottom.setPadding(10, 0, 10, 0);
    }

    /**
     * Toggles the overlay AUTO_HIDE_INTERVAL ms after start(). While fullscreen is locked it
     * toggles only the lock icon instead, and hiding that icon ends the cycle.
     */
    private class AutoHideRunnable implements Runnable {
        // 隐藏浮层的时间(ms)
        private int AUTO_HIDE_INTERVAL = 5000;
        /**
         * True while a run is posted. start() does nothing when already armed, so repeated start()
         * calls never push the deadline back; only stop() followed by start() restarts the 5000 ms
         * wait.
         */
        private boolean mArmed = false;

        public AutoHideRunnable() {
        }

        @Override
        public void run() {
            if (mArmed) {
                // Drops any other posting of this runnable and disarms before acting, so the
                // show() or start() below arms it again.
                mHandler.removeCallbacks(this);
                mArmed = false;
                if (mIsFullScreenLocked) { // 锁屏->显示上锁->消失再继续position这种状态转换
                    if (isLockScreen) {
                        ivLockScreen.setVisibility(GONE);
                        isLockScreen = false;
                        stop();
                        return;
                    } else {
                        ivLockScreen.setVisibility(VISIBLE);
                        isLockScreen = true;
                        start();
                        return;
                    }
                }
                // If the runnable was armed while the overlay was hidden, for example by
                // endGesture or onStopTrackingTouch, the run shows the overlay. show() then arms
                // it again, so the overlay hides one interval later.
                if (isShowing) {
                    hide();
                } else {
                    show();
                }
            }
        }

        /**
         * Posts one run AUTO_HIDE_INTERVAL ms from now. removeCallbacks drops any posting left
         * from an earlier cycle, so at most one run is queued.
         */
        public void start() {
            if (!mArmed) {
                mArmed = true;
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, AUTO_HIDE_INTERVAL);
            }
        }

        /**
         * Cancels the pending run; does nothing when not armed.
         */
        public void stop() {
            if (mArmed) {
                mHandler.removeCallbacks(this);
                mArmed = false;
            }
        }
    }

    /**
     * Makes this view the click handler for the buttons and sends container touches through a
     * GestureDetector. It also maps speed radio changes to changeSpeed, sets the starting hidden
     * state of the title, buttons and bottom bars, and starts the orientation listener. The seek
     * bar max of PROGRESS_BAR_MAX holds only until a source info call replaces it with the
     * duration.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initListener(final Context context) {
        flContainer.setOnClickListener(this);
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
        seekBar.setMax(PROGRESS_BAR_MAX);
        seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        final GestureDetector gestureDetector = new GestureDetector(context, new PlayerGestureListener());
        flContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new touch cancels the pending auto-hide so the overlay does not vanish during
                // a gesture; endGesture arms it again.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    if (mAutoHideRunnable != null) {
                        mAutoHideRunnable.stop();
                    }
                }
                // Events the detector consumes stop here. An ACTION_UP it does not consume falls
                // through to endGesture, which runs the staged seek and resets the slide
                // baselines.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                // 处理手势结束
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        endGesture();
                        break;
                }
                return false;
            }
        });
        rgSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changeSpeed(i);
            }
        });
        tvTitle.setVisibility(View.GONE);
        ivDownload.setVisibility(View.GONE);
        ivMore.setVisibility(View.GONE);
        ivLockScreen.setVisibility(View.GONE);
        llPlayBottom.setVisibility(GONE);
        llHorizontalPlayBottom.setVisibility(View.GONE);

        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Reported when the device lies flat.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // While locked, rotation never changes the requested orientation.
                if (mIsFullScreenLocked) { // 全屏锁定
                    return;
                }
                // Angles below 10, above 350 or from 171 to 189 count as portrait. Of the other
                // angles, only 81 to 99 and 261 to 279 count as landscape; angles such as 45 do
                // nothing. When the device reaches the posture that matches mShowMode (landscape
                // for 6, portrait for 7), the forced orientation goes back to the sensor and the
                // listener turns itself off until enable() runs.
                if ((orientation >= 10) && (orientation <= 350) && ((orientation <= 170) || (orientation >= 190))) { // 旋转角度屏幕小于360度且不在容错角度内的处理
                    if ((((orientation > 80) && (orientation < 100)) || ((orientation > 260) && (orientation < 280))) && (mShowMode == 6)) {
                        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        orientationEventListener.disable();
                    }
                } else if (mShowMode == 7) {
                    ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    orientationEventListener.disable();
                }
            }
        };
        orientationEventListener.enable();
    }

    /**
     * Seeks on every user-driven progress change rather than on release, passing the bar value
     * straight through. That value is seconds for the Tencent player and milliseconds for the
     * Aliyun one, because the source info setters set the max in those units. Progress set from
     * code has fromUser false and never seeks.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mAutoHideRunnable.stop();
                if (isTxPlayer() && mSuperPlayer != null) {
                    mSuperPlayer.seek(progress);
                } else {
                    aliVideoView.seekTo(progress, IPlayer.SeekMode.Accurate);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d("ddde", "=========进度条onStartTrackingTouch");
            mAutoHideRunnable.stop();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d("ddde", "=========进度条onStopTrackingTouch");
            // Arms the hide timer once the thumb is released; it stayed stopped for the whole
            // drag.
            mAutoHideRunnable.start();

        }
    };

    /**
     * Maps the checked radio id to a rate, applies it to the active player and labels the button.
     * For example, rb_speed_3 gives 1.25f and the text "1.25X", while rb_speed_2 gives "1.0X"
     * through float concatenation. An id that matches none of the five keeps the previous static
     * speed and still applies it. The speed panel closes if it is open.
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
        if (isTxPlayer() && mSuperPlayer != null) {
            mSuperPlayer.setRate(speed);
        } else {
            aliVideoView.setSpeed(speed);
        }

        tvSpeed.setText(speed + "X");
        if (llSpeed.getVisibility() == View.VISIBLE) {
            llSpeed.setVisibility(View.GONE);
            llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        }
    }

    /**
     * Handles the container's gestures. Each handler returns early while fullscreen is locked,
     * except onSingleTapUp, which then toggles the lock icon.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        // 判断手指滑动方向
        private boolean isDownTouch;
        private boolean isVolume;
        private boolean isHorizontalScroll;
        private float mXDown;

        /**
         * Toggles between play and pause the same way the play button does, but shows the overlay
         * first and does not notify onButtonListener.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsFullScreenLocked) {
                return false;
            }
            show();
            // Started is treated as playing and paused as paused, matching the icons set here.
            if (mPlayerState == IPlayer.started) {
                ivPlay.setImageResource(R.drawable.icon_play);
                ivHorizontalPlay.setImageResource(R.drawable.icon_play);
                mPlayerState = IPlayer.paused;
                if (isTxPlayer() && mSuperPlayer != null) {
                    mSuperPlayer.pause();
                } else {
                    aliVideoView.pause();
                }
            } else {
                ivPlay.setImageResource(R.drawable.icon_pause);
                ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
                mPlayerState = IPlayer.started;
                if (isTxPlayer() && mSuperPlayer != null) {
                    mSuperPlayer.resume();
                } else {
                    aliVideoView.start();
                }
            }
            return true;
        }

        /**
         * Returns true so the detector goes on to report scrolls for this touch. It also marks
         * that the next onScroll must decide the drag direction again.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            if (mIsFullScreenLocked) {
                return false;
            }
            isDownTouch = true;
            mXDown = e.getX();
            return true;
        }

        /**
         * The direction is fixed once per touch, from the first scroll's distances, so a drag that
         * later curves keeps its first meaning. The deltas are measured from the down event, so
         * each call recomputes the total travel instead of adding up steps.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mIsFullScreenLocked) {
                return false;
            }
            // deltaY holds vertical travel, positive when the finger moves up. deltaX holds
            // horizontal travel, positive when it moves left.
            float x = e1.getX();
            float deltaY = e1.getY() - e2.getY();
            float deltaX = x - e2.getX();
            if (isDownTouch) {
                // Ties go to horizontal, so equal first distances start a seek drag.
                isHorizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                isVolume = x > screenWidthPixels * 0.5f;
                isDownTouch = false;
            }

            if (isHorizontalScroll) { // 滑动
                // Dividing by the video view's width turns the drag into a fraction; moving right
                // gives a positive fraction, which seeks forward. Drags are ignored when the
                // source disables its UI.
                if (!isDisableUi) {
                    if (isTxPlayer()) {
                        onProgressSlideAli(-deltaX / mTXCloudVideoView.getWidth());
                    } else {
                        onProgressSlideAli(-deltaX / aliVideoView.getWidth());
                    }
                }
            } else {// 调节
                // Vertical travel over the view height, positive when the finger moves up. On the
                // left side of the container it changes brightness and on the right side volume; a
                // point that ScreenUtils places on neither side changes nothing.
                float percent = deltaY / (isTxPlayer() ? mTXCloudVideoView.getHeight() : aliVideoView.getHeight());
                if (ScreenUtils.isInLeft(flContainer, (int) x)) {
                    onBrightnessSlide(percent);
                } else if (ScreenUtils.isInRight(flContainer, (int) x)) {
                    onVolumeSlide(percent);
                }
            }
            return true;
        }

        /**
         * While locked, a tap only shows or hides the lock icon and arms or stops its auto-hide.
         * Otherwise it toggles the overlay and closes an open speed or definition panel, setting
         * the bottom menu's background back to transparent.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (mIsFullScreenLocked) { // 全屏锁定
                if (!isLockScreen) {
                    ivLockScreen.setVisibility(View.VISIBLE);
                    isLockScreen = true;
                    mAutoHideRunnable.start();
                } else {
                    ivLockScreen.setVisibility(View.GONE);
                    isLockScreen = false;
                    mAutoHideRunnable.stop();
                }
                return false;
            } else {
                if (isShowing) {
                    hide();
                } else {
                    show();
                }
            }
            if (llSpeed.getVisibility() == View.VISIBLE) {
                llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                llSpeed.setVisibility(View.GONE);
            }
            if (llDefinition.getVisibility() == View.VISIBLE) {
                llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                llDefinition.setVisibility(View.GONE);
            }
            return true;
        }
    }

    /**
     * 手势结束
     */
    private void endGesture() {
        // Setting the static baselines to -1 makes the next volume or brightness slide read the
        // current system values again. A staged seek is sent at once, after any copy still in the
        // queue is removed. The center boxes stay visible for 300 ms more.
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
     * 滑动改变进度
     *
     * @param percent
     */
    private void onProgressSlideAli(float percent) {

        // One full-width drag moves at most 100 seconds either way. Going back it is also capped
        // by the distance to the start, and going forward by the distance to the end. Tencent
        // values are seconds and Aliyun values milliseconds, hence the limits of 100 and 100 *
        // 1000.
        if (isTxPlayer()) {
            long duration = Math.round(mSuperPlayer.getVodDuration());
            // 分多少份
            long position = mCurrentPosition;
            // With position 30, duration 600 and percent 0.5, deltaMax is min(100, 570) = 100,
            // delta is 50 and newPosition is 80 seconds.
            long deltaMax = Math.min(100L, percent < 0 ? position : duration - position);
            long delta = (long) (deltaMax * percent);
            newPosition = delta + position;
            if (newPosition > duration) {
                newPosition = duration;
            } else if (newPosition <= 0) {
                // Clamping at zero also rewrites delta, so the offset matches the actual jump back
                // to the start.
                newPosition = 0;
                delta = -position;
            }
            int showDelta = (int) delta;
            if (showDelta != 0) {
                llFastForward.setVisibility(View.VISIBLE);
                String text = showDelta > 0 ? ("+" + showDelta) : "" + showDelta;
                // The target label multiplies seconds by 1000 because generateTime expects
                // milliseconds.
                tvFastForwardTarget.setText(generateTime(newPosition * 1000));
            }
        } else {
            // With mCurrentPosition 30000, duration 600000 and percent 0.5, deltaMax is
            // min(100000, 570000) = 100000, delta is 50000 and newPosition is 80000, shown as
            // 01:20. With percent -0.5, deltaMax is min(100000, 30000) = 30000 and newPosition is
            // 15000.
            long duration = aliVideoView.getDuration();
            // 分多少份
            long deltaMax = Math.min(100 * 1000, percent < 0 ? mCurrentPosition : duration - mCurrentPosition);
            long delta = (long) (deltaMax * percent);
            newPosition = delta + mCurrentPosition;
            if (newPosition > duration) {
                newPosition = duration;
            } else if (newPosition <= 0) {
                newPosition = 0;
                delta = -mCurrentPosition;
            }
            // The offset is in whole seconds. A drag worth less than one second gives showDelta 0
            // and leaves the fast-forward box as it was.
            int showDelta = (int) delta / 1000;
            if (showDelta != 0) {
                llFastForward.setVisibility(View.VISIBLE);
                String text = showDelta > 0 ? ("+" + showDelta) : "" + showDelta;
                tvFastForwardTarget.setText(generateTime(newPosition));
            }
        }


        // Each drag step also shows the overlay, which arms the auto-hide if the overlay was
        // hidden.
        show();
    }

    /**
     * Turns milliseconds into mm:ss, or into hh:mm:ss once an hour is reached: 80000 gives "01:20"
     * and 3725000 gives "01:02:05". Minutes wrap at 60 because hours are shown separately.
     */
    private String generateTime(long position) {
        int totalSeconds = (((int) position) / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 滑动改变声音大小
     *
     * @param percent
     */
    private void onVolumeSlide(float percent) {
        // The stream volume is read once per gesture as the baseline and kept until endGesture
        // resets it; a negative reading becomes 0.
        if (volume == -1) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0) {
                volume = 0;
            }

        }
        // The fraction scales the full range and is added to the baseline. With mMaxVolume 15,
        // baseline 6 and percent 0.4, index is 6 + 6 = 12 and the label shows 80%. The result is
        // clamped to 0..mMaxVolume, and flag 0 sets the volume without showing system UI.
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
        ivVolume.setImageResource(volumePercent == 0 ? R.drawable.icon_volume_off : R.drawable.icon_volume_on);
        tvVolume.setText(volumePercent + "%");
        seekBarVolume.setProgress(volumePercent);
    }

    /**
     * 滑动改变亮度
     *
     * @param percent
     */
    private void onBrightnessSlide(float percent) {
        // A negative window screenBrightness means the window follows the system setting. In that
        // case, or when the reading is zero, the baseline falls back to 0.5; a tiny positive
        // reading is raised to 0.01. The baseline is kept for the rest of the gesture.
        if (brightness < 0) {
            brightness = ((Activity) mContext).getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f) {
                brightness = 0.50f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            }

        }
        Log.d(PlayerView.class.getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        llBrightness.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lpa = ((Activity) mContext).getWindow().getAttributes();
        // The new level is the baseline plus the fraction, clamped to 0.01..1.0. For example,
        // baseline 0.5 with percent 0.3 gives 0.8, shown as 80%.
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
     * Applies the level to this window as given, without clamping, and makes it the static
     * baseline, so a slide before the next endGesture starts from it.
     */
    public void setBrightness(float bright) {
        brightness = bright;
        WindowManager.LayoutParams lpa = ((Activity) mContext).getWindow().getAttributes();
        lpa.screenBrightness = brightness;
        ((Activity) mContext).getWindow().setAttributes(lpa);
    }

    public float getBrightness() {
        return brightness;
    }

    /**
     * Sets the media stream volume without system UI and stores it as the slide baseline. A
     * following slide starts from vol without rereading the stream, until endGesture clears it.
     */
    public void setVolume(int vol) {
        volume = vol;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Only stores the speed; no player receives it until changeSpeed runs.
     * setAliVideoSourcePrepared reads it to preselect a radio button.
     */
    public void setSpeed(float newSpeed) {
        speed = newSpeed;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * The last position shown: seconds for the Tencent player, ms for the Aliyun one.
     */
    public long getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * 横竖屏模式
     */
    public void showMode(int showMode) {
        // Only records the mode; call onConfigChanged to lay the overlay out for it.
        this.mShowMode = showMode;
    }

    /**
     * Turns orientation tracking back on. The listener disables itself after each release to the
     * sensor, so this arms it again.
     */
    public void enable() {
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }
    }

    /**
     * Used while fullscreen is locked, so rotation cannot release the orientation.
     */
    public void disable() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    /**
     * Handles every overlay button. Mode changes notify onButtonListener with 6 for landscape or 7
     * for portrait, update mShowMode, and turn orientation tracking back on so rotation can later
     * release the forced orientation.
     */
    @Override
    public void onClick(View v) {
        // In landscape, back returns to portrait instead of leaving; only in portrait does it
        // report onBackClick.
        if (v.getId() == R.id.iv_back) {
            if (isLandscapeMode()) {
                showPortraitViews();
                if (onButtonListener != null) {
                    onButtonListener.onSwitchClick(7);
                }
                mShowMode = 7;
                enable();
            } else {
                if (onButtonListener != null) {
                    onButtonListener.onBackClick();
                }
            }
        } else if (v.getId() == R.id.iv_download) {
        } else if (v.getId() == R.id.iv_lock_screen) {
            lockScreen(!mIsFullScreenLocked);
        } else if (v.getId() == R.id.iv_play || v.getId() == R.id.iv_horizontal_play) {
            // Ignored until setAliVideoSourcePrepared has set a player type. onPlayClick receives
            // 3 after pausing and 1 after resuming.
            if (TextUtils.isEmpty(mPlayerType)) {
                return;
            }
            if (mPlayerState == IPlayer.started) {
                ivPlay.setImageResource(R.drawable.icon_play);
                ivHorizontalPlay.setImageResource(R.drawable.icon_play);
                mPlayerState = IPlayer.paused;
                if (isTxPlayer() && mSuperPlayer != null) {
                    mSuperPlayer.pause();
                } else {
                    aliVideoView.pause();
                }
                if (onButtonListener != null) {
                    onButtonListener.onPlayClick(3);
                }
            } else {
                ivPlay.setImageResource(R.drawable.icon_pause);
                ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
                mPlayerState = IPlayer.started;
                if (isTxPlayer() && mSuperPlayer != null) {
                    mSuperPlayer.resume();
                } else {
                    aliVideoView.start();
                }
                if (onButtonListener != null) {
                    onButtonListener.onPlayClick(1);
                }
            }
        } else if (v.getId() == R.id.iv_switch) {
            // The switch does nothing when no button listener is set.
            if (onButtonListener != null) {
                enable();
                if (!isLandscapeMode()) {
                    showFullScreenViews();
                    onButtonListener.onSwitchClick(6);
                    mShowMode = 6;
                } else {
                    showPortraitViews();
                    onButtonListener.onSwitchClick(7);
                    mShowMode = 7;
                }
            }
        } else if (v.getId() == R.id.iv_previous) {
            // Previous and next set the mode to landscape without laying the overlay out again.
            this.mShowMode = 6;
            if (onButtonListener != null) {
                onButtonListener.onPreviousClick();
            }
        } else if (v.getId() == R.id.iv_next) {
            this.mShowMode = 6;
            if (onButtonListener != null) {
                onButtonListener.onNextClick();
            }
        } else if (v.getId() == R.id.tv_speed) {
            // Speed and definition open the bottom menu with a translucent background and hide the
            // overlay, and only one of the two panels shows at a time. Paths that close a panel
            // set the background back to transparent.
            llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.alivc_common_bg_black_alpha_70));
            hide();
            llBottomMenu.setVisibility(View.VISIBLE);
            llSpeed.setVisibility(View.VISIBLE);
            llDefinition.setVisibility(GONE);
            if (onButtonListener != null) {
                onButtonListener.onSpeedClick();
            }
        } else if (v.getId() == R.id.tv_definition) {
            llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.alivc_common_bg_black_alpha_70));
            hide();
            llBottomMenu.setVisibility(View.VISIBLE);
            llSpeed.setVisibility(View.GONE);
            llDefinition.setVisibility(View.VISIBLE);
            if (onButtonListener != null) {
                onButtonListener.onDefinitionClick();
            }
        } else if (v.getId() == R.id.tv_chapter) {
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
     * Hides the top and bottom controls and stops the auto-hide. The back button stays visible in
     * portrait, and the lock icon stays visible while fullscreen is locked. A call while the
     * overlay is already hidden does nothing.
     */
    public void hide() {
        if (isShowing) {
            tvTitle.setVisibility(View.GONE);
            if (!isLandscapeMode()) {
                ivBack.setVisibility(View.VISIBLE);
            } else {
                ivBack.setVisibility(View.GONE);
            }
            ivDownload.setVisibility(View.GONE);
            ivMore.setVisibility(View.GONE);
            ivLockScreen.setVisibility(mIsFullScreenLocked ? View.VISIBLE : View.GONE);
            llPlayBottom.setVisibility(GONE);
            llHorizontalTime.setVisibility(GONE);
            llHorizontalPlayBottom.setVisibility(GONE);
            isShowing = false;
            mAutoHideRunnable.stop();
        }
    }

    /**
     * Picks the portrait or fullscreen control set from mShowMode and arms the auto-hide. A call
     * while the overlay is already showing does nothing, so it does not restart the timer.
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

    /**
     * 锁屏
     *
     * @param isLock
     */
    public void lockScreen(boolean isLock) {
        // Locking turns off orientation tracking and hides every control except the lock icon.
        // Unlocking turns tracking back on and shows the fullscreen controls. Both cases request
        // sensor landscape and arm the auto-hide, which toggles only the lock icon while locked.
        mIsFullScreenLocked = isLock;
        if (mIsFullScreenLocked) {
            disable();
            ivLockScreen.setImageResource(R.drawable.icon_lock);
            ivBack.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
            ivDownload.setVisibility(View.GONE);
            ivMore.setVisibility(View.GONE);
            llPlayBottom.setVisibility(View.GONE);
            llHorizontalTime.setVisibility(View.GONE);
            llHorizontalPlayBottom.setVisibility(View.GONE);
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
     * Unlike show(), this sets the controls every time and always marks the overlay as showing.
     * The portrait set has the inline play button, switch and time labels, and hides the title,
     * the lock icon and the landscape bar.
     */
    public void showPortraitViews() {
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.GONE);
        ivLockScreen.setVisibility(View.GONE);
        llPlayBottom.setVisibility(View.VISIBLE);
        llHorizontalPlayBottom.setVisibility(View.GONE);
        ivPlay.setVisibility(View.VISIBLE);
        ivSwitch.setVisibility(View.VISIBLE);
        tvCurrentTime.setVisibility(View.VISIBLE);
        tvTotalTime.setVisibility(View.VISIBLE);
        llHorizontalTime.setVisibility(View.GONE);
        isShowing = true;
        mAutoHideRunnable.start();
    }

    /**
     * The landscape set: the title, lock icon and landscape bottom bar appear, and the inline play
     * button, switch and time labels give way to the landscape time row.
     */
    private void showFullScreenViews() {
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        ivLockScreen.setVisibility(View.VISIBLE);
        llPlayBottom.setVisibility(View.VISIBLE);
        llHorizontalPlayBottom.setVisibility(View.VISIBLE);
        ivPlay.setVisibility(View.GONE);
        ivSwitch.setVisibility(View.GONE);
        tvCurrentTime.setVisibility(View.GONE);
        tvTotalTime.setVisibility(View.GONE);
        llHorizontalTime.setVisibility(VISIBLE);
        isShowing = true;
        mAutoHideRunnable.start();
    }

    /**
     * These three methods change only the play icons. mPlayerState, which the play toggles read,
     * is set through setPlayerState.
     */
    public void startPlay() {
        ivPlay.setImageResource(R.drawable.icon_pause);
        ivHorizontalPlay.setImageResource(R.drawable.icon_pause);
    }

    public void stopPlay() {
        ivPlay.setImageResource(R.drawable.icon_play);
        ivHorizontalPlay.setImageResource(R.drawable.icon_play);
    }

    public void completion() {
        ivPlay.setImageResource(R.drawable.icon_play);
        ivHorizontalPlay.setImageResource(R.drawable.icon_play);
    }

    public void setProgressBar(boolean isShow) {
        llProgressBar.setVisibility(isShow ? VISIBLE : GONE);
    }

    /**
     * Makes the percentage label visible with text such as "42%"; nothing here hides it again.
     */
    public void setProgress(int percent) {
        tvProgress.setVisibility(VISIBLE);
        tvProgress.setText(percent + "%");
    }

    /**
     * Tencent values are seconds, so the seek bar max becomes the total in seconds and the labels
     * multiply by 1000 for formatMs. The current-time label is shown one second ahead, unless the
     * formatted current and total times already match; then it shows the plain current time.
     */
    public void setTxVideoSourceInfo(PlayerBean data, long currentPosition, long totalDuration) {
        seekBar.setMax((int) totalDuration);
        tvTotalTime.setText(PlayerTextFormatter.formatMs(totalDuration * 1000));
        tvHorizontalTotalTime.setText(PlayerTextFormatter.formatMs(totalDuration * 1000));
        mCurrentPosition = currentPosition;
        if (PlayerTextFormatter.formatMs(mCurrentPosition * 1000).equals(PlayerTextFormatter.formatMs(totalDuration * 1000))) {
            tvCurrentTime.setText(PlayerTextFormatter.formatMs(mCurrentPosition * 1000));
            tvHorizontalCurrentTime.setText(PlayerTextFormatter.formatMs(mCurrentPosition * 1000));
        } else {
            tvCurrentTime.setText(PlayerTextFormatter.formatMs((mCurrentPosition * 1000) + 1000));
            tvHorizontalCurrentTime.setText(PlayerTextFormatter.formatMs((mCurrentPosition * 1000) + 1000));
        }
        seekBar.setProgress((int) mCurrentPosition);
    }

    /**
     * Applies the settings of each source: the player type that isTxPlayer reads, the title, which
     * buttons show, and whether seeking and speed are disabled. It then selects the speed radio
     * for the stored speed, or for the Aliyun player's own speed when none is stored. Any speed
     * other than the five offered falls back to index 1 (1.0). This assumes the group's first five
     * children are rb_speed_1 to rb_speed_5 in that order.
     */
    public void setAliVideoSourcePrepared(PlayerBean playerBean, AliyunRenderView aliVideoView) {
        if (playerBean == null) {
            return;
        }
        mPlayerType = playerBean.getVideo().getPlayerType();
        tvTitle.setText(playerBean.getVideo().getTitle());
        ivDownload.setVisibility(playerBean.isAllowDownload() ? VISIBLE : GONE);
        ivMore.setVisibility(playerBean.isAllowDownload() ? VISIBLE : GONE);
        ivPrevious.setVisibility(playerBean.isPrevious() ? VISIBLE : GONE);
        ivNext.setVisibility(playerBean.isNext() ? VISIBLE : GONE);
        isDisableUi = playerBean.isDisableUi();
        seekBar.setEnabled(!isDisableUi);
        tvSpeed.setEnabled(!isDisableUi);
        int checkedPosition = 1;
        float originSpeed = speed == 0 ? (aliVideoView != null ? aliVideoView.getAliPlayer().getSpeed() : 1) : getSpeed();
        // 初始化倍速index
        if (originSpeed == 0.75f) {
            checkedPosition = 0;
        } else if (originSpeed == 1f) {
            checkedPosition = 1;
        } else if (originSpeed == 1.25f) {
            checkedPosition = 2;
        } else if (originSpeed == 1.5f) {
            checkedPosition = 3;
        } else if (originSpeed == 2f) {
            checkedPosition = 4;
        } else {
            checkedPosition = 1;
        }
        // When check changes the selection, the listener set in initListener calls changeSpeed,
        // which applies the speed to the player.
        int id = rgSpeed.getChildAt(checkedPosition).getId();
        rgSpeed.check(id);
    }

    /**
     * Only CurrentPosition events are used. The position is in milliseconds while the bean's
     * duration is in seconds, so the seek bar max and the total labels scale the duration by 1000.
     * As on the Tencent path, the current-time label runs one second ahead until it matches the
     * total.
     */
    public void setAliVideoSourceInfo(PlayerBean playerBean, InfoBean infoBean) {
        if (infoBean.getCode() == InfoCode.CurrentPosition) {
            long position = infoBean.getExtraValue();
            long duration = playerBean.getVideo().getDuration();
            seekBar.setMax((int) duration * 1000);
            tvTotalTime.setText(PlayerTextFormatter.formatMs(duration * 1000));
            tvHorizontalTotalTime.setText(PlayerTextFormatter.formatMs(duration * 1000));
            mCurrentPosition = position;

            if (PlayerTextFormatter.formatMs(mCurrentPosition).equals(PlayerTextFormatter.formatMs(duration * 1000))) {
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
     * Landscape is mode 6; every other value, including the default 7, counts as portrait.
     */
    private boolean isLandscapeMode() {
        return mShowMode == 6;
    }

    /**
     * Sets the static flag without touching the views or the orientation, unlike lockScreen.
     */
    public void setFullScreenLocked(boolean isFullScreenLocked) {
        mIsFullScreenLocked = isFullScreenLocked;
    }

    public boolean isFullScreenLocked() {
        return mIsFullScreenLocked;
    }

    /**
     * Also sets definitionName, which the definition lists use to preselect an entry.
     */
    public void setDefination() {
        // Reads the last saved definition name from SpUtil, which the Aliyun and Tencent lists
        // write when the selection changes.
        definitionName = SpUtil.getInstance(mContext).getDefinationsName();
        QualityItem qualityItem = QualityItem.getItem(mContext, definitionName, false);
        tvDefinition.setText(qualityItem.getName());
    }

    public void hideDefinitionBtn() {
        tvDefinition.setVisibility(GONE);
    }

    public void hideNoteBtn() {
        tvNote.setVisibility(GONE);
    }

    /**
     * Builds the list from beans and preselects the entry whose name equals definitionName; the
     * loop does not stop, so with duplicate names the last one wins. A click relabels and stores
     * the name only when the selection changes, closes the panel either way, and always reports
     * the bean to itemClickListener. Unlike the Aliyun and Tencent lists, this one does not save
     * the choice through SpUtil and does not fall back to index 0.
     */
    public void setDefinitionData(final List<DefinitionBean> definitionList) {
        final DefinitionAdapter definitionAdapter = new DefinitionAdapter(R.layout.item_definition, definitionList);
        if (!TextUtils.isEmpty(definitionName)) {
            for (int i = 0; i < definitionList.size(); i++) {
                if (definitionList.get(i).getName().equals(definitionName)) {
                    selectedPosition = i;
                    definitionAdapter.setSelectedPosition(selectedPosition);
                }
            }
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        rvDefinition.setLayoutManager(linearLayoutManager);
        rvDefinition.setAdapter(definitionAdapter);
        definitionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    definitionAdapter.setSelectedPosition(selectedPosition);
                    adapter.notifyDataSetChanged();
                    // The label uses the upper-cased name, while definitionName keeps the original case.
                    tvDefinition.setText(PlayerTextFormatter.formatQuality(definitionList.get(position).getName().toUpperCase()));
                    definitionName = definitionList.get(position).getName();
                }
                if (llDefinition.getVisibility() == View.VISIBLE) {
                    llDefinition.setVisibility(View.GONE);
                    llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(definitionList.get(position));
                }
            }
        });
    }

    /**
     * Returns early when the render view has no media info yet. SD tracks are removed from
     * trackInfos first, so matching and clicks index the filtered list, and with no stored name
     * the first remaining track is selected. A changed selection relabels the button and saves the
     * name through SpUtil. definitionChangedListener hears of every click, repeats included.
     */
    public void setAliDefinitionData(AliyunRenderView aliVideoView) {
        if (aliVideoView.getMediaInfo() == null) {
            return;
        }
        final List<TrackInfo> trackInfos = aliVideoView.getMediaInfo().getTrackInfos();
        filterData(trackInfos);
        final AliDefinitionAdapter aliDefinitionAdapter = new AliDefinitionAdapter(R.layout.item_definition, aliVideoView.getMediaInfo().getTrackInfos());
        if (!TextUtils.isEmpty(definitionName)) {
            for (int i = 0; i < trackInfos.size(); i++) {
                if (trackInfos.get(i).getVodDefinition().equals(definitionName)) {
                    selectedPosition = i;
                    aliDefinitionAdapter.setSelectedPosition(selectedPosition);
                }
            }
        } else {
            if (trackInfos.size() > 0) {
                selectedPosition = 0;
                aliDefinitionAdapter.setSelectedPosition(selectedPosition);
            }
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        rvDefinition.setLayoutManager(linearLayoutManager);
        rvDefinition.setAdapter(aliDefinitionAdapter);
        aliDefinitionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    aliDefinitionAdapter.setSelectedPosition(selectedPosition);
                    adapter.notifyDataSetChanged();

                    QualityItem qualityItem = QualityItem.getItem(mContext, trackInfos.get(position).getVodDefinition(), false);
                    tvDefinition.setText(qualityItem.getName());
                    definitionName = trackInfos.get(position).getVodDefinition();
                    SpUtil.getInstance(mContext).setDefinationsName(definitionName);
                }
                if (llDefinition.getVisibility() == View.VISIBLE) {
                    llDefinition.setVisibility(View.GONE);
                    llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                }
                if (definitionChangedListener != null) {
                    definitionChangedListener.onDefinitionChanged(trackInfos.get(position));
                }
            }
        });
    }

    /**
     * Removes, in place, tracks whose definition is exactly "SD" or "sd", and returns the same
     * list; other spellings such as "Sd", and empty definitions, stay. An exception during removal
     * is swallowed, leaving the list as filtered up to that point.
     */
    private List<TrackInfo> filterData(List<TrackInfo> data) {
        try {
            for (Iterator<TrackInfo> iterator = data.iterator(); iterator.hasNext(); ) {
                TrackInfo trackInfo = iterator.next();
                String definition = trackInfo.getVodDefinition();
                if (!TextUtils.isEmpty(definition)) {
                    if ("SD".equals(definition) || "sd".equals(definition)) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Closes the whole bottom menu and resets its background, whichever panel was open.
     */
    public void setGone() {
        llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        llBottomMenu.setVisibility(View.GONE);
    }

    /**
     * Relabels the definition button for a track without changing the selection or the stored
     * name.
     */
    public void setDefinitionText(TrackInfo trackInfo) {
        QualityItem qualityItem = QualityItem.getItem(mContext, trackInfo.getVodDefinition(), false);
        tvDefinition.setText(qualityItem.getName());
    }

    public AliyunRenderView getAliVideoView() {
        return aliVideoView;
    }

    public TXCloudVideoView getTXVideoView() {
        return mTXCloudVideoView;
    }

    /**
     * True while a Tencent player is attached, for every type except exactly "ALI", including a
     * null type before setAliVideoSourcePrepared runs.
     */
    private boolean isTxPlayer() {
        return !TextUtils.equals(mPlayerType, "ALI") && mSuperPlayer != null;
    }

    /**
     * Attaching a SuperPlayer makes isTxPlayer true unless the player type is "ALI"; passing null
     * sends all controls back to the Aliyun view.
     */
    public void setTxPlayer(SuperPlayer superPlayer) {
        this.mSuperPlayer = superPlayer;
    }

    /**
     * The play toggles and the double tap compare this value with IPlayer.started to choose
     * between pause and resume.
     */
    public void setPlayerState(int playerState) {
        mPlayerState = playerState;
    }

    /**
     * setVideoQualities must be called first; a null list fails at the size checks. Otherwise this
     * works like the Aliyun list: it matches by name or else takes the first entry, saves the name
     * when the selection changes, and always reports the quality to definitionChangedListener. The
     * button shows getShowName, while the saved value is getName.
     */
    public void setTxDefinitionData() {
        if (mSuperPlayer == null) {
            return;
        }
        final TxDefinitionAdapter txDefinitionAdapter = new TxDefinitionAdapter(R.layout.item_definition, videoQualities);
        if (!TextUtils.isEmpty(definitionName)) {
            for (int i = 0; i < videoQualities.size(); i++) {
                if (videoQualities.get(i).getName().equals(definitionName)) {
                    selectedPosition = i;
                    txDefinitionAdapter.setSelectedPosition(selectedPosition);
                }
            }
        } else {
            if (videoQualities.size() > 0) {
                selectedPosition = 0;
                txDefinitionAdapter.setSelectedPosition(selectedPosition);
            }
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        rvDefinition.setLayoutManager(linearLayoutManager);
        rvDefinition.setAdapter(txDefinitionAdapter);
        txDefinitionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    txDefinitionAdapter.setSelectedPosition(selectedPosition);
                    adapter.notifyDataSetChanged();

                    tvDefinition.setText(videoQualities.get(position).getShowName());
                    definitionName = videoQualities.get(position).getName();
                    SpUtil.getInstance(mContext).setDefinationsName(definitionName);
                }
                if (llDefinition.getVisibility() == View.VISIBLE) {
                    llDefinition.setVisibility(View.GONE);
                    llBottomMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                }
                if (definitionChangedListener != null) {
                    definitionChangedListener.onTxDefinitionChanged(videoQualities.get(position));
                }
            }
        });
    }

    /**
     * Must run before setTxDefinitionData, which reads this list.
     */
    public void setVideoQualities(List<VideoQuality> videoQualities) {
        this.videoQualities = videoQualities;
    }

    /**
     * Passes every configuration change to the host listener. The overlay is laid out again only
     * when the host calls onConfigChanged.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (onConfigurationChangedListener != null) {
            onConfigurationChangedListener.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Reapplies the portrait or fullscreen control set for mShowMode, which marks the overlay as
     * shown and arms the auto-hide.
     */
    public void onConfigChanged() {
        if (!isLandscapeMode()) {
            showPortraitViews();
        } else {
            showFullScreenViews();
        }
    }

    /**
     * Clickability goes to the touch container rather than to this view; the null check covers
     * calls made before initView has bound it.
     */
    @Override
    public void setClickable(boolean clickable) {
        if (flContainer != null) {
            flContainer.setClickable(clickable);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnConfigurationChanged(OnConfigurationChangedListener onConfigurationChangedListener) {
        this.onConfigurationChangedListener = onConfigurationChangedListener;
    }

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * Sets the listener for every overlay button, not only back.
     */
    public void setOnButtonBackListener(OnButtonListener onButtonListener) {
        this.onButtonListener = onButtonListener;
    }

    /**
     * onSwitchClick receives 6 for landscape or 7 for portrait; onPlayClick receives 3 after a
     * pause or 1 after a resume.
     */
    public interface OnButtonListener {
        /**
         * 横竖屏切换
         *
         * @param showMode
         */
        void onSwitchClick(int showMode);

        /**
         * 返回
         */
        void onBackClick();

        /**
         * 暂停/播放
         *
         * @param playState
         */
        void onPlayClick(int playState);

        /**
         * 上一个
         */
        void onPreviousClick();

        /**
         * 下一个
         */
        void onNextClick();

        /**
         * 锁定按钮点击事件
         *
         * @param isFullScreenLocked
         */
        void onLockClick(boolean isFullScreenLocked);

        /**
         * 倍速按钮点击事件
         */
        void onSpeedClick();

        /**
         * 清晰度按钮点击事件
         */
        void onDefinitionClick();

        /**
         * 章节按钮点击事件
         */
        void onChapterClick();

        /**
         * 笔记按钮点击事件
         */
        void onNoteClick();
    }

    public void setOnDefinitionChangedListener(OnDefinitionChangedListener definitionChangedListener) {
        this.definitionChangedListener = definitionChangedListener;
    }

    /**
     * onDefinitionChanged serves the Aliyun track list and onTxDefinitionChanged the Tencent
     * quality list; the bean list from setDefinitionData uses OnItemClickListener instead.
     */
    public interface OnDefinitionChangedListener {
        void onDefinitionChanged(TrackInfo trackInfo);

        void onTxDefinitionChanged(VideoQuality videoQuality);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Fired by the bean-based definition list on every item click, including a click on the entry
     * already selected.
     */
    public interface OnItemClickListener {
        void onItemClick(DefinitionBean definitionBean);
    }

    public void setOnInfoListener(OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
    }

    public interface OnInfoListener {
        void onInfo(int event);
    }

}
