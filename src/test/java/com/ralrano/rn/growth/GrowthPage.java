package com.ralrano.rn.growth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.ralrano.rn.growth.bridge.GrowthDataEmitter;
import com.ralrano.rn.growth.bridge.GrowthModule;
import com.ralrano.rn.growth.config.GrowthConfig;
import com.ralrano.rn.growth.controller.GrowthRnActivity;
import com.ralrano.rn.growth.rn.GrowthRnCacheViewManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the growth page's JS (through the RN stand-in) and the host app and game around it. */
public final class GrowthPage {
  public final Application app = RuntimeEnvironment.getApplication();
  public final AviaGrowthManager sdk = AviaGrowthManager.getInstance();
  public final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
  /** The data of each envelope the SDK emitted to the page. */
  public final List<JSONObject> toPage = new ArrayList<>();
  /** The data of each message that reached the game's listener. */
  public final List<JSONObject> toGame = new ArrayList<>();
  /** The page's initial property, as AppRegistry.runApplication hands it to JS. */
  public int instanceVersion;
  /** The page raises a JS error when it receives a message of this type. */
  public String crashOn;
  public ActivityController<GrowthRnActivity> page;
  private int launched;

  public GrowthPage() {
    ReactContext.setJSModuleImplementation(AppRegistry.class, (key, params) ->
        instanceVersion = (Integer) ((Map<?, ?>) params.toHashMap().get("initialProps")).get("instanceVersion"));
    ReactContext.setJSModuleImplementation(RCTDeviceEventEmitter.class, (name, event) -> {
      if (!(event instanceof ReadableMap)) return;
      JSONObject data = new JSONObject(((ReadableMap) event).toHashMap()).optJSONObject("data");
      toPage.add(data);
      if (data.optString("type").equals(crashOn)) throw new IllegalStateException("JS error");
    });
    listen();
  }

  public static GrowthConfig config() {
    GrowthConfig config = new GrowthConfig();
    config.setAppId("app-1");
    config.setAccessKey("key-1");
    config.setSourceFlag("Bingo");
    config.setEnableHotUpdate(false);
    return config;
  }

  public void init() {
    assertTrue(sdk.initialize(app, config()));
  }

  public void listen() {
    sdk.addMessageListener(body -> toGame.add(json(body).optJSONObject("data")));
  }

  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  public ReactContext context() {
    return GrowthRnCacheViewManager.getInstance().getGrowthReactHost().getReactInstanceManager()
        .getCurrentReactContext();
  }

  public GrowthModule module() {
    return context().getNativeModule(GrowthModule.class);
  }

  public GrowthDataEmitter emitter() {
    return context().getNativeModule(GrowthDataEmitter.class);
  }

  /** The page calls a module method; gives what its promise settled with ("rejected <code>" on reject). */
  public Object call(Consumer<Promise> method) {
    Object[] settled = {null};
    method.accept(new Promise() {
      @Override public void resolve(Object value) {
        settled[0] = value instanceof ReadableMap ? new JSONObject(((ReadableMap) value).toHashMap()) : value;
      }

      @Override public void reject(String code, String message) {
        settled[0] = "rejected " + code;
      }
    });
    idle();
    return settled[0];
  }

  /** The page sends a message through GrowthModule.callGrowthMessage with the given payload. */
  public Object send(String type, String sessionId, Object... payload) {
    JSONObject data = kv("type", type, "payload", kv(payload), "timestamp", System.currentTimeMillis(),
        "instanceVersion", instanceVersion, "sessionId", sessionId);
    String raw = kv("eventName", "callAviaGrowthMessage", "data", data).toString();
    return call(promise -> module().callGrowthMessage(raw, promise));
  }

  /** The page of the current host subscribes and sends LAUNCH (once per host). */
  public void launch() {
    idle();
    if (launched == instanceVersion) return;
    launched = instanceVersion;
    emitter().addListener("onAviaGrowthMessage");
    send("LAUNCH", null);
    assertNotNull(last("LAUNCH_ACK"));
  }

  /** The host app opens the page; Android starts the container; the page gets OPEN and acks it if asked. */
  public String open(String entry, JSONObject params, boolean ack) {
    sdk.openActivity(host, entry, params);
    page = Robolectric.buildActivity(GrowthRnActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    launch();
    String sessionId = last("OPEN").optString("sessionId");
    if (ack) send("OPEN_ACK", sessionId);
    return sessionId;
  }

  /** Android destroys the container the SDK finished. */
  public void finishPage() {
    assertTrue(page.get().isFinishing());
    page.pause().stop().destroy();
    idle();
  }

  public JSONObject last(String type) {
    return find(toPage, type);
  }

  public JSONObject game(String type) {
    return find(toGame, type);
  }

  /** Resets the SDK through its own API so that tests do not depend on each other. */
  public void release() {
    sdk.releaseSDK();
    sdk.setExtraPackages(null);
    sdk.setPageLifecycle(null);
    if (page != null && !page.get().isDestroyed()) page.pause().stop().destroy();
    idle();
    ReactContext.setJSModuleImplementation(AppRegistry.class, null);
    ReactContext.setJSModuleImplementation(RCTDeviceEventEmitter.class, null);
  }

  private static JSONObject find(List<JSONObject> list, String type) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i).optString("type").equals(type)) return list.get(i);
    }
    return null;
  }

  /** A JSON object from alternating keys and values; null values are left out. */
  public static JSONObject kv(Object... kv) {
    JSONObject json = new JSONObject();
    try {
      for (int i = 0; i + 1 < kv.length; i += 2) json.putOpt((String) kv[i], kv[i + 1]);
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
    return json;
  }

  public static JSONObject json(String raw) {
    try {
      return new JSONObject(raw);
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }
}
