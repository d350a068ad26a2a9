// Stand-in for react-native-image-crop-picker's PickerPackage: a React Native package that adds nothing (no native modules or views).
package com.reactnative.ivpusic.imagepicker;

public class PickerPackage implements com.facebook.react.ReactPackage {}
