// Stand-in for react-native-svg's SvgPackage: a React Native package that adds nothing (no native modules or views).
package com.horcrux.svg;

public class SvgPackage implements com.facebook.react.ReactPackage {}
