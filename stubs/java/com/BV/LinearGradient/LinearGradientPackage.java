// Stand-in for react-native-linear-gradient's LinearGradientPackage: a React Native package that adds nothing (no native modules or views).
package com.BV.LinearGradient;

public class LinearGradientPackage implements com.facebook.react.ReactPackage {}
