// Stand-in for the Aliyun player SDK's player factory (the SDK can't be had here).
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {

    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer(context.getMainLooper());
    }
}
