// Stand-in for @sentry/react-native's RNSentryPackage: a React Native package that adds nothing (no native modules or views).
package io.sentry.react;

public class RNSentryPackage implements com.facebook.react.ReactPackage {}
