// Stand-in for react-native-fs's RNFSPackage: a React Native package that adds nothing (no native modules or views).
package com.rnfs;

public class RNFSPackage implements com.facebook.react.ReactPackage {}
