// Stand-in for @react-native-community/datetimepicker's RNDateTimePickerPackage: a React Native package that adds nothing (no native modules or views).
package com.reactcommunity.rndatetimepicker;

public class RNDateTimePickerPackage implements com.facebook.react.ReactPackage {}
