/*
 * Wraps android.util.Log so every entry uses the one TAG and starts with the caller's prefix in
 * square brackets, e.g. d("Pay", "ok") logs "[Pay] ok".
 */
package com.ralrano.rn.growth.utils;

import android.util.Log;

public class GrowthLog {

    public static final String TAG = "AviaGrowth";

    public static void d(String prefix, String msg) {
        Log.d(TAG, "[" + prefix + "] " + msg);
    }

    public static void e(String prefix, String msg) {
        Log.e(TAG, "[" + prefix + "] " + msg);
    }

    public static void i(String prefix, String msg) {
        Log.i(TAG, "[" + prefix + "] " + msg);
    }

    public static void w(String prefix, String msg) {
        Log.w(TAG, "[" + prefix + "] " + msg);
    }

    /**
     * Passes the throwable through, so Log.e adds its stack trace to the entry.
     */
    public static void e(String prefix, String msg, Throwable tr) {
        Log.e(TAG, "[" + prefix + "] " + msg, tr);
    }
}
