/*
 * Process-wide facade over the payment SDK: a lazily created singleton whose methods hold no state
 * of their own. Each method forwards its call to AviaPaymentManager.INSTANCE, either directly or
 * through the Kotlin extension classes for configuration, Riskified and Forter, which take that
 * manager as their first argument. Callers reach it through getInstance and then invoke the
 * forwarding methods.
 */
package com.ralrano.rn.payment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.ralrano.rn.payment.api.AviaPaymentExtensionConfigKt;
import com.ralrano.rn.payment.api.AviaPaymentExtensionForterKt;
import com.ralrano.rn.payment.api.AviaPaymentExtensionRiskFiedKt;
import com.ralrano.rn.payment.api.AviaPaymentManager;
import com.ralrano.rn.payment.api.AviaPaymentTheme;
import com.ralrano.rn.payment.api.model.AviaPaymentConfig;
import com.ralrano.rn.payment.api.model.AviaPaymentMainProduct;
import com.ralrano.rn.payment.api.model.AviaPaymentRequest;

import org.json.JSONObject;

import q8.ForterAccountIdCallback;
import q8.TrackingAction;

public class AviaPayment {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object,
     * so a thread that skips the lock cannot see a half-initialized instance.
     */
    private static volatile AviaPayment instance;

    private AviaPayment(){}

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static AviaPayment getInstance() {
        if (instance == null) {
            synchronized (AviaPayment.class) {
                if (instance == null) {
                    instance = new AviaPayment();
                }
            }
        }
        return instance;
    }

    /**
     * Any exception thrown by the manager's start passes straight through, so callers must handle
     * the checked Exception.
     */
    public void start(Context context, AviaPaymentConfig aviaPaymentConfig) throws Exception {
        AviaPaymentManager.INSTANCE.start(context, aviaPaymentConfig);
    }
 
    /**
    * 获取 bundle 版本号
    */
   public String getBundleVersion() {
    return AviaPaymentManager.INSTANCE.getBundleVersion();
   }

    /**
    * 更新当前登录的用户的 token
    */
   public void updateUserToken(String userToken) {
     // The token is handed on unchanged, and this class keeps no copy of it.
     AviaPaymentManager.INSTANCE.updateUserToken(userToken);
   }

   public void presentPayment(Activity activity, AviaPaymentMainProduct product, AviaPaymentRequest paymentRequest) {
    AviaPaymentManager.INSTANCE.presentPayment(activity, product, paymentRequest);
   }

   public void requestPayment(Context context, JSONObject accountInfo) {
    AviaPaymentManager.INSTANCE.requestPayment(context, accountInfo);
   }

   public void setTheme(AviaPaymentTheme theme){
    // Kotlin extension functions compile to static methods on the matching Kt class, with the
    // receiver as the first parameter. That is why the manager is passed explicitly here and in
    // the setters below.
    AviaPaymentExtensionConfigKt.setTheme(AviaPaymentManager.INSTANCE,theme);
   }

   public void dismissPayment() {
    AviaPaymentManager.INSTANCE.dismissPayment();
   }
   
   /**
    * 设置设备ID
    */
   public void setDeviceId(String deviceId) {
      AviaPaymentExtensionConfigKt.setDeviceId(AviaPaymentManager.INSTANCE, deviceId);
   }

    /**
     * 设置GPS信息
     */
    public void setGps(String gps) {
       AviaPaymentExtensionConfigKt.setGps(AviaPaymentManager.INSTANCE, gps);
    }
    
   public void setHotVersion(String hotVersion) {
      AviaPaymentExtensionConfigKt.setHotVersion(AviaPaymentManager.INSTANCE, hotVersion);
   }
    
    public void setPluginVersion(String pluginVersion) {
       AviaPaymentExtensionConfigKt.setPluginVersion(AviaPaymentManager.INSTANCE, pluginVersion);
    }
    
    public void setPluginPlatform(String pluginPlatform) {
       AviaPaymentExtensionConfigKt.setPluginPlatform(AviaPaymentManager.INSTANCE, pluginPlatform);
    }
    
