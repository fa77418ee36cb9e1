package com.torrodex.cto51_aliplayer.baselibrary.view.quality;

import android.content.Context;

import com.torrodex.cto51_aliplayer.baseutils.util.PlayerTextFormatter;

/**
 * A definition as the player menus show it: the VOD code ("FD", "SD", "HD", ...) with its name.
 */
public class QualityItem {

    private final String mName;

    private QualityItem(String name) {
        mName = name;
    }

    /**
     * A VOD definition is named through PlayerTextFormatter; an MTS definition (mts true) has no
     * VOD code, so it is shown as given.
     */
    public static QualityItem getItem(Context context, String quality, boolean mts) {
        String name = mts ? quality : PlayerTextFormatter.formatQuality(quality);
        return new QualityItem(name);
    }

    public String getName() {
        return mName;
    }
}
