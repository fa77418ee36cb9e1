/*
 * Finds the local playlist of a downloaded video and rewrites it for local playback. getLocalPath
 * picks a remote playlist URL for IJK videos, resolves the video's save directory and hands it to
 * findLocalPlaylist. That method selects a file there and fetches it again when it is empty or
 * missing and a remote URL is known. It then rewrites the file through replaceTxtByStr. mVid and
 * mRemoteUrl are instance state set by getLocalPath and read by the later steps, so getLocalPath
 * must run first.
 */
package com.evvifen.download.manager;

import android.content.Context;
import android.text.TextUtils;

import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.utils.CheckUtils;
import com.evvifen.download.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * 视频播放的本地路径解析器
 */
public class VideoLocalParser {

    private static final String KEY_TAG = "#EXT-X-KEY";
    private static final String KEY_METHOD_TAG = "#EXT-X-KEY:METHOD=AES-128";
    private static final String TEMP_KEY = "#EXT-X-KEY:METHOD=AES-128,URI=\"https://video.example/center/player/play/get-key?id=183612\",IV=0x0123456789abcdef0123456789abcdef";


    private static final String TAG = "VideoLocalParser";
    private Context mContext;
    private String mVid;
    /**
     * Assigned only when an IJK video's URL list has a suitable entry; while empty, the repair is
     * skipped and only lines starting with http are rewritten.
     */
    private String mRemoteUrl;

    public VideoLocalParser(Context context) {
        mContext = context;
    }

    /**
     * 获取 base目录下的某个文件
     * 逻辑是去base目录下第一个m3u8的文件
     * 如果没有m3u8的文件，那就去第一个非ts的文件
     */
    private String findLocalPlaylist(String path) throws Exception {

        // listFiles returns no particular order, so "first" means first in the order it happens to
        // return.
        File dir = new File(path);
        File[] listFiles = dir.listFiles();
        //去列表中找到第一个以m3u8结尾的文件
        String filepath = null;
        for (File file : listFiles) {
            if (file.getName().endsWith(".m3u8")) {
                filepath = file.getAbsolutePath();
                break;
            }
        }

        if (filepath == null) {
            //说明这个目录中没有m3u8资源,取第一个非ts的文件
            for (File file : listFiles) {
                // The braces after continue form a plain block, so the first file not ending in
                // ".ts" is taken.
                if (file.getName().endsWith(".ts")) continue;
                {
                    filepath = file.getAbsolutePath();
                    break;
                }
            }
        }


        // With no candidate file, throw null raises a NullPointerException that getLocalPath
        // passes on to its caller.
        if (!CheckUtils.isNotNull(filepath)) {
            throw null;
        }

        if (!TextUtils.isEmpty(mRemoteUrl)) {
            //有远程地址时，本地文件不存在或为空则从远程下载
            File pathFile = new File(filepath);
            if (pathFile.exists()) {
                //如果存在看看长度是否大于0,大于0说明已经下载了,不用修复了
                if (pathFile.length() <= 0) {
                    FileUtils.getFileFromRemote(filepath, mRemoteUrl);
                }

            } else {
                FileUtils.getFileFromRemote(filepath, mRemoteUrl);
            }

        }

        //先去处理
        replaceTxtByStr(filepath, mRemoteUrl);

        // The rewrite runs on every call, before the path is returned.
        return filepath;
    }


    private String getRemotePathParent(String name) {
        int x = 0;
        int length = name.length();
        String myParentPath = null;
        String separator = System.getProperty("file.separator", "/");
        char sep = separator.charAt(0);
        if (sep == '\\') {
            // Check for drive-letter prefix
            if ((length > 2) && (name.charAt(1) == ':')) x = 2;
        }
        int index = name.lastIndexOf(sep);
        if ((index == -1) && (x > 0)) {
            // For the case "C:foo", we treat "C:" as the shortest
            // path, to distinguish it from relative paths on the
            // current drive "C:"
            index = x;
        }
        // Parent path: everything up to the last separator
        // (and nothing after it)
        if (index != -1 && name.charAt(length - 1) != sep) {
            // When the only separator is the first character, as in "/f.txt", the separator is
            // kept and the result is "/".
            if (name.indexOf(sep) == index && name.charAt(x) == sep) {
                // special case for /f.txt
                myParentPath = name.substring(0, index + 1);
            } else {
                myParentPath = name.substring(0, index);
            }
        }
        return myParentPath;

    }


    /**
     * 处理m3u8文件：去掉各行中的远程路径前缀，使其指向本地文件，并覆盖原文件
     */
    private void replaceTxtByStr(String filePath, String remoteUrl) {
        try {

            File file = new File(filePath);
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuffer stringBuffer = new StringBuffer();

            String temp = null;
            String remotePrefix = null;
            //远程地址的父目录，用于裁剪行中的相对路径前缀
            if (!TextUtils.isEmpty(remoteUrl)) {
                String remoteParent = getRemotePathParent(remoteUrl);
                remotePrefix = remoteParent + "/";
            }

            //逐行读取，去掉远程路径前缀
            while ((temp = bufferedReader.readLine()) != null) {

                if (temp.startsWith("http") || temp.startsWith("https")){
                    int lastSlash = temp.lastIndexOf("/");
                    String urlHead = temp.substring(0, lastSlash);
                    temp = temp.replace(urlHead+"/","");
                }else{
                    if (remotePrefix != null){
                        temp = temp.replace(remotePrefix,"");
                    }
                }

                stringBuffer.append(temp);
                // Lines are rejoined with CRLF whatever their original endings; a rewritten file
                // no longer holds the prefixes, so running it again leaves the entries unchanged.
                stringBuffer.append("\r\n");
            }

            bufferedReader.close();

            //替换后的内容写入文件
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter out = new PrintWriter(fileOutputStream);
            out.write(stringBuffer.toString().toCharArray());

            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据player type 获取本地地址的方法
     * 保存路径为空时返回null
     *
     * @param data 视频信息
     */
    public String getLocalPath(VideoInfo data) throws Exception {

        mVid = data.getVid();
        if (data.getPlayerType().equals("IJK")) {
            String videoUrl = data.getVideoUrl();
            //取第一个m3u8或非ts的地址作为远程地址
            if (!TextUtils.isEmpty(videoUrl)) {
                String[] urls = videoUrl.split(",");
                for (String url : urls) {
                    // Takes the first comma-separated entry not ending in ".ts"; for "a.ts,b.m3u8"
                    // that is "b.m3u8".
                    if (url.endsWith(".m3u8") || !url.endsWith(".ts")) {
                        mRemoteUrl = url;
                        break;
                    }
                }
            }

        }
        //得到备份路径
        String filepath = DownloadManager.getInstance(mContext).getSavePath(mVid);

        // An empty save path returns null before any directory scan.
        if (TextUtils.isEmpty(filepath)) return null;
        return findLocalPlaylist(filepath);
    }


}
