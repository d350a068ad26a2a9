// Stand-in for React Native's DefaultHardwareBackBtnHandler: the activity's back action when JS does not take it.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
