/*
 * Builds the download directory paths, fetches a URL into a local file over HttpURLConnection,
 * copies streams and deletes file trees.
 */
package com.evvifen.download.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {

    /**
     * 应用可写的目录，以分隔符结尾
     */
    public static String getDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * 视频的总目录：root/vid/
     */
    public static String getDlVideoDir(String root, String vid) {
        // For root "/r" and vid "7" this gives "/r/7/". The video and cover paths below append
        // "video/" and "cover/" to it.
        return root + File.separator + vid + File.separator;
    }

    /**
     * 视频文件（切片）的保存目录：root/vid/video/
     */
    public static String getDynamicPathByVideoId(String root, String vid) {
        return getDlVideoDir(root, vid) + "video" + File.separator;
    }

    /**
     * 视频封面的保存目录：root/vid/cover/
     */
    public static String getDynamicCoverPathByVideoId(String root, String vid) {
        return getDlVideoDir(root, vid) + "cover" + File.separator;
    }

    /**
     * 下载远程文件到本地路径，目录不存在时创建
     */
    public static void getFileFromRemote(String localPath, String url) throws IOException {
        File file = new File(localPath);
        File parent = file.getParentFile();
        // Parent directories are created before the connection is opened, so a nested local path
        // does not have to exist beforehand.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both the connect and read timeouts are 30 000 ms. Any status other than 200 throws
            // before the local file is opened.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        } finally {
            // In finally, so the connection is disconnected on both success and exception paths.
            connection.disconnect();
        }
    }

    /**
     * 把输入流全部写入输出流
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until end of stream. Neither stream is closed or flushed here; the
        // caller owns both.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * 删除文件或目录（含其中全部内容）
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles() returns null for a plain file, so files skip the loop. Directories are
        // emptied depth-first, because deleting a non-empty directory fails.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
