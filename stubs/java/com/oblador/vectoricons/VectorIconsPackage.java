// Stand-in for react-native-vector-icons's VectorIconsPackage: a React Native package that adds nothing (no native modules or views).
package com.oblador.vectoricons;

public class VectorIconsPackage implements com.facebook.react.ReactPackage {}
