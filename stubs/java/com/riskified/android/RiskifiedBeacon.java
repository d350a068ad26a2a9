package com.riskified.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Riskified fraud beacon: sends nothing, logs each call under the tag
 * "RiskifiedBeacon" so a test or a run can see what the payment SDK handed it.
 */
public final class RiskifiedBeacon {
    public static final String TAG = "RiskifiedBeacon";

    private RiskifiedBeacon() {}

    public static void startBeacon(Context context, String shopDomain, String sessionToken, boolean debug) {
        Log.i(TAG, "start shop=" + shopDomain + " token=" + sessionToken + " debug=" + debug);
    }

    public static void updateSessionToken(String sessionToken) {
        Log.i(TAG, "token " + sessionToken);
    }

    public static void logRequest(String request) {
        Log.i(TAG, "logRequest " + request);
    }
}
