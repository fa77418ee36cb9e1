// Stand-in for the Tencent super player's video quality (the SDK can't be had here): one stream of
// a video, by its index in the quality list, its name ("LD", "HD") and the label shown for it.
package com.tencent.liteav.demo.superplayer.model.entity;

public class VideoQuality {
    public int index;
    private final String name;
    private final String showName;

    public VideoQuality(int index, String name, String showName) {
        this.index = index;
        this.name = name;
        this.showName = showName;
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        return showName;
    }
}
