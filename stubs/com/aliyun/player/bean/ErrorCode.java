// Stand-in for the Aliyun player SDK's error codes (the SDK can't be had here).
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_UNKNOWN,
    ERROR_SERVER_VOD_UNKNOWN,
    ERROR_NETWORK_UNKNOWN
}
