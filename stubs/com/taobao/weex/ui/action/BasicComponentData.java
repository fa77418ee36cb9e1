// Stand-in for the Weex SDK's description of a component node: the host gives its ref, tag and
// parent, and the component's events carry the ref.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    public final String mRef;

    public BasicComponentData(String ref, String componentType, String parentRef) {
        mRef = ref;
    }
}
