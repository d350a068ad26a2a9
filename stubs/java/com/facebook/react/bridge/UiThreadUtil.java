// Stand-in for React Native's UiThreadUtil: runs work on the UI thread.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    /** Always posted to the main looper, even from the UI thread. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
