// Stand-in for the Aliyun player SDK's media downloader (the SDK and its VOD cloud can't be had here).
// A VidAuth has no cloud behind it here: its vid names an HLS playlist (http(s) URL or file), as for
// the player stand-in. A master playlist offers one track per variant, its definition the NAME
// attribute; a media playlist is one track, "OD". start writes the chosen variant's segments and a
// playlist naming them into the save dir, progress being the share of segments written. The work
// runs on a thread of its own; listeners are called on the main thread, and none after stop.
package com.aliyun.downloader;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import hls.Hls;

public class AliMediaDownloader {

    public interface OnPreparedListener {
        void onPrepared(MediaInfo mediaInfo);
    }

    public interface OnProgressListener {
        void onDownloadingProgress(int percent);

        void onProcessingProgress(int percent);
    }

    public interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private volatile OnPreparedListener mOnPreparedListener;
    private volatile OnProgressListener mOnProgressListener;
    private volatile OnErrorListener mOnErrorListener;
    private volatile OnCompletionListener mOnCompletionListener;
    private volatile String mSaveDir;
    private volatile VidAuth mSource;
    private volatile int mSelectedIndex = -1;
    private volatile String mFilePath;
    private volatile boolean mStopped;
    private volatile Hls.Download mDownload;

    AliMediaDownloader() {
    }

    public void setSaveDir(String saveDir) {
        mSaveDir = saveDir;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Reads the source's definitions and reports them through onPrepared.
     */
    public void prepare(final VidAuth source) {
        mSource = source;
        mStopped = false;
        new Thread(() -> {
            List<Hls.Variant> variants;
            try {
                variants = variants(source);
            } catch (IOException e) {
                fail(ErrorCode.ERROR_SERVER_VOD_UNKNOWN, "source unavailable: " + e.getMessage());
                return;
            }
            List<TrackInfo> tracks = new ArrayList<>();
            for (Hls.Variant variant : variants) {
                tracks.add(new TrackInfo(tracks.size(), variant.definition()));
            }
            final MediaInfo mediaInfo = new MediaInfo(tracks);
            post(() -> {
                OnPreparedListener listener = mOnPreparedListener;
                if (listener != null) {
                    listener.onPrepared(mediaInfo);
                }
            });
        }, "AliMediaDownloader-prepare").start();
    }

    public void selectItem(int index) {
        mSelectedIndex = index;
    }

    /**
     * The source that start reads the definitions from.
     */
    public void updateSource(VidAuth source) {
        mSource = source;
    }

    public void start() {
        mStopped = false;
        final VidAuth source = mSource;
        final int index = mSelectedIndex;
        final String saveDir = mSaveDir;
        final Hls.Download download = new Hls.Download();
        mDownload = download;
        new Thread(() -> download(source, index, saveDir, download), "AliMediaDownloader").start();
    }

    private void download(VidAuth source, int index, String saveDir, Hls.Download download) {
        String definition;
        String playlistUrl;
        List<String> lines;
        try {
            List<Hls.Variant> variants = variants(source);
            if (index < 0 || index >= variants.size()) {
                throw new IOException("no item " + index);
            }
            definition = variants.get(index).definition();
            playlistUrl = variants.get(index).url;
            lines = Hls.playlist(playlistUrl);
        } catch (IOException e) {
            fail(ErrorCode.ERROR_SERVER_VOD_UNKNOWN, "source unavailable: " + e.getMessage());
            return;
        }
        File playlist;
        try {
            playlist = download.run(playlistUrl, lines, new File(saveDir), definition + "_", definition + ".m3u8",
                    (done, count) -> post(() -> {
                        OnProgressListener listener = mOnProgressListener;
                        if (listener != null) {
                            // Only downloading progress is sent in this stub: onProcessingProgress
                            // is never called, while the SDK also reports its processing stage
                            // through it.
                            listener.onDownloadingProgress(done * 100 / count);
                        }
                    }));
        } catch (Hls.WriteException e) {
            fail(ErrorCode.ERROR_UNKNOWN, e.getMessage());
            return;
        } catch (IOException e) {
            if (!download.isStopped()) {
                fail(ErrorCode.ERROR_NETWORK_UNKNOWN, "media unavailable: " + e.getMessage());
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        mFilePath = playlist.getAbsolutePath();
        post(() -> {
            OnCompletionListener listener = mOnCompletionListener;
            if (listener != null) {
                listener.onCompletion();
            }
        });
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void stop() {
        mStopped = true;
        Hls.Download download = mDownload;
        if (download != null) {
            download.stop();
        }
    }

    public void release() {
        stop();
        mOnPreparedListener = null;
        mOnProgressListener = null;
        mOnErrorListener = null;
        mOnCompletionListener = null;
    }

    private void fail(ErrorCode code, String msg) {
        final ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setCode(code);
        errorInfo.setMsg(msg);
        VidAuth source = mSource;
        errorInfo.setExtra(source == null ? null : source.getVid());
        post(() -> {
            OnErrorListener listener = mOnErrorListener;
            if (listener != null) {
                listener.onError(errorInfo);
            }
        });
    }

    private void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mStopped) {
                callback.run();
            }
        });
    }

    /**
     * The source's variants: its vid is the address of an HLS playlist.
     */
    private static List<Hls.Variant> variants(VidAuth source) throws IOException {
        // The play auth and region are never read in this stub, while the SDK uses them to ask
        // Aliyun's VOD service for the video's definitions and addresses.
        String vid = source == null ? null : source.getVid();
        return Hls.variants(vid, Hls.playlist(vid));
    }
}
