// Stand-in for the Tencent VOD SDK's download record (the SDK and its VOD cloud can't be had here).
// Its state, progress and play path are set by the download center as the download goes.
package com.tencent.rtmp.downloader;

public class TXVodDownloadMediaInfo {
    private final TXVodDownloadDataSource dataSource;
    private final String userName;
    private volatile int downloadState;
    private volatile float progress;
    private volatile String playPath;

    public TXVodDownloadMediaInfo(TXVodDownloadDataSource dataSource, String userName) {
        this.dataSource = dataSource;
        this.userName = userName;
    }

    public TXVodDownloadDataSource getDataSource() {
        return dataSource;
    }

    public String getUserName() {
        return userName;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * Fraction done, 0 to 1.
     */
    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public String getPlayPath() {
        return playPath;
    }

    public void setPlayPath(String playPath) {
        this.playPath = playPath;
    }
}
