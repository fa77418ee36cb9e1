/*
 * Base class for the download tests. Before each test it clears three process-wide singletons
 * through reflection, sets an active Wi-Fi network, and starts a loopback server whose bodies come
 * from body(path). It then binds a Robolectric-built DownloadService so the module finds it when
 * it binds. The helpers build the app's video parameters, hold or release a path on the server,
 * and wait until the module's listed state and the database row agree. tearDown destroys the
 * service, closes the database and stops the server.
 */
package com.evvifen.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbManager;
import com.evvifen.download.db.DbPresenter;
import com.evvifen.download.manager.DownloadManager;
import com.evvifen.download.manager.DownloadQueueManager;
import com.evvifen.download.manager.DownloadService;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import testsupport.Loopback;

/**
 * Runs the module as the host does, bound to a DownloadService built by Robolectric, against a
 * loopback server holding, per video, index.m3u8, seg0.ts, seg1.ts and a cover.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    protected Application app;
    protected Loopback server;
    protected String base;
    /** Paths asked for, in order. */
    protected List<String> requests;
    /** Paths answered 404. */
    protected Set<String> missing;
    protected ServiceController<DownloadService> service;
    protected VideoDownload module;

    @Before
    public void setUp() throws Exception {
        // The queue, the downloader and the database handle are process-wide singletons.
        for (String[] f : new String[][]{{DownloadQueueManager.class.getName(), "mInstance"},
                {DownloadManager.class.getName(), "downloadManager"}, {DbManager.class.getName(), "instance"}}) {
            // Setting the static instance to null makes the next getInstance build a fresh object,
            // so no queue, downloader or database handle carries over from an earlier test.
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is the default because a mobile network pauses downloads, as DownloadServiceTest
        // shows.
        setNetwork(ConnectivityManager.TYPE_WIFI);

        // The method reference lets subclasses such as AuthTestBase extend what the server
        // answers.
        server = new Loopback(this::body);
        base = server.url("");
        // These are the server's own live collections, so tests can read requests and add to
        // missing while downloads run.
        requests = server.requests;
        missing = server.missing;

        service = Robolectric.buildService(DownloadService.class).create();
        // Any bind to DownloadService receives this one service's binder, so the module and the
        // tests share that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.get().onBind(new Intent()));
        module = new VideoDownload();
        // The module is used with a WXSDKInstance built on the test application, as the host would
        // supply.
        module.mWXSDKInstance = new WXSDKInstance(app);
    }

    @After
    public void tearDown() {
        service.destroy();
        // Closing the database lets the next test's fresh DbManager open its own handle.
        DbManager.getInstance().getDbUtils(app).getDatabase().close();
        server.stop();
    }

    protected String body(String path) {
        // A path such as /v1/seg0.ts splits into "", "v1" and "seg0.ts", which is three parts. Any
        // other shape gets null.
        String[] part = path.split("/");
        if (part.length != 3) {
            return null;
        }
        String dir = base + "/" + part[1] + "/";
        switch (part[2]) {
            case "index.m3u8":
                // The segment entries are absolute URLs under base + "/v1/", so they resolve no
                // matter where the playlist was fetched from.
                return "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + dir + "seg0.ts\n#EXTINF:10,\n"
                        + dir + "seg1.ts\n#EXT-X-ENDLIST\n";
            case "seg0.ts":
            case "seg1.ts":
            case "cover.jpg":
                // Each body echoes its path, for example "/v1/seg1.ts data", so tests can tell
                // which request filled which file.
                return path + " data";
            default:
                return null;
        }
    }

    protected void setNetwork(int type) {
        // The new info is connected and available, and is typed as Wi-Fi or mobile by type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** The app's parameters for an IJK video with the given id, served under /id/. */
    protected JSONObject video(String vid) {
        JSONObject param = new JSONObject();
        param.put("fid", vid);
        param.put("title", "title " + vid);
        // Every IJK video shares the lid l1 and the cid c1.
        param.put("lid", "l1");
        param.put("cid", "c1");
        param.put("ctitle", "chapter");
        param.put("cover", base + "/" + vid + "/cover.jpg");
        param.put("size", 2.0F);
        param.put("playerType", "IJK");
        param.put("dispatch", "d");
        String dir = base + "/" + vid + "/";
        // dlSrc lists the playlist first, then its two segments, all under /vid/.
        param.put("dlSrc", new JSONArray(Arrays.<Object>asList(dir + "index.m3u8", dir + "seg0.ts", dir + "seg1.ts")));
        return param;
    }

    protected void hold(String path) {
        server.hold(path);
    }

    protected void release(String path) {
        server.release(path);
    }

    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        Loopback.waitFor(what, condition);
    }

    protected void awaitRequested(String path) throws InterruptedException {
        // Matches only a path requested exactly as given, with no host part.
        await(path + " requested", () -> requests.contains(path));
    }

    /** The state the module reports for the video, or null when it lists no such video. */
    protected String dlState(String vid) {
        // getDlVideos can return null when the queue is empty, so the loop is guarded.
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
        // Both stores must report the state, because the listed state can change before the
        // database row is written.
        await(vid + " " + state, () -> state.name().equals(dlState(vid))
                && row(vid) != null && state.name().equals(row(vid).getState()));
    }
}
