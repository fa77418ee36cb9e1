// Stand-in for the Tencent LiteAV SDK's video view (com.tencent.rtmp.ui, not on Maven Central): a
// plain FrameLayout that the player layout places, with nothing rendered into it.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
