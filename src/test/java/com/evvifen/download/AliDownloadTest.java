/*
 * Robolectric tests of downloading ALI-type videos through the module. Each test registers file
 * ids with the auth endpoint, queues videos with putVideo, and waits until the module's listed
 * state and the database row agree. The tests check that the dispatch decides which variant of the
 * master playlist is fetched, and that an unknown file id or a 404 playlist fails only its own
 * task while the queue moves on. They also check pause, resume, delete, and a resume made while
 * the background thread is busy.
 */
package com.evvifen.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evvifen.download.manager.DownloadManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

public class AliDownloadTest extends AuthTestBase {

    @Test
    public void dispatchPicksTheDefinitionAndVideosEndDoneWithFileAndCover() throws Exception {
        // Only a1 and a2 are known to the endpoint, so both can resolve to their master playlists.
        startAuth("GET", "a1", "a2");
        // "xx" names none of LD, SD or HD, which exercises the default variant.
        module.putVideo(Arrays.asList(video("a1", "ALI", "hd"), video("a2", "ALI", "xx")));
        awaitDone("a1");
        awaitDone("a2");

        // "hd" upper-cased names the HD track; a dispatch naming none keeps the second track, SD
        JSONObject a1 = dlVideo("a1");
        String saveDir = DownloadManager.getInstance(app).getSavePath("a1");
        assertEquals(new File(saveDir, "HD.m3u8").getAbsolutePath(), a1.getString("localUrl"));
        // The saved playlist names the local HD_0.ts and HD_1.ts files in place of the absolute
        // URLs that the server's index.m3u8 lists.
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nHD_0.ts\n#EXTINF:10,\nHD_1.ts\n#EXT-X-ENDLIST\n",
                read(a1.getString("localUrl")));
        // The HD variant is listed as ../a1hd/index.m3u8, which resolves against /hls/ to /a1hd/.
        // Its segment bodies are the request path plus " data".
        assertEquals("/a1hd/seg1.ts data", read(new File(saveDir, "HD_1.ts").getPath()));
        assertEquals("/a1/cover.jpg data", read(a1.getString("localCover")));
        assertEquals(100, a1.getIntValue("dlProgress"));
        // The row's paths must equal the paths the module lists, so the two stores agree once the
        // download is done.
        assertEquals(a1.getString("localUrl"), row("a1").getLocalFilePath());
        assertEquals(a1.getString("localCover"), row("a1").getLocalCoverPath());

