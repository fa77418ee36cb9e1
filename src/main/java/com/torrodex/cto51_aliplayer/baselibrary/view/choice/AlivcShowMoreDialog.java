package com.torrodex.cto51_aliplayer.baselibrary.view.choice;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * The dialog the player's extra panels (the chapter list) are shown in; the caller gives it its
 * content view.
 */
public class AlivcShowMoreDialog extends Dialog {

    public AlivcShowMoreDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
