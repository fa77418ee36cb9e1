/*
 * Embeds a video view in a Weex page as a native component and exposes playback, volume, speed,
 * brightness and orientation control to script through annotated methods. Every way of loading a
 * stream builds a code from an encryption key and lesson id, appends it as a "code" query
 * parameter and prepares the view through preparePlayer, which forwards player state changes to
 * script as events. From creation, a timer samples the network speed every 500 ms and hands it to
 * a handler, which raises an "onBandwidth" event. The shared local M3u8Server is started on
 * creation and stopped in onActivityDestroy, which destroy also runs.
 */
package com.evvifen.video_player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.evvifen.video_player.encryption.CryptoUtils;
import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.impl.Algorithm;
import com.evvifen.video_player.localServer.M3u8Server;
import com.evvifen.video_player.media.IjkVideoView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host view is the IjkVideoView built in initComponentHostView, and most methods skip their
 * work while it is null.
 */
public class TeslaPlayer extends WXComponent<IjkVideoView> {

    /**
     * Creation context, checked with instanceof Activity before any window or orientation change.
     */
    private Context mContext;

    private static final String TAG = "VideoPlayer";

    private IjkVideoView mPlayerView;

    private static final int GET_BANDWIDTH = 21;//获取网速
    private AudioManager mAudioManager;
    private int mMaxVolume;

    //网速获取Timer
    private TimerTask mBandwidthTask;
    /**
     * Created with the component; startGetBandwidth only replaces it when null, and
     * onActivityDestroy cancels it without nulling it.
     */
    private Timer mBandwidthTimer = new Timer();
    /**
     * Key and lesson id from the last initPlayer or initAndPlay, reused by toggleVideoResolution
     * to rebuild the code for a new URL.
     */
    private String encryptionKey;
    private String lessonId;
    /**
     * Read by the timer task on the timer thread and nulled in onActivityDestroy, which stops
     * further bandwidth events.
     */
    private BandwidthHandler bandwidthHandler;

    public TeslaPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected IjkVideoView initComponentHostView(Context context) {
        this.mContext = context;
        mPlayerView = new IjkVideoView(context);
        View view = LayoutInflater.from(context).inflate(R.layout.plugin_video, null);
        mPlayerView.addView(view);
        // The handler must exist before startGetBandwidth, because the task first runs with no
        // delay and skips sending while the handler is null.
        bandwidthHandler = new BandwidthHandler(this);

        startGetBandwidth();

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "mMaxVolume:"+mMaxVolume);

        // The local server is shared through a static field, so it is only started when no
        // instance is running.
        if(M3u8Server.server == null){
            M3u8Server.execute();
        }

