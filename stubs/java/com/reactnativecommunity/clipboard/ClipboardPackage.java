// Stand-in for @react-native-clipboard/clipboard's ClipboardPackage: a React Native package that adds nothing (no native modules or views).
package com.reactnativecommunity.clipboard;

public class ClipboardPackage implements com.facebook.react.ReactPackage {}
