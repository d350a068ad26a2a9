/*
 * Connects the JS layer to the payment manager in both directions. Static entry points called by
 * the engine configure and start the manager, request orders, open and dismiss the cashier, and
 * forward device, risk and tracking settings. The singleton instance is registered as the
 * manager's delegate. Its callbacks build {cmd, data} or {cmd, error} JSON on the GL thread and
 * pass it to the native callBack, the only path back to JS. Errors funnel through throwToJS as cmd
 * "throwError". Cocos2dxActivity._skipPause is set before the cashier opens and cleared when it
 * disappears, and the growth bridge shares that flag.
 */
package org.cocos2dx.javascript;

import android.location.Location;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import co.aviagames.bingo.R;

import com.ralrano.rn.payment.api.AviaPaymentExtensionConfigKt;
import com.ralrano.rn.payment.api.AviaPaymentExtensionForterKt;
import com.ralrano.rn.payment.api.AviaPaymentExtensionRiskFiedKt;
import com.ralrano.rn.payment.api.AviaPaymentManager;
import com.ralrano.rn.payment.api.AviaPaymentTheme;
import com.ralrano.rn.payment.api.enums.AviaPaymentEnvironment;
import com.ralrano.rn.payment.api.enums.AviaPaymentLogMode;
import com.ralrano.rn.payment.api.model.AviaException;
import com.ralrano.rn.payment.api.model.AviaPaymentConfig;
import com.ralrano.rn.payment.api.model.AviaPaymentInfo;
import com.ralrano.rn.payment.api.model.AviaPaymentMainProduct;
import com.ralrano.rn.payment.api.model.AviaPaymentProtocol;
import com.ralrano.rn.payment.api.model.AviaPaymentRequest;
import com.ralrano.rn.payment.cache.PaymentRnCacheViewManager;
import com.ralrano.rn.payment.utils.GsonUtil;
import com.facebook.react.ReactRootView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import java.util.Locale;

import q8.a_2;
import q8.d_2;

public class AviaPaymentProtocolJSB implements AviaPaymentProtocol
{

    private  static final String TAG = "AviaPaymentProtocolJSB";
    /**
     * Becomes true only once a preload has actually been posted; if the activity or its frame
     * layout is missing, a later start tries again.
     */
    static boolean isPreloadQueued = false;
    /**
     * Created lazily by getInstance; start registers it as the delegate, so the callbacks below
     * can use it directly.
     */
    static AviaPaymentProtocolJSB _instance;

    /**
     * Implemented in native engine code; every message for JS, including errors, passes through
     * this one method.
     */
    private native void callBack(String json);

    public static void setTheme(String currentTheme) {
        try {
            // The name is upper-cased with Locale.ROOT before valueOf, so "dark" becomes "DARK"
            // regardless of device locale. An unknown name throws, and the exception message is
            // sent to JS.
            AviaPaymentExtensionConfigKt.setTheme(AviaPaymentManager.INSTANCE,
                    AviaPaymentTheme.valueOf(currentTheme.toUpperCase(Locale.ROOT)));
        } catch (Exception e) {
            getInstance().throwToJS(e.getMessage());
        }
    }

    // 获取支付模块版本
    public static String getVersion() {
        return AviaPaymentManager.INSTANCE.getVersion();
    }

    public static String getBundleVersion() {
        return AviaPaymentManager.INSTANCE.getBundleVersion();
    }

