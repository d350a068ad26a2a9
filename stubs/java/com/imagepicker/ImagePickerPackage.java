// Stand-in for react-native-image-picker's ImagePickerPackage: a React Native package that adds nothing (no native modules or views).
package com.imagepicker;

public class ImagePickerPackage implements com.facebook.react.ReactPackage {}
