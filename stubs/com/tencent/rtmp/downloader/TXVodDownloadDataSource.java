// Stand-in for the Tencent VOD SDK's download source (the SDK and its VOD cloud can't be had here).
package com.tencent.rtmp.downloader;

public class TXVodDownloadDataSource {
    private final int appId;
    private final String fileId;
    private final String pSign;
    private final int quality;

    public TXVodDownloadDataSource(int appId, String fileId, String pSign, int quality) {
        this.appId = appId;
        this.fileId = fileId;
        this.pSign = pSign;
        this.quality = quality;
    }

    public int getAppId() {
        return appId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getPSign() {
        return pSign;
    }

    public int getQuality() {
        return quality;
    }
}
