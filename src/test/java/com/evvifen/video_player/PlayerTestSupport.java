package com.evvifen.video_player;

import static org.junit.Assert.fail;

import com.evvifen.video_player.encryption.CryptoUtils;
import com.evvifen.video_player.encryption.function.impl.Algorithm;
import com.taobao.weex.WXSDKInstance;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;

/**
 * What the player tests share: a loopback lesson server, the events a component fires and a wait
 * that runs the main looper while the player's worker thread reads its source.
 */
final class PlayerTestSupport {
    /** Character 13 is one of "siy", so the play code goes through CtoDec (EncryFunctionOne). */
    static final String SECKEY = "k3Rt9ZpQ2mWxAsLv";
    static final String SECKEY_SD = "b7Gh2KqPz5NcWyVe";
    static final String FILE_ID = "183612";
    /** 10 + 10 + 5.5 seconds. */
    static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n"
            + "#EXTINF:10.0,\nseg1.ts\n#EXTINF:5.5,\nseg2.ts\n#EXT-X-ENDLIST\n";
    static final int PLAYLIST_MS = 25500;

    private PlayerTestSupport() {
    }

    static String code(String seckey) {
        return CryptoUtils.encrypt(new Algorithm().mainEntranceEncrypt(seckey, FILE_ID, 1));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Serves the playlist and keeps each request's raw query. */
    static class LessonServer extends NanoHTTPD {
        final List<String> queries = new CopyOnWriteArrayList<>();

        LessonServer() throws IOException {
            super("127.0.0.1", 0);
            start();
        }

        String url() {
            return "http://127.0.0.1:" + getListeningPort() + "/lesson/index.m3u8";
        }

        @Override
        public Response serve(IHTTPSession session) {
            queries.add(session.getQueryParameterString());
            return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", PLAYLIST);
        }
    }

    /** Every event fired through the instance, in order. */
    static class Events implements WXSDKInstance.OnEventListener {
        final List<String> types = new ArrayList<>();
        final List<Map<String, Object>> params = new ArrayList<>();

        @Override
        public void onEvent(String ref, String type, Map<String, Object> p) {
            types.add(type);
            params.add(p);
        }

        /** What the last event of that type holds under key, or null. */
        Object value(String type, String key) {
            for (int i = types.size() - 1; i >= 0; i--) {
                if (types.get(i).equals(type) && params.get(i).containsKey(key)) {
                    return params.get(i).get(key);
                }
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> last(String type, String key) {
            return (Map<String, Object>) value(type, key);
        }

        /** The code of the last extendBtn event. */
        Object extendBtn() {
            return ((Map<?, ?>) last("teslaEventClik", "extendBtn").get("extendBtnObject")).get("code");
        }

        void clear() {
            types.clear();
            params.clear();
        }
    }
}