    // 支付模块初始化
    static void start(String config) {
        AppLog.d(TAG, "启动,config 为:" + maskConfig(config));
        try {
            JSONObject configJson = new JSONObject(config);

            // Missing keys become "" instead of throwing; the empty strings then take the default
            // branches of the mode mappings.
            String appID = configJson.has("appID") ? configJson.getString("appID") : "";
            String userToken = configJson.has("userToken") ? configJson.getString("userToken") : "";
            String paymentMode = configJson.has("paymentMode") ? configJson.getString("paymentMode") : "";
            String logMode = configJson.has("logMode") ? configJson.getString("logMode") : "";

            String accessKey = configJson.has("accessKey") ? configJson.getString("accessKey") : "";
            String secretKey = configJson.has("secretKey") ? configJson.getString("secretKey") : "";
            String sourceFlag = configJson.has("sourceFlag") ? configJson.getString("sourceFlag") : "";

            AviaPaymentConfig aviaPaymentConfig = new AviaPaymentConfig();
            aviaPaymentConfig.setAppID(appID);
            aviaPaymentConfig.setUserToken(userToken);
            aviaPaymentConfig.setSourceFlag(sourceFlag);
            aviaPaymentConfig.setEnvironment(getpaymentMode(paymentMode));
            aviaPaymentConfig.setLogMode(getpaymentLogMode(logMode));
            // Registers the singleton as delegate, which is how the overridden callbacks below
            // receive events.
            aviaPaymentConfig.setDelegate(AviaPaymentProtocolJSB.getInstance());
            aviaPaymentConfig.setAccessKey(accessKey);
            aviaPaymentConfig.setSecretKey(secretKey);
            AviaPaymentManager.INSTANCE.start(Cocos2dxActivity.getContext(), aviaPaymentConfig);
        } catch (Throwable e) {
            e.printStackTrace();
            getInstance().throwToJS(e.getMessage());

        }

        // The preload does not depend on whether start succeeded, and it is queued at most once
        // per process through isPreloadQueued.
        if (!isPreloadQueued) {
            AppActivity activity = AppActivity.getAppActivity();
            if (activity != null) {
                if (activity.mFrameLayout != null) {
                    // 在UI线程预加载支付RN视图
                    activity.runOnUiThread(() -> {
                        // The cache manager receives a factory run on the UI thread. The factory
                        // builds a ReactRootView themed with RnActivityTheme, adds it invisibly to
                        // the frame layout so it is attached before it is needed, and returns it
                        // for caching.
                        PaymentRnCacheViewManager.getInstance().preLoadView(activity, () -> {
                            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                                    activity,
                                    R.style.RnActivityTheme
                            );

                            ReactRootView reactRootView = new ReactRootView(contextThemeWrapper);
                            reactRootView.setVisibility(View.INVISIBLE);
                            activity.mFrameLayout.addView(reactRootView);
                            return reactRootView;

                        }, null);
                    });
                    isPreloadQueued = true;
                }
            }
        }
    }

    // 日志用配置副本，敏感字段脱敏
    private static String maskConfig(String config) {
        try {
            JSONObject masked = new JSONObject(config);
            // Credentials are masked on a separate parsed copy; unparseable config logs as
            // "<invalid>".
            for (String key : new String[]{"userToken", "accessKey", "secretKey"}) {
                if (masked.has(key)) {
                    masked.put(key, "***");
                }
            }
            return masked.toString();
        } catch (Exception e) {
            return "<invalid>";
        }
    }

    // 支付模块订单加载
    public static void requestPayment(String config) {
        try {
            JSONObject accountInfo = new JSONObject(config);
            // The parsed account JSON is forwarded as is, with the current app activity as host;
            // parse errors go to JS.
            AviaPaymentManager.INSTANCE.requestPayment(AppActivity.getAppActivity(), accountInfo);
        } catch (Exception e) {
            getInstance().throwToJS(e.getMessage());
        }
    }

    // 支付模块收银台打开
    static void presentPayment(String product, String request) {
        AppLog.d(TAG, "打开收银台,product 为:" + product);
        AppLog.d(TAG, "打开收银台,request为:" + request);

        // Set before parsing. aviaPaymentControllerDidDisAppear clears it; a cashier that fails to
        // open gets no disappear, so the catch below puts back the value it had.
        boolean skipPause = Cocos2dxActivity._skipPause;
        Cocos2dxActivity._skipPause = true;

        try {
            // 解析request
            // Request and product are both parsed with Gson before the cashier opens. Any
            // exception is reported to JS.
            AviaPaymentRequest aviaPaymentRequest = GsonUtil.Companion.fromJson(request, AviaPaymentRequest.class);
            // 解析product
            AviaPaymentMainProduct mainProduct = assembleProductMain(product);
            // Reached only when both parses succeeded; a Gson failure skips the cashier and goes
            // to the catch.
            AviaPaymentManager.INSTANCE.presentPayment(AppActivity.getAppActivity(), mainProduct, aviaPaymentRequest);

        } catch (Throwable exception) {
            Cocos2dxActivity._skipPause = skipPause;
            exception.printStackTrace();
            getInstance().throwToJS(exception.getMessage());
        }
    }

    // 支付模块异步函数回调
    private void callBackInvoke(String json) {
        AppLog.d(TAG, "回调: " + json);
        // Every callback is logged in full before it is handed to native code.
        callBack(json);
    }

    public static AviaPaymentProtocolJSB getInstance() {
        if (_instance == null) {
            _instance = new AviaPaymentProtocolJSB();
        }
        return _instance;
    }

    /**
     * Maps the JS code to an environment: "3" is prod, "1" is sandbox and "2" is staging. Anything
     * else, including the "" that start uses for a missing key, falls back to prod.
     */
    private static AviaPaymentEnvironment getpaymentMode(String paymentMode) {
        switch (paymentMode) {
            case AviaPaymentModeProduct: {
                return AviaPaymentEnvironment.AviaPaymentEnvironmentProd;
            }
            case AviaPaymentModeTest: {
                return AviaPaymentEnvironment.AviaPaymentEnvironmentSandbox;
            }
            case AviaPaymentModeStaging: {
                return AviaPaymentEnvironment.AviaPaymentEnvironmentStaging;
            }
        }
        return AviaPaymentEnvironment.AviaPaymentEnvironmentProd;
    }

    /**
     * "1" selects debug logging; "0", "" and any other value select release.
     */
    private static AviaPaymentLogMode getpaymentLogMode(String logMode) {

        switch (logMode) {
            case AviaPaymentLogModeRelease: {
                return AviaPaymentLogMode.RELEASE;
            }
            case AviaPaymentLogModeDebug: {
                return AviaPaymentLogMode.DEBUG;
            }
        }

        return AviaPaymentLogMode.RELEASE;
    }

    // 字符串产品信息解析成结构体产品信息
    private static AviaPaymentMainProduct assembleProductMain(String productJson) {
        return GsonUtil.Companion.fromJson(productJson, AviaPaymentMainProduct.class);

    }

    /**
     * Code strings that JS sends in the config; they are compile-time constants so the switch
     * statements above can use them as case labels.
     */
    private static final String AviaPaymentModeTest = "1";

    private static final String AviaPaymentModeStaging = "2";

    private static final String AviaPaymentModeProduct = "3";

    private static final String AviaPaymentLogModeDebug = "1";

    private static final String AviaPaymentLogModeRelease = "0";

    /**
     * ---------------------扩展相关功能-----------------------
     */

    public static void setUniqueDeviceID(String uniqueDeviceID) {
        AviaPaymentExtensionConfigKt.setUniqueDeviceId(AviaPaymentManager.INSTANCE, uniqueDeviceID);
    }

    public static void setDeviceID(String deviceID) {
        AviaPaymentExtensionConfigKt.setDeviceId(AviaPaymentManager.INSTANCE, deviceID);
    }

    public static void setHotVersion(String hotVersion) {
        AviaPaymentExtensionConfigKt.setHotVersion(AviaPaymentManager.INSTANCE, hotVersion);
    }

    public static void setPluginVersion(String pluginVersion) {
        AviaPaymentExtensionConfigKt.setPluginVersion(AviaPaymentManager.INSTANCE, pluginVersion);
    }

    public static void setPluginPlatform(String pluginPlatform) {
        AviaPaymentExtensionConfigKt.setPluginPlatform(AviaPaymentManager.INSTANCE, pluginPlatform);
    }

    public static void updateUserToken(String userToken) {
        AviaPaymentManager.INSTANCE.updateUserToken(userToken);
    }

    //put forter
    public static void startForter(String siteId, String sessionId) {
        // The tracker is started with the Application of the current app activity, not the
        // activity itself.
        AviaPaymentExtensionForterKt.startForter(AviaPaymentManager.INSTANCE, AppActivity.getAppActivity().getApplication(), siteId, sessionId);
    }

    public static void setForterAccountInfo(String accountID, int identifier) {
        AviaPaymentExtensionForterKt.setForterAccountID(
                AviaPaymentManager.INSTANCE, accountID, getForterAccountIdType(identifier));
    }

    public static void forterUpdateLocation(double latitude, double longitude, double altitude) {
        // Only latitude, longitude and altitude are set; the provider name "custom" is just a
        // label for the Location.
        Location location = new Location("custom");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        AviaPaymentExtensionForterKt.forterUpdateLocationLatitude(AviaPaymentManager.INSTANCE, location);
    }

    public static void forterTrack(int eventIndex) {
        // eventIndex selects by position in values() order. An out-of-range index is ignored
        // silently here, while the overload below reports it to JS; for example, with 5 constants,
        // index 5 returns.
        d_2[] events = d_2.values();
        if(eventIndex < 0 || eventIndex >= events.length) return;
        AviaPaymentExtensionForterKt.trackAction(AviaPaymentManager.INSTANCE, events[eventIndex]);
    }

    public static void forterTrack(int eventIndex, String message) {
        d_2[] events = d_2.values();
        if(eventIndex < 0 || eventIndex >= events.length) {
            getInstance().throwToJS("actionType is invalid. value is =" + eventIndex);
            return;
        }
        AviaPaymentExtensionForterKt.trackAction(AviaPaymentManager.INSTANCE, events[eventIndex], message);
    }

    /**
     * Identifiers 0 to 3 select specific account-id kinds; any other value, such as -1 or 7, falls
     * to OTHER.
     */
    private static a_2 getForterAccountIdType(int identifier) {
        a_2 accountIdType;
        switch (identifier) {
            case 0:
                accountIdType = a_2.MERCHANT_ACCOUNT_ID;
                break;
            case 1:
                accountIdType = a_2.FACEBOOK_ID;
                break;
            case 2:
                accountIdType = a_2.GOOGLE_ID;
                break;
            case 3:
                accountIdType = a_2.TWITTER_ID;
                break;
            default:
                accountIdType = a_2.OTHER;
        }
        return accountIdType;
    }

    //put-riskified
    public static void startRiskifiedBeacon(String identifier, String sessionToken) {
        // The activity and both strings are passed through unchanged, followed by a fixed false
        // flag.
        AviaPaymentExtensionRiskFiedKt.startRiskifiedBeacon(AviaPaymentManager.INSTANCE,
                AppActivity.getAppActivity(), identifier, sessionToken, false);
    }

    public static void updateRiskifiedSessionToken(String sessionToken) {
        AviaPaymentExtensionRiskFiedKt.updateRiskifiedSessionToken(
                AviaPaymentManager.INSTANCE, sessionToken);
    }

    public static void syncLogRequest(String type) {
        AviaPaymentExtensionRiskFiedKt.syncLogRequest(
                AviaPaymentManager.INSTANCE, type);
    }

    public static void dismissPayment() {
        AviaPaymentManager.INSTANCE.dismissPayment();
    }

    @Override
    public void aviaPaymentControllerDidAppear() {
        // Delegate callbacks may arrive on any thread, so each posts its JSON building and
        // callBack to the GL thread.
        AppActivity activity = AppActivity.getAppActivity();
        activity.runOnGLThread(() -> {
            try {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("cmd", "paymentManagerDidAppear");

                callBack(jsonResult.toString());
            } catch (Throwable exception) {
                _instance.throwToJS(exception.getMessage());
            }
        });
    }

    @Override
    public void aviaPaymentControllerDidDisAppear() {
        // Cleared immediately on the calling thread, before posting, ending the pause suppression
        // that presentPayment switched on.
        Cocos2dxActivity._skipPause = false;

            AppActivity activity = AppActivity.getAppActivity();
            activity.runOnGLThread(() -> {
                try {
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("cmd", "paymentManagerDidDisappear");

                    callBack(jsonResult.toString());
                } catch (Throwable exception) {
                    _instance.throwToJS(exception.getMessage());
                }
            });
    }

    @Override
    public void paymentDidClickCustomEvent(@NonNull String customEvent) {
        AppActivity activity = AppActivity.getAppActivity();
        activity.runOnGLThread(() -> {
            try {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("cmd", "paymentManagerDidClickCustomEvent");

                JSONObject dataObject = new JSONObject();
                // customEvent must itself be JSON object text; otherwise the JSONException is
                // caught and sent to JS as an error instead.
                dataObject.put("customEvent", new JSONObject(customEvent));
                jsonResult.put("data", dataObject);

                callBack(jsonResult.toString());
            } catch (Exception e) {
                _instance.throwToJS(e.getMessage());
            }
        });
    }

    @Override
    public void paymentManagerDeposit(@Nullable AviaPaymentInfo aviaPaymentInfo, @Nullable AviaPaymentMainProduct aviaPaymentMainProduct) {
        AppActivity activity = AppActivity.getAppActivity();
        activity.runOnGLThread(() -> {
            try {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("cmd", "paymentManagerDeposit");

                JSONObject dataObject = new JSONObject();

                // Null parts are omitted, so "data" can be an empty object.
                if (aviaPaymentInfo != null) {
                    dataObject.put("paymentInfo", new JSONObject(aviaPaymentInfo.toJson()));
                }
                if (aviaPaymentMainProduct != null) {
                    dataObject.put("productInfo", new JSONObject(aviaPaymentMainProduct.toJson()));
                }

                jsonResult.put("data", dataObject);
                callBack(jsonResult.toString());
            } catch (Exception e) {
                _instance.throwToJS(e.getMessage());
            }
        });
    }

    @Override
    public void paymentManagerDidComplete(@Nullable AviaPaymentInfo aviaPaymentInfo, @Nullable AviaPaymentMainProduct aviaPaymentMainProduct, @Nullable AviaException aviaException) {
        AppActivity activity = AppActivity.getAppActivity();
        activity.runOnGLThread(() -> {
            try {
                JSONObject jsonResult = new JSONObject();
                // Success and failure share the cmd "paymentManagerDidComplete"; JS tells them
                // apart by whether "data" or "error" is present.
                if (aviaException == null) {
                    jsonResult.put("cmd", "paymentManagerDidComplete");

                    JSONObject dataObject = new JSONObject();

                    if (aviaPaymentInfo != null) {
                        dataObject.put("paymentInfo", new JSONObject(aviaPaymentInfo.toJson()));
                    }
                    if (aviaPaymentMainProduct != null) {
                        dataObject.put("productInfo", new JSONObject(aviaPaymentMainProduct.toJson()));
                    }

                    jsonResult.put("data", dataObject);
                    callBack(jsonResult.toString());
                } else {
                    jsonResult.put("cmd", "paymentManagerDidComplete");

                    JSONObject errorObject = new JSONObject();
                    errorObject.put("code", aviaException.getCode());
                    errorObject.put("message", aviaException.getMessage());
                    jsonResult.put("error", errorObject);
                    callBack(jsonResult.toString());
                }
            } catch (Exception e) {
                _instance.throwToJS(e.getMessage());
            }
        });
    }

    // 插件错误输出
    public void throwToJS(String message){
        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("cmd", "throwError");

            JSONObject dataObject = new JSONObject();
            // A null message becomes "unknown". Any failure while building the error is swallowed,
            // so reporting an error never throws back into its caller.
            dataObject.put("reason", message != null ? message : "unknown");
            jsonResult.put("data", dataObject);
            callBack(jsonResult.toString());
        } catch(Exception e) {}
    }
}
