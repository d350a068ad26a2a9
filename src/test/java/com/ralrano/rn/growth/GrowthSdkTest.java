/*
 * Robolectric tests that call AviaGrowthManager as a host app would, while GrowthPage answers as
 * the page and records each message sent to the page and to the game. JUnit builds a fresh
 * GrowthPage for each test and tearDown releases it, so no session, listener or host carries over.
 * The tests cover config checks, preload, the activity query, the open, ack and close handshake
 * with its timeouts, messaging, lifecycle callbacks, extra packages, JS errors and hot update
 * served by a local HTTP server.
 */
package com.ralrano.rn.growth;

import static com.ralrano.rn.growth.GrowthPage.kv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralrano.rn.growth.config.GrowthConfig;
import com.ralrano.rn.growth.config.GrowthConstants;
import com.ralrano.rn.growth.config.GrowthUserState;
import com.ralrano.rn.growth.rn.GrowthRnCacheViewManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A host app calls AviaGrowthManager; GrowthPage plays the page. */
@RunWith(RobolectricTestRunner.class)
public class GrowthSdkTest {
  /**
   * The GrowthPage constructor installs the JS module handlers and the game listener, so it has to
   * exist before any SDK call in a test.
   */
  private final GrowthPage p = new GrowthPage();
  private final AviaGrowthManager m = p.sdk;

  @After
  public void tearDown() {
    // Also clears the static JS module handlers; if they stayed in place, they would catch the
    // next test's messages into this test's lists.
    p.release();
  }

  @Test
  public void initializeValidatesConfigObjectAndJson() throws Exception {
    GrowthConfig bad = GrowthPage.config();
    // An environment string of "Prod" is refused, as is JSON that lacks accessKey, and neither
    // leaves the SDK initialized.
    bad.setEnvironment("Prod");
    assertFalse(m.initialize(p.app, bad));
    assertFalse(m.initialize(p.app, kv("appId", "a", "sourceFlag", "s")));
    assertFalse(m.isInitialized());
    // The JSON form is accepted with env "test" and hot update switched off.
    assertTrue(m.initialize(p.app,
        kv("appId", "a", "accessKey", "k", "sourceFlag", "s", "env", "test", "enableHotUpdate", false)));
    assertTrue(m.isInitialized());
  }

  @Test
  public void preloadHostsPageInContainer_bundleUnavailableWithoutBundle() {
    p.init();
    FrameLayout box = new FrameLayout(p.host);
    m.preload(p.host, box);
    p.idle();
    // Preloading into a given container adds the page's root view hidden, runs the app
    // (instanceVersion above zero) and creates GrowthModule.
    assertEquals(View.INVISIBLE, box.getChildAt(0).getVisibility());
    assertTrue(p.instanceVersion > 0);
    assertNotNull(p.module());

    m.releaseSDK();
    // Registers the game listener again after releaseSDK, so the error below is recorded.
    p.listen();
    // NoAssets has no bundle, so preload reports bundle_unavailable to the game and keeps no host.
    assertTrue(m.initialize(new NoAssets(p.app), GrowthPage.config()));
    m.preload(p.host);
    assertEquals("bundle_unavailable", p.game("GROWTH_ERROR").optJSONObject("payload").optString("code"));
    assertFalse(GrowthRnCacheViewManager.getInstance().hasHost());
  }

