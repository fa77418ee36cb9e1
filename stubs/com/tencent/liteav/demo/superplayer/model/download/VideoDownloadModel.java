// Stand-in for the Tencent super player's download request (the SDK can't be had here).
package com.tencent.liteav.demo.superplayer.model.download;

import com.tencent.liteav.demo.superplayer.SuperPlayerModel;

public class VideoDownloadModel {
    private int qualityId;
    private SuperPlayerModel playerModel;
    private String userName;

    public void setQualityId(int qualityId) {
        this.qualityId = qualityId;
    }

    public void setPlayerModel(SuperPlayerModel playerModel) {
        this.playerModel = playerModel;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    int getQualityId() {
        return qualityId;
    }

    SuperPlayerModel getPlayerModel() {
        return playerModel;
    }

    String getUserName() {
        return userName;
    }
}
