/*
 * Plays the app's start and prints what it produced, without asserting anything. It resolves the
 * package's launch intent and builds AppActivity with it. It then makes the growth SDK init and
 * payment start calls with JSON like the game's JS sends. Finally it drains the main looper and
 * prints each script logged for the JS bridge, followed by their count.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (README): Android launches the launcher activity, then the engine makes the
 * game's opening calls and prints their answers and every script that reaches the game's JS.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the intent the manifest's launcher entry resolves to, as Android would when opening
        // the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launched " + Robolectric.buildActivity(AppActivity.class, launch).setup().get());
        System.out.println("answer initAviaGrowthSDK: " + AviaGrowthBridgeJS.callNativeFunction(
                "{\"cmd\":\"initAviaGrowthSDK\",\"param\":{\"session\":1,\"appId\":\"bingo\","
                        + "\"accessKey\":\"growth-key\",\"sourceFlag\":\"Bingo\",\"deviceId\":\"device-1\","
                        + "\"enableHotUpdate\":false}}"));
        AviaPaymentProtocolJSB.start("{\"appID\":\"bingo\",\"userToken\":\"token-1\",\"paymentMode\":\"1\","
                + "\"logMode\":\"1\",\"accessKey\":\"pay-key\",\"secretKey\":\"pay-secret\",\"sourceFlag\":\"Bingo\"}");
        System.out.println("answer start: done");
        System.out.println("answer getVersion: " + AviaPaymentProtocolJSB.getVersion());
        System.out.println("answer getBundleVersion: " + AviaPaymentProtocolJSB.getBundleVersion());
        // Scripts posted to the main looper are logged only once it runs, so the loop below would
        // otherwise miss them.
        shadowOf(Looper.getMainLooper()).idle();
        int scripts = 0;
        // Each entry under this tag is one script handed to the game's JS, in the order it was
        // sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            System.out.println("to JS: " + item.msg);
            scripts++;
        }
        System.out.println("scripts to JS: " + scripts);
    }
}
