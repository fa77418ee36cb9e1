// Stand-in for the Tencent SDK's base (the SDK can't be had here): it is readied with the
// application context. It takes no licence key, and none of the stand-ins here needs more of it.
package com.tencent.rtmp;

import android.content.Context;

public class TXLiveBase {
    private static Context sAppContext;

    public static synchronized void setAppContext(Context context) {
        sAppContext = context.getApplicationContext();
    }
}
