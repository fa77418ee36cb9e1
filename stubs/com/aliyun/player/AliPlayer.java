// Stand-in for the Aliyun player SDK's player (its native decoder and renderer can't run here): it
// opens its source over HTTP or from a file, takes the length that an HLS playlist's #EXTINF lines
// add up to, and moves its position on while started. No picture or sound is decoded. A VidAuth
// has no cloud behind it here: as with the downloader stand-in, its playAuth names the address of
// the play info, a JSON object of definition -> media URL (one track per definition, in that order),
// and the first definition plays until selectTrack picks another.
package com.aliyun.player;

import android.net.Uri;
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

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AliPlayer implements IPlayer {

    /** How often the position is reported while started, in ms. */
    private static final long POSITION_INTERVAL = 500;

    private final Handler mHandler;
    /** The source: a UrlSource's URI or a VidAuth's vid, and a VidAuth's play info address. */
    private String mUrl;
    private String mPlayAuth;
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
        setSource(source.getUri(), null);
    }

    @Override
    public void setDataSource(VidAuth source) {
        setSource(source.getVid(), source.getPlayAuth());
    }

    private void setSource(String url, String playAuth) {
        mHandler.removeCallbacks(mTick);
        mGeneration++;
        mUrl = url;
        mPlayAuth = playAuth;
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
        final String playAuth = mPlayAuth;
        final int generation = mGeneration;
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnLoadingStatusListener != null) {
                    mOnLoadingStatusListener.onLoadingBegin();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<TrackInfo> tracks = new ArrayList<>();
                final List<String> trackUrls = new ArrayList<>();
                final long duration;
                String mediaUrl = url;
                if (playAuth != null) {
                    try {
                        JSONObject playInfo = new JSONObject(readText(playAuth));
                        Iterator<String> definitions = playInfo.keys();
                        while (definitions.hasNext()) {
                            String definition = definitions.next();
                            tracks.add(new TrackInfo(tracks.size(), definition));
                            trackUrls.add(playInfo.getString(definition));
                        }
                        mediaUrl = trackUrls.get(0);
                    } catch (Exception e) {
                        postError(generation, ErrorCode.ERROR_SERVER_VOD_UNKNOWN, "play info unavailable: " + e, url);
                        return;
                    }
                }
                try {
                    duration = length(mediaUrl);
                } catch (IOException e) {
                    postError(generation, errorCode(mediaUrl), "media unavailable: " + e, url);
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
                    duration = length(url);
                } catch (IOException e) {
                    postError(generation, errorCode(url), "media unavailable: " + e, url);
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

    private void postError(final int generation, final ErrorCode code, final String msg, final String extra) {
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
                    errorInfo.setCode(code);
                    errorInfo.setMsg(msg);
                    errorInfo.setExtra(extra);
                    mOnErrorListener.onError(errorInfo);
                }
            }
        });
    }

    private static boolean isHttp(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private static ErrorCode errorCode(String url) {
        return isHttp(url) ? ErrorCode.ERROR_NETWORK_UNKNOWN : ErrorCode.ERROR_UNKNOWN;
    }

    private static InputStream open(String url) throws IOException {
        if (url == null) {
            throw new IOException("no data source");
        }
        if (isHttp(url)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
    }

    /** What an HTTP URL or a file (a path or a file: URI) holds, read as text. */
    private static String readText(String url) throws IOException {
        try (InputStream in = open(url)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        }
    }

    /**
     * What the #EXTINF durations of an HLS media playlist add up to, in ms; for media that is not
     * a playlist the length is not known here (0), and only its first line is read.
     */
    private static long length(String url) throws IOException {
        double seconds = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                return 0;
            }
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    try {
                        seconds += Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
                    } catch (NumberFormatException e) {
                        throw new IOException("bad " + line);
                    }
                }
            }
        }
        return Math.round(seconds * 1000);
    }
}