        JSONObject a2 = dlVideo("a2");
        assertEquals("/a2sd/seg0.ts data", read(new File(DownloadManager.getInstance(app).getSavePath("a2"), "SD_0.ts").getPath()));
        assertTrue(a2.getString("localUrl").endsWith("SD.m3u8"));
        // Only the chosen variant's playlist may be requested, never the other definition of the
        // same video.
        assertFalse(requests.contains("/a1sd/index.m3u8") || requests.contains("/a2hd/index.m3u8"));
    }

    @Test
    public void unknownFileIdAndDownloaderErrorEndFailAndTheNextWaitingStarts() throws Exception {
        // a1 is left unknown to the endpoint, and a2's SD playlist is made to answer 404, so the
        // two tasks fail in different ways.
        startAuth("GET", "a2", "a3");
        missing.add("/a2sd/index.m3u8");
        module.putVideo(Arrays.asList(video("a1", "ALI", "sd"), video("a2", "ALI", "sd"), video("a3", "ALI", "sd")));
        awaitState("a1", Constant.VideoState.FAIL);
        awaitState("a2", Constant.VideoState.FAIL);
        awaitDone("a3");
        // The module's reason when the auth reply carries no usable entry for the file id.
        assertEquals("请求更新AUTH接口，onResponse回调，返回数据有误", failReason("a1"));
        // The downloader's error text includes the full URL, which is built from base.
        assertEquals("source unavailable: HTTP 404 for " + base + "/a2sd/index.m3u8", failReason("a2"));
        // The failure reason is stored in the database row as well as in the listed video.
        assertEquals(failReason("a2"), row("a2").getFailReason());
    }

    @Test
    public void withoutTheAuthEndpointTheTaskFailsAndTheNextStarts() throws Exception {
        // No auth endpoint is configured, so a1 cannot resolve. The IJK video v2 needs no auth and
        // must still finish after a1 fails.
        module.putVideo(Arrays.asList(video("a1", "ALI", "sd"), video("v2")));
        awaitState("a1", Constant.VideoState.FAIL);
        awaitState("v2", Constant.VideoState.DONE);
        // once the endpoint is set, resuming the failed task finishes it
        startAuth("GET", "a1");
        module.goOnDLvideo("a1");
        awaitDone("a1");
    }

    @Test
    public void pauseStopsTheDownloaderAndResumeDownloadsAgainToDone() throws Exception {
        startAuth("GET", "a1");
        // Holding the second segment keeps the download mid-way, so the pause lands on a running
        // task.
        hold("/a1sd/seg1.ts");
        module.putVideo(Collections.singletonList(video("a1", "ALI", "sd")));
        awaitRequested("/a1sd/seg1.ts");
        module.pauseDLvideo("a1");
        awaitState("a1", Constant.VideoState.PAUSING);
        release("/a1sd/seg1.ts");
        // Releasing the held segment must not move the paused task on. The 300 ms gives a late
        // response time to arrive before the state is checked again.
        Thread.sleep(300);
        awaitState("a1", Constant.VideoState.PAUSING);
        File playlist = new File(DownloadManager.getInstance(app).getSavePath("a1"), "SD.m3u8");
        // The local playlist is written only when the download completes, so a paused task has
        // none.
        assertFalse(playlist.exists());

        module.goOnDLvideo("a1");
        awaitDone("a1");
        assertEquals(playlist.getAbsolutePath(), dlVideo("a1").getString("localUrl"));
        // each of the two downloaders read the source at prepare and at start
        assertEquals(4, Collections.frequency(requests, "/hls/a1.m3u8"));
    }

    @Test
    public void aQuickResumeWhileTheBackgroundThreadIsBusyDownloadsToDone() throws Exception {
        startAuth("GET", "a1");
        hold("/a1sd/seg1.ts");
        module.putVideo(Collections.singletonList(video("a1", "ALI", "sd")));
        awaitRequested("/a1sd/seg1.ts");
        // Blocks the module's background thread so that the pause and the resume both happen while
        // it is busy.
        CountDownLatch busy = busySubThread();
        module.pauseDLvideo("a1");
        // Runs the main-thread work of the pause before the resume is issued.
        ShadowLooper.idleMainLooper();
        module.goOnDLvideo("a1");
        // The four master playlist reads, two per downloader, arrive while the background thread
        // is still blocked. This shows that resuming does not wait for that thread.
        await("a1 started again", () -> Collections.frequency(requests, "/hls/a1.m3u8") == 4);
        busy.countDown();
        release("/a1sd/seg1.ts");
        awaitDone("a1");
    }

    @Test
    public void deleteStopsTheDownloaderAndRemovesVideoAndFiles() throws Exception {
        startAuth("GET", "a1");
        hold("/a1sd/seg1.ts");
        module.putVideo(Collections.singletonList(video("a1", "ALI", "sd")));
        awaitRequested("/a1sd/seg1.ts");
        String dir = DownloadManager.getInstance(app).getDlVideoDir("a1");
        // The video's directory already exists mid-download, so the later check proves the delete
        // removed it.
        assertTrue(new File(dir).exists());
        module.deleteDlVideo(Collections.singletonList("a1"));
        await("a1 gone", () -> dlState("a1") == null && row("a1") == null && !new File(dir).exists());
        // The held segment answers after the delete, and the video must stay gone and its
        // directory must not come back.
        release("/a1sd/seg1.ts");
        Thread.sleep(300);
        await("a1 still gone", () -> dlState("a1") == null && !new File(dir).exists());
    }
}
