/*
 * Registers the VideoPlayer class as the Weex component "videoPlayer" at application start,
 * printing the stack trace if registration fails.
 */
package com.evvifen.video_player;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class VideoPlayer_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerComponent("videoPlayer", VideoPlayer.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
