/*
 * Tests the "player" module component, whose host view holds an AliyunRenderView as its first
 * child and whose play, pause, getDuration and destroy act on that view's player. The first test
 * prepares a local two-segment playlist on the render view directly, then checks each JS method
 * against the state changes the view reports, including after destroy. The second calls the same
 * methods before createView, when there is no player.
 */
package com.torrodex.cto51_aliplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.torrodex.cto51_aliplayer.baselibrary.widget.AliyunRenderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jsMethodsActOnTheHostPlayer() throws Exception {
        File playlist = folder.newFile("lesson.m3u8");
        // Segments of 4.0 s and 6.5 s give 10.5 s, so getDuration answers 10500 ms.
        Files.write(playlist.toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:7\n#EXTINF:4.0,\na.ts\n"
                + "#EXTINF:6.5,\nb.ts\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        PlayerModule module = new PlayerModule(new WXSDKInstance(RuntimeEnvironment.getApplication()), null,
                new BasicComponentData("ref", "player", null));
        module.createView();
        AliyunRenderView renderView = (AliyunRenderView) module.getHostView().getChildAt(0);
        List<Integer> states = new ArrayList<>();
        // Each state change is appended, so the newest state is the last element.
        renderView.setOnStateChangedListener(states::add);
        UrlSource source = new UrlSource();
        source.setUri(playlist.getPath());
        renderView.setDataSource(source);
        renderView.prepare();
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper each time, until media info is
        // loaded.
        for (int i = 0; i < 500 && renderView.getMediaInfo() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        Object[] reply = new Object[1];
        module.getDuration(data -> reply[0] = data);
        assertEquals(10500, ((JSONObject) reply[0]).getIntValue("duration"));

        module.play();
        ShadowLooper.idleMainLooper();
        assertEquals(IPlayer.started, (int) states.get(states.size() - 1));
        module.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(IPlayer.paused, (int) states.get(states.size() - 1));

        // destroy releases the player; repeating it, or another call after it, does nothing.
        module.destroy();
        module.destroy();
        module.pause();
        module.play();
        module.getDuration(data -> reply[0] = data);
        assertEquals(0, ((JSONObject) reply[0]).getIntValue("duration"));
        // Starting the render view directly after destroy leaves the last state at paused, so the
        // released player takes no further command.
        renderView.start();
        ShadowLooper.idleMainLooper();
        assertEquals(IPlayer.paused, (int) states.get(states.size() - 1));
        // The prepared state was reported while the playlist loaded.
        assertTrue(states.contains(IPlayer.prepared));
    }

    @Test
    public void callsBeforeTheViewExistsFindNoPlayer() {
        PlayerModule module = new PlayerModule(new WXSDKInstance(RuntimeEnvironment.getApplication()), null,
                new BasicComponentData("ref", "player", null));
        // Before createView there is no player: the duration is 0 and the other calls do nothing.
        module.getDuration(null);
        Object[] reply = new Object[1];
        module.getDuration(data -> reply[0] = data);
        assertEquals(0, ((JSONObject) reply[0]).getIntValue("duration"));
        module.play();
        module.pause();
        module.destroy();
        // With no createView there is no host view.
        assertNull(module.getHostView());
    }
}
