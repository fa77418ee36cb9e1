// Stand-in for the Weex SDK's callback that carries a method's answer back to JS.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
