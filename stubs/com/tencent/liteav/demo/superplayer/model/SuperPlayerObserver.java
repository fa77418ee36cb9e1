// Stand-in for the Tencent super player's observer (the SDK can't be had here): the callbacks the
// player makes on the main thread as playback loads, prepares, begins, moves on, pauses, seeks,
// stops and fails. Positions and durations are in seconds.
package com.tencent.liteav.demo.superplayer.model;

import com.tencent.liteav.demo.superplayer.model.entity.VideoQuality;
import com.tencent.rtmp.TXTrackInfo;

import java.util.List;

public abstract class SuperPlayerObserver {

    public void onRcvSubTitleTrackInformation(List<TXTrackInfo> subTitleTrackInfo) {
    }

    public void onPlayPrepare() {
    }

    public void onPlayBegin(String playUrl) {
    }

    public void onPlayProgress(long current, long duration, long playable) {
    }

    public void onPlayPause() {
    }

    public void onPlayStop() {
    }

    public void onPlayLoading() {
    }

    public void onPlayError() {
    }

    public void onError(int errorCode, String errorMsg) {
    }

    public void onSeek(int position) {
    }

    public void onSeekComplete() {
    }

    public void onVideoQualityListChange(List<VideoQuality> videoQualityList, VideoQuality defaultVideoQuality) {
    }
}
