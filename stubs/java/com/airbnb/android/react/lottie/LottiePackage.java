// Stand-in for lottie-react-native's LottiePackage: a React Native package that adds nothing (no native modules or views).
package com.airbnb.android.react.lottie;

public class LottiePackage implements com.facebook.react.ReactPackage {}