  @Test
  public void hasActivityAsksPageThenHiddenOnTimeoutAndNewUser() throws Exception {
    p.init();
    List<GrowthActivityResult> got = new ArrayList<>();
    m.hasActivity(p.host, got::add);
    p.launch();
    // The answer must echo this requestId; the last test shows that an unknown one is ignored.
    String requestId = p.last("HAS_ACTIVITY").getJSONObject("payload").getString("requestId");
    p.send("HAS_ACTIVITY_RESULT", null,
        "requestId", requestId, "hasNewActivity", true, "abGroup", "B", "activityNum", 2);
    assertEquals("<GrowthActivityResult has=true ab=B num=2>", got.get(0).toString());

    m.hasActivity(p.host, got::add);
    // Left unanswered until HAS_ACTIVITY_TIMEOUT_MS, this request resolves HIDDEN; the next one
    // has resolved HIDDEN by the time updateUserState has changed the user id.
    p.idleFor(GrowthConstants.HAS_ACTIVITY_TIMEOUT_MS);
    m.hasActivity(p.host, got::add);
    m.updateUserState(kv("userId", "u2"));
    assertEquals(Arrays.asList(GrowthActivityResult.HIDDEN, GrowthActivityResult.HIDDEN), got.subList(1, 3));
  }

  @Test
  public void openSendsEntryAndParamsThenRejectsSecondOpen() throws Exception {
    p.init();
    String sessionId = p.open(GrowthEntry.PROMPT, kv("level", 3), true);
    // Params are merged into the OPEN payload beside entry, so level sits at the payload's top
    // level.
    JSONObject open = p.last("OPEN").getJSONObject("payload");
    assertEquals("prompt", open.getString("entry"));
    assertEquals(3, open.getInt("level"));
    p.idleFor(6_000);
    // Six seconds on, the acked session still holds, so a second open fails with session_active
    // and carries the first session's id.
    m.showActivityPrompt(p.host, null);
    JSONObject failed = p.game("GROWTH_OPEN_FAILED").getJSONObject("payload");
    assertEquals("session_active", failed.getString("code"));
    assertEquals(sessionId, failed.getString("sessionId"));
    assertTrue(m.isActivityOpened());
  }

  @Test
  public void closeByHostAndByPage() throws Exception {
    p.init();
    String first = p.open(GrowthEntry.FIXED, null, true);
    // A host close sends CLOSE_REQUEST; the page's CLOSE then gets CLOSE_ACK, and the game sees
    // reason host.
    m.closeActivity();
    p.idle();
    assertEquals("host", p.last("CLOSE_REQUEST").getJSONObject("payload").getString("reason"));
    p.send("CLOSE", first);
    p.finishPage();
    assertEquals(first, p.last("CLOSE_ACK").getString("sessionId"));
    assertEquals("host", p.game("GROWTH_PAGE_CLOSED").getJSONObject("payload").getString("reason"));

    String second = p.open(GrowthEntry.FIXED, null, true);
    // A CLOSE with no request pending is reported with reason user.
    p.send("CLOSE", second);
    p.finishPage();
    JSONObject closed = p.game("GROWTH_PAGE_CLOSED").getJSONObject("payload");
    assertEquals(second, closed.getString("sessionId"));
    assertEquals("user", closed.getString("reason"));
  }

  @Test
  public void updateUserStateReachesPage() throws Exception {
    p.init();
    m.preload(p.host);
    p.launch();
    GrowthUserState state = new GrowthUserState();
    state.setUserId("u1");
    state.setPhoneBound(true);
    // The state reaches a launched page even with no session open, so the message carries no
    // sessionId.
    m.updateUserState(state);
    p.idle();
    JSONObject update = p.last("UPDATE_USER_STATE");
    assertEquals("u1", update.getJSONObject("payload").getString("userId"));
    assertFalse(update.has("sessionId"));
    m.updateUserState(kv("userId", "u2", "emailBound", true));
    p.idle();
    assertTrue(p.last("UPDATE_USER_STATE").getJSONObject("payload").getBoolean("emailBound"));
  }

