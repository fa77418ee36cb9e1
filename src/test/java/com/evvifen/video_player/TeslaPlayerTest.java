/*
 * Drives a TeslaPlayer component inside a Robolectric activity against PlayerTestSupport's
 * LessonServer, which serves the same three-segment playlist at every path and records the query
 * strings it receives. setUp gives the Weex instance an Events listener, so tests read the
 * playback state that the component reports in onPlayerStateChanged events. answer turns a
 * callback-style getter into the map it answers with. tearDown calls onActivityDestroy and stops
 * the server.
 */
package com.evvifen.video_player;

import static com.evvifen.video_player.PlayerTestSupport.FILE_ID;
import static com.evvifen.video_player.PlayerTestSupport.PLAYLIST_MS;
import static com.evvifen.video_player.PlayerTestSupport.SECKEY;
import static com.evvifen.video_player.PlayerTestSupport.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Loopback.waitFor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.WindowManager;

import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.impl.Algorithm;
import com.evvifen.video_player.localServer.M3u8Server;
import com.evvifen.video_player.media.IjkVideoView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TeslaPlayerTest {

    private PlayerTestSupport.LessonServer lesson;
    private final PlayerTestSupport.Events events = new PlayerTestSupport.Events();
    private Activity activity;
    private TeslaPlayer player;
    private IjkVideoView video;

    @Before
    public void setUp() throws Exception {
        lesson = new PlayerTestSupport.LessonServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setEventListener(events);
        player = new TeslaPlayer(instance, null, new BasicComponentData("ref", "teslaPlayer", null));
        player.createView();
        video = player.getHostView();
        activity.setContentView(video);
    }

    @After
    public void tearDown() {
        player.onActivityDestroy();
        lesson.stop();
    }

    /**
     * answer passes a callback that stores its data in a one-element array, and reads the array
     * right after the call. If the player has not answered by then, it returns null, and the
     * caller's get fails.
     */
    private Map<?, ?> answer(java.util.function.Consumer<JSCallback> method) {
        Object[] result = new Object[1];
        method.accept(data -> result[0] = data);
        return (Map<?, ?>) result[0];
    }

    /**
     * Returns the playbackState from the detail of the last onPlayerStateChanged event, or null
     * before any such event has fired.
     */
    private Object playbackState() {
        Map<?, ?> detail = events.last("onPlayerStateChanged", "detail");
        return detail == null ? null : detail.get("playbackState");
    }

    @Test
    public void methodsPlayWithTheCodeAndAnswerFromThePlayer() throws Exception {
        // initAndPlay must request the playlist with the query "code=" followed by code(SECKEY),
        // and the reported duration must be PLAYLIST_MS, 25500.
        player.initAndPlay(lesson.url(), SECKEY, FILE_ID);
        waitFor(() -> video.isPlaying());
        assertEquals("code=" + code(SECKEY), lesson.queries.get(0));
        assertEquals(1, playbackState());
        assertEquals(true, answer(player::isPlaying).get("isPlaying"));
        assertEquals(PLAYLIST_MS, answer(player::getDuration).get("duration"));

        // Here the reported state is 1 while playing, 3 after stopPlay and 0 after releasePlayer.
        player.stopPlay();
        assertEquals(3, playbackState());
        assertEquals(false, answer(player::isPlaying).get("isPlaying"));
        // The seek is made while playback is stopped, and the reported position may differ from it
        // by 50 ms.
        player.seekToPostion(20000);
        assertEquals(20000, (int) answer(player::getCurrentPosition).get("currentPosition"), 50);
        player.togglePlay();
        assertTrue(video.isPlaying());
        player.togglePlay();
        assertFalse(video.isPlaying());
        player.startPlay();
        assertTrue(video.isPlaying());

        // Toggling the resolution requests the playlist a second time with the same code, and
        // playback resumes near 20000 ms, within 100 ms.
        player.toggleVideoResolution(lesson.url());
        waitFor(() -> lesson.queries.size() == 2 && video.isPlaying());
        assertEquals("code=" + code(SECKEY), lesson.queries.get(1));
        assertEquals(20000, video.getCurrentPosition(), 100);

        player.setPlaybackSpeed("1.25");
        assertEquals(1.25f, answer(player::getPlaybackSpeed).get("speed"));
        int max = (int) answer(player::getMaxVolume).get("volume");
        // Asking for one step above the maximum volume leaves the volume at the maximum.
        player.setVolume(max + 1);
        assertEquals(max, answer(player::getCurrentVolume).get("volume"));
        // A landscape change must request landscape orientation and set the window's fullscreen
        // flag.
        player.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        player.setBrightness(0.4f);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        player.releasePlayer();
        assertEquals(0, playbackState());
        assertFalse(video.isPlaying());
    }

    @Test
    public void removedFromThePageItReleasesThePlayerAndLeavesBackToThePage() throws Exception {
        // Before any playback, onActivityBack returns false. After destroy, playback has stopped,
        // the reported state is 0 and M3u8Server.server is null.
        assertFalse(player.onActivityBack());
        player.initAndPlay(lesson.url(), SECKEY, FILE_ID);
        waitFor(() -> video.isPlaying());

        player.destroy();
        assertFalse(video.isPlaying());
        assertEquals(0, playbackState());
        assertNull(M3u8Server.server);
    }

    @Test
    public void thePlayCodeFunctionsDecodeWhatTheyEncode() {
        // Encoding and then decoding with FILE_ID must give back the original text, both for a key
        // and for free text.
        Algorithm algorithm = new Algorithm();
        for (String text : new String[]{SECKEY, "lesson 12, part 3"}) {
            String encoded = algorithm.mainEntranceEncrypt(text, FILE_ID, EncryConfig.OPTION.ENCODE);
            assertEquals(text, algorithm.mainEntranceEncrypt(encoded, FILE_ID, EncryConfig.OPTION.DECODE));
        }
    }

    @Test
    public void aSourceThatCannotBeReadEndsIdle() throws Exception {
        // The file is never written, so the source cannot be read. The player must then report
        // state 0 and must not be playing.
        File missing = new File(Files.createTempDirectory("vid").toFile(), "index.m3u8");
        player.initPlayer("http://127.0.0.1:8081/" + missing.getAbsolutePath(), SECKEY, FILE_ID);
        waitFor(() -> playbackState() != null);
        assertEquals(0, playbackState());
        assertFalse(video.isPlaying());
    }

    @Test
    public void playLocalFileGoesThroughTheLocalServerAndDestroyStopsIt() throws Exception {
        File dir = Files.createTempDirectory("vid").toFile();
        File playlist = new File(dir, "index.m3u8");
        Files.write(playlist.toPath(), PlayerTestSupport.PLAYLIST.getBytes());
        // M3u8Server.server already exists before playLocalFile. After onActivityDestroy the
        // server is null and the activity requests portrait orientation.
        assertNotNull(M3u8Server.server);

        player.playLocalFile(playlist.getAbsolutePath(), SECKEY, FILE_ID);
        waitFor(() -> video.isPlaying());
        assertEquals(PLAYLIST_MS, video.getDuration());

        player.onActivityDestroy();
        assertNull(M3u8Server.server);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
