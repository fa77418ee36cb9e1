/*
 * A data holder for the player's configuration. The outer object carries the video to play, an
 * optional downloaded copy of it, a list of extra button codes and four flags, and the nested
 * types hold each part. Nearly every field has only a getter, so the values arrive through
 * reflective JSON parsing. VideoBean's playerType and duration are the only values that can be
 * changed after parsing, through their setters.
 */
package com.evvifen.video_player.media;

import java.util.List;

/**
 * 播放配置（updatePlayerWithConfig 的 JSON，由 Gson 解析）
 */
public class PlayerBean {
    private VideoBean video;
    /**
     * Stays null when the JSON has no videoLocalInfo object, since nothing here gives it a
     * default.
     */
    private LocalInfo videoLocalInfo;
    /**
     * Also null when the key is absent. An empty JSON array gives an empty list instead.
     */
    private List<ExtendBtnsBean> extendBtns;
    /**
     * These four flags read as false whenever their keys are missing from the JSON.
     */
    private boolean allowDownload;
    private boolean previous;
    private boolean next;
    private boolean disableUi;

    public VideoBean getVideo() {
        return video;
    }

    public LocalInfo getVideoLocalInfo() {
        return videoLocalInfo;
    }

    public List<ExtendBtnsBean> getExtendBtns() {
        return extendBtns;
    }

    public boolean isAllowDownload() {
        return allowDownload;
    }

    public boolean isPrevious() {
        return previous;
    }

    public boolean isNext() {
        return next;
    }

    public boolean isDisableUi() {
        return disableUi;
    }

    /**
     * 当前播放的视频，时间单位为秒
     */
    public static class VideoBean {
        private String id;
        private String title;
        private String type;
        private String url;
        /**
         * Kept as an opaque string and only handed back by its getter.
         */
        private String seckey;
        private String fileId;
        private String playerType;
        private String playAuth;
        private String videoId;
        private int appId;
        /**
         * The int fields read as 0 when absent, so a duration of 0 can mean either not given or
         * zero seconds.
         */
        private int htime;
        private int duration;
        private int playDuration;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getSeckey() {
            return seckey;
        }

        public String getFileId() {
            return fileId;
        }

        public String getPlayerType() {
            return playerType;
        }

        /**
         * Lets the player type be overwritten after parsing, so later reads of getPlayerType see
         * the new value rather than the parsed one.
         */
        public void setPlayerType(String playerType) {
            this.playerType = playerType;
        }

        public String getPlayAuth() {
            return playAuth;
        }

        public String getVideoId() {
            return videoId;
        }

        public int getAppId() {
            return appId;
        }

        public int getHtime() {
            return htime;
        }

        public int getDuration() {
            return duration;
        }

        /**
         * Replaces the parsed duration in place. Whoever else holds this same VideoBean sees the
         * change too.
         */
        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getPlayDuration() {
            return playDuration;
        }
    }

    /**
     * 已下载到本地的视频
     */
    public static class LocalInfo {
        /**
         * A local copy carries its own title, dispatch and player type, separate from those in
         * VideoBean.
         */
        private String localUrl;
        private String dispatch;
        private String title;
        private String playerType;

        public String getLocalUrl() {
            return localUrl;
        }

        public String getDispatch() {
            return dispatch;
        }

        public String getTitle() {
            return title;
        }

        public String getPlayerType() {
            return playerType;
        }
    }

    /**
     * 扩展按钮（definition、note 等）
     */
    public static class ExtendBtnsBean {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
