/*
 * Stand-in for the uni-app host SDK's callback, through which a module answers a JS call. The
 * host program brings the real one.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
