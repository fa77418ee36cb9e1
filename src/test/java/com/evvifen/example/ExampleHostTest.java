/*
 * Runs ExampleHost end to end on a JSON script of calls and checks what it prints to standard out.
 * A NanoHTTPD server on a free loopback port serves a two-segment playlist for any .m3u8 path and
 * a short text body for anything else, so the download and player calls in the script reach it.
 * The script's path goes in the "script" system property, and output is captured by swapping
 * System.out. tearDown restores the stream and stops the server.
 */
package com.evvifen.example;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

    private NanoHTTPD media;
    /**
     * Keeps the original System.out so that tearDown can restore it.
     */
    private final PrintStream out = System.out;

    @After
    public void tearDown() {
        System.setOut(out);
        media.stop();
    }

    @Test
    public void runsTheCallsOfAFileAndPrintsAnswersAndEvents() throws Exception {
        media = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // The playlist lasts 10.0 + 8.5 = 18.5 seconds, which is why getDuration is
                // expected to answer 18500.
                String body = session.getUri().endsWith(".m3u8")
                        ? "#EXTM3U\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:8.5,\nseg1.ts\n#EXT-X-ENDLIST\n"
                        : "bytes of " + session.getUri();
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", body);
            }
        };
        media.start();
        String base = "http://127.0.0.1:" + media.getListeningPort() + "/";
        // The config is escaped twice: \\\" becomes \" in the Java string, and that becomes a
        // quote once the script's JSON is parsed, so updatePlayerWithConfig receives a JSON text.
        String config = "{\\\"video\\\": {\\\"id\\\": \\\"1\\\", \\\"fileId\\\": \\\"183612\\\", "
                + "\\\"playerType\\\": \\\"51cto\\\", \\\"url\\\": \\\"" + base + "lesson.m3u8\\\", "
                + "\\\"seckey\\\": \\\"k3Rt9ZpQ2mWxAsLv\\\", \\\"htime\\\": 5, \\\"duration\\\": 18}, \\\"list\\\": []}";
        File script = File.createTempFile("calls", ".json");
        // The script queues a download of the playlist, both segments and a cover, waits 2000 ms,
        // then asks for the DONE videos. It then configures the player, waits 1500 ms and asks for
        // the duration.
        Files.write(script.toPath(), ("["
                + "{\"target\": \"com.evvifen.download.VideoDownload\", \"method\": \"putVideo\", \"args\": [[{"
                + "\"fid\": \"lesson-1\", \"title\": \"Sample\", \"lid\": \"1\", \"playerType\": \"IJK\", \"dispatch\": \"HD\","
                + "\"cover\": \"" + base + "cover.png\", \"dlSrc\": [\"" + base + "lesson.m3u8\", \"" + base + "seg0.ts\", \""
                + base + "seg1.ts\"]}]]},"
                + "{\"wait\": 2000},"
                + "{\"target\": \"com.evvifen.download.VideoDownload\", \"method\": \"getDlVideos\", \"args\": [\"DONE\"]},"
                + "{\"target\": \"videoPlayer\", \"method\": \"updatePlayerWithConfig\", \"args\": [\"" + config + "\"]},"
                + "{\"wait\": 1500},"
                + "{\"target\": \"videoPlayer\", \"method\": \"getDuration\"}"
                + "]").getBytes(StandardCharsets.UTF_8));
        System.setProperty("script", script.getPath());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));

        new ExampleHost().run();

        String lines = printed.toString("UTF-8");
        // ExampleHost prints "return" lines for method results, "event" lines for component events
        // and "callback" lines for callback answers. The download must show as DONE at 100 and the
        // duration as 18500.
        assertTrue(lines, lines.contains("return com.evvifen.download.VideoDownload.getDlVideos [{"));
        assertTrue(lines, lines.contains("\"dlState\":\"DONE\""));
        assertTrue(lines, lines.contains("\"dlProgress\":100"));
        assertTrue(lines, lines.contains("event videoPlayer teslaEventClik {\"state\":{\"current\":1}}"));
        assertTrue(lines, lines.contains("event videoPlayer teslaEventClik {\"currentTime\":{\"duration\":5}}"));
        assertTrue(lines, lines.contains("callback videoPlayer.getDuration {\"duration\":18500}"));
    }
}
