package com.torrodex.cto51_aliplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.cto51_aliplayer.baseutils.util.SpUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VideoPlayerTest extends VideoPlayerTestBase {

    @Test
    public void tencentConfigPlaysFromItsHtimeSoughtOnce() throws Exception {
        play(config("TENCENT", 12, ""));

        assertEquals(Arrays.asList(2, 1), states());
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

        assertTrue(states().indexOf(2) < states().indexOf(1));
        assertEquals(View.GONE, view.findViewById(R.id.superplayer_cloud_video_view).getVisibility());
        run(1000);
        assertEquals(13, time());
        player.pause();
        player.play();
        run(1000);
        assertEquals(14, time());
    }

    @Test
    public void tencentDefinitionPickIsAppliedAndKeptForTheNextLesson() throws Exception {
        play(config("TENCENT", 0, ""));
        assertEquals(0, count("hd.m3u8"));

        click(R.id.tv_definition);
        assertEquals("definition", extendBtn());
        RecyclerView list = view.findViewById(R.id.rv_definition);
        assertEquals(2, list.getChildCount());
        assertEquals("540P", ((TextView) list.getChildAt(0).findViewById(R.id.tv_definition)).getText());
        list.getChildAt(1).performClick();
        waitFor(() -> count("hd.m3u8") == 1);
        assertEquals(0, SpUtil.getInstance(activity).getDefinations());

        play(config("TENCENT", 0, ""));
        waitFor(() -> count("hd.m3u8") == 2);
    }

    @Test
    public void aliDefinitionListLeavesSdOutAndAPickIsKeptForTheNextLesson() throws Exception {
        play(config("ALI", 0, ""));

        click(R.id.tv_definition);
        RecyclerView list = view.findViewById(R.id.rv_definition);
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        waitFor(() -> count("hd.m3u8") == 1);
        assertEquals(2, SpUtil.getInstance(activity).getDefinations());

        play(config("ALI", 0, ""));
        run(2000);
        waitFor(() -> count("hd.m3u8") == 2);
        assertEquals(0, count("sd.m3u8"));
    }

    @SuppressWarnings("unchecked")
    private Object extendBtn() {
        List<Object> buttons = fired("extendBtn", "extendBtnObject");
        return ((Map<String, Object>) buttons.get(buttons.size() - 1)).get("code");
    }
}
