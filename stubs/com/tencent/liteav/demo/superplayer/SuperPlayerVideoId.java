// Stand-in for the Tencent super player's video id (the SDK and its VOD service can't be had here).
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerVideoId {
    public String fileId;
    public String pSign;
}
