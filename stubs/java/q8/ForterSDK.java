package q8;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Forter fraud-prevention SDK: sends nothing, logs each call under the tag
 * "ForterSDK" so a test or a run can see what the payment SDK handed it.
 */
public final class ForterSDK {
    public static final String TAG = "ForterSDK";

    private ForterSDK() {}

    public static void start(Application application, String siteId, String mobileUid) {
        Log.i(TAG, "start siteId=" + siteId + " mobileUid=" + mobileUid);
    }

    public static void setAccountId(ForterAccountIdCallback type, String accountId) {
        Log.i(TAG, "accountId " + type + "=" + accountId);
    }

    public static void setLocation(double latitude, double longitude, double altitude) {
        Log.i(TAG, "location " + latitude + "," + longitude + "," + altitude);
    }

    public static void onAppActive(Application application) {
        Log.i(TAG, "active");
    }

    public static void trackAction(TrackingAction action, String summary) {
        Log.i(TAG, "track " + action + (summary != null ? " " + summary : ""));
    }
}
