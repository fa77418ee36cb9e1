// Stand-in for the Tencent super player (its renderer and VOD service can't be had here): plays an
// HLS source on a clock. The source is the model's url, or else its file id taken as the media's
// address (http(s) URL or local path). The playlist is read off the main thread; a master
// playlist gives the quality list ("LD" below 720 lines, "HD" from 720 up, lowest first) and the
// duration is the sum of the chosen stream's #EXTINF lines. Callbacks come on the main thread.
package com.tencent.liteav.demo.superplayer.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.liteav.demo.superplayer.model.entity.VideoQuality;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import hls.Hls;

public class SuperPlayerImpl implements SuperPlayer {

    public static final int ERROR_SOURCE = -1;

    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int PREPARED = 2;
    private static final int PLAYING = 3;
    private static final int PAUSED = 4;

    private static final long TICK_MS = 1000;

    private final Context mContext;
    private final TXCloudVideoView mVideoView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SuperPlayerObserver mObserver;

    private int mState = IDLE;
    // Bumped by every play and stop, so a load that finishes late for an old source is dropped.
    private int mSession;
    private String mPlayUrl;
    private List<Stream> mStreams = new ArrayList<>();
    private Stream mStream;
    private float mDuration;
    private float mPosition;
    private long mClockStart;
    private float mRate = 1f;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Progress comes from a one-second timer on the main thread, and playable is always
            // reported equal to the duration, unlike the Tencent player, where playable is how far
            // the video has buffered.
            float position = currentPosition();
            if (position >= mDuration) {
                mPosition = mDuration;
                mState = IDLE;
                if (mObserver != null) {
                    mObserver.onPlayProgress((long) mDuration, (long) mDuration, (long) mDuration);
                    mObserver.onPlayStop();
                }
                return;
            }
            if (mObserver != null) {
                mObserver.onPlayProgress((long) position, (long) mDuration, (long) mDuration);
            }
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The view is kept but nothing is ever drawn into it, unlike the Tencent player, which renders
     * the video's frames into the view it is given.
     */
    public SuperPlayerImpl(Context context, TXCloudVideoView videoView) {
        mContext = context;
        mVideoView = videoView;
    }

    @Override
    public void setObserver(SuperPlayerObserver observer) {
        mObserver = observer;
    }

