/*
 * Exposes native methods to JS as the AviaGrowthModule module, each answering through a Promise.
 * Most getters run a ResultSupplier on the UI thread via resolveOnMain and resolve the returned
 * JSON converted to a WritableMap. Tracking-permission queries instead resolve directly on the
 * calling thread. Commands such as track and performTaskAction validate their input, post the work
 * to the UI thread and resolve true at once, without waiting for the runtime. callGrowthMessage
 * hands the message to the runtime synchronously and rejects when the runtime does not accept it.
 */
package com.ralrano.rn.growth.bridge;

import androidx.annotation.NonNull;

import com.ralrano.rn.growth.permission.GrowthPermissionHandler;
import com.ralrano.rn.growth.runtime.AviaGrowthRuntime;
import com.ralrano.rn.growth.task.GrowthTaskProvider;
import com.ralrano.rn.growth.utils.GrowthLog;
import com.ralrano.rn.growth.utils.JsonUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import org.json.JSONObject;

/**
 * React Native 侧可调用的原生桥接方法集合。
 * <p>
 * 此类的方法由 React 侧以同名函数形式暴露调用：
 * <pre>{@code NativeModules.AviaGrowthModule.getAppInfo().then(...)}</pre>
 * 参数与返回值经 {@link JsonUtil} 在 {@link ReadableMap} 与 {@link JSONObject} 间转换。
 */
public class GrowthModule extends ReactContextBaseJavaModule {

    private static final String TAG = "GrowthModule";

    public GrowthModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "AviaGrowthModule";
    }

    /** 取 {@link AviaGrowthRuntime} 单例。 */
    private static AviaGrowthRuntime runtime() {
        return AviaGrowthRuntime.getInstance();
    }

    /** 将 {@link JSONObject} 回填为 Promise 返回结果。 */
    private static void resolve(Promise promise, JSONObject result) {
        try {
            // A conversion error becomes a system_error rejection carrying the exception message,
            // so the promise is still settled when the result cannot be converted.
            promise.resolve(JsonUtil.convertJsonToWritableMap(result));
        } catch (Exception e) {
            GrowthLog.e(TAG, "resolve failed", e);
            promise.reject("system_error", e.getMessage());
        }
    }

    private interface ResultSupplier {
        JSONObject get();
    }

    /** 在 UI 线程执行 {@link ResultSupplier} 并把结果回填给 Promise。 */
    private static void resolveOnMain(Promise promise, ResultSupplier supplier) {
        // The supplier is called inside the posted task, so runtime state is read on the UI thread
        // rather than on the thread the bridge invoked the method on.
        UiThreadUtil.runOnUiThread(() -> resolve(promise, supplier.get()));
    }

    // ------------------------------------------------------------------
    // 信息与权限
    // ------------------------------------------------------------------

    /** 获取 App 基础信息。 */
    @ReactMethod
    public void getAppInfo(Promise promise) {
        resolveOnMain(promise, () -> runtime().appInfo());
    }

    /** 获取生命周期状态。 */
    @ReactMethod
    public void getLifecycleState(Promise promise) {
        resolveOnMain(promise, () -> runtime().lifecycleState());
    }

    /** 获取公共请求头。 */
    @ReactMethod
    public void getCommonHeaders(Promise promise) {
        resolveOnMain(promise, () -> runtime().commonHeaders());
    }

    /**
     * 获取推送权限状态。
     */
    @ReactMethod
    public void getPushPermission(Promise promise) {
        resolveOnMain(promise, () -> runtime().pushPermission());
    }

    /**
     * 获取跟踪权限状态。
     */
    @ReactMethod
    public void getTrackingPermission(Promise promise) {
        // This is read on the calling thread rather than posted to the UI thread, unlike the other
        // getters.
        resolve(promise, GrowthPermissionHandler.trackingResult());
    }

    /**
     * 请求推送权限。
     */
    @ReactMethod
    public void requestPushPermission(Promise promise) {
        // The promise is resolved from the callback the runtime invokes, not when this method
        // returns.
        UiThreadUtil.runOnUiThread(() ->
                runtime().requestPushPermission(result -> resolve(promise, result)));
    }

    /**
     * 请求跟踪权限，直接返回当前跟踪权限状态。
     */
    @ReactMethod
    public void requestTrackingPermission(Promise promise) {
        resolve(promise, GrowthPermissionHandler.trackingResult());
    }

    // ------------------------------------------------------------------
    // 打点 & 消息透传
    // ------------------------------------------------------------------

    /**
     * 透传 RN js 侧的打点事件。
     */
    @ReactMethod
    public void track(String eventName, String eventType, ReadableMap params, Promise promise) {
        // Both names must be non-null and non-blank. For example, " " is rejected with
        // invalid_event before params are converted.
        if (eventName == null || eventName.trim().isEmpty()
                || eventType == null || eventType.trim().isEmpty()) {
            promise.reject("invalid_event", "eventName and eventType are required");
            return;
        }
        // Params are converted before posting, so the task works on a JSONObject instead of the
        // ReadableMap. true is resolved once the task is posted, not after tracking completes.
        final JSONObject paramsJSON = JsonUtil.readableMapToJson(params);
        UiThreadUtil.runOnUiThread(() -> runtime().track(eventName, eventType, paramsJSON));
        promise.resolve(true);
    }

    /** RN -> Native 的统一消息入口。 */
    @ReactMethod
    public void callGrowthMessage(String message, Promise promise) {
        if (message == null || message.isEmpty()) {
            GrowthLog.w(TAG, "[RN\u2192SDK] callGrowthMessage rejected: message is empty");
            promise.reject("invalid_message", "message is empty");
            return;
        }
        GrowthLog.i(TAG, "[RN\u2192SDK] callGrowthMessage received, length=" + message.length());
        // Unlike the other commands, this runs on the calling thread, and a false return from the
        // runtime becomes an invalid_message rejection.
        if (!runtime().handleReactMessage(message)) {
            GrowthLog.w(TAG, "[RN\u2192SDK] callGrowthMessage rejected: invalid envelope");
            promise.reject("invalid_message", "Invalid AviaGrowth message");
            return;
        }
        GrowthLog.i(TAG, "[RN\u2192SDK] callGrowthMessage accepted");
        promise.resolve(true);
    }

    // ------------------------------------------------------------------
    // 任务操作
    // ------------------------------------------------------------------

    /**
     * 由 RN 侧驱动执行指定任务动作。
     * SDK 仅识别已知任务类型。
     */
    @ReactMethod
    public void performTaskAction(String action, Promise promise) {
        // Actions that GrowthTaskProvider.isTask does not recognize are rejected, with the action
        // named in the message. Accepted actions resolve true before the action runs.
        if (!GrowthTaskProvider.isTask(action)) {
            promise.reject("invalid_task", "Unsupported task: " + action);
            return;
        }
        UiThreadUtil.runOnUiThread(() -> runtime().performTaskAction(action));
        promise.resolve(true);
    }

    /** 查询当前任务状态，结果放在 "tasks" 字段中。 */
    @ReactMethod
    public void getTaskStatus(Promise promise) {
        resolveOnMain(promise, () -> {
            final JSONObject result = new JSONObject();
            try {
                // Any failure while storing the task status is ignored, so the promise resolves
                // with an empty object instead of rejecting.
                result.put("tasks", runtime().queryTaskStatus());
            } catch (Exception ignore) {
            }
            return result;
        });
    }
}