        return mPlayerView;
    }

    @JSMethod
    public void initPlayer(String url, String encryptionKey, String lessonId){
        Log.d(TAG, "initPlayer");
        this.encryptionKey = encryptionKey;
        this.lessonId = lessonId;
        Algorithm algorithm = new Algorithm();
        String encryParam = algorithm.mainEntranceEncrypt(encryptionKey, lessonId, EncryConfig.OPTION.DECODE);
        String code = CryptoUtils.encrypt(encryParam);


        // The previous stream is released before the view is given the new URI.
        releasePlayer();

        Uri uri = Uri.parse(url+"?code="+code);

        preparePlayer(uri);
    }

    @JSMethod
    public void releasePlayer(){
        if(mPlayerView != null){
            mPlayerView.release(true);
        }
    }

    /**
     * Sets the URI and replaces the state listener, so each prepare leaves exactly one listener
     * firing events.
     */
    private void preparePlayer(Uri uri) {
        if(mPlayerView != null){
            mPlayerView.setVideoURI(uri);
            mPlayerView.setPlayerStateChangedListener(new IjkVideoView.PlayerStateChangedListener() {
                @Override
                public void onPlayerStateChanged(int type) {
                    // Only 0, 1, 2 and 4 get a named log line; any other type, including 3, is
                    // logged as unknown but is still forwarded below.
                    switch(type){
                        case 0:
                            Log.d(TAG, "===========空闲========");
                            break;
                        case 1:
                            Log.d(TAG, "===========准备完成========");
                            break;
                        case 2:
                            Log.d(TAG, "===========缓冲中========");
                            break;
                        case 4:
                            Log.d(TAG, "===========结束========");
                            break;
                        default:
                            Log.d(TAG, "===========未知========");
                            break;
                    }
                    // Script receives the event with payload {detail: {playbackState: type}}.
                    Map<String,Object> detailParams = new HashMap<>();
                    Map<String,Object> params = new HashMap<>();
                    params.put("playbackState",type);
                    detailParams.put("detail", params);
                    fireEvent("onPlayerStateChanged", detailParams);
                }
            });
        }
    }

    /**
     * 开启定时器获取网速
     */
    private void startGetBandwidth() {
        mBandwidthTask = new TimerTask() {
            @Override
            public void run() {
                // Read once: onActivityDestroy nulls the field on the main thread.
                BandwidthHandler handler = bandwidthHandler;
                // No message is sent while the reported speed is null or empty, so no event
                // reaches script until the player reports a speed.
                if (handler != null && mPlayerView != null && !TextUtils.isEmpty(mPlayerView.getTcpSpeed())) {
                    Message message = new Message();
                    message.what = GET_BANDWIDTH;
                    Bundle bundle = new Bundle();
                    bundle.putString("bandwidth", mPlayerView.getTcpSpeed() + "KB/s");
                    message.setData(bundle);
                    // Sending through the handler moves the event off the timer thread onto the
                    // handler's looper before fireEvent runs.
                    handler.sendMessage(message);
                }
            }
        };
        if (mBandwidthTimer == null) {
            mBandwidthTimer = new Timer();
        }
        // A delay of 0 and a period of 500 ms give a first sample at once and then about two per
        // second, e.g. a speed of "120" arrives as "120KB/s".
        mBandwidthTimer.schedule(mBandwidthTask, 0, 500);
    }

    @JSMethod
    public void initAndPlay(String url, String encryptionKey, String lessonId){
        Log.d(TAG, "initAndPlay");
        this.encryptionKey = encryptionKey;
        this.lessonId = lessonId;
        Algorithm algorithm = new Algorithm();
        String encryParam = algorithm.mainEntranceEncrypt(encryptionKey, lessonId, EncryConfig.OPTION.DECODE);
        String code = CryptoUtils.encrypt(encryParam);

        releasePlayer();

        Uri uri = Uri.parse(url+"?code="+code);

        preparePlayer(uri);

        mPlayerView.start();
    }

    @JSMethod
    public void startPlay(){
        Log.d(TAG, "startPlay");
        if(mPlayerView != null){
            mPlayerView.start();
        }
    }

    @JSMethod
    public void stopPlay(){
        if(mPlayerView != null){
            mPlayerView.pause();
        }
    }

    /**
     * Switches to another URL at the current position, keeping the key and lesson id from the last
     * initPlayer or initAndPlay; playLocalFile does not update them.
     */
    @JSMethod
    public void toggleVideoResolution(String url){
        if(mPlayerView != null){
            int currentPlayPos = mPlayerView.getCurrentPosition();
            Log.d(TAG, "toggleVideoResolution---currentPlayPos:"+currentPlayPos);
            Algorithm algorithm = new Algorithm();
            String encryParam = algorithm.mainEntranceEncrypt(encryptionKey, lessonId, EncryConfig.OPTION.DECODE);
            String code = CryptoUtils.encrypt(encryParam);
            releasePlayer();

            Uri uri = Uri.parse(url+"?code="+code);

            preparePlayer(uri);

            // The position saved before release is reapplied to the newly prepared stream, then
            // playback resumes.
            mPlayerView.seekTo(currentPlayPos);
            mPlayerView.start();
        }
    }

    @JSMethod
    public void isPlaying(JSCallback callback){
        // Reports false when there is no view.
        boolean isPlaying = false;
        if(mPlayerView != null){
            isPlaying = mPlayerView.isPlaying();
        }
        Log.d(TAG, "isPlaying:"+isPlaying);
        if(callback != null){
            JSONObject data = new JSONObject();
            data.put("isPlaying", isPlaying);
            callback.invoke(data);
        }
    }

    /**
     * 显示网速
     * @param bandwidth
     */
    private void showBandwidth(String bandwidth) {

        Map<String,Object> detailParams = new HashMap<>();
        Map<String,Object> params = new HashMap<>();
        params.put("bandwidth",bandwidth);
        detailParams.put("detail", params);
        fireEvent("onBandwidth", detailParams);
    }

    @JSMethod
    public void getCurrentPosition(JSCallback callback) {
        // With no view the callback is never invoked, so script gets no reply at all; getDuration
        // behaves the same way.
        if(mPlayerView != null && callback != null){
            JSONObject data = new JSONObject();
            data.put("currentPosition", mPlayerView.getCurrentPosition());
            callback.invoke(data);
        }
    }

    @JSMethod
    public void getDuration(JSCallback callback) {
        if(mPlayerView != null && callback != null){
            JSONObject data = new JSONObject();
            data.put("duration", mPlayerView.getDuration());
            callback.invoke(data);
        }
    }

    @JSMethod
    public void getCurrentVolume(JSCallback callback){
        if(callback != null){
            JSONObject data = new JSONObject();
            // Reads the live music stream volume, which can differ from the last value given to
            // setVolume if the user changed it.
            data.put("volume", mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            callback.invoke(data);
        }
    }

    @JSMethod
    public void getMaxVolume(JSCallback callback){
        if(callback != null){
            JSONObject data = new JSONObject();
            data.put("volume", mMaxVolume);
            callback.invoke(data);
        }
    }

    @JSMethod
    public void setVolume(int volume){
        // Negative values are ignored and values above the maximum are clamped, e.g. with a
        // maximum of 15 a request of 20 sets 15; flags 0 shows no system volume UI.
        if(volume >= 0){
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volume > mMaxVolume) ? mMaxVolume : volume, 0);
        }
    }

    @JSMethod
    public void setPlaybackSpeed(String speedStr){
        // A string that is not a number throws NumberFormatException before the view is checked.
        float speed = Float.parseFloat(speedStr);
        if(mPlayerView != null){
            mPlayerView.setSpeed(speed);
        }
    }

    @JSMethod
    public void getPlaybackSpeed(JSCallback callback){
        // As with getCurrentPosition, no reply is sent when there is no view.
        if(mPlayerView != null){
            float speed = mPlayerView.getSpeed();
            if(callback != null){
                JSONObject data = new JSONObject();
                data.put("speed", speed);
                callback.invoke(data);
            }
        }
    }

    @JSMethod
    public void seekToPostion(int position){
        if(mPlayerView != null){
            mPlayerView.seekTo(position);
        }
    }

    @JSMethod
    public void playLocalFile(String url, String encryptionKey, String lessonId){

        Algorithm algorithm = new Algorithm();
        String encryParam = algorithm.mainEntranceEncrypt(encryptionKey, lessonId, EncryConfig.OPTION.DECODE);
        String code = CryptoUtils.encrypt(encryParam);

        Uri uri = Uri.parse(url);
        String playUrl = uri.toString();
        playUrl += "?code="+code;

        String redirectUrl = String.format("http://127.0.0.1:%d/%s", 8081, playUrl);
        if(M3u8Server.server == null){
            M3u8Server.execute();
        }
        releasePlayer();
        preparePlayer(Uri.parse(redirectUrl));
        mPlayerView.start();
    }

    @JSMethod
    public void onOrientationChange(int orientation){
        Log.d(TAG, "onOrientationChange-----orientation:"+orientation);
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            if ( this.mContext instanceof Activity) {
                ((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ((Activity)this.mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            if ( this.mContext instanceof Activity) {
                ((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                ((Activity)this.mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @JSMethod
    public void setBrightness(float brightness){
        if ( this.mContext instanceof Activity) {
            Window window = ((Activity) this.mContext).getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = brightness;
            window.setAttributes(lp);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        //销毁player对象
        releasePlayer();
        //销毁bandwidth计时器
        if (mBandwidthTimer != null) {
            mBandwidthTimer.cancel();
        }
        //销毁网速handler
        if (bandwidthHandler != null) {
            bandwidthHandler.removeCallbacksAndMessages(null);
            // Nulling the field makes a timer task that is already running skip its send.
            bandwidthHandler = null;
        }
        M3u8Server.finish();
        if ( this.mContext instanceof Activity) {
            ((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity)this.mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void destroy() {
        // A component removed from the page while the activity stays is torn down the same way.
        onActivityDestroy();
        // Runs the full teardown first, so a component removed while the activity stays alive
        // still releases the player, the timer and the server.
        super.destroy();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public boolean onActivityBack() {
        // Returns false, so the back press is not consumed here.
        return false;
    }

    @JSMethod
    public void togglePlay(){
        if(mPlayerView != null && mPlayerView.isPlaying()){
            stopPlay();
        }else{
            startPlay();
        }
    }

    /**
     * 处理播放网速
     */
    private static class BandwidthHandler extends Handler {

        private final WeakReference<TeslaPlayer> mOuter;
        public BandwidthHandler(TeslaPlayer outer) {
            mOuter = new WeakReference<TeslaPlayer>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == GET_BANDWIDTH) {
                Bundle bundle = msg.getData();
                String bandwidth = bundle.getString("bandwidth");
                // Delivered on the handler's thread, so fireEvent for bandwidth runs there rather
                // than on the timer thread.
                mOuter.get().showBandwidth(bandwidth);
            }
        }
    }


}
