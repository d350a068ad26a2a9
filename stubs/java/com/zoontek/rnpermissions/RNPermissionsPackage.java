// Stand-in for react-native-permissions's RNPermissionsPackage: a React Native package that adds nothing (no native modules or views).
package com.zoontek.rnpermissions;

public class RNPermissionsPackage implements com.facebook.react.ReactPackage {}
