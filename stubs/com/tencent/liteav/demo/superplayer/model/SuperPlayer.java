// Stand-in for the Tencent super player's interface (the SDK can't be had here): the calls the
// project makes on it. Positions and durations are in seconds.
package com.tencent.liteav.demo.superplayer.model;

import com.tencent.liteav.demo.superplayer.SuperPlayerModel;

public interface SuperPlayer {
    void play(SuperPlayerModel model);

    void stop();

    void pause();

    void pauseVod();

    void resume();

    void seek(int position);

    void setRate(float rate);

    float getRate();

    float getVodDuration();

    void setVideoQuality(String name);

    void setObserver(SuperPlayerObserver observer);
}
