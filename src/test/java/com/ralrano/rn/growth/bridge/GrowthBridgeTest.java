/*
 * Drives GrowthModule and GrowthDataEmitter through a GrowthPage fixture under Robolectric, so the
 * bridge methods answer as the page's JavaScript would see them. Each test brings the SDK up,
 * either fully through pageUp or just to an opened session, then resolves module promises through
 * p.call. The tests also inspect the messages the page receives through p.game and p.last, or the
 * log lines and started activities. The fixture is released after every test so no SDK state
 * carries over.
 */
package com.ralrano.rn.growth.bridge;

import static com.ralrano.rn.growth.GrowthPage.kv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.ralrano.rn.growth.GrowthEntry;
import com.ralrano.rn.growth.GrowthPage;
import com.ralrano.rn.growth.config.GrowthUserState;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The page calls GrowthModule and GrowthDataEmitter. */
@RunWith(RobolectricTestRunner.class)
public class GrowthBridgeTest {
  /**
   * A fresh fixture per test instance; tearDown releases it, so nothing started here outlives the
   * test.
   */
  private final GrowthPage p = new GrowthPage();
  private GrowthModule module;

  @After
  public void tearDown() {
    p.release();
  }

  /**
   * Initialises the SDK, preloads the React host, then launches it before fetching the module, so
   * bridge calls run against a ready instance.
   */
  private void pageUp() {
    p.init();
    p.sdk.preload(p.host);
    p.launch();
    module = p.module();
  }

  /**
   * p.call gives back what the promise settled with: the resolved value, or a string such as
   * "rejected invalid_event" for a rejection.
   */
  private JSONObject call(java.util.function.Consumer<com.facebook.react.bridge.Promise> method) {
    return (JSONObject) p.call(method);
  }

  @Test
  public void appInfoLifecycleStateAndCommonHeaders() throws Exception {
    pageUp();
    GrowthUserState user = new GrowthUserState();
    user.setUserId("u1");
    user.setToken("t1");
    // The user state has to be set before the calls below, because getAppInfo and getCommonHeaders
    // read user and token from it.
    p.sdk.updateUserState(user);
    JSONObject info = call(module::getAppInfo);
    assertEquals("app-1", info.getString("appId"));
    assertEquals("1.0.2", info.getString("sdkVersion"));
    assertEquals("1.0.0", info.getString("sdkHotVersion"));
    assertEquals("u1", info.getJSONObject("user").getString("userId"));
    JSONObject state = call(module::getLifecycleState);
    assertEquals(p.instanceVersion, state.getInt("instanceVersion"));
    assertTrue(state.getBoolean("ready"));
    // pageUp never opens the page, so the lifecycle is ready but has no session and sessionId is
    // JSON null.
    assertTrue(state.isNull("sessionId"));
    JSONObject headers = call(module::getCommonHeaders);
    assertEquals("key-1", headers.getString("x-access-key"));
    assertEquals("app-1", headers.getString("app-id"));
    assertEquals("1.0.0", headers.getString("sdk-hot-version"));
    assertEquals("t1", headers.getString("token"));
    // No device id was given in this setup, and the header is expected to be left out rather than
    // sent empty.
    assertFalse(headers.has("device-id"));
  }

