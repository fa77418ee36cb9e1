/*
 * Has the download module fetch lesson c2 from the loopback server, stops that server, then plays
 * the downloaded copy through a config carrying videoLocalInfo. Playback must reach 1 s, and of
 * the definition, note and chapter buttons only chapter, the one listed in extendBtns, stays
 * visible. The check runs once for the ALI type and once for TENCENT, each shown in its own view.
 * The @After destroys the download service and closes the module's database whenever a download
 * ran.
 */
package com.torrodex.cto51_aliplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Loopback.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.evvifen.download.VideoDownload;
import com.evvifen.download.db.DbManager;
import com.evvifen.download.manager.DownloadService;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * A lesson that the download module has downloaded plays with the lesson server gone, without the
 * definition and note buttons that its extendBtns lacks.
 */
public class VideoPlayerOfflineTest extends VideoPlayerTestBase {
    /**
     * Set only by download, so stopService does nothing in a test that never downloads.
     */
    private ServiceController<DownloadService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
            DbManager.getInstance().getDbUtils(activity).getDatabase().close();
        }
    }

    /** Has the download module download lesson c2 of that type in HD and answers its local URL. */
    private String download(String type) throws Exception {
        // The module's managers are process-wide singletons holding an earlier test's application.
        for (String name : new String[]{"manager.DownloadQueueManager.mInstance", "manager.DownloadManager.downloadManager",
                "db.DbManager.instance", "manager.TxDownLoadManager.mInstance", "manager.AliDownLoadManager.mInstance"}) {
            // Each entry splits at its last dot into a class under com.evvifen.download and a
            // static field: "db.DbManager.instance" gives class com.evvifen.download.db.DbManager,
            // field instance; setting it to null makes the module build a new one.
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.evvifen.download." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The module sees a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        service = Robolectric.buildService(DownloadService.class).create();
        // Binding to DownloadService in this application is answered with the binder of the
        // service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.get().onBind(new Intent()));
        VideoDownload module = new VideoDownload();
        module.mWXSDKInstance = new WXSDKInstance(app);
        JSONObject auth = new JSONObject();
        // The module's auth request goes to the loopback server with GET.
        auth.put("url", base + "auth");
        auth.put("method", "GET");
        module.setUpdateAliVideoInfo(auth);
        JSONObject video = new JSONObject();
        video.put("fid", "f2");
        video.put("title", "Lesson 2");
        video.put("lid", "c2");
        video.put("cid", "c");
        video.put("ctitle", "Course");
        video.put("playerType", type);
        // The module is asked for the HD definition, the one the local info below names as well.
        video.put("dispatch", "HD");
        video.put("appId", 1400);
        module.putVideo(Collections.singletonList(video));
        String[] localUrl = new String[1];
        // Polls the module's list until its first video's dlState is "DONE", then keeps that
        // video's localUrl.
        waitFor(() -> {
            List<JSONObject> list = module.getDlVideos("");
            if (list != null && "DONE".equals(list.get(0).getString("dlState"))) {
                localUrl[0] = list.get(0).getString("localUrl");
            }
            return localUrl[0] != null;
        });
        // hd.m3u8 was fetched exactly once; the server is stopped afterwards, so playback below
        // has only the local copy.
        assertEquals(1, count("hd.m3u8"));
        server.stop();
        return localUrl[0];
    }

    private void playsOfflineWithoutDefinitionAndNote(String type) throws Exception {
        String localUrl = download(type);
        play(config("ALI", 0, ",\"extendBtns\":[{\"code\":\"chapter\"}],\"videoLocalInfo\":{\"localUrl\":\""
                + localUrl + "\",\"dispatch\":\"HD\",\"title\":\"Lesson 2\",\"playerType\":\"" + type + "\"}"));

        // One run second of playback reports a time of 1.
        run(1000);
        assertEquals(1, time());
        assertEquals(View.GONE, view.findViewById(R.id.tv_definition).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.tv_note).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_chapter).getVisibility());
    }

    @Test
    public void downloadedAliLessonPlaysOffline() throws Exception {
        playsOfflineWithoutDefinitionAndNote("ALI");
        assertEquals(View.VISIBLE, view.findViewById(R.id.ali_video_view).getVisibility());
    }

    @Test
    public void downloadedTencentLessonPlaysOffline() throws Exception {
        playsOfflineWithoutDefinitionAndNote("TENCENT");
        assertEquals(View.VISIBLE, view.findViewById(R.id.superplayer_cloud_video_view).getVisibility());
    }
}
