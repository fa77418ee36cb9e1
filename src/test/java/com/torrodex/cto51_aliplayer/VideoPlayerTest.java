/*
 * Drives the Weex video player component on both of its back ends, Tencent and Aliyun, with lesson
 * configs from the base class. Each test moves the main looper clock and reads back what the
 * component fired to the page: the state codes, the last position, and the values of buttons and
 * JS methods. It also checks which playlists the loopback server was asked for and what the
 * preferences kept. The private helpers build raw touch sequences, reach into the chapter dialog
 * and pick the newest fired value.
 */
package com.torrodex.cto51_aliplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Loopback.waitFor;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.cto51_aliplayer.baseutils.util.SpUtil;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VideoPlayerTest extends VideoPlayerTestBase {

    @Test
    public void tencentConfigPlaysFromItsHtimeSoughtOnce() throws Exception {
        // htime 12 makes playback start at 12 s. One second later the last reported position is 13
        // and after another second it is 14, so the start seek is applied once and not on every
        // tick.
        play(config("TENCENT", 12, ""));

        // For Tencent the whole state list is exactly prepared (2) then started (1).
        assertEquals(Arrays.asList(2, 1), states());
        // Only the Tencent surface is shown and the Aliyun one is gone.
        assertEquals(View.VISIBLE, view.findViewById(R.id.superplayer_cloud_video_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ali_video_view).getVisibility());
        run(1000);
        assertEquals(13, time());
        run(1000);
        assertEquals(14, time());
    }

    @Test
    public void aliConfigPlaysFromItsHtimeSoughtOnce() throws Exception {
        play(config("ALI", 12, ""));

        // For Aliyun only the order of prepared before started is checked, so other states may be
        // fired around them.
        assertTrue(states().indexOf(2) < states().indexOf(1));
        assertEquals(View.GONE, view.findViewById(R.id.superplayer_cloud_video_view).getVisibility());
        run(1000);
        assertEquals(13, time());
        // A pause and resume must not seek back to htime: the position goes on from 13 to 14.
        player.pause();
        player.play();
        run(1000);
        assertEquals(14, time());
    }

    @Test
    public void tencentDefinitionPickIsAppliedAndKeptForTheNextLesson() throws Exception {
        play(config("TENCENT", 0, ""));
        // Before any pick, the 1080 line of the master list (hd.m3u8) has not been fetched.
        assertEquals(0, count("hd.m3u8"));

        click(R.id.tv_definition);
        assertEquals("definition", extendBtn());
        RecyclerView list = view.findViewById(R.id.rv_definition);
        // The master playlist has two lines, and the 540 one is listed first.
        assertEquals(2, list.getChildCount());
        assertEquals("540P", ((TextView) list.getChildAt(0).findViewById(R.id.tv_definition)).getText());
        // Picking the second row switches to the 1080 line, so hd.m3u8 is fetched once.
        list.getChildAt(1).performClick();
        waitFor(() -> count("hd.m3u8") == 1);
        assertEquals(0, SpUtil.getInstance(activity).getTxDefinations());

        // A fresh Tencent lesson fetches hd.m3u8 again with no pick, so the choice came from the
        // preferences.
        play(config("TENCENT", 0, ""));
        waitFor(() -> count("hd.m3u8") == 2);
    }

    @Test
    public void aliDefinitionListLeavesSdOutAndAPickIsKeptForTheNextLesson() throws Exception {
        play(config("ALI", 0, ""));

        click(R.id.tv_definition);
        RecyclerView list = view.findViewById(R.id.rv_definition);
        // vod.m3u8 offers LD, SD and HD, yet the list has two rows because SD is left out.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        waitFor(() -> count("hd.m3u8") == 1);
        assertEquals(2, SpUtil.getInstance(activity).getDefinations());

        play(config("ALI", 0, ""));
        // The next Aliyun lesson selects the kept track only after 2000 ms of clock. It then
        // fetches hd.m3u8 and never sd.m3u8.
        run(2000);
        waitFor(() -> count("hd.m3u8") == 2);
        assertEquals(0, count("sd.m3u8"));

        // A Tencent lesson, or destroyPlayer, within those 2000 ms leaves the track unselected.
        play(config("ALI", 0, ""));
        play(config("TENCENT", 0, ""));
        run(2000);
        play(config("ALI", 0, ""));
        player.destroyPlayer();
        run(2000);
        // The count stays at the two earlier fetches: neither interrupted lesson asked for HD.
        assertEquals(2, count("hd.m3u8"));
    }

    @Test
    public void sourceThatCannotBeReadShowsItsErrorStopsLoadingAndTellsThePage() throws Exception {
        for (String type : new String[]{"ALI", "TENCENT"}) {
            int toasts = ShadowToast.shownToastCount();
            // Clearing the events keeps states() to this pass of the loop.
            events.clear();
            // The regex turns either playlist name into gone.m3u8. body() has no case for it, so
            // the server answers 404.
            player.updatePlayerWithConfig(config(type, 0, "").replaceAll("(master|vod).m3u8", "gone.m3u8"));
            // The loading bar shows as soon as the config is taken, before the failure comes back.
            assertEquals(type, View.VISIBLE, view.findViewById(R.id.ll_progress_bar).getVisibility());
            waitFor(() -> ShadowToast.shownToastCount() > toasts);

            assertTrue(type, ShadowToast.getTextOfLatestToast().contains("404"));
            assertEquals(type, View.GONE, view.findViewById(R.id.ll_progress_bar).getVisibility());
            // The error ends in state 4, and started (1) is never fired.
            assertEquals(type, 4, last(states()));
            assertFalse(type, states().contains(1));
        }
    }

    @Test
    public void jsMethodsActOnTheTencentPlayer() throws Exception {
        play(config("TENCENT", 0, ""));

        player.pause();
        // Pausing fires state 3.
        assertEquals(3, last(states()));
        // seekTo takes seconds, so one second of play after seeking to 20 reads 21.
        player.seekTo(20);
        player.play();
        assertEquals(1, last(states()));
        run(1000);
        assertEquals(21, time());
        // After destroyPlayer (state 4) a seek starts nothing: 2000 ms of clock adds no position
        // events.
        player.destroyPlayer();
        assertEquals(4, last(states()));
        player.seekTo(5);
        int times = fired("currentTime", "duration").size();
        run(2000);
        assertEquals(times, fired("currentTime", "duration").size());
    }

    @Test
    public void jsMethodsActOnTheAliyunPlayer() throws Exception {
        play(config("ALI", 0, ""));

        player.pause();
        assertEquals(3, last(states()));
        player.seekTo(20);
        player.play();
        assertEquals(1, last(states()));
        // Half a second after the seek to 20 s, the Aliyun position still reads 20.
        run(500);
        assertEquals(20, time());
        // After destroyPlayer, neither pause nor the previous button brings position reports back.
        player.destroyPlayer();
        player.pause();
        click(R.id.iv_previous);
        int times = fired("currentTime", "duration").size();
        run(2000);
        assertEquals(times, fired("currentTime", "duration").size());
    }

    @Test
    public void jsMethodsAnswerFromAndSetThePlayerInUse() throws Exception {
        for (String type : new String[]{"TENCENT", "ALI"}) {
            play(config(type, 0, ""));
            // seekToPostion takes milliseconds: 20000 is 20 s.
            player.seekToPostion(20000);
            // At speed 2.0, one second of clock moves the position by 2 s, so 20 becomes 22.
            player.setPlaybackSpeed("2.0");
            run(1000);

            assertEquals(type, 22, time());
            // The JS getters answer in milliseconds: 22 s is 22000. The 30000 duration is the
            // three 10 s segments.
            assertEquals(type, 22000L, ((Number) answer("getCurrentPosition", "currentPosition")).longValue());
            assertEquals(type, 30000L, ((Number) answer("getDuration", "duration")).longValue());
            assertEquals(type, 2.0f, ((Number) answer("getPlaybackSpeed", "speed")).floatValue(), 0.001f);
            // Setting landscape both requests it on the activity and fires a rotation event;
            // toggleScreen then flips back to portrait.
            player.setScreenOrientation("landscape");
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            assertEquals("landscape", last(fired("rotation", "screenOrientation")));
            player.toggleScreen();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            assertEquals("portrait", last(fired("rotation", "screenOrientation")));
        }
    }

    /**
     * Calls a public JS method by name with a callback that keeps its data. It relies on the
     * callback running before invoke returns, or result[0] is still null.
     */
    private Object answer(String method, String key) throws Exception {
        Object[] result = new Object[1];
        VideoPlayer.class.getMethod(method, JSCallback.class).invoke(player, (JSCallback) data -> result[0] = data);
        return ((JSONObject) result[0]).get(key);
    }

    @Test
    public void volumeIsKeptWithinTheStreamAndBrightnessGoesToTheWindow() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A negative volume is ignored, not clamped, so the 3 set before stays.
        player.setVolume(3);
        player.setVolume(-1);
        Object[] answer = new Object[2];
        player.getCurrentVolume(data -> answer[0] = ((JSONObject) data).get("volume"));
        assertEquals(3, answer[0]);
        // A volume above the stream's max is clamped to the max, and getMaxVolume reports that
        // same max.
        player.setVolume(max + 5);
        player.getMaxVolume(data -> answer[1] = ((JSONObject) data).get("volume"));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max, answer[1]);

        // Brightness is written to the window's attributes as given.
        player.setBrightness(0.3f);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void controlsFireTheirEvents() throws Exception {
        play(config("TENCENT", 0, ""));

        // The play button on a playing lesson fires state.pause as true.
        click(R.id.iv_play);
        assertEquals(true, last(fired("state", "pause")));
        click(R.id.tv_speed);
        assertEquals("speed", extendBtn());
        ((RadioGroup) view.findViewById(R.id.rg_speed)).check(R.id.rb_speed_5);
        // Resuming after the rb_speed_5 choice makes 2000 ms of clock move the position by 4 s.
        click(R.id.iv_play);
        assertEquals(true, last(fired("state", "play")));
        long from = time();
        run(2000);
        assertEquals(from + 4, time());
        click(R.id.tv_note);
        assertEquals("note", extendBtn());
        // next carries the playing lesson's own id c2 and type, and previous carries its title.
        click(R.id.iv_next);
        assertEquals("c2", last(fired("next", "id")));
        assertEquals("video", last(fired("next", "type")));
        click(R.id.iv_previous);
        assertEquals("Lesson 2", last(fired("previous", "title")));
        click(R.id.iv_switch);
        assertEquals("portrait", last(fired("rotation", "screenOrientation")));
        click(R.id.iv_back);
        assertEquals("portrait", last(fired("back", "screenOrientation")));
        // The lock event's value is read whole, since its sub key is null.
        click(R.id.iv_lock_screen);
        assertEquals(true, last(fired("lockScreen", null)));

        // The parent row and the lesson playing fire nothing; another lesson does and closes the dialog.
        click(R.id.tv_chapter);
        // The code is spelled "charpter" because that is the value the component fires.
        assertEquals("charpter", extendBtn());
        // Row 0 is Intro (c1). Row 1 is Part 2, whose nested list holds c2, the lesson playing,
        // and c3.
        RecyclerView chapters = chapterList();
        RecyclerView children = chapters.getChildAt(1).findViewById(R.id.rv_chapter_child);
        chapters.getChildAt(1).performClick();
        children.getChildAt(0).performClick();
        assertTrue(fired("selectPlay", "id").isEmpty());
        children.getChildAt(1).performClick();
        assertEquals("c3", last(fired("selectPlay", "id")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.tv_chapter);
        chapterList().getChildAt(0).performClick();
        assertEquals("c1", last(fired("selectPlay", "id")));
    }

    @Test
    public void gesturesActOnThePlayerInUseAndTheControlsHideAgain() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 10 and brightness at 0.6, so each drag's effect can be measured from
        // them.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        player.setBrightness(0.6f);
        play(config("ALI", 0, ""));
        View box = view.findViewById(R.id.fl_container);
        int w = box.getWidth();
        int h = box.getHeight();

        // The first drags up by a tenth of the height start from the window's brightness and the
        // stream's volume (a cancelled drag ends no gesture).
        drag(box, w / 4, h / 2, w / 4, h * 2 / 5, MotionEvent.ACTION_CANCEL);
        // A drag on the left quarter sets brightness: up by a tenth of the height gives 0.6 + 0.1
        // = 0.7.
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        // The same drag on the right quarter raises volume by a tenth of the stream max, cut to an
        // int and added to 10.
        drag(box, w * 3 / 4, h / 2, w * 3 / 4, h * 2 / 5, MotionEvent.ACTION_UP);
        assertEquals(10 + (int) (0.1f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Auto-hide shows the controls that stayed hidden through the drag, then hides them.
        run(5000);
        // After 5000 ms the bottom bar is visible, and after 5000 ms more it is gone.
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_play_bottom).getVisibility());
        run(5000);
        assertEquals(View.GONE, view.findViewById(R.id.ll_play_bottom).getVisibility());

        // A lesson with no player type plays on Aliyun, and a swipe over half the width seeks it.
        play(config("ALI", 0, "").replace("\"playerType\":\"ALI\",", ""));
        // Half a second of play runs before the swipe. A swipe from the left edge to mid width,
        // plus one second of play, leaves the position at 16.
        run(500);
        drag(box, 0, h / 2, w / 2, h / 2, MotionEvent.ACTION_UP);
        run(1000);
        assertEquals(16, time());

        // A double tap pauses and resumes the Tencent player in a Tencent lesson.
        play(config("TENCENT", 0, ""));
        // The first double tap pauses (3) and the second resumes (1).
        doubleTap(box);
        assertEquals(3, last(states()));
        doubleTap(box);
        assertEquals(1, last(states()));
    }

    /** A finger put down, moved once and lifted, or cancelled. */
    private static void drag(View box, float x, float y, float toX, float toY, int end) {
        // All three events share down time t, with the move at t+100 and the end at t+200, so the
        // listener sees a real move between them.
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, end, toX, toY, 0));
    }

    /**
     * For i from 0 to 3 the down times are t, t, t+100, t+100 and the event times t, t+50, t+100,
     * t+150. That gives down, up, down, up at (10,10): a second tap 100 ms after the first.
     */
    private static void doubleTap(View box) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            box.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 50,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /**
     * Idles first so the dialog is showing. It then takes the first child of the first child of
     * the dialog's content, which depends on the dialog's layout.
     */
    private RecyclerView chapterList() {
        idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Throws on an empty list, so callers must expect at least one value.
     */
    private static Object last(List<Object> values) {
        return values.get(values.size() - 1);
    }

    /**
     * Reads the newest extendBtn event's extendBtnObject map and returns its code.
     */
    @SuppressWarnings("unchecked")
    private Object extendBtn() {
        List<Object> buttons = fired("extendBtn", "extendBtnObject");
        return ((Map<String, Object>) buttons.get(buttons.size() - 1)).get("code");
    }
}
