// Stand-in for React Native's NativeModule: a Java module that JS reaches by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called when the React context that holds the module is destroyed. */
    void invalidate();
}
