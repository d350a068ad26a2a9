// Stand-in for react-native-zip-archive's RNZipArchivePackage: a React Native package that adds nothing (no native modules or views).
package com.rnziparchive;

public class RNZipArchivePackage implements com.facebook.react.ReactPackage {}
