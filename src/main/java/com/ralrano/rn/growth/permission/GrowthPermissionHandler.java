/*
 * Reports whether the app may post notifications, opens the system notification settings, and
 * builds the status/granted/action JSON objects passed to JS. isNotificationEnabled combines the
 * system-wide switch with the runtime POST_NOTIFICATIONS grant, and pushStatus maps that to the
 * authorized or denied string. result then derives the granted flag from the status.
 * openNotificationSettings starts activities only through the static wrapper at the bottom, and
 * falls back to the app details page when the first start throws.
 */
package com.ralrano.rn.growth.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ralrano.rn.growth.utils.GrowthLog;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Android permission checks, system settings jump, and JS response mapping. */
public final class GrowthPermissionHandler {

  /**
   * Status strings sent to JS; result counts both authorized and unsupported as granted.
   */
  public static final String STATUS_AUTHORIZED = "authorized";
  public static final String STATUS_DENIED = "denied";
  public static final String STATUS_UNSUPPORTED = "unsupported";

  /**
   * Action strings tell JS whether a settings screen was opened along with the status.
   */
  public static final String ACTION_NONE = "none";
  public static final String ACTION_OPENED_SETTINGS = "openedSettings";

  private static final String TAG = "Permission";

  private GrowthPermissionHandler() {
  }

  /**
   * The system switch is checked first. Below API 33, or when the app targets below 33, the
   * runtime permission is not checked, so the switch alone decides. Example: API 34, target 34,
   * switch on and permission not granted gives false.
   */
  public static boolean isNotificationEnabled(@NonNull Context context) {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
      return false;
    }
    return !supportsRuntimeRequest(context) || isRuntimePermissionGranted(context);
  }

  public static boolean openNotificationSettings(@NonNull Activity activity) {
    Intent intent = new Intent();
    // API 26 and up can open the app's own notification page through the package extra; older
    // releases only have the app details screen, addressed by a package: URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    } else {
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
    }
    // Either start may throw, for example when no activity handles the intent. The catch retries
    // with the app details screen, and false is returned only when both starts throw.
    try {
      safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
      return true;
    } catch (Exception e) {
      GrowthLog.w(TAG, "open notification settings failed, fallback app details");
      try {
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null)));
        return true;
      } catch (Exception nested) {
        GrowthLog.e(TAG, "open app details failed", nested);
        return false;
      }
    }
  }

  @NonNull
  public static String pushStatus(@NonNull Context context) {
    return isNotificationEnabled(context) ? STATUS_AUTHORIZED : STATUS_DENIED;
  }

  @NonNull
  public static JSONObject result(@NonNull String status, @NonNull String action) {
    JSONObject json = new JSONObject();
    // Any JSONException is ignored, and the partly filled object is still returned.
    try {
      json.put("status", status);
      // True for authorized and unsupported; false for denied or any other string.
      json.put("granted", STATUS_AUTHORIZED.equals(status) || STATUS_UNSUPPORTED.equals(status));
      json.put("action", action);
    } catch (JSONException ignored) {
    }
    return json;
  }

  @NonNull
  public static JSONObject trackingResult() {
    // Tracking is always reported as unsupported with no action, which result turns into granted
    // true.
    return result(STATUS_UNSUPPORTED, ACTION_NONE);
  }

  private static boolean isRuntimePermissionGranted(@NonNull Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Both the device release and the app's targetSdkVersion must be at least 33 (TIRAMISU) before
   * the POST_NOTIFICATIONS grant is checked.
   */
  private static boolean supportsRuntimeRequest(@NonNull Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
  }

  /** Logs the call through SafeDK, then starts the activity unless the intent is null. */
  public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(
      Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    // A null intent returns normally without starting anything, so the caller still reports
    // success.
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }
}
