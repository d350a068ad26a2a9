// Stand-in for React Native's Promise: how a native module method settles the JS promise it returns.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {
    void resolve(@Nullable Object value);

    void reject(String code, @Nullable String message);
}
