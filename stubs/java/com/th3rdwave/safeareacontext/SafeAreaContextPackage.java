// Stand-in for react-native-safe-area-context's SafeAreaContextPackage: a React Native package that adds nothing (no native modules or views).
package com.th3rdwave.safeareacontext;

public class SafeAreaContextPackage implements com.facebook.react.ReactPackage {}
