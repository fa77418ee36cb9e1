// Stand-in for the Weex SDK's engine (the uni-app/Weex host is not available here): it keeps the
// components registered by name so that the host can look a name up and create the class.
package com.taobao.weex;

import com.taobao.weex.common.WXException;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    private static final Map<String, Class<? extends WXComponent>> COMPONENTS = new HashMap<>();

    public static synchronized boolean registerComponent(String type, Class<? extends WXComponent> clazz)
            throws WXException {
        if (type == null || type.isEmpty() || clazz == null) {
            throw new WXException("Invalid component: " + type);
        }
        COMPONENTS.put(type, clazz);
        return true;
    }

    public static synchronized Class<? extends WXComponent> getComponent(String type) {
        return COMPONENTS.get(type);
    }
}
