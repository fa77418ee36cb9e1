/*
 * Holds a reply made of an integer error code, a message and a list of entries, each pairing a
 * file id and a video id with a play authorization and a region. Both levels implement
 * Serializable and expose plain getters and setters, so the whole tree can be written and restored
 * as one object.
 */
package com.evvifen.download.bean;

import java.io.Serializable;
import java.util.List;

public class AuthRespBean implements Serializable {

    private int errCode;
    private String message;
    /**
     * Stays null until setData is called, so callers that iterate it should check for null first.
     */
    private List<dataBean> data;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<dataBean> getData() {
        return data;
    }

    public void setData(List<dataBean> data) {
        this.data = data;
    }

    /**
     * Static, so it holds no reference to an outer AuthRespBean and serializes on its own; each of
     * its four fields has both a getter and a setter.
     */
    public static class dataBean implements Serializable {

        private String fileId;
        private String videoId;
        private String playAuth;
        private String region;

        public String getFileId() {
            return fileId;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getPlayAuth() {
            return playAuth;
        }

        public String getRegion() {
            return region;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public void setVideoId(String videoId) {
            this.videoId = videoId;
        }

        public void setPlayAuth(String playAuth) {
            this.playAuth = playAuth;
        }

        public void setRegion(String region) {
            this.region = region;
        }
    }
}
