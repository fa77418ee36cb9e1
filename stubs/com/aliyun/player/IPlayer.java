// Stand-in for the Aliyun player SDK's player interface (the SDK's native decoder and renderer
// can't be had here): its states, seek mode, listeners and the calls a player takes.
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

public interface IPlayer {

    int idle = 0;
    int initalized = 1;
    int prepared = 2;
    int started = 3;
    int paused = 4;
    int stopped = 5;
    int completion = 6;
    int error = 7;

    /**
     * Only Accurate is offered in this stub; the SDK's SeekMode also has Inaccurate, which seeks
     * to a nearby key frame.
     */
    enum SeekMode {
        Accurate
    }

    interface OnStateChangedListener {
        void onStateChanged(int newState);
    }

    interface OnInfoListener {
        void onInfo(InfoBean infoBean);
    }

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnLoadingStatusListener {
        void onLoadingBegin();

        void onLoadingProgress(int percent, float netSpeed);

        void onLoadingEnd();
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    void setDataSource(UrlSource source);

    void setDataSource(VidAuth source);

    void prepare();

    void setAutoPlay(boolean autoPlay);

    void start();

    void pause();

    void seekTo(long position, SeekMode mode);

    void release();

    void selectTrack(int index);

    void setSpeed(float speed);

    float getSpeed();

    long getDuration();

    MediaInfo getMediaInfo();

    void setOnStateChangedListener(OnStateChangedListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnLoadingStatusListener(OnLoadingStatusListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);
}
