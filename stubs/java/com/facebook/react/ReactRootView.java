// Stand-in for React Native's ReactRootView: the view a React application starts in; starting it
// creates the instance manager's React context and hands the initial props to the JS AppRegistry.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;

public class ReactRootView extends FrameLayout {

    public interface ReactRootViewEventListener {
        /** Called when the React context is attached to this root view. */
        void onAttachedToReactInstance(ReactRootView rootView);
    }

    @Nullable private String mJSModuleName;
    @Nullable private Bundle mAppProperties;
    @Nullable private ReactRootViewEventListener mEventListener;

    public ReactRootView(Context context) {
        super(context);
    }

    public void setEventListener(@Nullable ReactRootViewEventListener eventListener) {
        mEventListener = eventListener;
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
            @Nullable Bundle initialProperties) {
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        reactInstanceManager.attachRootView(this);
    }

    /** Called by the instance manager once its context exists. */
    void runApplication(ReactContext reactContext) {
        WritableMap appParameters = Arguments.createMap();
        appParameters.putMap("initialProps",
                Arguments.fromBundle(mAppProperties != null ? mAppProperties : new Bundle()));
        reactContext.getJSModule(AppRegistry.class).runApplication(mJSModuleName, appParameters);
        if (mEventListener != null) {
            mEventListener.onAttachedToReactInstance(this);
        }
    }

    public void unmountReactApplication() {
        // Accepted; the instance manager keeps no list of root views.
    }
}
