// Stand-in for React Native's AppRegistry JS module: how a root view starts the JS application.
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface AppRegistry extends JavaScriptModule {
    /** appParameters holds "initialProps", the root view's initial properties. */
    void runApplication(String appKey, WritableMap appParameters);
}