    @Override
    public void play(final SuperPlayerModel model) {
        reset();
        // The model's appId and videoId.pSign are ignored here and no VOD service is asked, unlike
        // the Tencent player, which looks up a file id's play info with them.
        final String source = !TextUtils.isEmpty(model.url) ? model.url
                : model.videoId != null ? model.videoId.fileId : null;
        final boolean autoPlay = model.playAction == SuperPlayerModel.PLAY_ACTION_AUTO_PLAY;
        final int session = mSession;
        mState = LOADING;
        if (mObserver != null) {
            mObserver.onPlayLoading();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(source)) {
                        throw new IOException("no source to play");
                    }
                    List<String> playlist = Hls.playlist(source);
                    final List<Stream> streams = streams(source, playlist);
                    final Stream stream = streams.isEmpty() ? null : streams.get(0);
                    final float duration = Hls.duration(stream == null ? playlist : Hls.playlist(stream.url)) / 1000f;
                    if (duration <= 0) {
                        throw new IOException("no media in " + source);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (session != mSession) {
                                return;
                            }
                            mPlayUrl = source;
                            mStreams = streams;
                            mStream = stream;
                            mDuration = duration;
                            prepared(autoPlay);
                        }
                    });
                } catch (final Exception e) {
                    fail(session, e);
                }
            }
        }).start();
    }

    private void prepared(boolean autoPlay) {
        mState = PREPARED;
        if (mObserver != null) {
            List<VideoQuality> qualities = new ArrayList<>();
            VideoQuality current = null;
            for (Stream stream : mStreams) {
                qualities.add(stream.quality);
                if (stream == mStream) {
                    current = stream.quality;
                }
            }
            mObserver.onVideoQualityListChange(qualities, current);
            mObserver.onPlayPrepare();
        }
        if (autoPlay) {
            begin();
        }
    }

    private void begin() {
        mState = PLAYING;
        mClockStart = SystemClock.uptimeMillis();
        if (mObserver != null) {
            mObserver.onPlayBegin(mPlayUrl);
        }
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    private void fail(final int session, final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session != mSession) {
                    return;
                }
                mState = IDLE;
                if (mObserver != null) {
                    mObserver.onError(ERROR_SOURCE, String.valueOf(e.getMessage()));
                    mObserver.onPlayError();
                }
            }
        });
    }

    private float currentPosition() {
        if (mState != PLAYING) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + (SystemClock.uptimeMillis() - mClockStart) * mRate / 1000f);
    }

    // Folds the time played so far into mPosition, so the clock can restart from now.
    private void rebase() {
        mPosition = currentPosition();
        mClockStart = SystemClock.uptimeMillis();
    }

    private void reset() {
        mSession++;
        mHandler.removeCallbacks(mTick);
        mState = IDLE;
        mPosition = 0;
        mDuration = 0;
        mStreams = new ArrayList<>();
        mStream = null;
    }

    @Override
    public void stop() {
        if (mState == IDLE) {
            return;
        }
        reset();
        if (mObserver != null) {
            mObserver.onPlayStop();
        }
    }

    @Override
    public void pause() {
        if (mState != PLAYING) {
            return;
        }
        rebase();
        mState = PAUSED;
        mHandler.removeCallbacks(mTick);
        if (mObserver != null) {
            mObserver.onPlayPause();
        }
    }

    /**
     * Only VOD is played here, so this is pause().
     */
    @Override
    public void pauseVod() {
        pause();
    }

    @Override
    public void resume() {
        if (mState == PAUSED || mState == PREPARED) {
            begin();
        }
    }

    @Override
    public void seek(int position) {
        if (mState == IDLE || mState == LOADING) {
            return;
        }
        mPosition = Math.max(0, Math.min(mDuration, position));
        mClockStart = SystemClock.uptimeMillis();
        if (mObserver != null) {
            mObserver.onSeek(position);
            mObserver.onSeekComplete();
        }
    }

    @Override
    public void setRate(float rate) {
        rebase();
        mRate = rate;
    }

    @Override
    public float getRate() {
        return mRate;
    }

    @Override
    public float getVodDuration() {
        return mDuration;
    }

    /**
     * Switches to the stream of that name at the same position; an unknown name, or the stream
     * already playing, changes nothing. The stream's playlist is read before the switch.
     */
    @Override
    public void setVideoQuality(String name) {
        Stream target = null;
        for (Stream stream : mStreams) {
            if (stream.quality.getName().equals(name)) {
                target = stream;
            }
        }
        if (target == null || target == mStream) {
            return;
        }
        final Stream stream = target;
        final int session = mSession;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final float duration = Hls.duration(Hls.playlist(stream.url)) / 1000f;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (session != mSession) {
                                return;
                            }
                            rebase();
                            mStream = stream;
                            if (duration > 0) {
                                mDuration = duration;
                            }
                        }
                    });
                } catch (Exception e) {
                    fail(session, e);
                }
            }
        }).start();
    }

    /**
     * The streams of a master playlist, lowest first, each with its quality; none for a media
     * playlist.
     */
    private static List<Stream> streams(String source, List<String> playlist) {
        List<Stream> streams = new ArrayList<>();
        for (Hls.Variant variant : Hls.variants(source, playlist)) {
            if (variant.attributes != null) {
                String bandwidth = variant.attribute("BANDWIDTH");
                streams.add(new Stream(variant.url, variant.height(), bandwidth.isEmpty() ? 0 : Long.parseLong(bandwidth)));
            }
        }
        Collections.sort(streams, new Comparator<Stream>() {
            @Override
            public int compare(Stream a, Stream b) {
                return a.height != b.height ? Integer.compare(a.height, b.height) : Long.compare(a.bandwidth, b.bandwidth);
            }
        });
        for (int i = 0; i < streams.size(); i++) {
            Stream stream = streams.get(i);
            String name = stream.height >= 720 ? "HD" : "LD";
            stream.quality = new VideoQuality(i, name, stream.height > 0 ? stream.height + "P" : name);
        }
        return streams;
    }

    private static class Stream {
        final String url;
        final int height;
        final long bandwidth;
        VideoQuality quality;

        Stream(String url, int height, long bandwidth) {
            this.url = url;
            this.height = height;
            this.bandwidth = bandwidth;
        }
    }
}
