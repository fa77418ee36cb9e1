/*
 * Exercises the registered video player component with a "51cto" config under Robolectric. The
 * lesson server comes from PlayerTestSupport; it logs each request's query and serves PLAYLIST_MS
 * of media. setUp runs the app proxy's onCreate, builds an activity, looks the component class up
 * under "videoPlayer" and builds it through its constructor, shows its host view and keeps its
 * IjkVideoView. Tests push config() through updatePlayerWithConfig, then drive playback with JS
 * methods, view clicks, synthesized swipes and the chapter dialog, and assert on the player, the
 * views and the recorded Weex events. tearDown destroys the component and stops the lesson server.
 */
package com.evvifen.video_player;

import static com.evvifen.video_player.PlayerTestSupport.FILE_ID;
import static com.evvifen.video_player.PlayerTestSupport.PLAYLIST_MS;
import static com.evvifen.video_player.PlayerTestSupport.SECKEY;
import static com.evvifen.video_player.PlayerTestSupport.SECKEY_SD;
import static com.evvifen.video_player.PlayerTestSupport.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Loopback.waitFor;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvifen.video_player.adapter.ChapterAdapter;
import com.evvifen.video_player.localServer.M3u8Server;
import com.evvifen.video_player.media.ChapterBean;
import com.evvifen.video_player.media.IjkVideoView;
import com.evvifen.video_player.media.PlayerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;
import com.torrodex.cto51_aliplayer.baselibrary.baseadapter.BaseViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import testsupport.Loopback;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private PlayerTestSupport.LessonServer lesson;
    private final PlayerTestSupport.Events events = new PlayerTestSupport.Events();
    private ActivityController<Activity> controller;
    private Activity activity;
    private VideoPlayer player;
    private PlayerView view;
    private IjkVideoView video;

    @Before
    public void setUp() throws Exception {
        lesson = new PlayerTestSupport.LessonServer();
        // The proxy's onCreate runs before the lookup below, which must find a component class
        // registered as "videoPlayer".
        new VideoPlayer_AppProxy().onCreate((Application) RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setEventListener(events);
        // The component is built through the registered class's three-argument constructor, so the
        // registration is exercised as well as the class.
        player = (VideoPlayer) WXSDKEngine.getComponent("videoPlayer")
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData("ref", "videoPlayer", null));
        player.createView();
        view = player.getHostView();
        activity.setContentView(view);
        video = view.findViewById(R.id.video_view);
        // Runs the main-looper work posted while the view was attached, so every test starts from
        // a settled view.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        player.onActivityDestroy();
        lesson.stop();
    }

    /**
     * c2 starts at htime 12 of 25 s; the hd dispatch uses SECKEY and the sd one uses SECKEY_SD;
     * the list holds c1 and a parent p whose children are c2 and the doc c3.
     */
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
        // Polls until the IjkVideoView reports playing, which follows preparation.
        waitFor(() -> video.isPlaying());
    }

    /**
     * Calls the named JS method, which takes a JSCallback, through reflection and returns what the
     * callback was given; if the method does not call back before returning, the result is null.
     */
    private Object answer(String method) throws Exception {
        Object[] result = new Object[1];
        VideoPlayer.class.getMethod(method, com.taobao.weex.bridge.JSCallback.class)
                .invoke(player, (com.taobao.weex.bridge.JSCallback) data -> result[0] = data);
        return result[0];
    }

    /**
     * Idling after the click runs whatever the click handler posted to the main looper.
     */
    private void click(int id) {
        view.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void registeredComponentPlaysA51ctoConfigWithItsCodeFromHtime() throws Exception {
        playConfig();

        // The first request to the lesson server carries the code derived from the hd dispatch's
        // SECKEY.
        assertEquals("code=" + code(SECKEY), lesson.queries.get(0));
        // The decoded code must be a whole number of 16-byte blocks.
        assertEquals(0, java.util.Base64.getDecoder().decode(code(SECKEY)).length % 16);
        assertEquals(1, events.last("teslaEventClik", "state").get("current"));
        // Position starts from htime: 12 s = 12000 ms, within 100 ms.
        assertEquals(12000, (int) ((Map<?, ?>) answer("getCurrentPosition")).get("currentPosition"), 100);
        assertEquals(PLAYLIST_MS, ((Map<?, ?>) answer("getDuration")).get("duration"));
        assertEquals("Lesson 2", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("1.0X", ((TextView) view.findViewById(R.id.tv_speed)).getText().toString());

        // Three idled seconds from 12 s give 15000 ms and a time event of 15; the seek bar runs 0
        // to 1000, so its progress is 1000 × 15000 / PLAYLIST_MS.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(15000, video.getCurrentPosition(), 300);
        assertEquals(15, events.last("teslaEventClik", "currentTime").get("duration"));
        assertEquals(1000 * 15000 / PLAYLIST_MS, ((SeekBar) view.findViewById(R.id.seek_bar)).getProgress(), 40);
        // The bandwidth event is polled for, because it is not tied to the idled main looper.
        waitFor(() -> events.last("onBandwidth", "detail") != null);
        assertTrue(((String) events.last("onBandwidth", "detail").get("bandwidth")).endsWith("KB/s"));

        // Eleven more seconds run past the end of the stream, so the last state is 4 and playback
        // has stopped.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(4, events.last("teslaEventClik", "state").get("current"));
        assertFalse(video.isPlaying());
    }

    @Test
    public void theProgressLoopRunsWhileTheViewIsOnAWindowAndEndsWithTheScreen() throws Exception {
        playConfig();
        // Replacing the content takes the host view off the window; over the next 3 s no
        // currentTime event may be fired.
        activity.setContentView(new View(activity));
        events.clear();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(events.value("teslaEventClik", "currentTime"));
        // Playback goes on while the view is off the window: 12 s + 3 s off + 2 s back on = 17,
        // reported once it is attached again.
        activity.setContentView(view);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(17, events.last("teslaEventClik", "currentTime").get("duration"));

        player.onActivityDestroy();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Once the component and the activity are destroyed, nothing is left scheduled on the main
        // looper.
        assertEquals(java.time.Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void aLessonOverAnHourShowsTheTimeReachedNotTheTotal() throws Exception {
        // One 4000 s segment makes a lesson over an hour: 4000 s = 1 h 6 min 40 s, shown as
        // "1:06:40".
        Loopback longLesson = new Loopback(path -> "#EXTM3U\n#EXT-X-TARGETDURATION:4000\n#EXTINF:4000.0,\nseg0.ts\n"
                + "#EXT-X-ENDLIST\n");
        try {
            // Both replacements match plain text, so config() has to keep its URL and its
            // "htime":12,"duration":25 pair exactly as written.
            player.updatePlayerWithConfig(config().replace(lesson.url(), longLesson.url("/long.m3u8"))
                    .replace("\"htime\":12,\"duration\":25", "\"htime\":1200,\"duration\":4000"));
            waitFor(() -> video.isPlaying());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("1:06:40", ((TextView) view.findViewById(R.id.tv_total_time)).getText().toString());
            assertEquals("20:02", ((TextView) view.findViewById(R.id.tv_current_time)).getText().toString());
        } finally {
            longLesson.stop();
        }
    }

    @Test
    public void jsMethodsAnswerFromAndActOnThePlayer() throws Exception {
        playConfig();

        player.pause();
        assertFalse(video.isPlaying());
        player.play();
        assertTrue(video.isPlaying());
        player.seekTo(20);
        // seekTo takes seconds and seekToPostion takes milliseconds: 20 gives 20000 ms and 5000
        // gives 5000 ms.
        assertEquals(20000, video.getCurrentPosition(), 50);
        player.seekToPostion(5000);
        assertEquals(5000, (int) ((Map<?, ?>) answer("getCurrentPosition")).get("currentPosition"), 50);
        player.setPlaybackSpeed("2.0");
        assertEquals(2.0f, ((Map<?, ?>) answer("getPlaybackSpeed")).get("speed"));

        int max = (int) ((Map<?, ?>) answer("getMaxVolume")).get("volume");
        // Neither a volume of max + 5 nor one of -1 moves the reported volume away from max.
        player.setVolume(max + 5);
        assertEquals(max, ((Map<?, ?>) answer("getCurrentVolume")).get("volume"));
        player.setVolume(-1);
        assertEquals(max, ((Map<?, ?>) answer("getCurrentVolume")).get("volume"));
        player.setBrightness(0.3f);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Each toggleScreen call flips between landscape and portrait.
        player.toggleScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        player.toggleScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Reloading with the SD seckey makes a second request whose query carries SECKEY_SD's
        // code.
        player.initAndPlay(lesson.url(), SECKEY_SD, FILE_ID);
        waitFor(() -> lesson.queries.size() == 2 && video.isPlaying());
        assertEquals("code=" + code(SECKEY_SD), lesson.queries.get(1));

        player.destroyPlayer();
        assertFalse(video.isPlaying());
        // destroyPlayer stops playback and fires state 0.
        assertEquals(0, events.last("teslaEventClik", "state").get("current"));
    }

    @Test
    public void callsAndControlsBeforeAnyConfigLeaveThePlayerToPlayIt() throws Exception {
        // Calls and a click before any config must not throw, and the config sent afterwards still
        // starts at htime 12 s.
        player.play();
        player.seekTo(3);
        click(R.id.iv_play);
        player.destroyPlayer();
        playConfig();
        assertEquals(12000, video.getCurrentPosition(), 100);
    }

    @Test
    public void aViewFromEachConstructorSetsBrightnessAndClosesItsMenu() {
        // One view from each of the four constructors; each has to set the window brightness and
        // hide its bottom menu on setGone.
        PlayerView[] views = {new PlayerView(activity), new PlayerView(activity, null),
                new PlayerView(activity, null, 0), new PlayerView(activity, null, 0, 0)};
        for (PlayerView each : views) {
            each.setBrightness(0.6f);
            assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
            each.setGone();
            assertEquals(View.GONE, each.findViewById(R.id.ll_bottom_menu).getVisibility());
        }
    }

    @Test
    public void eachControlChangesThePlayerAndFiresItsEvent() throws Exception {
        playConfig();

        // The play button toggles playback, firing a state event with pause: true and then one
        // with play: true.
        click(R.id.iv_play);
        assertFalse(video.isPlaying());
        assertEquals(true, events.last("teslaEventClik", "state").get("pause"));
        click(R.id.iv_play);
        assertTrue(video.isPlaying());
        assertEquals(true, events.last("teslaEventClik", "state").get("play"));

        SeekBar bar = view.findViewById(R.id.seek_bar);
        // The listener is taken from the shadow and called as a drag would call it: start,
        // progress 800 of 1000, stop, which seeks to PLAYLIST_MS × 8 / 10.
        SeekBar.OnSeekBarChangeListener seekListener = shadowOf(bar).getOnSeekBarChangeListener();
        seekListener.onStartTrackingTouch(bar);
        bar.setProgress(800);
        seekListener.onStopTrackingTouch(bar);
        assertEquals(PLAYLIST_MS * 8 / 10, video.getCurrentPosition(), 50);

        click(R.id.tv_speed);
        assertEquals("speed", events.extendBtn());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_speed).getVisibility());
        // rb_speed_4 sets 1.5X, updates the label and hides the speed panel.
        click(R.id.rb_speed_4);
        assertEquals(1.5f, video.getSpeed(), 0f);
        assertEquals("1.5X", ((TextView) view.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.ll_speed).getVisibility());

        click(R.id.iv_switch);
        assertEquals("landscape", events.last("teslaEventClik", "rotation").get("screenOrientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        click(R.id.iv_lock_screen);
        assertEquals(true, events.value("teslaEventClik", "lockScreen"));
        assertTrue(view.isFullScreenLocked());
        click(R.id.iv_lock_screen);
        assertEquals(false, events.value("teslaEventClik", "lockScreen"));
        // Back in landscape returns to portrait with a rotation event; back in portrait fires a
        // back event instead.
        click(R.id.iv_back);
        assertEquals("portrait", events.last("teslaEventClik", "rotation").get("screenOrientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.iv_back);
        assertEquals("portrait", events.last("teslaEventClik", "back").get("screenOrientation"));

        // The next and previous events carry the current lesson's fields, c2 and "Lesson 2"; after
        // them playback has stopped.
        click(R.id.iv_next);
        assertEquals("c2", events.last("teslaEventClik", "next").get("id"));
        click(R.id.iv_previous);
        assertEquals("Lesson 2", events.last("teslaEventClik", "previous").get("title"));
        assertFalse(video.isPlaying());
        click(R.id.tv_note);
        assertEquals("note", events.extendBtn());
    }

    /**
     * Synthesizes one gesture with a shared down time t: DOWN at the start point, five evenly
     * spaced MOVEs 20 ms apart, UP at t + 120 ms, then idles the looper.
     */
    private void swipe(View target, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void swipesSeekAndSetVolumeAndBrightness() throws Exception {
        playConfig();
        // Pausing keeps the position from moving while the swipes are checked.
        player.pause();
        View container = view.findViewById(R.id.fl_container);
        int w = container.getWidth();
        int h = container.getHeight();
        assertTrue(w > 0 && h > 0);

        // Half the width forward: min(100 s, time left 13.5 s) * 0.5 = 6.75 s.
        swipe(container, w * 0.25f, h * 0.5f, w * 0.75f, h * 0.5f);
        assertEquals(12000 + 6750, video.getCurrentPosition(), 100);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        player.setVolume(0);
        // Starting from volume 0, an upward swipe of half the height (0.9 h to 0.4 h) on the right
        // side brings it to about half of max.
        swipe(container, w * 0.75f, h * 0.9f, w * 0.75f, h * 0.4f);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);

        player.setBrightness(0.2f);
        // On the left side the same half-height swipe from brightness 0.2 gives about 0.7, that is
        // 0.5 added.
        swipe(container, w * 0.25f, h * 0.9f, w * 0.25f, h * 0.4f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.02f);
    }

    @Test
    public void definitionReloadsAtTheSamePlaceWithItsCode() throws Exception {
        playConfig();
        // The position is moved to 20 s first, so the reload can be checked to resume at 20000 ms.
        player.seekTo(20);

        click(R.id.tv_definition);
        assertEquals("definition", events.extendBtn());
        RecyclerView list = view.findViewById(R.id.rv_definition);
        assertEquals(2, list.getChildCount());
        // Row 1 is the sd dispatch, so the second request carries SECKEY_SD's code and the
        // definition panel is hidden afterwards.
        list.getChildAt(1).performClick();
        waitFor(() -> lesson.queries.size() == 2 && video.isPlaying());

        assertEquals("code=" + code(SECKEY_SD), lesson.queries.get(1));
        assertEquals(20000, video.getCurrentPosition(), 100);
        assertEquals(View.GONE, view.findViewById(R.id.ll_definition).getVisibility());

        // One time event a second, as before the reload.
        events.clear();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3, events.params.stream().filter(p -> p.containsKey("currentTime")).count());
    }

    @Test
    public void chapterDialogListsTheChaptersAndAPickFiresSelectPlay() throws Exception {
        playConfig();

        click(R.id.tv_chapter);
        assertEquals("charpter", events.extendBtn());
        // Row 0 is c1 with no children; row 1 is parent p, whose nested list holds c2 and c3.
        RecyclerView chapters = chapterList();
        assertEquals(2, chapters.getChildCount());
        assertEquals("Intro", ((TextView) chapters.getChildAt(0).findViewById(R.id.tv_chapter)).getText());
        RecyclerView children = chapters.getChildAt(1).findViewById(R.id.rv_chapter_child);
        assertEquals(2, children.getChildCount());

        // The parent row and the chapter playing now fire nothing; another child does.
        chapters.getChildAt(1).performClick();
        children.getChildAt(0).performClick();
        assertNull(events.value("teslaEventClik", "selectPlay"));
        children.getChildAt(1).performClick();
        assertEquals("c3", events.last("teslaEventClik", "selectPlay").get("id"));
        assertEquals("doc", events.last("teslaEventClik", "selectPlay").get("type"));
        // Picking a chapter that fires selectPlay also closes the dialog, so it is opened again
        // for the next pick.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(R.id.tv_chapter);
        chapterList().getChildAt(0).performClick();
        // A top-level chapter with no children fires selectPlay too.
        assertEquals("c1", events.last("teslaEventClik", "selectPlay").get("id"));
    }

    @Test
    public void aRecycledChapterRowShowsOnlyItsOwnChildren() {
        // One holder is bound to row 0 (a parent with one child) and then to row 1 (a leaf), as
        // recycling would; the leaf must not keep the parent's child list.
        List<ChapterBean> chapters = new Gson().fromJson("[{\"id\":\"p\",\"title\":\"Part 2\",\"children\":"
                + "[{\"id\":\"c2\",\"title\":\"Lesson 2\"}]},{\"id\":\"c4\",\"title\":\"Summary\"}]",
                new TypeToken<List<ChapterBean>>() {
                }.getType());
        ChapterAdapter adapter = new ChapterAdapter(R.layout.item_chapter, chapters, "c2");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        BaseViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);

        RecyclerView children = row.itemView.findViewById(R.id.rv_chapter_child);
        assertEquals("Summary", ((TextView) row.itemView.findViewById(R.id.tv_chapter)).getText().toString());
        assertTrue(children.getAdapter() == null || children.getAdapter().getItemCount() == 0);
    }

    /**
     * Idles so the dialog is shown, then takes the RecyclerView as the first child of the first
     * child of the dialog's content view.
     */
    private RecyclerView chapterList() {
        ShadowLooper.idleMainLooper();
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (RecyclerView) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void playLocalFileOnAFreshComponentPlaysADownloadedVideoThroughM3u8Server() throws Exception {
        // The download directory as DownloadManager and VideoLocalParser leave it: the playlist
        // rewritten to bare segment names with CRLF, and the segments beside it.
        File dir = Files.createTempDirectory("vid").toFile();
        File playlist = new File(dir, "index.m3u8");
        // Lines end in CRLF here, unlike the served playlist.
        Files.write(playlist.toPath(), PlayerTestSupport.PLAYLIST.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "seg" + i + ".ts"))) {
                // Each segment's second byte is its index, which is how seg1.ts is recognised
                // below.
                out.write(new byte[]{0x47, (byte) i, 1, 2});
            }
        }

        // A fresh component plays the file through M3u8Server; the lesson server gets no request
        // at all.
        player.playLocalFile(playlist.getAbsolutePath(), SECKEY, FILE_ID);
        waitFor(() -> video.isPlaying());
        assertEquals(PLAYLIST_MS, video.getDuration());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(video.isPlaying());
        assertEquals(2000, video.getCurrentPosition(), 300);
        assertTrue(lesson.queries.isEmpty());

        String base = "http://127.0.0.1:8081/" + dir.getAbsolutePath() + "/";
        HttpURLConnection segment = (HttpURLConnection) new URL(base + "seg1.ts?code=x").openConnection();
        try (InputStream in = segment.getInputStream()) {
            assertEquals(1, in.readAllBytes()[1]);
        }
        HttpURLConnection missing = (HttpURLConnection) new URL(base + "seg9.ts").openConnection();
        assertEquals(404, missing.getResponseCode());
        missing.getErrorStream().readAllBytes();

        player.onActivityDestroy();
        // onActivityDestroy clears the static M3u8Server.server and stops playback.
        assertNull(M3u8Server.server);
        assertFalse(video.isPlaying());
    }
}
