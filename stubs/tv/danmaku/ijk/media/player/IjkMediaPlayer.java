// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player, native decoding and
// rendering can't run here): it reads its source (HTTP(S) or a file) on a worker thread, reports
// prepared with the duration that an HLS playlist's #EXTINF lines add up to (0 for other media,
// of which only the first line is read), and, while started, moves its position on by the elapsed
// time times the speed on a main-looper Handler until the end. Nothing is decoded or drawn.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;

import hls.Hls;

public class IjkMediaPlayer implements IMediaPlayer {

    private static final long TICK_MS = 200;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            advance();
            if (mPosition >= mDuration) {
                mPlaying = false;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            } else {
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    private Uri mUri;
    private volatile boolean mReleased;
    private boolean mPrepared;
    private volatile boolean mPlaying;
    private boolean mRendered;
    private long mDuration;
    private long mPosition;
    private long mLastTick;
    private float mSpeed = 1.0f;
    private volatile long mTcpSpeed;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    @Override
    public void setDataSource(Context context, Uri uri) {
        mUri = uri;
    }

    @Override
    public void prepareAsync() {
        final Uri uri = mUri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long begin = SystemClock.elapsedRealtime();
                    List<String> lines = Hls.read(uri.toString());
                    // Counts characters of the newline-joined playlist lines rather than bytes
                    // received, whereas ijkplayer's getTcpSpeed reports network bytes per second.
                    long read = lines == null ? 0 : String.join("\n", lines).length();
                    final long speed = read * 1000L / Math.max(1, SystemClock.elapsedRealtime() - begin);
                    final long duration = lines == null ? 0 : Hls.duration(lines);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mReleased) {
                                return;
                            }
                            mTcpSpeed = speed;
                            mDuration = duration;
                            mPrepared = true;
                            if (mOnBufferingUpdateListener != null) {
                                // Buffering is reported only once, as 100 percent at prepare,
                                // where ijkplayer reports progress repeatedly as data arrives.
                                mOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, 100);
                            }
                            if (mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                            }
                        }
                    });
                } catch (IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mReleased && mOnErrorListener != null) {
                                mOnErrorListener.onError(IjkMediaPlayer.this, 1, MEDIA_ERROR_IO);
                            }
                        }
                    });
                }
            }
        }, "IjkMediaPlayer-open").start();
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        if (mPlaying) {
            mPosition = Math.min(mDuration, mPosition + (long) ((now - mLastTick) * mSpeed));
        }
        mLastTick = now;
    }

    @Override
    public void start() {
        if (!mPrepared || mPlaying || mReleased) {
            return;
        }
        advance();
        mPlaying = true;
        mHandler.postDelayed(mTick, TICK_MS);
        // Rendering start is reported synchronously inside the first start call with no surface
        // needed; ijkplayer reports it later, once its renderer draws a first frame.
        if (!mRendered) {
            mRendered = true;
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
    }

    @Override
    public void pause() {
        advance();
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    @Override
    public void seekTo(long msec) {
        advance();
        // The position jumps at once and no seek-complete callback follows, while ijkplayer seeks
        // asynchronously and reports completion through a listener.
        mPosition = Math.max(0, Math.min(mDuration, msec));
    }

    @Override
    public long getCurrentPosition() {
        advance();
        return mPosition;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    public void setSpeed(float speed) {
        advance();
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    /**
     * Characters per second at which the playlist was read, while started; 0 otherwise.
     */
    public long getTcpSpeed() {
        return mPlaying ? mTcpSpeed : 0;
    }

    @Override
    public void release() {
        mReleased = true;
        mPlaying = false;
        mPrepared = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
