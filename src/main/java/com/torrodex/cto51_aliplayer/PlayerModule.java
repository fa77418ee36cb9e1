package com.torrodex.cto51_aliplayer;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.torrodex.cto51_aliplayer.baselibrary.widget.AliyunVodPlayerView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * 组件需要继承 WXComponent 自定义组件的类需要实现initComponentHostView方法
 */

public class PlayerModule extends WXComponent<AliyunVodPlayerView> {

    private WXSDKInstance      mInstance;
    /**
     * Set by initComponentHostView and cleared by destroy, so it is null before and after those;
     * every JS method checks for that.
     */
    private AliyunVodPlayerView mPlayerView;


    public PlayerModule(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        mInstance = instance;
    }

    @Override
    protected AliyunVodPlayerView initComponentHostView(Context context) {
        // This view is both the component's host view and the player every JS method acts on.
        mPlayerView = new AliyunVodPlayerView(context);
        return mPlayerView;
    }


    @JSMethod
    public void getDuration(JSCallback callback) {
        // With no callback the player is not queried; otherwise the reply is {"duration": int},
        // 0 while there is no player.
        if (callback != null) {
            JSONObject result = new JSONObject();
            int duration = mPlayerView != null ? mPlayerView.getDuration() : 0;
            result.put("duration", duration);
            callback.invoke(result);
        }
    }
    @JSMethod
    public void init() {
    }

    @JSMethod
    public void play() {
        if (mPlayerView != null) {
            mPlayerView.start();
        }
    }

    @JSMethod
    public void pause() {
        if (mPlayerView != null) {
            mPlayerView.onStop();
        }
    }

    @Override
    @JSMethod
    public void destroy() {
        super.destroy();
        // Clearing the field releases the player only once.
        if (mPlayerView != null) {
            mPlayerView.onDestroy();
            mPlayerView = null;
        }
    }

    @JSMethod
    public void seekTo() {
    }

    @JSMethod
    public void setPlayerStyle() {
    }

    private void initPlayer() {

    }

}
