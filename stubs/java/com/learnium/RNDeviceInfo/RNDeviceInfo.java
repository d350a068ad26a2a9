// Stand-in for react-native-device-info's RNDeviceInfo: a React Native package that adds nothing (no native modules or views).
package com.learnium.RNDeviceInfo;

public class RNDeviceInfo implements com.facebook.react.ReactPackage {}
