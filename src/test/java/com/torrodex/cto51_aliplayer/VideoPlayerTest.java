package com.torrodex.cto51_aliplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;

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
}
