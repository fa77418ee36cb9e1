// Stand-in for the Weex SDK's page instance (the uni-app/Weex host is not available here): it
// holds the Context and hands every event a component fires to the listener that the host sets.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {

    public interface OnEventListener {
        void onEvent(String ref, String type, Map<String, Object> params);
    }

    private final Context mContext;
    private OnEventListener mEventListener;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEventListener(OnEventListener listener) {
        mEventListener = listener;
    }

    public void fireEvent(String ref, String type, Map<String, Object> params) {
        if (mEventListener != null) {
            mEventListener.onEvent(ref, type, params);
        }
    }
}
