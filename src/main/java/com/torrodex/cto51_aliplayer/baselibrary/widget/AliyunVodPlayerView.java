package com.torrodex.cto51_aliplayer.baselibrary.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A player view over an AliyunRenderView, with the activity-style calls PlayerModule makes.
 */
public class AliyunVodPlayerView extends FrameLayout {

    private final AliyunRenderView mAliyunRenderView;

    public AliyunVodPlayerView(Context context) {
        super(context);
        mAliyunRenderView = new AliyunRenderView(context);
        addView(mAliyunRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The length of what is playing in ms, 0 while nothing is prepared. */
    public int getDuration() {
        return (int) mAliyunRenderView.getDuration();
    }

    public void start() {
        mAliyunRenderView.start();
    }

    public void onStop() {
        mAliyunRenderView.pause();
    }

    public void onDestroy() {
        mAliyunRenderView.release();
    }
}
