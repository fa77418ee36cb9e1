// Stand-in for the Tencent super player's download listener (the SDK can't be had here). Events:
// 1 started, 2 progress, 3 stopped, 4 finished; the same numbers are the record's download state.
package com.tencent.liteav.demo.superplayer.model.download;

import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

public interface VideoDownloadListener {

    void onDownloadError(TXVodDownloadMediaInfo info, int errorCode, String extraMsg);

    void onDownloadEvent(int event, TXVodDownloadMediaInfo info);
}
