// Stand-in for the Cocos2d-x engine's activity: shows the game's frame layout (no GL view, no
// renderer), runs GL-thread tasks on the main looper and loads the native stand-in library.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    static {
        System.loadLibrary("cocos2djs");
    }

    /** While true the engine keeps running when the activity pauses (an overlay page is up). */
    public static boolean _skipPause = false;

    private static Cocos2dxActivity sContext;

    public FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }

    public static Context getContext() {
        return sContext;
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
