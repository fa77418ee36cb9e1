package com.evvifen.video_player;

import com.evvifen.video_player.encryption.CryptoUtils;
import com.evvifen.video_player.encryption.function.impl.Algorithm;
import com.taobao.weex.WXSDKInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.Loopback;

/**
 * What the player tests share: a loopback lesson server and the events a component fires.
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

    /** Serves the playlist at every path. */
    static class LessonServer extends Loopback {
        LessonServer() throws IOException {
            super(path -> PLAYLIST);
        }

        String url() {
            return url("/lesson/index.m3u8");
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
