// Stand-in for react-native-webview's RNCWebViewPackage: a React Native package that adds nothing (no native modules or views).
package com.reactnativecommunity.webview;

public class RNCWebViewPackage implements com.facebook.react.ReactPackage {}