    /**
     * 设置UniqueDeviceId
     */
    public void setUniqueDeviceId(String uniqueDeviceId) {
       AviaPaymentExtensionConfigKt.setUniqueDeviceId(AviaPaymentManager.INSTANCE, uniqueDeviceId);
    }

    /**
    * 获取版本 
    */
   public String version() {
    return AviaPaymentManager.INSTANCE.getVersion();
   }

   /**
    * 初始化riskifiedBeacon
    *
    * @param context - Android Context
    * @param shopDomain - Riskified 店铺标识
    * @param sessionToken - session token
    * @param isSandbox - 是否为沙箱环境
    */
    public void startRiskifiedBeacon(Context context, String shopDomain, String sessionToken, boolean isSandbox) {
        // All four arguments are passed on in order, after the manager.
        AviaPaymentExtensionRiskFiedKt.startRiskifiedBeacon(
            AviaPaymentManager.INSTANCE,
            context,
            shopDomain,
            sessionToken,
            isSandbox
        );
    }

    /**
     * 更新 Riskified 会话令牌
     * 
     * @param sessionToken 新的会话令牌
     */
    public void updateRiskifiedSessionToken(String sessionToken) {
        AviaPaymentExtensionRiskFiedKt.updateRiskifiedSessionToken(
            AviaPaymentManager.INSTANCE,
            sessionToken
        );
    }

    /**
     * Forwards the event name unchanged to the Riskified extension class.
     */
    public void syncLogRequest(String eventName) {
        AviaPaymentExtensionRiskFiedKt.syncLogRequest(
            AviaPaymentManager.INSTANCE,
            eventName
        );
    }

    /**
     * 初始化 Forter SDK
     * @param application - 应用程序实例
     * @param siteId - Forter 站点 ID
     * @param stage - 环境阶段
     */
    public void startForter(Application application,String siteId,String stage) {
        // Forter setup takes the Application itself rather than a plain Context, so callers must
        // supply the app instance.
        AviaPaymentExtensionForterKt.startForter(AviaPaymentManager.INSTANCE,application,siteId,stage);
    }

    /**
     * 更新 Forter 位置信息
     * @param location - 位置信息
     */
    public void forterUpdateLocationLatitude(Location location) {
        AviaPaymentExtensionForterKt.forterUpdateLocationLatitude(AviaPaymentManager.INSTANCE,location);
    }

    /**
     * 设置 Forter 账户 ID
     * @param accountId - 用户账户 ID
     * @param forterAccountIdCallback - 回调
     */
    public void setForterAccountID(String accountId,ForterAccountIdCallback forterAccountIdCallback) {
        // The callback goes to the extension as is, and this class never invokes it itself.
        AviaPaymentExtensionForterKt.setForterAccountID(AviaPaymentManager.INSTANCE,accountId,forterAccountIdCallback);
    }

    /**
     * 当应用程序返回前台时调用
     * @param application - 应用程序实例
     */
    public void setForterDidBecomeActive(Application application) {
        AviaPaymentExtensionForterKt.setForterDidBecomeActive(AviaPaymentManager.INSTANCE,application);
    }

    /**
     * 追踪用户操作
     * @param action - 跟踪操作对象
     */
    public void trackAction(TrackingAction action) {
        AviaPaymentExtensionForterKt.trackAction(AviaPaymentManager.INSTANCE,action);
    }

    /**
     * 追踪用户操作（带摘要）
     * @param action - 跟踪操作对象
     * @param summary - 操作摘要
     */
    public void trackAction(TrackingAction action, String summary) {
        // The three trackAction overloads are chosen at compile time by the static type of
        // summary. A bare null summary would be ambiguous between String and JSONObject and would
        // not compile.
        AviaPaymentExtensionForterKt.trackAction(AviaPaymentManager.INSTANCE,action,summary);
    }

    /**
     * 追踪用户操作（带摘要）
     * @param action - 跟踪操作对象
     * @param summary - 操作摘要
     */
    public void trackAction(TrackingAction action, JSONObject summary) {
        // The JSONObject summary is passed on as is, with no sanitizing step here.
        AviaPaymentExtensionForterKt.trackAction(AviaPaymentManager.INSTANCE,action,summary);
    }
}
