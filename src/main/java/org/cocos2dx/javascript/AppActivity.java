package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity. It joins the JS bridges to itself and to its frame layout.
 */
public class AppActivity extends Cocos2dxActivity {

    private static AppActivity appActivity;

    public static AppActivity getAppActivity() {
        return appActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
        BridgeJS.appActivity = this;
        // The growth page preloads into the game's frame layout.
        AviaGrowthBridgeJS.init(this, mFrameLayout);
    }
}
