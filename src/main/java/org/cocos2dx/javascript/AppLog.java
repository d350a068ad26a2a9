package org.cocos2dx.javascript;

import android.util.Log;

/**
 * The game's log helper.
 */
public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
