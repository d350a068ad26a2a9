// Stand-in for React Native's JSExceptionHandler: what a host installs to receive JS errors.
package com.facebook.react.bridge;

public interface JSExceptionHandler {
    void handleException(Exception e);
}
