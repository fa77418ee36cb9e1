/*
 * Wraps one IjkMediaPlayer and separates the state the player is in (mCurrentState) from the state
 * the caller asked for (mTargetState). start() and seekTo() called before preparation only record
 * the request, and mPreparedListener carries it out once the player is prepared. setVideoURI()
 * opens a new player through openVideo(), which releases the old one but keeps the target state.
 * The player's listeners update the states and pass coarse codes to PlayerStateChangedListener.
 */
package com.evvifen.video_player.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * IJK 播放器视图：持有一个 IjkMediaPlayer，准备好之前的 start/seekTo 在准备完成时执行。
 * 状态回调：0 空闲, 1 准备完成, 2 缓冲中, 3 暂停, 4 结束
 */
public class IjkVideoView extends FrameLayout {

    /**
     * Internal states only. Listeners receive the separate codes passed to notifyState, not these
     * values.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Uri mUri;
    private IjkMediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    /**
     * What the caller last asked for. onPrepared starts playback when this is STATE_PLAYING.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * A seek requested before preparation, in milliseconds. 0 means none is pending.
     */
    private int mSeekWhenPrepared;
    private int mCurrentBufferPercentage;
    private float mSpeed = 1.0f;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private PlayerStateChangedListener mPlayerStateChangedListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // Any pending seek belongs to the previous video, so it is dropped here.
        mSeekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // false keeps mTargetState, so a start() called before setVideoURI still plays once the
        // new source is prepared.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        // The stored speed is applied to each new player, since a speed set earlier applied only
        // to the player released above.
        mMediaPlayer.setSpeed(mSpeed);
        mCurrentBufferPercentage = 0;
        mMediaPlayer.setDataSource(getContext(), mUri);
        mMediaPlayer.prepareAsync();
        // Until onPrepared runs, isInPlaybackState() is false, so playback calls are only
        // recorded.
        mCurrentState = STATE_PREPARING;
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            // The seek runs before start so that playback begins at the requested position. seekTo
            // succeeds here because the state is already PREPARED.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
            notifyState(1);
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Both states become completed, so a later start() seeks to 0 and plays from the
            // beginning.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            notifyState(4);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Both states become ERROR, so isInPlaybackState() is false and calls are only
            // recorded until a new video is opened. Returning true marks the error as handled by
            // this listener.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            notifyState(0);
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Buffering start is reported as 2 and buffering end as 1. Every info event is also
            // passed on to the outside listener.
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                notifyState(2);
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                notifyState(1);
            }
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            }
            return true;
        }
    };

    private void notifyState(int state) {
        if (mPlayerStateChangedListener != null) {
            mPlayerStateChangedListener.onPlayerStateChanged(state);
        }
    }

    /**
     * True in the prepared, playing, paused and completed states, and only while a player exists.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            // A completed video restarts from 0 instead of staying at its end.
            if (mCurrentState == STATE_PLAYBACK_COMPLETED) {
                mMediaPlayer.seekTo(0);
            }
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Set even when the player is not ready, so a start() during preparation is carried out by
        // onPrepared.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // pause() acts and reports 3 only when the player is actually playing. In every case the
        // target becomes PAUSED, so a pending start is cancelled.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
            notifyState(3);
        }
        mTargetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            // An immediate seek replaces any stored one, so onPrepared will not repeat an older
            // position.
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        // Returns 0 before preparation and after errors. The player's long value is narrowed to
        // int milliseconds.
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        // The last percent reported by the player. openVideo resets it to 0 for each new video.
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    public void setSpeed(float speed) {
        // Stored first, so a player created later by openVideo starts at this speed.
        mSpeed = speed;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpeed(speed);
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    /**
     * 网速（KB/s），没有时为空串；网速定时器在其它线程调用
     */
    public String getTcpSpeed() {
        // Takes a local copy because another thread calls this while release() can set the field
        // to null. With 204800 bytes per second the result is "200".
        IjkMediaPlayer player = mMediaPlayer;
        long speed = player != null ? player.getTcpSpeed() : 0;
        return speed > 0 ? String.valueOf(speed / 1024) : "";
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setPlayerStateChangedListener(PlayerStateChangedListener listener) {
        mPlayerStateChangedListener = listener;
    }

    /**
     * @param clearTargetState true 时也丢弃准备好后要做的播放
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // The player is released and dropped, and 0 is reported. When there is no player,
            // nothing happens and nothing is reported.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                // With true, a pending start is dropped as well, so a later prepare will not start
                // playing on its own.
                mTargetState = STATE_IDLE;
            }
            notifyState(0);
        }
    }

    public void stopPlayback() {
        // Unlike openVideo's internal release, this also clears the target state.
        release(true);
    }

    public interface PlayerStateChangedListener {
        void onPlayerStateChanged(int state);
    }
}
