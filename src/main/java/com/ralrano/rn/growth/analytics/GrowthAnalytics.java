/*
 * Forwards tracking events to the analytics SDK. track drops events whose name or attribute is
 * null or whitespace-only. It builds properties by sanitizing the caller's params through
 * GrowthSanitizer and then writing app_id, sdk_name and sdk_version over them. The result is sent
 * tagged with AMP_FLAG, and any Throwable from the SDK call is logged and swallowed rather than
 * reaching the caller.
 */
package com.ralrano.rn.growth.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.utils.GrowthLog;
import com.ralrano.rn.growth.utils.GrowthSanitizer;
import com.aviagames.onedata.android.OneAnalyticsSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将埋点上报给 OneData 自动加入 "app_id" "sdk_name" "sdk_version" 字段。
 */
public final class GrowthAnalytics {

    private static final String TAG = "GrowthAnalytics";

    static final String SDK_NAME = "growth";

    public static final String AMP_FLAG = "amp_bps";

    private GrowthAnalytics() {
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    /** 返回经 {@link GrowthSanitizer} 清洗后的参数。 */
    @NonNull
    static JSONObject sanitized(@Nullable JSONObject params) {
        return GrowthSanitizer.sanitize(params);
    }

    /**
     * 清洗参数并附加 SDK 标识字段
     */
    @NonNull
    static JSONObject buildProperties(@Nullable JSONObject params,
                                      @Nullable String appId, @Nullable String sdkVersion) {
        JSONObject properties = sanitized(params);
        try {
            // These puts run after sanitizing, so the three keys replace any same-named keys from
            // params. A null appId or sdkVersion becomes an empty string; for example, appId null
            // yields app_id "".
            properties.put("app_id", appId == null ? "" : appId);
            properties.put("sdk_name", SDK_NAME);
            properties.put("sdk_version", sdkVersion == null ? "" : sdkVersion);
        } catch (JSONException ignore) {
            // JSONObject.put only throws on illegal values (NaN / Infinity double).
            // Strings never throw, so this is unreachable in practice.
        }
        return properties;
    }

    /**
     * 向 OneData 写入打点事件
     */
    public static void track(@Nullable String eventName, @Nullable String attribute,
                             @Nullable JSONObject params,
                             @Nullable String appId, @Nullable String sdkVersion) {
        // For example, an eventName of "  " trims to empty, so the event is dropped silently,
        // without logging.
        if (isBlank(eventName) || isBlank(attribute)) {
            return;
        }
        final JSONObject properties = buildProperties(params, appId, sdkVersion);

        try {
            OneAnalyticsSDK.sharedInstance().track(eventName, attribute, AMP_FLAG, properties, false);
        } catch (Throwable th) {
            GrowthLog.e(TAG, "track " + eventName + " failed", th);
        }
    }
}