  @Test
  public void sendMessageToReactNativeOnlyInSession() throws Exception {
    p.init();
    JSONObject message = kv("data", kv("type", "GAME_EVENT", "payload", kv("coins", 5)));
    // Without a session the message is refused, and the game gets no_active_session.
    m.sendMessageToReactNative(message);
    assertEquals("no_active_session", p.game("GROWTH_ERROR").getJSONObject("payload").getString("code"));
    String sessionId = p.open(GrowthEntry.FIXED, null, true);
    // During a session the message's data is forwarded with the session id and instanceVersion
    // filled in.
    m.sendMessageToReactNative(message);
    p.idle();
    JSONObject got = p.last("GAME_EVENT");
    assertEquals(sessionId, got.getString("sessionId"));
    assertEquals(p.instanceVersion, got.getInt("instanceVersion"));
    assertEquals(5, got.getJSONObject("payload").getInt("coins"));
  }

  @Test
  public void pageMessagesReachGameUntilListenerRemoved() {
    p.init();
    String sessionId = p.open(GrowthEntry.FIXED, null, true);
    p.send("SESSION_READY", sessionId);
    // TRACE_DATA reaches the game even without a session id.
    p.send("TRACE_DATA", null, "event", "shown");
    p.send("BIZ_RESULT", sessionId, "ok", true);
    assertNotNull(p.game("SESSION_READY"));
    assertEquals("shown", p.game("TRACE_DATA").optJSONObject("payload").optString("event"));
    assertNotNull(p.game("BIZ_RESULT"));
    int count = p.toGame.size();
    // After removal nothing more reaches the game, so the count stays the same.
    m.removeMessageListener();
    p.send("TRACE_DATA", null);
    assertEquals(count, p.toGame.size());
  }

  @Test
  public void pageLifecycleShowThenHide() {
    List<String> calls = new ArrayList<>();
    m.setPageLifecycle(new GrowthPageLifecycle() {
      @Override public void onShow() { calls.add("show"); }
      @Override public void onHide() { calls.add("hide"); }
    });
    p.init();
    String sessionId = p.open(GrowthEntry.FIXED, null, true);
    // onShow has fired by the time the open handshake is done; onHide fires only once the
    // container is destroyed.
    assertEquals(Collections.singletonList("show"), calls);
    p.send("CLOSE", sessionId);
    p.finishPage();
    assertEquals(Arrays.asList("show", "hide"), calls);
  }

  @Test
  public void refreshTaskStatusPushesTasks() throws Exception {
    p.init();
    // Set before any page exists, the claimed task still shows up; clearing toPage makes last see
    // only the refresh's push.
    m.updateUserState(kv("claimedTasks", new JSONArray().put("phone")));
    p.open(GrowthEntry.FIXED, null, true);
    p.toPage.clear();
    m.refreshTaskStatus();
    p.idle();
    JSONObject phone = p.last("TASK_STATUS_CHANGED").getJSONObject("payload").getJSONArray("tasks")
        .getJSONObject(0);
    assertEquals("claimed", phone.getString("status"));
  }

  @Test
  public void releaseClosesPageAndUninitializes() throws Exception {
    p.init();
    String sessionId = p.open(GrowthEntry.FIXED, null, true);
    // Releasing mid-session closes the session with reason release, uninitializes the SDK and
    // drops the host; the container is left finishing for finishPage.
    m.releaseSDK();
    JSONObject closed = p.game("GROWTH_PAGE_CLOSED").getJSONObject("payload");
    assertEquals(sessionId, closed.getString("sessionId"));
    assertEquals("release", closed.getString("reason"));
    assertFalse(m.isInitialized());
    assertFalse(GrowthRnCacheViewManager.getInstance().hasHost());
    p.finishPage();
  }

