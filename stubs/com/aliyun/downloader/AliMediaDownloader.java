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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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

    /** The definition of a source that is a single media playlist. */
    private static final String ORIGINAL = "OD";

    private volatile OnPreparedListener mOnPreparedListener;
    private volatile OnProgressListener mOnProgressListener;
    private volatile OnErrorListener mOnErrorListener;
    private volatile OnCompletionListener mOnCompletionListener;
    private volatile String mSaveDir;
    private volatile VidAuth mSource;
    private volatile int mSelectedIndex = -1;
    private volatile String mFilePath;
    private volatile boolean mStopped;
    private volatile HttpURLConnection mConnection;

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
            List<String[]> variants;
            try {
                variants = variants(source);
            } catch (IOException e) {
                fail(ErrorCode.ERROR_SERVER_VOD_UNKNOWN, "source unavailable: " + e.getMessage());
                return;
            }
            List<TrackInfo> tracks = new ArrayList<>();
            for (String[] variant : variants) {
                tracks.add(new TrackInfo(tracks.size(), variant[0]));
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
        new Thread(() -> download(source, index, saveDir), "AliMediaDownloader").start();
    }

    private void download(VidAuth source, int index, String saveDir) {
        String definition;
        String playlistUrl;
        List<String> lines;
        try {
            List<String[]> variants = variants(source);
            if (index < 0 || index >= variants.size()) {
                throw new IOException("no item " + index);
            }
            definition = variants.get(index)[0];
            playlistUrl = variants.get(index)[1];
            lines = readPlaylist(playlistUrl);
        } catch (IOException e) {
            fail(ErrorCode.ERROR_SERVER_VOD_UNKNOWN, "source unavailable: " + e.getMessage());
            return;
        }

        File dir = new File(saveDir);
        dir.mkdirs();
        List<String> segments = new ArrayList<>();
        for (String line : lines) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(line);
            }
        }
        List<String> local = new ArrayList<>();
        int done = 0;
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                local.add(line);
                continue;
            }
            String url = resolve(playlistUrl, line);
            String name = definition + "_" + done + extensionOf(url);
            try {
                copy(url, new File(dir, name));
            } catch (WriteException e) {
                fail(ErrorCode.ERROR_UNKNOWN, e.getMessage());
                return;
            } catch (IOException e) {
                if (!mStopped) {
                    fail(ErrorCode.ERROR_NETWORK_UNKNOWN, "media unavailable: " + e.getMessage());
                }
                return;
            }
            if (mStopped) {
                return;
            }
            local.add(name);
            done++;
            final int percent = done * 100 / segments.size();
            post(() -> {
                OnProgressListener listener = mOnProgressListener;
                if (listener != null) {
                    listener.onDownloadingProgress(percent);
                }
            });
        }

        File playlist = new File(dir, definition + ".m3u8");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(playlist), StandardCharsets.UTF_8)) {
            for (String line : local) {
                out.write(line);
                out.write('\n');
            }
        } catch (IOException e) {
            fail(ErrorCode.ERROR_UNKNOWN, "cannot write " + playlist + ": " + e.getMessage());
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
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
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
     * {definition, playlist URL} for each variant of the source.
     */
    private static List<String[]> variants(VidAuth source) throws IOException {
        if (source == null || source.getVid() == null) {
            throw new IOException("no source");
        }
        String url = source.getVid();
        List<String> lines = readPlaylist(url);
        List<String[]> variants = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF:")) {
                String definition = attribute(lines.get(i), "NAME");
                for (i++; i < lines.size(); i++) {
                    if (!lines.get(i).isEmpty() && !lines.get(i).startsWith("#")) {
                        variants.add(new String[]{definition, resolve(url, lines.get(i))});
                        break;
                    }
                }
            }
        }
        if (variants.isEmpty()) {
            variants.add(new String[]{ORIGINAL, url});
        }
        return variants;
    }

    private static class WriteException extends IOException {
        WriteException(String message) {
            super(message);
        }
    }

    private void copy(String url, File file) throws IOException {
        InputStream in = open(url);
        try {
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                throw new WriteException("cannot write " + file + ": " + e.getMessage());
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!mStopped && (n = in.read(buffer)) != -1) {
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        throw new WriteException("cannot write " + file + ": " + e.getMessage());
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private InputStream open(String url) throws IOException {
        if (!isHttp(url)) {
            return new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        mConnection = connection;
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    private static List<String> readPlaylist(String url) throws IOException {
        InputStream in;
        if (isHttp(url)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + url);
        }
        return lines;
    }

    private static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static String resolve(String base, String ref) {
        if (isHttp(base) || base.startsWith("file:")) {
            return URI.create(base).resolve(ref).toString();
        }
        if (ref.contains("://") || ref.startsWith("/")) {
            return ref;
        }
        return new File(new File(base).getParentFile(), ref).getPath();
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

    private static String extensionOf(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : ".ts";
    }
}
