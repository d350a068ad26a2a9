// Stand-in for @react-native-picker/picker's RNCPickerPackage: a React Native package that adds nothing (no native modules or views).
package com.reactnativecommunity.picker;

public class RNCPickerPackage implements com.facebook.react.ReactPackage {}