  @Test
  public void extraPackagesModulesAreInHost() {
    // Set before preload, so the host built there includes ExtraModule.
    m.setExtraPackages(Collections.singletonList(new ReactPackage() {
      @Override public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        return Collections.singletonList(new ExtraModule());
      }
    }));
    p.init();
    m.preload(p.host);
    assertNotNull(p.context().getNativeModule(ExtraModule.class));
  }

  @Test
  public void versionAndIsActivityOpened() throws Exception {
    p.init();
    assertFalse(m.isActivityOpened());
    // Opening counts at once, before the page launches; closing then reports cancelled.
    m.openActivity(p.host, GrowthEntry.FIXED, null);
    assertTrue(m.isActivityOpened());
    m.closeActivity();
    assertFalse(m.isActivityOpened());
    assertEquals("cancelled", p.game("GROWTH_PAGE_CLOSED").getJSONObject("payload").getString("reason"));
    // A page that launches late still gets LAUNCH_ACK carrying the SDK version.
    p.launch();
    assertEquals(AviaGrowthManager.version(), p.last("LAUNCH_ACK").getJSONObject("payload").getString("sdkVersion"));
  }

  @Test
  public void hotUpdateSwapsHostNowWhenIdleAndAfterCloseWhenPageUp() throws Exception {
    // Atomic, because server handler threads read it while the test thread changes it.
    AtomicReference<String> version = new AtomicReference<>("1.1.0");
    // Port 0 takes a free port, which is read back below to build the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The manifest's md5 is computed over the exact body that the bundle path serves for the same
    // version.
    server.createContext("/growth/prod/bingo", exchange -> respond(exchange,
        kv("version", version.get(), "url", "bundle.js", "md5", md5("// growth " + version.get())).toString()));
    server.createContext("/growth/prod/bundle.js", exchange -> respond(exchange, "// growth " + version.get()));
    server.start();
    System.setProperty("growth.hotupdate.base", "http://127.0.0.1:" + server.getAddress().getPort());
    try {
      GrowthConfig config = GrowthPage.config();
      config.setEnableHotUpdate(true);
      assertTrue(m.initialize(p.app, config));
      m.preload(p.host);
      // With no page open, the update swaps the host at once.
      awaitLog("-> 1.1.0");
      assertEquals("1.1.0", hotVersion());

      version.set("1.2.0");
      String sessionId = p.open(GrowthEntry.FIXED, null, true);
      awaitLog("-> 1.2.0");
      // While a page is up, the new bundle waits; the host changes only after the page closes.
      assertEquals("1.1.0", hotVersion());
      p.send("CLOSE", sessionId);
      p.finishPage();
      assertEquals("1.2.0", hotVersion());
    } finally {
      // Runs even if an assertion fails, so the property and the server do not leak into other
      // tests.
      System.clearProperty("growth.hotupdate.base");
      server.stop(0);
    }
  }

  @Test
  public void jsErrorForceClosesAckedSessionAndFailsUnackedOne() throws Exception {
    p.init();
    String acked = p.open(GrowthEntry.FIXED, null, true);
    // The page throws on the next GAME_EVENT; the acked session is then force-closed.
    p.crashOn = "GAME_EVENT";
    m.sendMessageToReactNative(kv("data", kv("type", "GAME_EVENT")));
    p.idle();
    p.finishPage();
    // Compared as strings, so the payload must hold exactly these two keys in this order.
    assertEquals(kv("sessionId", acked, "reason", "force").toString(),
        p.game("GROWTH_PAGE_CLOSED").getJSONObject("payload").toString());

    p.crashOn = "OPEN";
    // Here the OPEN itself throws before any ack, so the open fails with launch_failed instead.
    String unacked = p.open(GrowthEntry.FIXED, null, false);
    p.idle();
    p.finishPage();
    JSONObject failed = p.game("GROWTH_OPEN_FAILED").getJSONObject("payload");
    assertEquals("launch_failed", failed.getString("code"));
    assertEquals(unacked, failed.getString("sessionId"));
  }

  // --- further branches ---

  @Test
  public void openFailsWhenNotInitializedOnLaunchTimeoutAndOnOpenAckTimeout() throws Exception {
    // Before initialize, opening fails with not_initialized.
    m.openActivity(p.host, GrowthEntry.FIXED, null);
    assertEquals("not_initialized", p.game("GROWTH_OPEN_FAILED").getJSONObject("payload").getString("code"));
    p.init();
    // The page never launches here, so after LAUNCH_TIMEOUT_MS the open fails and no activity
    // stays opened.
    m.openActivity(p.host, GrowthEntry.FIXED, null);
    p.idleFor(GrowthConstants.LAUNCH_TIMEOUT_MS);
    assertEquals("launch_timeout", p.game("GROWTH_OPEN_FAILED").getJSONObject("payload").getString("code"));
    assertFalse(m.isActivityOpened());
    // This time the page launches but never acks OPEN.
    p.open(GrowthEntry.FIXED, null, false);
    p.idleFor(GrowthConstants.OPEN_ACK_TIMEOUT_MS);
    p.finishPage();
    assertEquals("open_ack_timeout", p.game("GROWTH_OPEN_FAILED").getJSONObject("payload").getString("code"));
  }

  @Test
  public void unansweredCloseRequestForcesCloseAndRepeatedCloseIsOnlyReacked() throws Exception {
    p.init();
    String sessionId = p.open(GrowthEntry.FIXED, null, true);
    m.closeActivity();
    // An unanswered close request turns into a forced close.
    p.idleFor(GrowthConstants.CLOSE_REQUEST_TIMEOUT_MS);
    p.finishPage();
    assertEquals("force", p.game("GROWTH_PAGE_CLOSED").getJSONObject("payload").getString("reason"));
    int closed = p.toGame.size();
    p.toPage.clear();
    // A late CLOSE is still acked, but the game hears nothing more.
    p.send("CLOSE", sessionId);
    assertEquals(sessionId, p.last("CLOSE_ACK").getString("sessionId"));
    assertEquals(closed, p.toGame.size());
  }

  @Test
  public void hasActivityIsHiddenWhenNotInitializedAndIgnoresStaleRequestId() {
    List<GrowthActivityResult> got = new ArrayList<>();
    m.hasActivity(p.host, got::add);
    assertEquals(Collections.singletonList(GrowthActivityResult.HIDDEN), got);
    p.init();
    m.hasActivity(p.host, got::add);
    p.launch();
    // An unknown requestId is dropped, so the pending request stays unanswered.
    p.send("HAS_ACTIVITY_RESULT", null, "requestId", "stale", "hasNewActivity", false, "abGroup", "", "activityNum", 0);
    assertEquals(1, got.size());
  }

  private String hotVersion() throws Exception {
    // launch does nothing for a host that has already launched, but it launches a swapped host,
    // whose instanceVersion is new.
    p.launch();
    return ((JSONObject) p.call(promise -> p.module().getAppInfo(promise))).getString("sdkHotVersion");
  }

  private void awaitLog(String text) throws InterruptedException {
    // Up to 500 rounds 20 ms apart, about 10 s of sleep in all, idling the main looper each round
    // so queued download work can run.
    for (int i = 0; i < 500; i++) {
      p.idle();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AviaGrowth")) {
        if (item.msg.contains("bundle updated") && item.msg.contains(text)) return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no hot update " + text);
  }

  private static void respond(HttpExchange exchange, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    // The length is the UTF-8 byte count, which is what the header needs.
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static String md5(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      // Sign 1 keeps the digest positive and %032x restores leading zeros; for example, a digest
      // starting 0x0a prints "0a", not "a".
      return String.format("%032x", new BigInteger(1, digest));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** An app whose assets hold no growth bundle. */
  static final class NoAssets extends ContextWrapper {
    NoAssets(Context base) {
      super(base);
    }

    /**
     * Returns itself so that SDK code which takes the application context still gets these assets.
     */
    @Override public Context getApplicationContext() {
      return this;
    }

    @Override public AssetManager getAssets() {
      return Resources.getSystem().getAssets();
    }
  }

  /**
   * A bare module; the test finds it by class in the preloaded host's context.
   */
  static final class ExtraModule implements NativeModule {
    @Override public String getName() {
      return "Extra";
    }

    @Override public void invalidate() {
    }
  }
}
