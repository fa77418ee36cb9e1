package com.evvifen.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbManager;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.manager.DownloadManager;
import com.evvifen.download.manager.DownloadQueueManager;
import com.evvifen.download.manager.DownloadService;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the module as the host does, bound to a DownloadService built by Robolectric, against a
 * loopback server holding, per video, index.m3u8, seg0.ts, seg1.ts and a cover.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    protected Application app;
    protected HttpServer server;
    protected String base;
    /** Paths asked for, in order. */
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    /** Paths answered 404. */
    protected final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** Paths held until their latch opens. */
    protected final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    protected ServiceController<DownloadService> service;
    protected VideoDownload module;

    @Before
    public void setUp() throws Exception {
        // The queue, the downloader and the database handle are process-wide singletons.
        for (String[] f : new String[][]{{DownloadQueueManager.class.getName(), "mInstance"},
                {DownloadManager.class.getName(), "downloadManager"}, {DbManager.class.getName(), "instance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                CountDownLatch gate = gates.get(path);
                if (gate != null) {
                    gate.await(30, TimeUnit.SECONDS);
                }
                byte[] body = body(path);
                if (missing.contains(path) || body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } catch (Exception ignored) {
                // the client gave up on this request
            } finally {
                exchange.close();
            }
        });
        server.start();

        service = Robolectric.buildService(DownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.get().onBind(new Intent()));
        module = new VideoDownload();
        module.mWXSDKInstance = new WXSDKInstance(app);
    }

    @After
    public void tearDown() {
        service.destroy();
        DbManager.getInstance().getDbUtils(app).getDatabase().close();
        for (CountDownLatch gate : gates.values()) {
            gate.countDown();
        }
        server.stop(0);
    }

    private byte[] body(String path) {
        String[] part = path.split("/");
        if (part.length != 3) {
            return null;
        }
        String dir = base + "/" + part[1] + "/";
        switch (part[2]) {
            case "index.m3u8":
                return ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + dir + "seg0.ts\n#EXTINF:10,\n"
                        + dir + "seg1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
            case "seg0.ts":
            case "seg1.ts":
            case "cover.jpg":
                return (path + " data").getBytes(StandardCharsets.UTF_8);
            default:
                return null;
        }
    }

    protected void setNetwork(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** The app's parameters for an IJK video with the given id, served under /id/. */
    protected JSONObject video(String vid) {
        JSONObject param = new JSONObject();
        param.put("fid", vid);
        param.put("title", "title " + vid);
        param.put("lid", "l1");
        param.put("cid", "c1");
        param.put("ctitle", "chapter");
        param.put("cover", base + "/" + vid + "/cover.jpg");
        param.put("size", 2.0F);
        param.put("playerType", "IJK");
        param.put("dispatch", "d");
        String dir = base + "/" + vid + "/";
        param.put("dlSrc", new JSONArray(Arrays.<Object>asList(dir + "index.m3u8", dir + "seg0.ts", dir + "seg1.ts")));
        return param;
    }

    protected void hold(String path) {
        gates.put(path, new CountDownLatch(1));
    }

    protected void release(String path) {
        gates.get(path).countDown();
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected void awaitRequested(String path) throws InterruptedException {
        await(path + " requested", () -> requests.contains(path));
    }

    /** The state the module reports for the video, or null when it lists no such video. */
    protected String dlState(String vid) {
        List<JSONObject> list = module.getDlVideos("");
        if (list != null) {
            for (JSONObject json : list) {
                if (vid.equals(json.getString("fid"))) {
                    return json.getString("dlState");
                }
            }
        }
        return null;
    }

    protected VideoInfo row(String vid) {
        return new DbPresenter(app).getVideoById(vid);
    }

    protected void awaitState(String vid, Constant.VideoState state) throws InterruptedException {
        await(vid + " " + state, () -> state.name().equals(dlState(vid))
                && row(vid) != null && state.name().equals(row(vid).getState()));
    }
}
