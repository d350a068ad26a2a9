/*
 * React Native module that pushes native events to JS as "onAviaGrowthMessage" device events. send
 * delivers at once only while listenerCount is above zero and the React context has an active
 * catalyst instance; otherwise it queues the event, keeping the newest 20. addListener increments
 * the count and replays the queue, removeListeners decrements it, and invalidate resets both.
 * Every read and write of the count and the queue happens while holding the lock on pendingEvents.
 */
package com.ralrano.rn.growth.bridge;

import androidx.annotation.NonNull;

import com.ralrano.rn.growth.utils.GrowthLog;
import com.ralrano.rn.growth.utils.JsonUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Native -> RN 的事件转发模块。
 * <p>RN 侧通过 {@code NativeEventEmitter.addListener(...)} 订阅此模块，
 * Native 侧通过 {@link #send(JSONObject)} 将事件投递给 JS。
 */
@ReactModule(name = GrowthDataEmitter.NAME)
public class GrowthDataEmitter extends ReactContextBaseJavaModule {

    public static final String NAME = "AviaGrowthDataEmitter";
    private static final String TAG = "Emitter";

    private static final int PENDING_MAX = 20;

    /** 当 RN 侧尚未订阅或尚未加载时，事件缓存队列，数量上限 20，超出的最旧事件丢弃。 */
    private final List<JSONObject> pendingEvents = new ArrayList<>();
    private final ReactApplicationContext reactContext;

    /** RN 侧 addListener() 的调用计数，用于维护是否有 React 订阅。 */
    private int listenerCount;

    public GrowthDataEmitter(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * RN 侧订阅事件时被调用。
     * <p>
     * 清空待发送队列，并补发此前缓存的事件。
     */
    @ReactMethod
    public void addListener(String eventName) {
        final List<JSONObject> flush;
        synchronized (pendingEvents) {
            listenerCount++;
            // The queue is copied and cleared under the lock, then emitted outside it, so buffered
            // events replay in arrival order without holding the lock during emit.
            flush = new ArrayList<JSONObject>(pendingEvents);
            pendingEvents.clear();
        }
        for (JSONObject json : flush) {
            emit(json);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        synchronized (pendingEvents) {
            listenerCount = 0;
            pendingEvents.clear();
        }
    }

    /** RN 侧 removeListeners() 的回调计数，与 {@link #addListener(String)} 计数配对。 */
    @ReactMethod
    public void removeListeners(double count) {
        synchronized (pendingEvents) {
            // JS passes the count as a double, and the result is clamped at zero. For example,
            // count 1 with 3 listeners leaves 2, while count 5 leaves 0.
            listenerCount = Math.max(0, listenerCount - (int) count);
        }
    }

    /** 将事件发送给 RN 侧；无订阅或 RN 未就绪时先缓存。 */
    public void send(@NonNull JSONObject json) {
        synchronized (pendingEvents) {
            if (listenerCount == 0 || !reactContext.hasActiveCatalystInstance()) {
                pendingEvents.add(json);
                // With PENDING_MAX at 20, adding a 21st event makes the size 21, so the oldest
                // event at index 0 is removed.
                if (pendingEvents.size() > PENDING_MAX) {
                    pendingEvents.remove(0);
                }
                return;
            }
        }
        emit(json);
    }

    private void emit(JSONObject json) {
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onAviaGrowthMessage", JsonUtil.convertJsonToWritableMap(json));
        } catch (Exception e) {
            GrowthLog.e(TAG, "emit failed", e);
        }
    }
}
