/*
 * Tests the video player component on its ALI player path under Robolectric, against a loopback
 * HTTP server. The server answers a master playlist with two named definitions and a 25 s media
 * playlist. setUp builds an activity, a Weex instance whose listener keeps the params of
 * "teslaEventClik" events in a list, and the component, whose host view becomes the activity
 * content; tearDown destroys the component and stops the server. Each test starts playback through
 * playAli, then drives the player with JS methods or view clicks and checks the newest recorded
 * events.
 */
package com.evvifen.video_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvifen.video_player.media.PlayerView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.torrodex.cto51_aliplayer.baselibrary.widget.AliyunRenderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.Loopback;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerAliTest {

    /** The vid's master playlist and its two definitions' playlists (25 s each), on loopback. */
    private Loopback server;
    private VideoPlayer player;
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Any path other than /master.m3u8, sd.m3u8 and hd.m3u8 included, gets the same media
        // playlist, whose EXTINF entries sum to 10 + 10 + 5 = 25 s; that is the 25000 ms duration
        // asserted below.
        server = new Loopback(path -> path.equals("/master.m3u8")
                ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000,NAME=\"SD\"\nsd.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,NAME=\"HD\"\nhd.m3u8\n"
                : "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n1.ts\n#EXTINF:10.0,\n2.ts\n#EXTINF:5.0,\n3.ts\n#EXT-X-ENDLIST\n");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        // Only this event type is recorded, so events.get(events.size() - 1) in the tests is the
        // newest "teslaEventClik" event and never some other kind.
        instance.setEventListener((ref, type, params) -> {
            if ("teslaEventClik".equals(type)) {
                events.add(params);
            }
        });
        // createView has to run before getHostView can give the view that the next line shows.
        player = new VideoPlayer(instance, null, new BasicComponentData("ref", "videoPlayer", null));
        player.createView();
        activity.setContentView(player.getHostView());
    }

    @After
    public void tearDown() {
        player.onActivityDestroy();
        server.stop();
    }

    /** Sends an ALI config resuming at 5 s and waits until the player is prepared. */
    private AliyunRenderView playAli() throws Exception {
        // The ALI config passes the loopback master playlist URL as videoId and resumes at htime 5
        // of a 25 s lesson, with an empty list.
        player.updatePlayerWithConfig("{\"video\":{\"id\":\"c1\",\"title\":\"Lesson\",\"playerType\":\"ALI\","
                + "\"videoId\":\"" + server.url("/master.m3u8") + "\",\"playAuth\":\"auth\","
                + "\"htime\":5,\"duration\":25},\"list\":[]}");
        AliyunRenderView aliView = player.getHostView().getAliVideoView();
        // waitFor polls until the render view has media info, which holds once the player has
        // prepared.
        Loopback.waitFor(() -> aliView.getMediaInfo() != null);
        return aliView;
    }

    @Test
    public void aliConfigPlaysFromItsHtimeAndTheDefinitionMenuSwitchesTrack() throws Exception {
        AliyunRenderView aliView = playAli();
        assertEquals(25000, aliView.getDuration());
        // State 2 has to appear somewhere in the recorded events, while state 1 has to be the
        // newest event once preparation is done.
        assertTrue(events.toString(), events.contains(Map.of("state", Map.of("current", 2))));
        assertEquals(Map.of("state", Map.of("current", 1)), events.get(events.size() - 1));

        // Playing on for a second from the saved 5 s reports 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Starting from htime 5 and playing for the idled second gives 5 + 1 = 6, reported as a
        // Long.
        assertEquals(Map.of("currentTime", Map.of("duration", 6L)), events.get(events.size() - 1));

        PlayerView view = player.getHostView();
        // The click fires an extendBtn event with code "definition" and opens the menu, so the
        // last event is that button object.
        view.findViewById(R.id.tv_definition).performClick();
        assertEquals(Map.of("extendBtn", Map.of("extendBtnObject",
                Map.of("code", "definition", "label", "清晰度", "type", "text"))), events.get(events.size() - 1));
        RecyclerView menu = view.findViewById(R.id.rv_definition);
        // The RecyclerView is measured and laid out by hand at 1000 × 200 so that it creates its
        // rows; without this, getChildCount stays 0.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1000, 200);
        assertEquals(2, menu.getChildCount());
        // Row 1 is the label of the second STREAM-INF entry in the master playlist.
        assertEquals("高清", ((TextView) menu.getChildAt(1)).getText().toString());

        menu.getChildAt(1).performClick();
        // Picking that row makes the player fetch hd.m3u8, so the server's request log is polled
        // for it before the label is checked.
        Loopback.waitFor(() -> server.requests.contains("/hd.m3u8"));
        assertEquals("高清", ((TextView) view.findViewById(R.id.tv_definition)).getText().toString());
    }

    @Test
    public void jsMethodsDriveTheAliPlayerToCompletion() throws Exception {
        playAli();
        player.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(Map.of("state", Map.of("current", 3)), events.get(events.size() - 1));

        // Seeking to 24 s leaves 1 s of the 25 s stream, so idling 2 s plays to the end: the
        // second-newest event reports 25 s and the newest is state 4.
        player.seekTo(24);
        player.play();
        ShadowLooper.idleMainLooper();
        assertEquals(Map.of("state", Map.of("current", 1)), events.get(events.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Map.of("currentTime", Map.of("duration", 25L)), events.get(events.size() - 2));
        assertEquals(Map.of("state", Map.of("current", 4)), events.get(events.size() - 1));
    }
}
