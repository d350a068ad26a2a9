// Stand-in for React Native's ReadableArray: an array that crosses the bridge.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    /** Nested maps and arrays come as HashMap and ArrayList. */
    ArrayList<Object> toArrayList();
}
