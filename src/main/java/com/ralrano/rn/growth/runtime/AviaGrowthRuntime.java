/*
 * Runs the single native side of the growth page and sits between a host game and a React Native
 * page shown in a container activity. Game calls such as open, requestClose and hasActivity check
 * session state kept in GrowthLifecycle, create or reuse the React Native host through the loader,
 * and queue outbound work. That work is flushed once the page reports LAUNCH. Messages from React
 * Native are decoded and then handled on the main looper, where they may close the session, answer
 * a pending query or be forwarded to the game listener. Closing always goes through finishSession
 * and dismissContainer, whose continuation runs either at once or from onContainerDestroyed.
 * Inbound messages, fatal JS errors and every timer run on the main looper's handler.
 */
package com.ralrano.rn.growth.runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.AviaGrowthManager;
import com.ralrano.rn.growth.GrowthActivityResult;
import com.ralrano.rn.growth.GrowthMessageListener;
import com.ralrano.rn.growth.GrowthPageLifecycle;
import com.ralrano.rn.growth.analytics.GrowthAnalytics;
import com.ralrano.rn.growth.bridge.GrowthDataEmitter;
import com.ralrano.rn.growth.bundle.GrowthBundleManager;
import com.ralrano.rn.growth.bundle.ResolvedBundle;
import com.ralrano.rn.growth.config.GrowthConfig;
import com.ralrano.rn.growth.config.GrowthUserState;
import com.ralrano.rn.growth.controller.GrowthRnActivity;
import com.ralrano.rn.growth.message.GrowthMessageCodec;
import com.ralrano.rn.growth.permission.GrowthPermissionHandler;
import com.ralrano.rn.growth.rn.GrowthRnLoader;
import com.ralrano.rn.growth.task.GrowthTaskProvider;
import com.ralrano.rn.growth.utils.GrowthLog;
import com.facebook.react.ReactPackage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AviaGrowthRuntime {
    private static final String TAG = "Runtime";
    /**
     * How long to wait for OPEN_ACK after OPEN is sent before the open fails with
     * open_ack_timeout.
     */
    private static final long OPEN_ACK_TIMEOUT_MS = 5000;
    /**
     * How long to wait for the page's CLOSE after CLOSE_REQUEST before the session is closed by
     * force with a reset.
     */
    private static final long CLOSE_TIMEOUT_MS = 3000;
    /**
     * How long an open may wait for a host that is not yet ready before failing with
     * launch_timeout.
     */
    private static final long LAUNCH_TIMEOUT_MS = 10000;
    /**
     * Deadline for a hasActivity query; when it passes, every waiting callback gets HIDDEN.
     */
    private static final long HAS_ACTIVITY_TIMEOUT_MS = 18000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GrowthLifecycle lifecycle = new GrowthLifecycle();
    private final GrowthRnLoader loader = GrowthRnLoader.getInstance();

    /**
     * Volatile because isInitialized may be read off the main thread. It becomes true only after
     * the bundle manager is set up and becomes false again in releaseSDK.
     */
    private volatile boolean initialized;
    @Nullable private Context appContext;
    @Nullable private GrowthConfig config;
    @Nullable private GrowthBundleManager bundleManager;
    @Nullable private GrowthMessageListener listener;
    @Nullable private GrowthPageLifecycle pageLifecycle;
    @NonNull private GrowthUserState userState = new GrowthUserState();
    @NonNull private List<ReactPackage> extraPackages = Collections.emptyList();

    /**
     * Held weakly so a destroyed activity is not kept alive. It is bound only in
     * onContainerAttached and cleared on dismissal, destruction or release.
     */
    @Nullable private WeakReference<Activity> container;
    /**
     * Set by open just before the container activity starts and cleared when it attaches, is
     * dismissed or the SDK is released. While set, it alone makes the container count as visible.
     */
    private boolean containerRequested;
    /**
     * Pairs onShow with onHide so each fires once per visibility change.
     */
    private boolean pageShown;
    /**
     * Set when the page's CLOSE asked for acknowledgement; CLOSE_ACK is sent once the container is
     * gone.
     */
    private boolean closeAckRequested;

    /**
     * The one OPEN waiting for a ready host; it is replaced by each open and cleared when a
     * session closes.
     */
    @Nullable private QueuedOpen outbox;
    /**
     * An open that arrived while the previous session was closing; only the latest one is kept.
     */
    @Nullable private PendingOpen pendingOpen;
    /**
     * Continuation of an SDK-initiated dismissal, run by onContainerDestroyed once the container
     * finishes.
     */
    @Nullable private Runnable pendingDismiss;
    /**
     * One slot shared by the launch, open-ack and close timeouts; scheduling any of them replaces
     * the current one.
     */
    @Nullable private Runnable sessionTimer;
    /**
     * Version of the bundle running in the current host, or empty when there is no host. It is
     * reported in appInfo, commonHeaders and LAUNCH_ACK.
     */
    @NonNull private String runningBundleVersion = "";
    /**
     * Keeps bundle loads from overlapping; cleared when the load callback runs or on release.
     */
    private boolean hotUpdateInFlight;

    private final GrowthActivityQuery activityQuery = new GrowthActivityQuery();
    private final GrowthRetiredHosts retiredHosts = new GrowthRetiredHosts();
    @Nullable private Runnable activityQueryTimer;

    private AviaGrowthRuntime() {
    }

    /**
     * The holder class is loaded on first use, so the instance is created lazily and the JVM's
     * class initialisation makes that creation thread-safe.
     */
    public static AviaGrowthRuntime getInstance() {
        return Holder.get();
    }

    /**
     * Initializes the SDK and starts checking for a hot update.
     *
     * @param context any context; its application context is kept
     * @param config SDK and app configuration; a copy is kept
     */
    public void initialize(@NonNull Context context, @NonNull GrowthConfig config) {
        // The config copy is replaced on every call, even a repeated one. Context and bundle
        // manager are set up only on the first call.
        this.config = config.copy();
        if (initialized) {
            return;
        }
        appContext = context.getApplicationContext();
        bundleManager = new GrowthBundleManager();
        bundleManager.init(appContext, config);
        // Set before checkForBundleUpdate because its load callback drops results whenever
        // initialized is false.
        initialized = true;
        checkForBundleUpdate();
    }

    public boolean isDebug() {
        // Read into a local once so the null check and the call see the same object even if
        // releaseSDK clears the field meanwhile.
        GrowthConfig current = config;
        return current != null && current.isEnableDebug();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setListener(@Nullable GrowthMessageListener listener) {
        this.listener = listener;
    }

    public void setPageLifecycle(@Nullable GrowthPageLifecycle lifecycle) {
        this.pageLifecycle = lifecycle;
    }

    public void setExtraPackages(@Nullable List<ReactPackage> packages) {
        // Copies the list so later changes by the caller have no effect. Null becomes an immutable
        // empty list, and that list is what getExtraPackages returns.
        extraPackages = packages != null ? new ArrayList<>(packages) : Collections.emptyList();
    }

    @NonNull
    public List<ReactPackage> getExtraPackages() {
        return extraPackages;
    }

    public boolean isPageOpened() {
        // A session counts as open from beginSession until endSession, so this is still true while
        // it is closing.
        return lifecycle.getSessionId() != null;
    }

    public void track(@NonNull String eventName, @NonNull String eventType, @NonNull JSONObject params) {
        GrowthConfig current = config;
        GrowthAnalytics.track(eventName,
                eventType,
                params,
                current != null ? current.getAppId() : null,
                AviaGrowthManager.version());
    }

    public void runOnMain(@NonNull Runnable runnable) {
        // Runs inline when already on the main thread so ordering with the caller is kept;
        // otherwise the runnable is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Decodes a message from React Native and processes it on the main thread.
     *
     * @return false when the message could not be decoded
     */
    public boolean handleReactMessage(String raw) {
        // Decoding happens on the caller's thread; the return value reports only decoding, not how
        // the message is handled later.
        GrowthMessageCodec.Message message = GrowthMessageCodec.decode(raw);
        if (message == null) {
            GrowthLog.w(TAG, "[RN\u2192SDK] decode failed");
            runOnMain(() -> emit("GROWTH_ERROR", json("code", "invalid_message")));
            return false;
        }
        runOnMain(() -> process(message));
        return true;
    }

    /**
     * Warms the React Native host when the SDK is initialized.
     */
    public void preload(@NonNull Activity activity, @Nullable ViewGroup visibleContainer) {
        // Before initialize this is a silent no-op, with no error sent to the game.
        if (!initialized) {
            return;
        }
        // Reuses a live host and otherwise builds one in the given visible container.
        if (!createHostIfNeeded(activity, visibleContainer)) {
            emit("GROWTH_ERROR",
                    json("code", "bundle_unavailable", "message", "AviaGrowth React Native bundle is unavailable"));
        }
    }

    public boolean onContainerAttached(@NonNull Activity activity) {
        // Only bind a requested container while its session is open and not closing.
        if (!containerRequested
                || lifecycle.getSessionId() == null
                || lifecycle.isClosing()) {
            activity.finish();
            return false;
        }
        // Cleared so a second activity started for the same request is finished as well.
        containerRequested = false;
        container = new WeakReference<>(activity);
        return true;
    }

    public void onContainerCreated() {
        lifecycle.containerCreated();
    }

    public void onContainerResumed() {
        if (!initialized) {
            return;
        }
        // Lets the page see a notification permission that changed while the container was paused,
        // for example after requestPushPermission opened system settings.
        refreshTaskStatus();
    }

    public void onContainerDestroyed(@NonNull Activity activity) {
        // Lifecycle and retired hosts hear about every destroyed container, including stale ones
        // that are no longer bound.
        lifecycle.containerDestroyed();
        retiredHosts.containerDestroyed(activity);
        // Compared by identity, so the late destruction of an older container never clears the
        // current binding.
        if (currentContainer() != activity) {
            // Another activity, or no container at all.
            if (!isContainerVisible()) {
                notifyPageHidden();
            }
            // A host swap the lifecycle still wants is done now that this container is gone.
            if (lifecycle.shouldSwapAfterClose()) {
                swapHost();
            }
            return;
        }
        // Cleared before the dismissal continuation runs so it sees no container and
        // isContainerVisible is false.
        container = null;
        if (!isContainerVisible()) {
            notifyPageHidden();
        }
        // Taken and cleared before it runs so it runs only once.
        Runnable dismiss = pendingDismiss;
        pendingDismiss = null;
        if (dismiss != null) {
            // The container was finished by the SDK.
            dismiss.run();
            return;
        }
        String sessionId = lifecycle.getSessionId();
        // When a close is already in progress, that close finishes the session itself.
        if (sessionId == null || lifecycle.isClosing()) {
            return;
        }
        // Destroyed without an SDK request: end the session with a forced reset.
        GrowthLog.w(TAG, "container destroyed by system");
        finishSession(sessionId, false, () -> {
            lifecycle.markForceReset();
            emitPageClosed(sessionId, "force");
        });
    }

    /**
     * Handles a fatal JS error on the main thread.
     */
    public void onJsFatal(@NonNull Exception error) {
        GrowthLog.e(TAG, "js fatal", error);
        // Always posted, even on the main thread, so the error is handled in a later turn of the
        // main loop.
        mainHandler.post(() -> {
            String sessionId = lifecycle.getSessionId();
            // With no session only the broken host is dropped; the next use creates a fresh one.
            if (sessionId == null) {
                discardHost();
                return;
            }
            // If the page already acknowledged OPEN, the session is force-closed with a reset.
            // Otherwise the open is reported as launch_failed and the host is discarded.
            if (lifecycle.isOpenAcknowledged()) {
                finishSession(sessionId, false, () -> {
                    lifecycle.markForceReset();
                    discardHost();
                    emitPageClosed(sessionId, "force");
                });
            } else {
                failOpen(sessionId, "launch_failed", true);
            }
        });
    }

    @Nullable
    private Activity currentContainer() {
        return container != null ? container.get() : null;
    }

    @NonNull
    public JSONObject appInfo() {
        // SDK fields are written over whatever the config's JSON holds under the same keys.
        JSONObject result = config != null ? config.toJson() : new JSONObject();
        put(result, "sdkVersion", AviaGrowthManager.version());
        put(result, "sdkHotVersion", runningBundleVersion);
        put(result, "user", userState.toJson());
        return result;
    }

    @NonNull
    public JSONObject commonHeaders() {
        GrowthConfig current = config;
        JSONObject headers = new JSONObject();
        if (current == null) {
            return headers;
        }
        // org.json removes a key whose value is null, so a required header whose value is null is
        // left out rather than sent empty.
        put(headers, "x-access-key", current.getAccessKey());
        put(headers, "app-id", current.getAppId());
        put(headers, "sdk-version", AviaGrowthManager.version());
        put(headers, "sdk-hot-version", runningBundleVersion);
        put(headers, "lang", current.getLanguage());
        // A fresh timestamp on each call, so the headers should not be cached.
        put(headers, "x-timestamp", String.valueOf(System.currentTimeMillis()));
        putIfNotEmpty(headers, "device-id", current.getDeviceId());
        putIfNotEmpty(headers, "unique-device-id", current.getUniqueDeviceId());
        putIfNotEmpty(headers, "country-code", current.getCountryCode());
        putIfNotEmpty(headers, "app-version", current.getAppVersion());
        putIfNotEmpty(headers, "cp-code", current.getCpCode());
        putIfNotEmpty(headers, "device-info", current.getDeviceInfo());
        putIfNotEmpty(headers, "userid", userState.getUserId());
        putIfNotEmpty(headers, "token", userState.getToken());
        return headers;
    }

    /**
     * Snapshot of the runtime lifecycle state.
     */
    @NonNull
    public JSONObject lifecycleState() {
        // JSONObject.NULL keeps the sessionId key present when no session is open, since putting
        // null would drop the key.
        Object sessionId = lifecycle.getSessionId();
        return json("instanceVersion", lifecycle.getInstanceVersion(),
                "ready", lifecycle.isReady(),
                "sessionId", sessionId != null ? sessionId : JSONObject.NULL);
    }

    /**
     * Opens the growth page for a game-side request.
     *
     * @param activity current foreground activity
     * @param entry entry passed to the page
     * @param parameters optional JSON payload object
     */
    public void open(@Nullable Activity activity, @NonNull String entry, @Nullable JSONObject parameters) {
        if (!initialized) {
            // Failures are reported to the game as GROWTH_OPEN_FAILED messages; open never throws
            // for them.
            emitOpenFailed("not_initialized", null, "AviaGrowth is not initialized");
            return;
        }
        // Each open also starts a hot-update check, which is skipped while another one is in
        // flight.
        checkForBundleUpdate();
        switch (lifecycle.openDecision()) {
            case REJECT_ACTIVE_SESSION:
                if (lifecycle.isCloseRequested() || lifecycle.isClosing()) {
                    // Retried once the closing session has ended.
                    pendingOpen = new PendingOpen(activity, entry, parameters);
                    return;
                }
                emitOpenFailed("session_active", lifecycle.getSessionId(), null);
                return;
            case SWAP_FIRST:
                // The old host is replaced before the new session starts, and this happens before
                // the activity check below.
                swapHost();
                break;
            default:
                break;
        }
        // Checked after any swap, so a swap can happen even when the open then fails here.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            emitOpenFailed("presentation_failed", null, "Unable to present AviaGrowth");
            return;
        }
        if (!createHostIfNeeded(activity, null)) {
            emitOpenFailed("bundle_unavailable", null, "AviaGrowth React Native bundle is unavailable");
            return;
        }
        String sessionId = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        lifecycle.beginSession(sessionId);
        // Queue only the game payload; sessionId joins the envelope at flush time.
        JSONObject rnPayload = copy(parameters);
        put(rnPayload, "entry", entry);
        outbox = new QueuedOpen(sessionId, rnPayload);
        containerRequested = true;
        // onShow fires before the container activity is started.
        notifyPageShown();
        GrowthRnActivity.startActivity(activity, null);
        // With a ready host, OPEN goes out now and the ack timer starts; otherwise LAUNCH from the
        // page flushes the outbox later.
        if (lifecycle.isReady()) {
            flushOutbox();
        } else {
            // Fail the open if the host does not become ready in time.
            scheduleSessionTimer(LAUNCH_TIMEOUT_MS,
                    () -> failOpen(sessionId, "launch_timeout", true));
        }
    }

    public void requestClose(@NonNull String reason) {
        String sessionId = lifecycle.getSessionId();
        if (sessionId == null || lifecycle.isClosing()) {
            return;
        }
        // OPEN never reached the page, so the session closes locally as "cancelled" without a
        // CLOSE_REQUEST.
        if (!lifecycle.isOpenDelivered()) {
            finishSession(sessionId, false, () -> emitPageClosed(sessionId, "cancelled"));
            return;
        }
        // When markCloseRequested returns false, nothing is sent and no timer starts.
        if (!lifecycle.markCloseRequested()) {
            return;
        }
        // The page is expected to answer with CLOSE. process then closes the session with an
        // acknowledgement and, if no reason is given, the reason "host".
        send("CLOSE_REQUEST", sessionId, json("reason", reason));
        // Replaces any open-ack timer. If CLOSE does not arrive within 3 s, the session is closed
        // by force with a reset.
        scheduleSessionTimer(CLOSE_TIMEOUT_MS, () ->
                finishSession(sessionId, false, () -> {
                    lifecycle.markForceReset();
                    emitPageClosed(sessionId, "force");
                }));
    }

    /**
     * Asks the RN page whether an activity is available. Concurrent callers share one
     * query, and every callback is answered once.
     */
    public void hasActivity(@Nullable Activity activity,
                            @NonNull GrowthActivityResult.Callback callback) {
        if (!initialized) {
            callbackSafely(callback, GrowthActivityResult.HIDDEN);
            return;
        }
        if (activityQuery.isActive()) {
            // When the running query refuses the callback, that caller gets HIDDEN at once.
            if (!activityQuery.add(callback)) {
                callbackSafely(callback, GrowthActivityResult.HIDDEN);
            }
            return;
        }
        // The host is usable if a live one exists. Otherwise one is created on the given activity,
        // and only if that activity is still alive; creation is not tried when a live host exists.
        if (!(loader.hasHost() && lifecycle.isJsAlive())
                && !(activity != null && !activity.isFinishing()
                && !activity.isDestroyed()
                && createHostIfNeeded(activity, null))) {
            GrowthLog.w(TAG, "hasActivity: RN host unavailable");
            callbackSafely(callback, GrowthActivityResult.HIDDEN);
            return;
        }
        // The callback is added before begin, so the first caller is part of the new query.
        activityQuery.add(callback);
        activityQuery.begin(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
        scheduleActivityQueryTimer();
        // Sends now if the host is ready; otherwise the LAUNCH handler flushes the query.
        flushActivityQuery();
    }

    public void performTaskAction(@NonNull String task) {
        switch (task) {
            case "push":
                // Opens notification settings when possible; the result is ignored here.
                requestPushPermission(result -> { });
                break;
            case "email":
            case "phone": {
                String sessionId = lifecycle.getSessionId();
                if (sessionId == null) {
                    break;
                }
                // Email and phone tasks go to the game, and only while a session exists; unknown
                // tasks are ignored.
                emit("GROWTH_TASK_ACTION", json("task", task, "sessionId", sessionId));
                break;
            }
            default:
                break;
        }
    }

    @NonNull
    public JSONObject pushPermission() {
        // Reports the current status with outcome "none" because nothing is requested here.
        return GrowthPermissionHandler.result(pushStatus(), "none");
    }

    @NonNull
    public JSONArray queryTaskStatus() {
        Context context = appContext;
        // Without an app context, notifications count as disabled.
        boolean notificationEnabled = context != null && GrowthPermissionHandler.isNotificationEnabled(context);
        return GrowthTaskProvider.build(userState.isPhoneBound(), userState.isEmailBound(), notificationEnabled,
                userState.getClaimedTasks());
    }

    public void refreshTaskStatus() {
        if (lifecycle.getSessionId() == null) {
            return;
        }
        pushToSession("TASK_STATUS_CHANGED", json("tasks", queryTaskStatus()));
    }

    /**
     * Forwards a game message to the open RN session, stamping it with the current
     * instance version and session id.
     */
    public void sendToReact(@Nullable JSONObject message) {
        // The message must carry a "data" object whose "type" is a string; anything else is
        // answered with invalid_message.
        JSONObject data = message != null ? message.optJSONObject("data") : null;
        if (data == null || !(data.opt("type") instanceof String)) {
            emit("GROWTH_ERROR", json("code", "invalid_message"));
            return;
        }
        String sessionId = lifecycle.getSessionId();
        // Messages are forwarded only once the page has received OPEN and while the session is not
        // closing.
        if (!lifecycle.isReady() || sessionId == null || !lifecycle.isOpenDelivered() || lifecycle.isClosing()) {
            emit("GROWTH_ERROR", json("code", "no_active_session"));
            return;
        }
        // Shallow copies leave the caller's objects unchanged. The stamped instanceVersion and
        // sessionId override any values the game put in data.
        JSONObject envelope = copy(message);
        JSONObject stamped = copy(data);
        put(stamped, "instanceVersion", lifecycle.getInstanceVersion());
        put(stamped, "sessionId", sessionId);
        put(envelope, "eventName", "onAviaGrowthMessage");
        put(envelope, "data", stamped);
        deliverToReact(envelope);
    }

    public void releaseSDK() {
        // Timers and queued opens go first so nothing fires or reopens during teardown.
        cancelSessionTimer();
        outbox = null;
        pendingOpen = null;
        String sessionId = lifecycle.getSessionId();
        Activity closingContainer = currentContainer();
        container = null;
        containerRequested = false;
        // Cleared so the later destruction of the finished container does not run an old
        // dismissal.
        pendingDismiss = null;
        if (closingContainer != null && !closingContainer.isFinishing()) {
            closingContainer.finish();
        }
        notifyPageHidden();
        if (sessionId != null) {
            lifecycle.endSession(sessionId);
        }
        finishActivityQuery(GrowthActivityResult.HIDDEN);
        // Hands over the old container, whether it is still alive, and the host detached from the
        // loader.
        retiredHosts.retire(closingContainer,
                closingContainer != null && !closingContainer.isDestroyed(),
                loader.detach());
        runningBundleVersion = "";
        lifecycle.reset();
        closeAckRequested = false;
        if (sessionId != null) {
            // Sent before the listener is cleared below, so the game still hears the "release"
            // close.
            emitPageClosed(sessionId, "release");
        }
        // After release, initialize must be called again. pageLifecycle and extraPackages are
        // kept.
        config = null;
        userState = new GrowthUserState();
        listener = null;
        if (bundleManager != null) {
            bundleManager.release();
        }
        bundleManager = null;
        initialized = false;
        hotUpdateInFlight = false;
    }

    public void requestPushPermission(@NonNull ResultCallback callback) {
        Activity activity = currentContainer();
        String status = pushStatus();
        // Settings are opened only from a live container and only when permission is not already
        // authorized; otherwise the current status is reported with outcome "none".
        if ("authorized".equals(status) || activity == null || activity.isFinishing()) {
            callback.onResult(GrowthPermissionHandler.result(status, "none"));
            return;
        }
        String outcome = GrowthPermissionHandler.openNotificationSettings(activity)
                ? "openedSettings" : "none";
        callback.onResult(GrowthPermissionHandler.result(status, outcome));
    }

    public void updateUserState(@NonNull GrowthUserState state) {
        // A different user id ends any pending query with HIDDEN, since its answer would belong to
        // the previous user.
        boolean identityChanged = !userState.getUserId().equals(state.getUserId());
        userState = state.copy();
        if (identityChanged) {
            finishActivityQuery(GrowthActivityResult.HIDDEN);
        }
        String sessionId = lifecycle.getSessionId();
        // With no session the update is broadcast without a session id. With a session it goes out
        // only after OPEN was delivered and while the session is not closing. send drops it if the
        // host is not ready.
        if (sessionId == null) {
            send("UPDATE_USER_STATE", null, userState.toJson());
            // Re-sends a still-pending query under a new id; after an identity change the query is
            // already finished and nothing is re-sent.
            reissueActivityQuery();
        } else if (lifecycle.isOpenDelivered() && !lifecycle.isClosing()) {
            send("UPDATE_USER_STATE", sessionId, userState.toJson());
            reissueActivityQuery();
        }
        refreshTaskStatus();
    }

    private void process(GrowthMessageCodec.Message message) {
        GrowthLog.i(TAG, "<- RN " + GrowthMessageCodec.describe(message.envelope));
        // The lifecycle checks type, instance version and session id. Stale messages are dropped,
        // and a CLOSE repeated during closing is only acknowledged again.
        GrowthLifecycle.Inbound inbound = lifecycle.classify(message.type, message.instanceVersion, message.sessionId);
        switch (inbound) {
            case DROP:
                GrowthLog.w(TAG, "[RN\u2192SDK] dropped " + GrowthMessageCodec.describe(message.envelope));
                return;
            case REPEATED_CLOSE:
                GrowthLog.i(TAG, "[RN\u2192SDK] repeated CLOSE acknowledged");
                send("CLOSE_ACK", message.sessionId, new JSONObject());
                return;
            default:
                break;
        }
        JSONObject payload = message.payload;
        switch (message.type) {
            case "LAUNCH":
                // A LAUNCH the lifecycle rejects is ignored without any acknowledgement.
                if (!lifecycle.launch(message.instanceVersion)) {
                    return;
                }
                send("LAUNCH_ACK", null,
                        json("instanceVersion", lifecycle.getInstanceVersion(),
                                "sdkVersion", AviaGrowthManager.version(),
                                "sdkHotVersion", runningBundleVersion));
                // LAUNCH_ACK goes out first, then the queued OPEN, then any pending activity
                // query, so the page sees them in that order.
                flushOutbox();
                flushActivityQuery();
                break;
            case "HAS_ACTIVITY_RESULT":
                handleActivityResult(payload);
                break;
            case "SESSION_READY":
                deliverToGame(message.envelope);
                break;
            case "CLOSE": {
                String sessionId = message.sessionId;
                if (sessionId == null) {
                    return;
                }
                // Without an explicit reason, the close is attributed to whoever asked for it.
                Object reasonValue = payload.opt("reason");
                // For example, payload {"reason":"timeout"} gives "timeout"; with no string reason
                // it is "host" if the SDK asked to close, otherwise "user".
                String reason = reasonValue instanceof String ? (String) reasonValue
                        : lifecycle.isCloseRequested() ? "host" : "user";
                finishSession(sessionId, true, () -> emitPageClosed(sessionId, reason));
                break;
            }
            case "OPEN_ACK":
                lifecycle.markOpenAcknowledged();
                // After a close request the session timer is the close timeout, which must keep
                // running, so only the open-ack timer is cancelled here.
                if (!lifecycle.isCloseRequested()) {
                    cancelSessionTimer();
                }
                break;
            case "REFRESH_TASK_STATUS":
                refreshTaskStatus();
                break;
            case "TRACE_DATA":
                deliverToGame(message.envelope);
                break;
            case "TASK_ACTION": {
                Object taskValue = payload.opt("task");
                if (taskValue instanceof String) {
                    String task = (String) taskValue;
                    // Only string task names the provider recognises are acted on.
                    if (GrowthTaskProvider.isTask(task)) {
                        performTaskAction(task);
                    }
                }
                break;
            }
            default:
                // Unknown message types are forwarded to the game unchanged.
                deliverToGame(message.envelope);
                break;
        }
    }

    private void checkForBundleUpdate() {
        GrowthConfig current = config;
        GrowthBundleManager manager = bundleManager;
        if (current == null || manager == null || !current.isEnableHotUpdate() || hotUpdateInFlight) {
            return;
        }
        hotUpdateInFlight = true;
        // Captured before the load so the log shows the change from old to new version.
        String previousVersion = manager.currentVersion();
        manager.load(current, updated -> {
            hotUpdateInFlight = false;
            // Ignore results from a manager that was released or replaced meanwhile.
            if (!initialized || bundleManager != manager || !updated) {
                return;
            }
            String newVersion = manager.currentVersion();
            if (newVersion.isEmpty()) {
                return;
            }
            GrowthLog.i(TAG, "bundle updated " + previousVersion + " -> " + newVersion);
            boolean containerVisible = isContainerVisible();
            // The lifecycle decides from visibility whether to swap now. Otherwise no swap happens
            // here, and finishSession and onContainerDestroyed ask shouldSwapAfterClose later.
            if (lifecycle.bundleUpdated(containerVisible)) {
                swapHost();
            } else {
                GrowthLog.i(TAG, "swap deferred, visible=" + containerVisible
                        + " session=" + lifecycle.getSessionId());
            }
        });
    }

    private boolean createHostIfNeeded(Activity activity, @Nullable ViewGroup group) {
        if (loader.hasHost() && lifecycle.isJsAlive()) {
            return true;
        }
        // A host whose JS is no longer alive is freed before a new one is built.
        if (loader.hasHost()) {
            freeReactView();
        }
        GrowthBundleManager manager = bundleManager;
        ResolvedBundle bundle = manager != null ? manager.resolve() : null;
        if (bundle == null) {
            GrowthLog.e(TAG, "no available bundle");
            return false;
        }
        // The lifecycle is told first so createHost receives the new instance version;
        // hostDiscarded undoes this on failure.
        lifecycle.hostCreated();
        if (!loader.createHost(activity, group, bundle, lifecycle.getInstanceVersion())) {
            lifecycle.hostDiscarded();
            return false;
        }
        String version = bundle.version;
        // A bundle without a version is recorded as empty.
        runningBundleVersion = version == null ? "" : version;
        return true;
    }

    private void swapHost() {
        // Read before discardHost destroys the host.
        Activity preloadActivity = loader.getPreloadActivity();
        ViewGroup preloadContainer = loader.getPreloadContainer();
        GrowthLog.i(TAG, "swap host, activity usable="
                + (preloadActivity != null && !preloadActivity.isFinishing() && !preloadActivity.isDestroyed()));
        discardHost();
        // The host is rebuilt only on a preload activity that is still alive; otherwise none
        // exists until the next createHostIfNeeded.
        if (preloadActivity != null && !preloadActivity.isFinishing() && !preloadActivity.isDestroyed()) {
            createHostIfNeeded(preloadActivity, preloadContainer);
        }
    }

    private void discardHost() {
        freeReactView();
        lifecycle.hostDiscarded();
    }

    private void freeReactView() {
        // Pending hasActivity callbacks get HIDDEN because the host that would answer them is
        // going away.
        finishActivityQuery(GrowthActivityResult.HIDDEN);
        loader.destroyHost();
        runningBundleVersion = "";
    }

    private boolean isContainerVisible() {
        // A container that has been requested but not yet attached already counts as visible.
        return containerRequested || currentContainer() != null;
    }

    /**
     * Finishes the container if it is alive and runs {@code onDismissed} once it is gone.
     */
    private void dismissContainer(Runnable onDismissed) {
        containerRequested = false;
        Activity activity = currentContainer();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The continuation waits for onContainerDestroyed, which runs it once the finish
            // completes.
            pendingDismiss = onDismissed;
            activity.finish();
            return;
        }
        // With no live container, the continuation runs at once.
        container = null;
        onDismissed.run();
    }

    private void finishSession(String sessionId, boolean ackRequested, Runnable onFinished) {
        // Set before beginClosing so a CLOSE that arrives while a close is already running still
        // gets CLOSE_ACK when that close completes.
        if (ackRequested && sessionId.equals(lifecycle.getSessionId())) {
            closeAckRequested = true;
        }
        // Only the first successful beginClosing runs the close; later calls only leave the ack
        // flag.
        if (!lifecycle.beginClosing(sessionId)) {
            return;
        }
        // The session timer and any unsent OPEN are dropped so neither fires during the close.
        cancelSessionTimer();
        outbox = null;
        dismissContainer(() -> {
            if (closeAckRequested) {
                // CLOSE_ACK is sent before endSession and onFinished run.
                send("CLOSE_ACK", sessionId, new JSONObject());
            }
            closeAckRequested = false;
            lifecycle.endSession(sessionId);
            onFinished.run();
            if (lifecycle.shouldSwapAfterClose()) {
                swapHost();
            }
            // Runs last so the deferred open sees that no session is open.
            resumePendingOpen();
        });
    }

    private void failOpen(String sessionId, String code, boolean discard) {
        // Read before finishSession ends the session. A reset is marked only if the page had
        // already received OPEN.
        boolean openDelivered = lifecycle.isOpenDelivered();
        finishSession(sessionId, false, () -> {
            if (openDelivered) {
                lifecycle.markForceReset();
            }
            // Launch failures drop the host; an ack timeout keeps it.
            if (discard) {
                discardHost();
            }
            emitOpenFailed(code, sessionId, null);
        });
    }

    private void resumePendingOpen() {
        PendingOpen pending = pendingOpen;
        pendingOpen = null;
        if (pending != null && lifecycle.getSessionId() == null) {
            // The activity is weak and may be gone; open then reports presentation_failed.
            open(pending.activity.get(), pending.entry, pending.parameters);
        }
    }

    private void flushOutbox() {
        if (!lifecycle.isReady()) {
            return;
        }
        // Taken and cleared, so an OPEN for another session or one already delivered is discarded
        // rather than kept.
        QueuedOpen queued = outbox;
        outbox = null;
        if (queued == null || !queued.sessionId.equals(lifecycle.getSessionId()) || lifecycle.isOpenDelivered()) {
            return;
        }
        // The lifecycle's force-reset flag is consumed into this OPEN, so only one OPEN carries
        // it.
        put(queued.payload, "forceReset", lifecycle.takeForceReset());
        send("OPEN", queued.sessionId, queued.payload);
        lifecycle.markOpenDelivered();
        // Replaces the launch timer; OPEN_ACK cancels it in process.
        scheduleSessionTimer(OPEN_ACK_TIMEOUT_MS,
                () -> failOpen(queued.sessionId, "open_ack_timeout", false));
    }

    private void scheduleSessionTimer(long delayMs, Runnable block) {
        cancelSessionTimer();
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // A newer timer replaced this one.
                if (sessionTimer != this) {
                    return;
                }
                // Cleared before the block runs so the block can schedule a new timer.
                sessionTimer = null;
                block.run();
            }
        };
        sessionTimer = timer;
        mainHandler.postDelayed(timer, delayMs);
    }

    private void cancelSessionTimer() {
        Runnable timer = sessionTimer;
        if (timer != null) {
            mainHandler.removeCallbacks(timer);
        }
        sessionTimer = null;
    }

    private void flushActivityQuery() {
        String requestId = activityQuery.getRequestId();
        // Each request id is sent once, and only when the host is ready.
        if (requestId == null || activityQuery.isSent() || !lifecycle.isReady()) {
            return;
        }
        activityQuery.markSent();
        Context context = appContext;
        send("HAS_ACTIVITY", null,
                GrowthActivityQuery.requestPayload(requestId,
                        context != null && GrowthPermissionHandler.isNotificationEnabled(context)));
    }

    private void reissueActivityQuery() {
        if (!activityQuery.isActive()) {
            return;
        }
        // The new id makes handleActivityResult ignore the page's answer to the old one.
        activityQuery.reissue(newRequestId());
        flushActivityQuery();
    }

    private void handleActivityResult(JSONObject payload) {
        String requestId = activityQuery.getRequestId();
        // A missing or different requestId counts as no match, so stale answers are ignored.
        if (requestId == null || !requestId.equals(payload.optString("requestId", null))) {
            GrowthLog.w(TAG, "HAS_ACTIVITY_RESULT ignored: no matching pending request");
            return;
        }
        GrowthActivityResult result = GrowthActivityQuery.parse(payload);
        if (result == null) {
            GrowthLog.w(TAG, "HAS_ACTIVITY_RESULT invalid fields, fallback");
        }
        // Fields that cannot be parsed fall back to HIDDEN rather than leaving callers waiting.
        finishActivityQuery(result == null ? GrowthActivityResult.HIDDEN : result);
    }

    private void scheduleActivityQueryTimer() {
        // Only one query deadline runs; a newer query restarts it.
        Runnable previous = activityQueryTimer;
        if (previous != null) {
            mainHandler.removeCallbacks(previous);
        }
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // A newer timer replaced this one.
                if (activityQueryTimer != this) {
                    return;
                }
                GrowthLog.w(TAG, "hasActivity timeout");
                finishActivityQuery(GrowthActivityResult.HIDDEN);
            }
        };
        activityQueryTimer = timer;
        mainHandler.postDelayed(timer, HAS_ACTIVITY_TIMEOUT_MS);
    }

    private void finishActivityQuery(GrowthActivityResult result) {
        // The timer is removed first so the timeout cannot answer the same callbacks again.
        Runnable timer = activityQueryTimer;
        if (timer != null) {
            mainHandler.removeCallbacks(timer);
        }
        activityQueryTimer = null;
        // finish hands back the waiting callbacks, so each is answered once.
        for (GrowthActivityResult.Callback callback : activityQuery.finish()) {
            callbackSafely(callback, result);
        }
    }

    private static void callbackSafely(GrowthActivityResult.Callback callback, GrowthActivityResult result) {
        try {
            // Exceptions are logged so one failing callback neither skips the others nor breaks
            // the main loop.
            callback.onResult(result);
        } catch (Exception e) {
            GrowthLog.e(TAG, "hasActivity callback threw", e);
        }
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
    }

    private void notifyPageShown() {
        if (pageShown) {
            return;
        }
        // The flag changes even when no callback is registered, keeping show and hide paired.
        pageShown = true;
        GrowthPageLifecycle callback = pageLifecycle;
        if (callback == null) {
            return;
        }
        try {
            callback.onShow();
        } catch (Exception e) {
            GrowthLog.e(TAG, "page lifecycle onShow threw", e);
        }
    }

    private void notifyPageHidden() {
        if (!pageShown) {
            return;
        }
        pageShown = false;
        GrowthPageLifecycle callback = pageLifecycle;
        if (callback == null) {
            return;
        }
        try {
            callback.onHide();
        } catch (Exception e) {
            GrowthLog.e(TAG, "page lifecycle onHide threw", e);
        }
    }

    @NonNull
    private String pushStatus() {
        Context context = appContext;
        // Without an app context the status is "denied".
        return context != null ? GrowthPermissionHandler.pushStatus(context) : "denied";
    }

    private void pushToSession(String type, JSONObject payload) {
        String sessionId = lifecycle.getSessionId();
        // The same session gate as sendToReact; send also drops the message when the host is not
        // ready.
        if (sessionId != null && lifecycle.isOpenDelivered() && !lifecycle.isClosing()) {
            send(type, sessionId, payload);
        }
    }

    private void send(String type, @Nullable String sessionId, JSONObject payload) {
        // Before the host is ready, outbound messages are dropped rather than queued.
        if (!lifecycle.isReady()) {
            return;
        }
        deliverToReact(GrowthMessageCodec.envelope("onAviaGrowthMessage", type, payload,
                lifecycle.getInstanceVersion(), sessionId));
    }

    private void emit(String type, JSONObject payload) {
        // Game-bound envelopes carry no instance version or session id; a session id travels in
        // the payload.
        deliverToGame(GrowthMessageCodec.envelope("callAviaGrowthMessage", type, payload, null, null));
    }

    private void emitOpenFailed(String code, @Nullable String sessionId, @Nullable String message) {
        JSONObject payload = json("code", code);
        if (sessionId != null) {
            put(payload, "sessionId", sessionId);
        }
        if (message != null) {
            put(payload, "message", message);
        }
        emit("GROWTH_OPEN_FAILED", payload);
    }

    private void emitPageClosed(String sessionId, String reason) {
        emit("GROWTH_PAGE_CLOSED", json("sessionId", sessionId, "reason", reason));
    }

    private void deliverToGame(JSONObject envelope) {
        GrowthMessageListener current = listener;
        if (current == null) {
            GrowthLog.w(TAG,
                    "[SDK\u2192Game] dropped: listener is not registered, " + GrowthMessageCodec.describe(envelope));
            return;
        }
        try {
            // Serialized once for the listener. Debug builds log the redacted full envelope,
            // others only its summary.
            String raw = envelope.toString();
            GrowthLog.i(TAG, "[SDK\u2192Game] "
                    + (isDebug() ? GrowthMessageCodec.redact(envelope).toString()
                    : GrowthMessageCodec.describe(envelope)));
            current.onMessage(raw);
        } catch (Exception e) {
            GrowthLog.e(TAG, "listener threw", e);
        }
    }

    private void deliverToReact(JSONObject envelope) {
        GrowthDataEmitter emitter = loader.currentEmitter();
        // With no emitter, for example when there is no host, the message is dropped.
        if (emitter == null) {
            return;
        }
        GrowthLog.i(TAG, "-> RN " + GrowthMessageCodec.describe(envelope));
        emitter.send(envelope);
    }

    @NonNull
    private static JSONObject copy(@Nullable JSONObject source) {
        // Shallow copy: nested objects and arrays are shared with the source.
        JSONObject result = new JSONObject();
        if (source == null) {
            return result;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(result, key, source.opt(key));
        }
        return result;
    }

    /** Builds a JSON object from alternating key/value arguments. */
    private static JSONObject json(Object... keyValues) {
        JSONObject result = new JSONObject();
        // An odd trailing key is ignored, so json("a", 1, "b") gives {"a":1}. A null value leaves
        // its key out.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(result, (String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            // Errors such as a NaN number are swallowed, so the key is simply missing.
            target.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static void putIfNotEmpty(JSONObject target, String key, String value) {
        if (value != null && !value.isEmpty()) {
            put(target, key, value);
        }
    }

    /**
     * Called synchronously from requestPushPermission with the status and outcome.
     */
    public interface ResultCallback {
        void onResult(@NonNull JSONObject result);
    }

    private static final class Holder {
        private static final AviaGrowthRuntime INSTANCE = new AviaGrowthRuntime();

        private Holder() {
        }

        static AviaGrowthRuntime get() {
            return INSTANCE;
        }
    }

    private static final class PendingOpen {
        /**
         * Weak so a deferred open does not keep the requesting activity alive.
         */
        final WeakReference<Activity> activity;
        final String entry;
        /**
         * Held by reference; open copies it only when the deferred open finally runs.
         */
        @Nullable final JSONObject parameters;

        PendingOpen(@Nullable Activity activity, String entry, @Nullable JSONObject parameters) {
            this.activity = new WeakReference<>(activity);
            this.entry = entry;
            this.parameters = parameters;
        }
    }

    private static final class QueuedOpen {
        final String sessionId;
        /**
         * flushOutbox adds forceReset to this object just before sending it.
         */
        final JSONObject payload;

        QueuedOpen(String sessionId, JSONObject payload) {
            this.sessionId = sessionId;
            this.payload = payload;
        }
    }
}
