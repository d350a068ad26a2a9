// Stand-in for React Native's ReadableMap: a map that crosses the bridge.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    /** Nested maps and arrays come as HashMap and ArrayList. */
    HashMap<String, Object> toHashMap();
}
