// Stand-in for the Aliyun player SDK's downloader factory (the SDK and its VOD cloud can't be had here).
package com.aliyun.downloader;

import android.content.Context;

public class AliDownloaderFactory {

    public static AliMediaDownloader create(Context context) {
        return new AliMediaDownloader();
    }
}
