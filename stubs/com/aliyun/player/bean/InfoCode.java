// Stand-in for the Aliyun player SDK's info codes (the SDK can't be had here).
package com.aliyun.player.bean;

public enum InfoCode {
    CurrentPosition
}
