/*
 * Serves files from the device over HTTP on the loopback interface through NanoHTTPD, taking the
 * request path directly as the file path. execute() starts the server and keeps it in the static
 * server field. finish() stops it and clears the field. serve() handles each request.
 */
package com.evvifen.video_player.localServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地播放服务：在 127.0.0.1:8081 上按请求路径返回本地文件（改写过的 m3u8 和它的 ts 分片），
 * 例如 http://127.0.0.1:8081//sdcard/video/1/index.m3u8?code=... 返回 /sdcard/video/1/index.m3u8
 */
public class M3u8Server extends NanoHTTPD {
    private static final int PORT = 8081;

    /**
     * Shared by execute() and finish(). It is set only after start() succeeds.
     */
    public static M3u8Server server;

    private M3u8Server() {
        super("127.0.0.1", PORT);
    }

    /**
     * 启动一个服务并保存在 server 中；端口被占用时 server 保持为 null
     */
    public static void execute() {
        M3u8Server m3u8Server = new M3u8Server();
        try {
            m3u8Server.start();
            server = m3u8Server;
        } catch (IOException e) {
            // When start() fails, server keeps the value it had before.
            e.printStackTrace();
        }
    }

    public static void finish() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // getUri() holds only the path; the query string is kept apart by NanoHTTPD, so a request
        // for "/a/b.ts?x=1" reads the file "/a/b.ts".
        String path = session.getUri();
        File file = new File(path);
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found: " + path);
        }
        String mimeType;
        // The type depends only on the suffix, so playlists and segments get the types players
        // expect, and every other file is sent as octet-stream.
        if (path.endsWith(".m3u8")) {
            mimeType = "application/vnd.apple.mpegurl";
        } else if (path.endsWith(".ts")) {
            mimeType = "video/mp2t";
        } else {
            mimeType = "application/octet-stream";
        }
        try {
            // A fixed-length body of file.length() bytes streamed from the file.
            return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
