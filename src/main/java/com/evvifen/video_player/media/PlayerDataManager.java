/*
 * An eagerly created singleton that holds the current PlayerBean. getPlayerBean returns null until
 * setPlayerBean is first called, and each set replaces the previous bean.
 */
package com.evvifen.video_player.media;

/**
 * 保存当前播放配置，进程内唯一
 */
public class PlayerDataManager {
    private static final PlayerDataManager INSTANCE = new PlayerDataManager();
    private PlayerBean playerBean;

    private PlayerDataManager() {
    }

    public static PlayerDataManager getInstance() {
        return INSTANCE;
    }

    public PlayerBean getPlayerBean() {
        return playerBean;
    }

    public void setPlayerBean(PlayerBean playerBean) {
        this.playerBean = playerBean;
    }
}
