package com.torrodex.cto51_aliplayer.media;

import android.content.Context;

import com.tencent.rtmp.TXLiveBase;

/**
 * Readies the Tencent SDK once per process with the application context. No licence is set.
 */
public class TXCSDKService {
    private static boolean sInitialized;

    private TXCSDKService() {
    }

    public static synchronized void init(Context context) {
        if (sInitialized) {
            return;
        }
        TXLiveBase.setAppContext(context.getApplicationContext());
        sInitialized = true;
    }
}
