// Stand-in for React Native's Callback: a function that native code calls back with arguments.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
