// Stand-in for React Native's ReactFeatureFlags: global switches; with no views drawn here, none changes anything.
package com.facebook.react.config;

public class ReactFeatureFlags {
    public static boolean enableEagerRootViewAttachment = false;
}
