// Stand-in for the Aliyun player SDK's player (its native decoder and renderer can't run here): it
// opens its source, over HTTP or from a file, takes an HLS master playlist's variants as its
// definitions (the NAME attribute of each #EXT-X-STREAM-INF) and the length that the #EXTINF lines
// add up to, and moves its position on while started. No picture or sound is decoded. A VidAuth has
// no cloud behind it here: its vid names the playlist (URL or file).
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AliPlayer implements IPlayer {

    /** How often the position is reported while started, in ms. */
    private static final long POSITION_INTERVAL = 500;
    /** The definition of a source that is a single media playlist (or no playlist): the original. */
    private static final String ORIGINAL = "od";

    private final Handler mHandler;
    private String mUrl;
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
        setSource(source.getUri());
    }

    @Override
    public void setDataSource(VidAuth source) {
        setSource(source.getVid());
    }

    private void setSource(final String url) {
        mHandler.removeCallbacks(mTick);
        mGeneration++;
        mUrl = url;
        mMediaInfo = null;
        mTrackUrls = null;
        mDuration = 0;
        mPosition = 0;
        post(new Runnable() {
            @Override
            public void run() {
                setState(initalized);
            }
        });
    }

    @Override
    public void prepare() {
        final String url = mUrl;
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
                try {
                    if (url == null) {
                        throw new IOException("no data source");
                    }
                    List<String> lines = readPlaylist(url);
                    for (int i = 0; i < lines.size(); i++) {
                        if (lines.get(i).startsWith("#EXT-X-STREAM-INF:")) {
                            String definition = attribute(lines.get(i), "NAME");
                            for (i++; i < lines.size(); i++) {
                                if (!lines.get(i).isEmpty() && !lines.get(i).startsWith("#")) {
                                    tracks.add(new TrackInfo(tracks.size(), definition));
                                    trackUrls.add(resolve(url, lines.get(i)));
                                    break;
                                }
                            }
                        }
                    }
                    if (tracks.isEmpty()) {
                        tracks.add(new TrackInfo(0, ORIGINAL));
                        trackUrls.add(url);
                        duration = length(lines);
                    } else {
                        duration = length(readPlaylist(trackUrls.get(0)));
                    }
                } catch (IOException e) {
                    postError(generation, url, e);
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
                    duration = length(readPlaylist(url));
                } catch (IOException e) {
                    postError(generation, url, e);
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

    private void postError(final int generation, final String url, final IOException e) {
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
                    errorInfo.setCode(isHttp(url) ? ErrorCode.ERROR_NETWORK_UNKNOWN : ErrorCode.ERROR_UNKNOWN);
                    errorInfo.setMsg(e.getMessage());
                    errorInfo.setExtra(url);
                    mOnErrorListener.onError(errorInfo);
                }
            }
        });
    }

    private static boolean isHttp(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The lines of an HLS playlist; a source that is not one gives its first line only. */
    private static List<String> readPlaylist(String url) throws IOException {
        InputStream in;
        if (isHttp(url)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line != null) {
                lines.add(line.trim());
            }
            if (line != null && line.trim().startsWith("#EXTM3U")) {
                while ((line = reader.readLine()) != null) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    /** What the #EXTINF durations of a media playlist add up to, in ms. */
    private static long length(List<String> lines) throws IOException {
        double seconds = 0;
        for (String line : lines) {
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
        return Math.round(seconds * 1000);
    }

    private static String attribute(String line, String name) {
        for (String part : line.substring(line.indexOf(':') + 1).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                return part.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return "";
    }

    private static String resolve(String base, String ref) throws IOException {
        if (isHttp(base)) {
            return new URL(new URL(base), ref).toString();
        }
        if (ref.contains("://") || ref.startsWith("/")) {
            return ref;
        }
        String path = base.startsWith("file:") ? Uri.parse(base).getPath() : base;
        return new File(new File(path).getParentFile(), ref).getPath();
    }
}
