// Stand-in for the Aliyun SDK's private service (the SDK can't be had here): it keeps the key file's path.
package com.aliyun.private_service;

import android.content.Context;

public class PrivateService {

    private static String sKeyFilePath;

    public static void initService(Context context, String keyFilePath) {
        sKeyFilePath = keyFilePath;
    }
}
