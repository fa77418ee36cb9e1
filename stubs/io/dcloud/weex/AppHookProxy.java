// Stand-in for the uni-app host's hook: the host calls onCreate with its Application at start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
