// Stand-in for react-native-gesture-handler's RNGestureHandlerPackage: a React Native package that adds nothing (no native modules or views).
package com.swmansion.gesturehandler;

public class RNGestureHandlerPackage implements com.facebook.react.ReactPackage {}
