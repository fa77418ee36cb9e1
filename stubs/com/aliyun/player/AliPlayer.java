// Stand-in for the Aliyun player SDK's player (its native decoder and renderer can't run here): it
// opens its source over HTTP or from a file, takes the length that an HLS playlist's #EXTINF lines
// add up to, and moves its position on while started. No picture or sound is decoded. A VidAuth
// has no cloud behind it here: as for the downloader stand-in, its vid names an HLS playlist. A
// master playlist offers one track per variant, its definition the NAME attribute, in order; a
// media playlist is one track, "OD". The first track plays until selectTrack picks another.
package com.aliyun.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import hls.Hls;

public class AliPlayer implements IPlayer {

    /** How often the position is reported while started, in ms. */
    private static final long POSITION_INTERVAL = 500;

    private final Handler mHandler;
    /** The source: a UrlSource's URI or a VidAuth's vid. */
    private String mUrl;
    private boolean mVid;
    /** Counts sources and releases, so an open that finishes late for an older source is dropped. */
    private int mGeneration;
    private boolean mAutoPlay;
    private float mSpeed = 1.0f;
    private int mState = idle;
    private MediaInfo mMediaInfo;
    private List<String> mTrackUrls;
    private long mDuration;
    private long mPosition;
    /** The uptime at which mPosition was last brought up to date while started. */
    private long mPositionTime;

