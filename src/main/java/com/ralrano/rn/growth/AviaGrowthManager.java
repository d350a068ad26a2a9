package com.ralrano.rn.growth;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.ralrano.rn.growth.config.GrowthConfig;
import com.ralrano.rn.growth.config.GrowthUserState;
import com.ralrano.rn.growth.runtime.AviaGrowthRuntime;
import com.ralrano.rn.growth.utils.GrowthLog;
import com.facebook.react.ReactPackage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AviaGrowth SDK 唯一 Native 入口。
 * <p>
 * 接入方仅需调用以下方法：
 * <ul>
 *   <li>{@link #initialize(Context, GrowthConfig)} 初始化 SDK</li>
 *   <li>{@link #preload(Activity)} 预加载 React Native 运行时</li>
 *   <li>{@link #hasActivity(Activity, GrowthActivityResult.Callback)} 查询是否有新活动</li>
 *   <li>{@link #openActivity(Activity, String, JSONObject)} 打开活动页</li>
 *   <li>{@link #closeActivity()} 关闭活动页</li>
 *   <li>{@link #showActivityPrompt(Activity, JSONObject)} 直接以弹窗形式打开活动</li>
 *   <li>{@link #updateUserState(GrowthUserState)} 更新用户状态</li>
 *   <li>{@link #sendMessageToReactNative(JSONObject)} 发送自定义消息到 React Native</li>
 *   <li>{@link #addMessageListener(GrowthMessageListener)} 注册 RN 消息监听</li>
 *   <li>{@link #setPageLifecycle(GrowthPageLifecycle)} 注册页面显示/隐藏回调</li>
 * </ul>
 */
public final class AviaGrowthManager {

    private static final String TAG = "AviaGrowthManager";

    /**
     * Private so the only instance is the one held by Holder.
     */
    private AviaGrowthManager() {
    }

    public static AviaGrowthManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The nested holder is initialized on the first getInstance call, and JVM class initialization
     * makes that creation thread-safe without locking.
     */
    private static final class Holder {
        static final AviaGrowthManager INSTANCE = new AviaGrowthManager();
    }

    /**
     * This class holds no state of its own. Every public method forwards to the runtime singleton,
     * and most post their work with runOnMain.
     */
    private static AviaGrowthRuntime rt() {
        return AviaGrowthRuntime.getInstance();
    }

    /** 通过序列化复制一份 JSON，复制失败时返回 null。 */
    private static JSONObject copy(@Nullable JSONObject src) {
        // A null input gives null. A JSONException also gives null, so callers see missing params
        // rather than an exception.
        if (src == null) return null;
        try {
            // Round-tripping through toString makes a deep copy, so the caller's later edits
            // cannot reach the task already posted to the main thread.
            return new JSONObject(src.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // 初始化
    // ------------------------------------------------------------------

    /**
     * SDK 初始化，是一切业务能力的入口，必须最先调用。
     *
     * @param context Activity 或 Application Context
     * @param config  启动上下文 {@link GrowthConfig}，{@link GrowthConfig#validate()} 不通过则丢弃
     * @return 参数校验是否通过
     */
    public boolean initialize(Context context, GrowthConfig config) {
        if (context == null || config == null) {
            GrowthLog.e(TAG, "initialize: context or config is null");
            return false;
        }
        // validate returns an error message, or null when the config is acceptable.
        String error = config.validate();
        if (error != null) {
            GrowthLog.e(TAG, "initialize: " + error);
            return false;
        }
        // Snapshot taken on the caller's thread. True only means validation passed; initialization
        // itself runs later on the main thread.
        GrowthConfig snap = config.copy();
        rt().runOnMain(() -> rt().initialize(context, snap));
        return true;
    }

    /** 当前 SDK 是否处于已初始化状态 */
    public boolean isInitialized() {
        // Read directly, not posted, so it can still be false right after initialize returns true.
        return rt().isInitialized();
    }

    // ------------------------------------------------------------------
    // 与 RN 通信回调
    // ------------------------------------------------------------------

    /** 注册监听 RN 来的信息 */
    public void addMessageListener(@Nullable GrowthMessageListener listener) {
        rt().runOnMain(() -> rt().setListener(listener));
    }

    /** 移除对 RN 消息的监听 */
    public void removeMessageListener() {
        // Removal sets a null listener through the same path.
        addMessageListener(null);
    }

    /** 发送自定义消息到 RN */
    public void sendMessageToReactNative(@Nullable JSONObject json) {
        JSONObject snap = copy(json);
        rt().runOnMain(() -> rt().sendToReact(snap));
    }

    // ------------------------------------------------------------------
    // 预热
    // ------------------------------------------------------------------

    /**
     * RN 运行时预热（不强制展示弹窗）。
     */
    public void preload(Activity activity) {
        preload(activity, null);
    }

    /**
     * RN 运行时预热并指定 RN 内容区挂载容器，容器可为空。
     */
    public void preload(Activity activity, @Nullable ViewGroup reactViewContainer) {
        rt().runOnMain(() -> rt().preload(activity, reactViewContainer));
    }

    // ------------------------------------------------------------------
    // 页面生命周期
    // ------------------------------------------------------------------

    /**
     * 注册页面生命周期接收器。
     *
     * @param lifecycle null 表示取消注册
     */
    public void setPageLifecycle(@Nullable GrowthPageLifecycle lifecycle) {
        rt().runOnMain(() -> rt().setPageLifecycle(lifecycle));
    }

    // ------------------------------------------------------------------
    // 功能行为
    // ------------------------------------------------------------------

    /**
     * 查询是否有新的活动内容可展示。
     *
     * @param activity 任意当前活跃的 Activity
     * @param callback 结果回调；null 则不查询
     */
    public void hasActivity(@Nullable Activity activity, GrowthActivityResult.Callback callback) {
        // A null callback returns without posting anything. A null activity is passed through
        // unchanged.
        if (callback == null) return;
        rt().runOnMain(() -> rt().hasActivity(activity, callback));
    }

    /**
     * 打开活动页。
     *
     * @param activity 任意当前活跃的 Activity
     * @param entrance 入口类型，{@link GrowthEntry#FIXED} 或 {@link GrowthEntry#PROMPT}
     * @param params   打开参数，传入前会被复制
     */
    public void openActivity(Activity activity, String entrance, @Nullable JSONObject params) {
        // Copied before posting, so changes made to params after this call are not seen.
        JSONObject snap = copy(params);
        rt().runOnMain(() -> rt().open(activity, entrance, snap));
    }

    /**
     * 以弹窗形式直接打开活动（等同 {@link #openActivity(Activity, String, JSONObject)}
     * 传入 {@link GrowthEntry#PROMPT}）。
     *
     * @param activity 任意当前活跃的 Activity
     * @param params   打开参数
     */
    public void showActivityPrompt(Activity activity, @Nullable JSONObject params) {
        openActivity(activity, GrowthEntry.PROMPT, params);
    }

    /**
     * 关闭活动页。
     */
    public void closeActivity() {
        rt().runOnMain(() -> rt().requestClose("host"));
    }

    /** 当前是否有活动页正在展示 */
    public boolean isActivityOpened() {
        // Read directly, not posted, so an open or close still queued on the main thread is not
        // yet reflected.
        return rt().isPageOpened();
    }

    /**
     * 刷新任务状态（可选）。
     */
    public void refreshTaskStatus() {
        rt().runOnMain(() -> rt().refreshTaskStatus());
    }

    /** 上报最新的用户状态，支持随时调用以刷新；传入 null 时使用空状态。 */
    public void updateUserState(@Nullable GrowthUserState state) {
        // Null becomes a fresh empty state. Non-null input is copied, so later edits by the caller
        // do not affect the queued update.
        GrowthUserState snap = state != null ? state.copy() : new GrowthUserState();
        rt().runOnMain(() -> rt().updateUserState(snap));
    }

    /** 兼容入口：直接传入 JSON 作为用户状态。 */
    public void updateUserState(@Nullable JSONObject json) {
        updateUserState(GrowthUserState.fromJson(json));
    }

    /** 兼容入口：直接传入 JSON 作为配置。 */
    public boolean initialize(Context context, JSONObject json) {
        // The parsed config goes through the same null and validate checks, so a config that fails
        // them returns false.
        return initialize(context, GrowthConfig.fromJson(json));
    }

    /**
     * 注册额外的 RN 包。
     *
     * @param packages 额外 RN 包
     */
    public void setExtraPackages(@Nullable List<ReactPackage> packages) {
        // The list is passed to the runtime as given, not copied.
        rt().runOnMain(() -> rt().setExtraPackages(packages));
    }

    /** SDK 版本号 */
    public static String version() {
        return "1.0.2";
    }

    /**
     * 释放 SDK。
     */
    public void releaseSDK() {
        rt().runOnMain(() -> rt().releaseSDK());
    }
}
