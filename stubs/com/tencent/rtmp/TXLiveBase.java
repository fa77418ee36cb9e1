// Stand-in for the Tencent SDK's base (the SDK can't be had here): it is readied once with the
// application context, which the SDK's parts read back (e.g. for their storage). It takes no
// licence key.
package com.tencent.rtmp;

import android.content.Context;

public class TXLiveBase {
    private static Context sAppContext;

    public static synchronized void setAppContext(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static synchronized Context getAppContext() {
        return sAppContext;
    }
}
