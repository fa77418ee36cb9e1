/*
 * Creates one AliPlayer per view and passes each playback call and listener setter straight
 * through to it. The view's only child is the SurfaceView that setSurfaceType adds. Expected
 * order: set listeners and a data source, then prepare, then start or pause, then release at the
 * end.
 */
package com.torrodex.cto51_aliplayer.baselibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

/**
 * The view the Aliyun player shows in: it makes the player, holds the surface the picture goes
 * to, and passes the player's calls and listeners on.
 */
public class AliyunRenderView extends FrameLayout {

    /**
     * Made once in the constructor and never replaced, so every forwarder acts on the same player
     * for the life of the view.
     */
    private final AliPlayer mAliPlayer;

    public AliyunRenderView(Context context) {
        this(context, null);
    }

    public AliyunRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The player exists before any child view or listener does. Callers attach those
        // afterwards.
        mAliPlayer = AliPlayerFactory.createAliPlayer(context);
    }

    public enum SurfaceType {
        SURFACE_VIEW
    }

    public void setSurfaceType(SurfaceType surfaceType) {
        // Clearing the children first means repeated calls leave a single SurfaceView that fills
        // the view.
        removeAllViews();
        addView(new SurfaceView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AliPlayer getAliPlayer() {
        return mAliPlayer;
    }

    /**
     * Either overload sets what prepare will open: a plain URL, or a video id with a play auth.
     */
    public void setDataSource(UrlSource urlSource) {
        mAliPlayer.setDataSource(urlSource);
    }

    public void setDataSource(VidAuth vidAuth) {
        mAliPlayer.setDataSource(vidAuth);
    }

    /**
     * Listeners set before this call receive the preparation and state events that follow.
     */
    public void prepare() {
        mAliPlayer.prepare();
    }

    public void setAutoPlay(boolean autoPlay) {
        mAliPlayer.setAutoPlay(autoPlay);
    }

    public void start() {
        mAliPlayer.start();
    }

    public void pause() {
        mAliPlayer.pause();
    }

    /**
     * The position uses the same millisecond unit as getDuration.
     */
    public void seekTo(long position, IPlayer.SeekMode seekMode) {
        mAliPlayer.seekTo(position, seekMode);
    }

    public void release() {
        mAliPlayer.release();
    }

    /**
     * index refers to a track in the list that getMediaInfo returns once the player is prepared.
     */
    public void selectTrack(int index) {
        mAliPlayer.selectTrack(index);
    }

    public void setSpeed(float speed) {
        mAliPlayer.setSpeed(speed);
    }

    /**
     * Returned as a long in ms. AliyunVodPlayerView narrows it to int.
     */
    public long getDuration() {
        return mAliPlayer.getDuration();
    }

    public MediaInfo getMediaInfo() {
        return mAliPlayer.getMediaInfo();
    }

    /**
     * Each listener setter forwards to the player, so the callbacks come from the player itself,
     * not from this view.
     */
    public void setOnStateChangedListener(IPlayer.OnStateChangedListener listener) {
        mAliPlayer.setOnStateChangedListener(listener);
    }

    public void setOnInfoListener(IPlayer.OnInfoListener listener) {
        mAliPlayer.setOnInfoListener(listener);
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        mAliPlayer.setOnPreparedListener(listener);
    }

    public void setOnLoadingStatusListener(IPlayer.OnLoadingStatusListener listener) {
        mAliPlayer.setOnLoadingStatusListener(listener);
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        mAliPlayer.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
        mAliPlayer.setOnErrorListener(listener);
    }
}
