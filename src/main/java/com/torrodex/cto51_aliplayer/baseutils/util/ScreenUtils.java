package com.torrodex.cto51_aliplayer.baseutils.util;

import android.view.View;

/**
 * Which half of a view a touch falls in; x is in the view's own coordinates.
 */
public class ScreenUtils {

    public static boolean isInLeft(View view, int x) {
        return x >= 0 && x < view.getWidth() / 2;
    }

    public static boolean isInRight(View view, int x) {
        return x >= view.getWidth() / 2 && x <= view.getWidth();
    }
}
