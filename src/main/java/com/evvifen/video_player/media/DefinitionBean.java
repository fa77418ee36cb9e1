/*
 * Holds a definition's name and seckey.
 */
package com.evvifen.video_player.media;

/**
 * 清晰度（video.dispatch 的一项）
 */
public class DefinitionBean {
    private String name;
    private String seckey;

    public String getName() {
        return name;
    }

    public String getSeckey() {
        return seckey;
    }
}
