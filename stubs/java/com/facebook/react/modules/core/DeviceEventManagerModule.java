// Stand-in for React Native's DeviceEventManagerModule: here only its JS event emitter interface.
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /** The JS event emitter; whoever plays the page receives the events through ReactContext.setJSModuleImplementation. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, @Nullable Object data);
    }
}
