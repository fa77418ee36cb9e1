/*
 * Exercises downloads of videos whose source is "TENCENT". Each test checks the module's own state
 * (dlVideo, row, dlState, failReason) and also the record that VideoDownloadCenter.getInstance()
 * keeps for each file id and quality. A test first calls startAuth for its fids, then putVideo,
 * then waits through inherited helpers. The loopback helpers steer and observe the HTTP traffic:
 * hold and release keep a request open, missing makes a path fail, and requests records the order
 * of requests. After each test, forgetRecords deletes every center record these tests can create,
 * so none carry into the next test.
 */
package com.evvifen.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.tencent.liteav.demo.superplayer.model.download.VideoDownloadCenter;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

public class TxDownloadTest extends AuthTestBase {

    /** The download center's record of the video, as the player's offline path asks for it. */
    private TXVodDownloadMediaInfo record(String fid, int quality) {
        TXVodDownloadMediaInfo[] found = new TXVodDownloadMediaInfo[1];
        VideoDownloadCenter.getInstance().getDownloadMediaInfo(1400, master(fid), quality, "l-" + fid, info -> found[0] = info);
        return found[0];
    }

    @After
    public void forgetRecords() {
        // Both fids at both qualities, 540 and 1080, are the only records the tests create.
        // Skipping null records keeps null out of deleteDownloadMediaInfo.
        for (String fid : new String[]{"t1", "t2"}) {
            for (int quality : new int[]{540, 1080}) {
                TXVodDownloadMediaInfo info = record(fid, quality);
                if (info != null) {
                    VideoDownloadCenter.getInstance().deleteDownloadMediaInfo(info);
                }
            }
        }
    }

    @Test
    public void hdGivesQuality1080OthersGive540AndVideosEndDoneInTheDownloadCenter() throws Exception {
        // "hd" must lead to quality 1080 and "SD" to 540, so each video gets a record at exactly
        // one quality. The null checks at the other quality prove that no second record exists.
        startAuth("POST", "t1", "t2");
        module.putVideo(Arrays.asList(video("t1", "TENCENT", "hd"), video("t2", "TENCENT", "SD")));
        awaitDone("t1");
        awaitDone("t2");

        JSONObject t1 = dlVideo("t1");
        TXVodDownloadMediaInfo info = record("t1", 1080);
        assertEquals(info.getPlayPath(), t1.getString("localUrl"));
        // The record's data source keeps the master file id and the psign "auth-t1" from the auth
        // answer, and the row stores the same master id as aliVideoId.
        assertEquals(master("t1"), info.getDataSource().getFileId());
        assertEquals("auth-t1", info.getDataSource().getPSign());
        assertEquals(master("t1"), row("t1").getAliVideoId());
        // The local playlist names its segments 0.ts and 1.ts with no URLs. The 1.ts file beside
        // the play path holds the bytes served for /t1hd/seg1.ts, so the hd variant was the one
        // fetched.
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n0.ts\n#EXTINF:10,\n1.ts\n#EXT-X-ENDLIST\n",
                read(t1.getString("localUrl")));
        assertEquals("/t1hd/seg1.ts data", read(new File(new File(info.getPlayPath()).getParent(), "1.ts").getPath()));
        assertEquals("/t1/cover.jpg data", read(t1.getString("localCover")));
        assertEquals(100, t1.getIntValue("dlProgress"));
        assertNull(record("t1", 540));

        assertEquals("/t2sd/seg0.ts data", read(new File(new File(record("t2", 540).getPlayPath()).getParent(), "0.ts").getPath()));
        assertNull(record("t2", 1080));
    }

    @Test
    public void downloadErrorEndsFailAndTheNextWaitingStarts() throws Exception {
        startAuth("POST", "t1", "t2");
        // A 404 on t1's playlist fails t1, and t2 still finishes, so a failed task frees its slot.
        // The fail reason gives the status and the full URL, and it is the same in memory and in
        // the row.
        missing.add("/t1sd/index.m3u8");
        module.putVideo(Arrays.asList(video("t1", "TENCENT", "sd"), video("t2", "TENCENT", "sd")));
        awaitState("t1", Constant.VideoState.FAIL);
        awaitDone("t2");
        assertEquals("HTTP 404 for " + base + "/t1sd/index.m3u8", failReason("t1"));
        assertEquals(failReason("t1"), row("t1").getFailReason());
    }

    @Test
    public void pauseStopsTheDownloadAndResumeDownloadsItToDone() throws Exception {
        startAuth("POST", "t1");
        // Holding seg1 keeps the download mid-way at a known point, so the pause lands before the
        // video can finish.
        hold("/t1sd/seg1.ts");
        module.putVideo(Collections.singletonList(video("t1", "TENCENT", "sd")));
        awaitRequested("/t1sd/seg1.ts");
        module.pauseDLvideo("t1");
        awaitState("t1", Constant.VideoState.PAUSING);
        // The test waits for the center's download state to read 3 before it releases the held
        // segment.
        await("t1 stopped in the center", () -> record("t1", 540).getDownloadState() == 3);
        // Releasing the held segment after the pause and sleeping 300 ms gives the late reply time
        // to arrive. The video must still be PAUSING and its record must still have no play path,
        // so a late segment must not complete a paused download.
        release("/t1sd/seg1.ts");
        Thread.sleep(300);
        awaitState("t1", Constant.VideoState.PAUSING);
        assertNull(record("t1", 540).getPlayPath());

        module.goOnDLvideo("t1");
        awaitDone("t1");
        assertEquals(record("t1", 540).getPlayPath(), dlVideo("t1").getString("localUrl"));
    }

    @Test
    public void aQuickResumeWhileTheBackgroundThreadIsBusyDownloadsToDone() throws Exception {
        startAuth("POST", "t1");
        hold("/t1sd/seg1.ts");
        module.putVideo(Collections.singletonList(video("t1", "TENCENT", "sd")));
        awaitRequested("/t1sd/seg1.ts");
        // The pause and the resume are issued while busySubThread's latch is held, with the main
        // looper idled between them. A second request for index.m3u8 shows that the resume
        // restarted the download before the latch is counted down.
        CountDownLatch busy = busySubThread();
        module.pauseDLvideo("t1");
        ShadowLooper.idleMainLooper();
        module.goOnDLvideo("t1");
        await("t1 started again", () -> Collections.frequency(requests, "/t1sd/index.m3u8") == 2);
        busy.countDown();
        release("/t1sd/seg1.ts");
        awaitDone("t1");
    }

    @Test
    public void deleteStopsTheDownloadAndRemovesItsRecordFromTheDownloadCenter() throws Exception {
        startAuth("POST", "t1");
        hold("/t1sd/seg1.ts");
        module.putVideo(Collections.singletonList(video("t1", "TENCENT", "sd")));
        awaitRequested("/t1sd/seg1.ts");
        // The test deletes t1 mid-download, then waits until its state, row and center record are
        // all gone. Releasing the held segment and sleeping afterwards must not bring back the
        // record or the state.
        module.deleteDlVideo(Collections.singletonList("t1"));
        await("t1 gone", () -> dlState("t1") == null && row("t1") == null && record("t1", 540) == null);
        release("/t1sd/seg1.ts");
        Thread.sleep(300);
        assertNull(record("t1", 540));
        assertNull(dlState("t1"));
    }
}
