/*
 * Tests the download module for plain m3u8 sources served by a loopback server. It covers queueing
 * under the downloading limit, pause and resume of one video or all, delete, failure on a missing
 * segment, a 416 reply for a playlist already on disk, the limit, auth and storage settings, and
 * VideoInfo equality. hold and release keep a segment request open, so a video stays DLING at a
 * known point, missing makes a path fail, and requests gives the order in which paths were asked
 * for. urlRows counts the DownInfo rows that the xUtils database keeps for a video, which a
 * finished or deleted video no longer has.
 */
package com.evvifen.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.evvifen.download.bean.DownInfo;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.db.DbManager;
import com.evvifen.download.manager.DownloadManager;
import com.evvifen.download.utils.SharedPreferenceUtil;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import testsupport.Loopback;

public class VideoDownloadTest extends DownloadTestBase {

    /**
     * Counts the DownInfo rows whose videoId matches vid, through DbManager's DbUtils for app.
     */
    private long urlRows(String vid) throws Exception {
        return DbManager.getInstance().getDbUtils(app).count(Selector.from(DownInfo.class).where("videoId", "=", vid));
    }

    @Test
    public void twoVideosWithLimitOneDownloadOneAfterTheOtherToDone() throws Exception {
        // Holding v1's seg1 keeps v1 DLING, so v2 must stay WAITING under a limit of one. The
        // appId put on the first param must reach Constant.txAppId and come back from getDlVideos.
        JSONObject first = video("v1");
        first.put("appId", 1400);
        hold("/v1/seg1.ts");
        module.putVideo(Arrays.asList(first, video("v2")));
        awaitRequested("/v1/seg1.ts");
        assertEquals("DLING", dlState("v1"));
        assertEquals("WAITING", dlState("v2"));
        assertEquals(1400, Constant.txAppId);
        release("/v1/seg1.ts");

        awaitState("v1", Constant.VideoState.DONE);
        awaitState("v2", Constant.VideoState.DONE);
        // v2's playlist request comes after v1's last segment request, so v2 started only once v1
        // was done.
        assertTrue(requests.lastIndexOf("/v1/seg1.ts") < requests.indexOf("/v2/index.m3u8"));

        List<JSONObject> done = module.getDlVideos("DONE");
        assertEquals(2, done.size());
        // When no video has the given state, getDlVideos returns null, not an empty list.
        assertNull(module.getDlVideos("DLING"));
        JSONObject v1 = done.get(0);
        assertEquals("v1", v1.getString("fid"));
        assertEquals(100, v1.getIntValue("dlProgress"));
        assertEquals(2.0F, v1.getFloatValue("dlSize"), 0.001F);
        assertEquals(1400, v1.getIntValue("appId"));

        String savePath = DownloadManager.getInstance(app).getSavePath("v1");
        assertEquals(new File(savePath, "index.m3u8").getAbsolutePath(), v1.getString("localUrl"));
        // The local playlist lists the segments by file name, and no line keeps an http URL, so
        // playback reads only from the save path.
        List<String> playlist = Files.readAllLines(new File(v1.getString("localUrl")).toPath());
        assertTrue(playlist.contains("seg0.ts") && playlist.contains("seg1.ts"));
        for (String line : playlist) {
            assertFalse(line, line.contains("http"));
        }
        assertEquals("/v1/seg1.ts data", new String(Files.readAllBytes(new File(savePath, "seg1.ts").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("/v1/cover.jpg data", new String(Files.readAllBytes(new File(v1.getString("localCover")).toPath()),
                StandardCharsets.UTF_8));
        // the finished video keeps no segment rows, and its row holds the local paths
        assertEquals(0, urlRows("v1"));
        assertEquals(v1.getString("localUrl"), row("v1").getLocalFilePath());
        assertEquals(v1.getString("localCover"), row("v1").getLocalCoverPath());
    }

    @Test
    public void pauseAndResumeOneAndAll() throws Exception {
        // Both seg1 requests are held, so neither video can finish while the pause and resume
        // steps run.
        hold("/v1/seg1.ts");
        hold("/v2/seg1.ts");
        module.putVideo(Arrays.asList(video("v1"), video("v2")));
        awaitRequested("/v1/seg1.ts");

        // pausing one frees its slot for the waiting one
        module.pauseDLvideo("v1");
        awaitState("v1", Constant.VideoState.PAUSING);
        awaitRequested("/v2/seg1.ts");
        assertEquals("DLING", dlState("v2"));

        // resuming one while the other holds the only slot makes it wait
        module.goOnDLvideo("v1");
        awaitState("v1", Constant.VideoState.WAITING);

        // An empty fid pauses every video, and goOnDLvideo("") below resumes every video.
        module.pauseDLvideo("");
        awaitState("v1", Constant.VideoState.PAUSING);
        awaitState("v2", Constant.VideoState.PAUSING);
        // The held replies are released after the pause, then the test waits 300 ms and idles the
        // main looper. v1 must still be PAUSING, so a late segment does not move a paused video.
        release("/v1/seg1.ts");
        release("/v2/seg1.ts");
        Thread.sleep(300);
        idle();
        assertEquals("PAUSING", dlState("v1"));

        module.goOnDLvideo("");
        awaitState("v1", Constant.VideoState.DONE);
        awaitState("v2", Constant.VideoState.DONE);
        // get(1) checks that the second DONE video also reaches 100.
        assertEquals(100, module.getDlVideos("DONE").get(1).getIntValue("dlProgress"));
    }

    @Test
    public void deleteRemovesRowsAndFilesAndStartsTheNext() throws Exception {
        // seg0 is already on disk while seg1 is held, so the delete must remove a partly
        // downloaded directory as well as the rows.
        hold("/v1/seg1.ts");
        module.putVideo(Arrays.asList(video("v1"), video("v2")));
        awaitRequested("/v1/seg1.ts");
        File dir = new File(DownloadManager.getInstance(app).getDlVideoDir("v1"));
        assertTrue(new File(DownloadManager.getInstance(app).getSavePath("v1"), "seg0.ts").exists());

        module.deleteDlVideo(Collections.singletonList("v1"));
        awaitState("v2", Constant.VideoState.DONE);
        await("v1 gone", () -> !dir.exists() && row("v1") == null);
        assertNull(dlState("v1"));
        assertEquals(0, urlRows("v1"));
        // With an empty state, getDlVideos returns the one video left, v2.
        assertEquals(1, module.getDlVideos("").size());
    }

    @Test
    public void aMissingSegmentFailsTheTaskAndStartsTheNext() throws Exception {
        // A missing seg1 fails v1, and v2 still ends DONE, so the failure frees the slot.
        missing.add("/v1/seg1.ts");
        module.putVideo(Arrays.asList(video("v1"), video("v2")));
        awaitState("v1", Constant.VideoState.FAIL);
        awaitState("v2", Constant.VideoState.DONE);
        assertEquals(1, module.getDlVideos("FAIL").size());

        // once the segment is served, resuming the failed task finishes it
        missing.clear();
        module.goOnDLvideo("v1");
        awaitState("v1", Constant.VideoState.DONE);
    }

    @Test
    public void aSegmentAnswering416AsCompleteCountsAndTheVideoEndsDone() throws Exception {
        // the playlist is already complete on disk, and its server answers 416 for it
        Loopback complete = new Loopback(path -> null) {
            @Override
            public Response serve(IHTTPSession session) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            }
        };
        try {
            // The full playlist is written into v1's save path before putVideo, so the file is on
            // disk when the 416 reply arrives.
            File playlist = new File(DownloadManager.getInstance(app).getSavePath("v1"), "index.m3u8");
            playlist.getParentFile().mkdirs();
            Files.write(playlist.toPath(), body("/v1/index.m3u8").getBytes(StandardCharsets.UTF_8));
            JSONObject param = video("v1");
            // dlSrc[0] is pointed at the 416 server, so the playlist request gets that reply.
            param.getJSONArray("dlSrc").set(0, complete.url("/v1/index.m3u8"));
            module.putVideo(Collections.singletonList(param));
            awaitState("v1", Constant.VideoState.DONE);
            assertEquals(100, module.getDlVideos("DONE").get(0).getIntValue("dlProgress"));
            assertEquals(playlist.getAbsolutePath(), row("v1").getLocalFilePath());
        } finally {
            complete.stop();
        }
    }

    @Test
    public void limitAuthInfoAndMemory() throws Exception {
        SharedPreferenceUtil sp = SharedPreferenceUtil.getInstance(app);
        // A limit of 0 is stored as 1, and 2 is stored unchanged.
        module.setDLvideoNumber(0);
        assertEquals(1, sp.getDownloadingLimit());
        module.setDLvideoNumber(2);
        assertEquals(2, sp.getDownloadingLimit());

        hold("/v1/seg1.ts");
        hold("/v2/seg1.ts");
        // Under a limit of 2, both held videos are DLING at the same time.
        module.putVideo(Arrays.asList(video("v1"), video("v2")));
        awaitRequested("/v1/seg1.ts");
        awaitRequested("/v2/seg1.ts");
        assertEquals(2, module.getDlVideos("DLING").size());

        JSONObject auth = new JSONObject();
        auth.put("url", base + "/auth");
        auth.put("method", "POST");
        module.setUpdateAliVideoInfo(auth);
        // Passing an empty JSON object leaves the stored auth info as it was.
        module.setUpdateAliVideoInfo(new JSONObject());
        assertEquals(auth.toJSONString(), sp.getUpdateAliAuthInfo());

        // memory must equal the total space of external storage, and left must be above 0 and no
        // more than memory.
        JSONObject memory = module.getMemoryAndLeft();
        File storage = Environment.getExternalStorageDirectory();
        assertEquals(storage.getTotalSpace(), memory.getLongValue("memory"));
        assertTrue(memory.getLongValue("left") > 0 && memory.getLongValue("left") <= memory.getLongValue("memory"));
    }

    @Test
    public void videosWithTheSameFidAreOneInAHashSet() {
        // Two VideoInfo objects with the same vid and different states count as one: the HashSet
        // keeps one, and contains finds b through a.
        VideoInfo a = new VideoInfo();
        a.setVid("v1");
        VideoInfo b = new VideoInfo();
        b.setVid("v1");
        b.setState("DONE");
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
        assertTrue(new HashSet<>(Collections.singletonList(a)).contains(b));
    }

    /**
     * Runs the tasks pending on the main looper.
     */
    private void idle() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
