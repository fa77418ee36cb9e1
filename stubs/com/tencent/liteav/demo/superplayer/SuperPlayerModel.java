// Stand-in for the Tencent super player's source model (the SDK and its VOD service can't be had
// here): the fields that the project sets.
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerModel {
    public static final int PLAY_ACTION_AUTO_PLAY = 0;
    public static final int PLAY_ACTION_MANUAL_PLAY = 1;

    public int appId;
    public String url = "";
    public String title = "";
    public SuperPlayerVideoId videoId;
    public boolean isPlayCache;
    public int playAction = PLAY_ACTION_AUTO_PLAY;
}
