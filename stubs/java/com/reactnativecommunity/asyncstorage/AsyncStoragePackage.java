// Stand-in for @react-native-async-storage/async-storage's AsyncStoragePackage: a React Native package that adds nothing (no native modules or views).
package com.reactnativecommunity.asyncstorage;

public class AsyncStoragePackage implements com.facebook.react.ReactPackage {}
