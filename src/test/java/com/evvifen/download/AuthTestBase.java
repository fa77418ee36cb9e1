package com.evvifen.download;

import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvifen.download.manager.AliDownLoadManager;
import com.evvifen.download.manager.TxDownLoadManager;
import com.evvifen.download.utils.ThreadUtils;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import authserver.AuthServer;

/**
 * Adds the app's auth endpoint (the loopback AuthServer, knowing the file ids given to startAuth) and,
 * per file id, a master playlist /hls/ID.m3u8 whose LD, SD and HD variants (360, 540 and 1080 lines)
 * are the base server's /IDld/, /IDsd/ and /IDhd/ videos.
 */
public abstract class AuthTestBase extends DownloadTestBase {
    protected AuthServer auth;

    @Before
    public void setUpAuth() throws Exception {
        for (Class<?> manager : new Class<?>[]{AliDownLoadManager.class, TxDownLoadManager.class}) {
            Field field = manager.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Override
    protected String body(String path) {
        if (!path.startsWith("/hls/")) {
            return super.body(path);
        }
        String id = path.substring("/hls/".length(), path.length() - ".m3u8".length());
        return "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360,NAME=\"LD\"\n/" + id + "ld/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=960x540,NAME=\"SD\"\n/" + id + "sd/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1920x1080,NAME=\"HD\"\n../" + id + "hd/index.m3u8\n";
    }

    @After
    public void tearDownAuth() {
        if (auth != null) {
            auth.stop();
        }
    }

    /**
     * Starts the endpoint knowing fileIds and saves it in the module as the app does, asked with method.
     */
    protected void startAuth(String method, String... fileIds) throws Exception {
        JSONArray files = new JSONArray();
        for (String fileId : fileIds) {
            JSONObject file = new JSONObject();
            file.put("fileId", fileId);
            file.put("videoId", master(fileId));
            file.put("playAuth", "auth-" + fileId);
            file.put("region", "cn-shanghai");
            files.add(file);
        }
        JSONObject header = new JSONObject();
        header.put("Authorization", "Bearer t0ken");
        JSONObject config = new JSONObject();
        config.put("header", header);
        config.put("files", files);
        File json = new File(app.getCacheDir(), "auth.json");
        Files.write(json.toPath(), config.toJSONString().getBytes(StandardCharsets.UTF_8));
        auth = new AuthServer(json, 0);
        auth.start();

        JSONObject api = new JSONObject();
        api.put("url", "http://127.0.0.1:" + auth.getListeningPort() + "/api/video/auth");
        api.put("method", method);
        api.put("header", header);
        module.setUpdateAliVideoInfo(api);
    }

    protected String master(String fileId) {
        return base + "/hls/" + fileId + ".m3u8";
    }

    /** The app's parameters for a video of playerType with the given file id and dispatch. */
    protected JSONObject video(String fid, String playerType, String dispatch) {
        JSONObject param = video(fid);
        param.remove("dlSrc");
        param.put("playerType", playerType);
        param.put("dispatch", dispatch);
        param.put("lid", "l-" + fid);
        param.put("appId", 1400);
        return param;
    }

    protected JSONObject dlVideo(String vid) {
        for (JSONObject json : module.getDlVideos("")) {
            if (vid.equals(json.getString("fid"))) {
                return json;
            }
        }
        return null;
    }

    protected String failReason(String vid) {
        JSONObject json = dlVideo(vid);
        assertNotNull(vid, json);
        return json.getString("failErr");
    }

    /** DONE in the queue and in the row, with the row's local paths written. */
    protected void awaitDone(String vid) throws InterruptedException {
        awaitState(vid, Constant.VideoState.DONE);
        await(vid + " local paths", () -> row(vid).getLocalFilePath() != null && row(vid).getLocalCoverPath() != null);
    }

    /** Keeps the module's background thread busy until the latch is counted down (20 s at most). */
    protected static CountDownLatch busySubThread() {
        CountDownLatch busy = new CountDownLatch(1);
        ThreadUtils.runOnSubThread(() -> {
            try {
                busy.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return busy;
    }

    protected static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
