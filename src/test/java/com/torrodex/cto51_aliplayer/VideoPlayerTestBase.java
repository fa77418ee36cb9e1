/*
 * Builds the player component as the host does: a fresh activity, a WXSDKInstance whose listener
 * keeps each "teslaEventClik" payload, and a VideoPlayer whose host view becomes the content. A
 * Loopback server answers playlists, segments and auth from body(), and config() writes lesson
 * JSON that points at it. setUp runs in order: it resets the SpUtil singleton, starts the server,
 * then builds the activity and player. The helpers read the kept events back, count server
 * requests and move the Robolectric main looper.
 */
package com.torrodex.cto51_aliplayer;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.Loopback.waitFor;

import android.app.Activity;
import android.os.Looper;

import com.torrodex.cto51_aliplayer.baseutils.util.SpUtil;
import com.torrodex.cto51_aliplayer.media.PlayerView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Loopback;

/**
 * The component as the host makes it, over a loopback lesson server: a master playlist of a 540
 * and a 1080 line stream (30 s each), one of LD, SD and HD (vod.m3u8) and the download auth.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VideoPlayerTestBase {
    /**
     * Three 10 s segments and an end tag make a 30 s on-demand stream, matching the duration 30 in
     * config().
     */
    static final String STREAM = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n"
            + "#EXTINF:10.0,\nseg2.ts\n#EXT-X-ENDLIST\n";

    /**
     * A copy-on-write list lets tests walk the events while the listener adds to them.
     */
    protected final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    protected Loopback server;
    protected String base;
    protected Activity activity;
    protected VideoPlayer player;
    protected PlayerView view;

    @Before
    public void setUp() throws Exception {
        // The preferences singleton keeps the first test's application.
        Field sp = SpUtil.class.getDeclaredField("instance");
        // Nulling the static field makes SpUtil.getInstance build again for this test's activity.
        sp.setAccessible(true);
        sp.set(null, null);
        // The leading slash is cut so body() sees names like "master.m3u8".
        server = new Loopback(path -> body(path.substring(1)));
        // base ends in "/", so config() appends the playlist names straight after it.
        base = server.url("/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        // Only "teslaEventClik" payloads are kept; other event types are dropped.
        instance.setEventListener((ref, type, params) -> {
            if ("teslaEventClik".equals(type)) {
                events.add(params);
            }
        });
        player = new VideoPlayer(instance, null, new BasicComponentData("ref", "videoPlayer", null));
        player.createView();
        view = player.getHostView();
        activity.setContentView(view);
        // Idling runs the work posted while the view was created before any test step.
        idle();
    }

    @After
    public void tearDown() {
        // The player is released before the server stops, so it is not left reading from a closed
        // port.
        player.onActivityDestroy();
        server.stop();
    }

    /**
     * Any other path gets null and so a 404, except names starting with "seg", which get a short
     * text body.
     */
    private String body(String path) {
        switch (path) {
            case "master.m3u8":
                // The master list names the 1080 line HD and lists it before the 540 one.
                return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1920x1080,NAME=\"HD\"\nhd.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=960x540,NAME=\"LD\"\nld.m3u8\n";
            case "vod.m3u8":
                return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=640x360,NAME=\"LD\"\nld.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=960x540,NAME=\"SD\"\nsd.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1920x1080,NAME=\"HD\"\nhd.m3u8\n";
            case "ld.m3u8":
            case "sd.m3u8":
            case "hd.m3u8":
                return STREAM;
            case "auth":
                // The auth answer maps the vod.m3u8 address to playAuth psign.
                return "{\"data\":[{\"videoId\":\"" + base + "vod.m3u8\",\"playAuth\":\"psign\"}]}";
            default:
                return path.startsWith("seg") ? "segment " + path : null;
        }
    }

    /**
     * A lesson of the given type from htime (s); online, ALI plays the vid vod.m3u8 and TENCENT the
     * file id master.m3u8 of app 1400. extra is more JSON members.
     */
    protected String config(String type, int htime, String extra) {
        // TENCENT points the lesson at master.m3u8; any other type points it at vod.m3u8.
        boolean tx = "TENCENT".equals(type);
        // The list holds c1 at the top and a parent p whose children are c2 (the id of the lesson
        // played) and c3, a doc.
        return "{\"video\":{\"id\":\"c2\",\"title\":\"Lesson 2\",\"type\":\"video\",\"playerType\":\"" + type
                + "\",\"videoId\":\"" + base + (tx ? "master" : "vod") + ".m3u8\",\"playAuth\":\"psign\","
                + "\"appId\":1400,\"htime\":" + htime + ",\"duration\":30},"
                + "\"previous\":true,\"next\":true,\"list\":[{\"id\":\"c1\",\"title\":\"Intro\",\"type\":\"video\"},"
                + "{\"id\":\"p\",\"title\":\"Part 2\",\"type\":\"video\",\"children\":["
                + "{\"id\":\"c2\",\"title\":\"Lesson 2\",\"type\":\"video\"},"
                + "{\"id\":\"c3\",\"title\":\"Lesson 3\",\"type\":\"doc\"}]}]" + extra + "}";
    }

    /** Plays the config and waits for the started state after the prepared one. */
    protected void play(String config) throws InterruptedException {
        // Clearing first keeps an earlier lesson's states out of the wait.
        events.clear();
        player.updatePlayerWithConfig(config);
        // A started state counts only if it comes after the first prepared one.
        waitFor(() -> states().contains(2) && states().lastIndexOf(1) > states().indexOf(2));
    }

    protected static void idle() {
        // Runs the tasks already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on by that many milliseconds. */
    protected static void run(long ms) {
        // Moves the looper's clock forward and runs each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every value fired under key.sub, in order. */
    @SuppressWarnings("unchecked")
    protected List<Object> fired(String key, String sub) {
        // With sub null the whole value is kept. Otherwise the value must be a map, or the cast
        // throws.
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (event.containsKey(key)) {
                values.add(sub == null ? event.get(key) : ((Map<String, Object>) event.get(key)).get(sub));
            }
        }
        return values;
    }

    protected List<Object> states() {
        // The state codes come from state.current in fired order.
        return fired("state", "current");
    }

    /** The last position fired, in seconds. */
    protected long time() {
        // Throws when no position has been fired yet.
        List<Object> times = fired("currentTime", "duration");
        return ((Number) times.get(times.size() - 1)).longValue();
    }

    /**
     * The server keeps paths with their leading slash and without the query, so the match is exact
     * on "/" + path.
     */
    protected int count(String path) {
        int n = 0;
        for (String request : server.requests) {
            if (request.equals("/" + path)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Idles after the click so its posted work and any dialog are done before the checks.
     */
    protected void click(int id) {
        view.findViewById(id).performClick();
        idle();
    }
}