  @Test
  public void pushPermissionFollowsSettingsAndRequestOpensSettings() throws Exception {
    // Opens a session without pageUp; the push calls only need the module and the application
    // context.
    p.init();
    p.open(GrowthEntry.FIXED, null, true);
    module = p.module();
    // POST_NOTIFICATIONS has not been granted yet, so the status reads denied.
    assertEquals("denied", call(module::getPushPermission).getString("status"));
    // A denied request does not prompt; it sends the user to the app's notification settings and
    // reports openedSettings.
    JSONObject requested = call(module::requestPushPermission);
    assertEquals("openedSettings", requested.getString("action"));
    Intent settings = shadowOf(p.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(p.app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // With the permission granted, the request has nothing to do and reports the action none.
    shadowOf(p.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(call(module::getPushPermission).getBoolean("granted"));
    assertEquals("none", call(module::requestPushPermission).getString("action"));
    // Switching notifications off at the NotificationManager makes the status denied again even
    // though the permission is held.
    shadowOf((NotificationManager) p.app.getSystemService(Context.NOTIFICATION_SERVICE))
        .setNotificationsEnabled(false);
    assertEquals("denied", call(module::getPushPermission).getString("status"));
    // The tracking permission is reported as unsupported on this platform.
    assertEquals("unsupported", call(module::requestTrackingPermission).getString("status"));
  }

  @Test
  public void trackLogsSanitisedEventWithSdkFields() throws Exception {
    pageUp();
    WritableMap params = Arguments.createMap();
    params.putInt("level", 3);
    // accessToken here and device_id in the nested map are credential keys; the expected
    // properties below keep neither.
    params.putString("accessToken", "secret");
    WritableMap nested = Arguments.createMap();
    nested.putString("device_id", "d");
    nested.putBoolean("ok", true);
    params.putMap("ctx", nested);
    assertEquals(true, p.call(promise -> module.track("level_up", "game", params, promise)));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OneAnalyticsSDK");
    String line = logs.get(logs.size() - 1).msg;
    // The log line starts with the event, the attribute and a fixed flag, then ends in the JSON
    // properties.
    assertTrue(line, line.startsWith("track event=level_up attribute=game flag=amp_bps"));
    // Cuts from the first '{' to the last '}' so the nested ctx object stays inside the parsed
    // JSON.
    JSONObject props = new JSONObject(line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1));
    // Besides the sanitised params, the logged properties carry app_id, sdk_name and sdk_version
    // added by the SDK.
    assertEquals(kv("level", 3, "ctx", kv("ok", true), "app_id", "app-1", "sdk_name", "growth",
        "sdk_version", "1.0.2").toString(), props.toString());
    // A blank event name rejects with invalid_event, and a null params map never gets as far as
    // the logger.
    assertEquals("rejected invalid_event", p.call(promise -> module.track(" ", "game", null, promise)));
  }

  @Test
  public void callGrowthMessageRejectsInvalidMessages() throws Exception {
    pageUp();
    assertEquals("rejected invalid_message", p.call(promise -> module.callGrowthMessage("", promise)));
    // "{}" parses as JSON but has no valid envelope, so it is rejected the same way as the empty
    // string.
    assertEquals("rejected invalid_message", p.call(promise -> module.callGrowthMessage("{}", promise)));
    // Besides rejecting the promise, a bad message sends GROWTH_ERROR with the code
    // invalid_message to the page.
    assertEquals("invalid_message", p.game("GROWTH_ERROR").getJSONObject("payload").getString("code"));
    // The channel keeps working after the rejections; a valid TRACE_DATA message is still
    // accepted.
    assertEquals(true, p.send("TRACE_DATA", null));
  }

  @Test
  public void performTaskActionRunsKnownTasks() throws Exception {
    p.init();
    String sessionId = p.open(GrowthEntry.FIXED, null, true);
    module = p.module();
    // Task names are case-sensitive: "Phone" is not a known task.
    assertEquals("rejected invalid_task", p.call(promise -> module.performTaskAction("Phone", promise)));
    assertEquals(true, p.call(promise -> module.performTaskAction("email", promise)));
    // An email task is passed on to the page as GROWTH_TASK_ACTION, tagged with the open session's
    // id.
    assertEquals(kv("task", "email", "sessionId", sessionId).toString(),
        p.game("GROWTH_TASK_ACTION").getJSONObject("payload").toString());
    // The push task opens the notification settings instead of messaging the page.
    assertEquals(true, p.call(promise -> module.performTaskAction("push", promise)));
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        shadowOf(p.app).getNextStartedActivity().getAction());
  }

  @Test
  public void getTaskStatusFromUserAndNotifications() throws Exception {
    // The permission is granted before pageUp, so the push task is found ready to claim.
    shadowOf(p.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    pageUp();
    // phoneBound makes the phone task ready_to_claim, and listing email in claimedTasks marks it
    // claimed.
    p.sdk.updateUserState(kv("phoneBound", true, "claimedTasks", new JSONArray().put("email")));
    JSONArray tasks = call(module::getTaskStatus).getJSONArray("tasks");
    StringBuilder statuses = new StringBuilder();
    for (int i = 0; i < tasks.length(); i++) {
      statuses.append(tasks.getJSONObject(i).getString("task")).append('=')
          .append(tasks.getJSONObject(i).getString("status")).append(' ');
    }
    // The tasks come in the fixed order phone, email, idfa, push, and idfa is unavailable here.
    assertEquals("phone=ready_to_claim email=claimed idfa=unavailable push=ready_to_claim ",
        statuses.toString());
  }

  @Test
  public void listenerQueuesEventsUntilSubscribed() throws Exception {
    p.init();
    p.sdk.preload(p.host);
    // Lets the queued work run, so the host is set up before any listener exists.
    p.idle();
    GrowthDataEmitter emitter = p.emitter();
    p.send("LAUNCH", null);
    // With no listener subscribed, the LAUNCH_ACK is held back rather than delivered.
    assertNull(p.last("LAUNCH_ACK"));
    // Subscribing flushes the held events, so the acknowledgement arrives after the next idle.
    emitter.addListener("onAviaGrowthMessage");
    p.idle();
    assertEquals(p.instanceVersion, p.last("LAUNCH_ACK").getJSONObject("payload").getInt("instanceVersion"));
    // Removing the one listener brings the count back to zero, so later events queue up again.
    emitter.removeListeners(1);
    p.sdk.updateUserState(kv("userId", "u9"));
    p.idle();
    assertNull(p.last("UPDATE_USER_STATE"));
    emitter.addListener("onAviaGrowthMessage");
    p.idle();
    assertEquals("u9", p.last("UPDATE_USER_STATE").getJSONObject("payload").getString("userId"));
  }
}
