// Stand-in for the OneData analytics SDK: track logs the event, attribute, flag and properties it is given.
package com.aviagames.onedata.android;

import android.util.Log;

import org.json.JSONObject;

public class OneAnalyticsSDK {

    private static final OneAnalyticsSDK INSTANCE = new OneAnalyticsSDK();

    public static OneAnalyticsSDK sharedInstance() {
        return INSTANCE;
    }

    public void track(String event, String attribute, String flag, JSONObject properties, boolean option) {
        Log.i("OneAnalyticsSDK", "track event=" + event + " attribute=" + attribute + " flag=" + flag
                + " properties=" + properties + " option=" + option);
    }
}
