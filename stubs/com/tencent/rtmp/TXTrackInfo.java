// Stand-in for the Tencent player SDK's track description (the SDK can't be had here): the type of
// the subtitle track list the super player observer receives; the stand-in player reports none.
package com.tencent.rtmp;

public class TXTrackInfo {
}
