// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player, native decoding and
// rendering can't run here): it reads its source (HTTP(S) or a file) on a worker thread, reports
// prepared with the duration that the playlist's #EXTINF lines add up to, and, while started,
// moves its position on by the elapsed time times the speed on a main-looper Handler until the
// end. Nothing is decoded or drawn.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
                    final byte[] data = read(uri);
                    final long speed = data.length * 1000L / Math.max(1, SystemClock.elapsedRealtime() - begin);
                    final long duration = playlistDuration(new String(data, StandardCharsets.UTF_8));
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

    private static byte[] read(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(uri.getPath());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds up "#EXTINF:seconds," lines, in milliseconds.
     */
    private static long playlistDuration(String playlist) throws IOException {
        double seconds = 0;
        for (String line : playlist.split("\r?\n")) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Bad #EXTINF line: " + line);
                }
            }
        }
        return Math.round(seconds * 1000);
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
     * Bytes per second at which the source was read, while started; 0 otherwise.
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
