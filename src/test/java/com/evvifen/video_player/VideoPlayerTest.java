package com.evvifen.video_player;

import static com.evvifen.video_player.PlayerTestSupport.FILE_ID;
import static com.evvifen.video_player.PlayerTestSupport.PLAYLIST_MS;
import static com.evvifen.video_player.PlayerTestSupport.SECKEY;
import static com.evvifen.video_player.PlayerTestSupport.SECKEY_SD;
import static com.evvifen.video_player.PlayerTestSupport.code;
import static com.evvifen.video_player.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvifen.video_player.localServer.M3u8Server;
import com.evvifen.video_player.media.IjkVideoView;
import com.evvifen.video_player.media.PlayerView;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private PlayerTestSupport.LessonServer lesson;
    private final PlayerTestSupport.Events events = new PlayerTestSupport.Events();
    private Activity activity;
    private VideoPlayer player;
    private PlayerView view;
    private IjkVideoView video;

    @Before
    public void setUp() throws Exception {
        lesson = new PlayerTestSupport.LessonServer();
        new VideoPlayer_AppProxy().onCreate((Application) RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setEventListener(events);
        player = (VideoPlayer) WXSDKEngine.getComponent("videoPlayer")
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData("ref", "videoPlayer", null));
        player.createView();
        view = player.getHostView();
        activity.setContentView(view);
        video = view.findViewById(R.id.video_view);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        player.onActivityDestroy();
        lesson.stop();
    }

    private String config() {
        return "{\"video\":{\"id\":\"c2\",\"title\":\"Lesson 2\",\"type\":\"video\",\"url\":\"" + lesson.url()
                + "\",\"seckey\":\"" + SECKEY + "\",\"fileId\":\"" + FILE_ID + "\",\"playerType\":\"51cto\","
                + "\"htime\":12,\"duration\":25,\"playDuration\":12,\"dispatch\":[{\"name\":\"hd\",\"seckey\":\""
                + SECKEY + "\"},{\"name\":\"sd\",\"seckey\":\"" + SECKEY_SD + "\"}]},"
                + "\"allowDownload\":false,\"previous\":true,\"next\":true,\"disableUi\":false,\"list\":["
                + "{\"id\":\"c1\",\"title\":\"Intro\",\"type\":\"video\"},"
                + "{\"id\":\"p\",\"title\":\"Part 2\",\"type\":\"video\",\"children\":["
                + "{\"id\":\"c2\",\"title\":\"Lesson 2\",\"type\":\"video\"},"
                + "{\"id\":\"c3\",\"title\":\"Lesson 3\",\"type\":\"doc\"}]}]}";
    }

    private void playConfig() throws InterruptedException {
        player.updatePlayerWithConfig(config());
        waitFor(() -> video.isPlaying());
    }

    private Object answer(String method) throws Exception {
        Object[] result = new Object[1];
        VideoPlayer.class.getMethod(method, com.taobao.weex.bridge.JSCallback.class)
                .invoke(player, (com.taobao.weex.bridge.JSCallback) data -> result[0] = data);
        return result[0];
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void registeredComponentPlaysA51ctoConfigWithItsCodeFromHtime() throws Exception {
        playConfig();

        assertEquals("code=" + code(SECKEY), lesson.queries.get(0));
        assertEquals(1, events.last("teslaEventClik", "state").get("current"));
        assertEquals(12000, (int) ((Map<?, ?>) answer("getCurrentPosition")).get("currentPosition"), 100);
        assertEquals(PLAYLIST_MS, ((Map<?, ?>) answer("getDuration")).get("duration"));
        assertEquals("Lesson 2", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("1.0X", ((TextView) view.findViewById(R.id.tv_speed)).getText().toString());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(15000, video.getCurrentPosition(), 300);
        assertEquals(15, events.last("teslaEventClik", "currentTime").get("duration"));
        assertEquals(1000 * 15000 / PLAYLIST_MS, ((SeekBar) view.findViewById(R.id.seek_bar)).getProgress(), 40);
        waitFor(() -> events.last("onBandwidth", "detail") != null);
        assertTrue(((String) events.last("onBandwidth", "detail").get("bandwidth")).endsWith("KB/s"));

        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(4, events.last("teslaEventClik", "state").get("current"));
        assertFalse(video.isPlaying());
    }
}