    private OnStateChangedListener mOnStateChangedListener;
    private OnInfoListener mOnInfoListener;
    private OnPreparedListener mOnPreparedListener;
    private OnLoadingStatusListener mOnLoadingStatusListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            advance();
            if (mDuration > 0 && mPosition >= mDuration) {
                mPosition = mDuration;
                reportPosition();
                setState(completion);
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion();
                }
                return;
            }
            reportPosition();
            mHandler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    AliPlayer(Looper looper) {
        mHandler = new Handler(looper);
    }

    @Override
    public void setDataSource(UrlSource source) {
        setSource(source.getUri(), false);
    }

    @Override
    public void setDataSource(VidAuth source) {
        // Only the vid is read here: the play auth and region are ignored in this stub, whereas
        // the SDK hands them to Aliyun's VOD service to get the video's play info.
        setSource(source.getVid(), true);
    }

    private void setSource(String url, boolean vid) {
        mHandler.removeCallbacks(mTick);
        mGeneration++;
        mUrl = url;
        mVid = vid;
        mMediaInfo = null;
        mTrackUrls = null;
        mDuration = 0;
        mPosition = 0;
        mState = initalized;
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnStateChangedListener != null) {
                    mOnStateChangedListener.onStateChanged(initalized);
                }
            }
        });
    }

    @Override
    public void prepare() {
        final String url = mUrl;
        final boolean vid = mVid;
        final int generation = mGeneration;
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnLoadingStatusListener != null) {
                    mOnLoadingStatusListener.onLoadingBegin();
                }
            }
        });
        // No onLoadingProgress call is made between loading begin and end in this stub, while the
        // SDK reports the loading percent and network speed through it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<TrackInfo> tracks = new ArrayList<>();
                final List<String> trackUrls = new ArrayList<>();
                final long duration;
                try {
                    List<String> lines = vid ? Hls.playlist(url) : Hls.read(url);
                    if (vid) {
                        for (Hls.Variant variant : Hls.variants(url, lines)) {
                            tracks.add(new TrackInfo(tracks.size(), variant.definition()));
                            trackUrls.add(variant.url);
                        }
                        if (!trackUrls.get(0).equals(url)) {
                            lines = Hls.playlist(trackUrls.get(0));
                        }
                    }
                    // When the lines are null the length stays 0, and with a length of 0 the tick
                    // never ends playing. The SDK takes the length from the media itself rather
                    // than from playlist lines.
                    duration = lines == null ? 0 : Hls.duration(lines);
                } catch (IOException e) {
                    postError(generation, vid, e, url);
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        mMediaInfo = new MediaInfo(tracks);
                        mTrackUrls = trackUrls;
                        mDuration = duration;
                        seekTo(mPosition, SeekMode.Accurate);
                        if (mOnLoadingStatusListener != null) {
                            mOnLoadingStatusListener.onLoadingEnd();
                        }
                        setState(prepared);
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared();
                        }
                        if (mAutoPlay) {
                            start();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    @Override
    public void start() {
        if (mState != prepared && mState != paused && mState != completion) {
            return;
        }
        if (mState == completion && mPosition >= mDuration) {
            mPosition = 0;
        }
        mPositionTime = SystemClock.uptimeMillis();
        setState(started);
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, POSITION_INTERVAL);
    }

    @Override
    public void pause() {
        if (mState != started) {
            return;
        }
        advance();
        mHandler.removeCallbacks(mTick);
        setState(paused);
    }

    @Override
    public void seekTo(long position, SeekMode mode) {
        advance();
        // Before prepared, or with no playlist to tell it, the length is not known (0).
        mPosition = Math.max(0, mDuration > 0 ? Math.min(position, mDuration) : position);
    }

    @Override
    public void release() {
        mGeneration++;
        mHandler.removeCallbacksAndMessages(null);
        mUrl = null;
        mState = idle;
    }

    /** Switches to another definition: its playlist is opened and playing goes on from the same position. */
    @Override
    public void selectTrack(final int index) {
        if (mTrackUrls == null || index < 0 || index >= mTrackUrls.size()) {
            return;
        }
        final String url = mTrackUrls.get(index);
        final int generation = mGeneration;
        if (mOnLoadingStatusListener != null) {
            mOnLoadingStatusListener.onLoadingBegin();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long duration;
                try {
                    duration = Hls.duration(Hls.playlist(url));
                } catch (IOException e) {
                    postError(generation, true, e, url);
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        mDuration = duration;
                        seekTo(mPosition, SeekMode.Accurate);
                        if (mOnLoadingStatusListener != null) {
                            mOnLoadingStatusListener.onLoadingEnd();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void setSpeed(float speed) {
        advance();
        mSpeed = speed;
    }

    @Override
    public float getSpeed() {
        return mSpeed;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /** Null until prepared; after that the same MediaInfo, one track for each definition. */
    @Override
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnLoadingStatusListener(OnLoadingStatusListener listener) {
        mOnLoadingStatusListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private void advance() {
        if (mState == started) {
            long now = SystemClock.uptimeMillis();
            mPosition += (long) ((now - mPositionTime) * mSpeed);
            mPositionTime = now;
        }
    }

    private void reportPosition() {
        if (mOnInfoListener != null) {
            // This stub sends only CurrentPosition through onInfo, while the SDK also reports
            // other info codes, such as the buffered position.
            InfoBean infoBean = new InfoBean();
            infoBean.setCode(InfoCode.CurrentPosition);
            infoBean.setExtraValue(mPosition);
            mOnInfoListener.onInfo(infoBean);
        }
    }

    private void setState(int state) {
        mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    /** A VidAuth's playlists are its VOD source; a UrlSource's is the media. */
    private void postError(final int generation, final boolean vid, final IOException e, final String extra) {
        post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                mHandler.removeCallbacks(mTick);
                if (mOnLoadingStatusListener != null) {
                    mOnLoadingStatusListener.onLoadingEnd();
                }
                setState(error);
                if (mOnErrorListener != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(vid ? ErrorCode.ERROR_SERVER_VOD_UNKNOWN : ErrorCode.ERROR_UNKNOWN);
                    errorInfo.setMsg((vid ? "source" : "media") + " unavailable: " + e.getMessage());
                    errorInfo.setExtra(extra);
                    mOnErrorListener.onError(errorInfo);
                }
            }
        });
    }
}
