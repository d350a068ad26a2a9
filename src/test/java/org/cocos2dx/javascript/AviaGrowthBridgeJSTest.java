/*
 * Starts the game's AppActivity from the launcher intent and then drives the growth SDK only
 * through AviaGrowthBridgeJS.callNativeFunction, as the game's JavaScript would. A GrowthPage
 * fixture stands in for the React page. It acknowledges OPEN, answers HAS_ACTIVITY and sends page
 * messages, while the test checks the replies: "1" for an accepted command, "" for a refused one.
 * It also checks the JavaScript handed back to the game through AviaPaymentTest.gameJs. Each test
 * ends with releaseGrowth and a page release, so the runtime does not carry a session into the
 * next test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.ReactRootView;
import com.ralrano.rn.growth.GrowthPage;
import com.ralrano.rn.growth.controller.GrowthRnActivity;
import com.ralrano.rn.growth.runtime.AviaGrowthRuntime;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's JS calls AviaGrowthBridgeJS.callNativeFunction after the app started. */
@RunWith(RobolectricTestRunner.class)
public class AviaGrowthBridgeJSTest {
    private GrowthPage page;
    private AppActivity game;

    @Before
    public void startApp() {
        // The fixture comes first, since its application supplies the launch intent that starts
        // AppActivity.
        page = new GrowthPage();
        Intent launch = page.app.getPackageManager().getLaunchIntentForPackage(page.app.getPackageName());
        game = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        // Clears the startup logs, so later log checks see only what the test itself triggers.
        ShadowLog.clear();
    }

    @After
    public void release() throws JSONException {
        // Runs even when init never succeeded; it is sent before the fixture is released.
        call("releaseGrowth", "{\"session\":1}");
        page.release();
    }

    private static String call(String cmd, String param) throws JSONException {
        // param is spliced in as raw JSON text, so callers pass object literals or malformed
        // values on purpose.
        return AviaGrowthBridgeJS.callNativeFunction("{\"cmd\":\"" + cmd + "\",\"param\":" + param + "}");
    }

    private void init() throws JSONException {
        assertEquals("1", call("initAviaGrowthSDK", "{\"session\":1,\"appId\":\"app-1\",\"accessKey\":\"key-1\","
                + "\"sourceFlag\":\"Bingo\",\"deviceId\":\"d1\",\"enableHotUpdate\":false}"));
        // The page still has to be launched by the fixture once init has returned.
        page.launch();
    }

    /** The game opens the page, Android starts the container and the page acknowledges OPEN. */
    private String open() throws JSONException {
        assertEquals("1", call("openActivity", "{\"session\":1,\"source\":\"prompt\"}"));
        // The activity that openActivity started is built as the container, and idling lets it
        // post OPEN.
        page.page = Robolectric.buildActivity(GrowthRnActivity.class,
                shadowOf(page.app).getNextStartedActivity()).setup();
        page.idle();
        // The OPEN message carries the new session id, which OPEN_ACK must echo for the session to
        // be accepted.
        String sessionId = page.last("OPEN").optString("sessionId");
        page.send("OPEN_ACK", sessionId);
        return sessionId;
    }

    @Test
    public void launcherStartsAppActivityWhichJoinsTheBridges() {
        assertSame(game, AppActivity.getAppActivity());
        assertSame(game, BridgeJS.appActivity);
        // Starting AppActivity is what shares the activity and its frame layout with both bridges.
        assertSame(game.mFrameLayout, AviaGrowthBridgeJS.frameLayout);
    }

    @Test
    public void initPreloadsThePageIntoTheGameLayout() throws JSONException {
        init();
        assertTrue(page.sdk.isInitialized());
        // Preloading puts the React root view first in the game's frame layout.
        assertTrue(game.mFrameLayout.getChildAt(0) instanceof ReactRootView);
        // A missing uniqueDeviceId falls back to the deviceId.
        assertEquals("d1", AviaGrowthRuntime.getInstance().commonHeaders().optString("unique-device-id"));
    }

    @Test
    public void hasActivityIsAnsweredToJs() throws JSONException {
        init();
        assertEquals("1", call("hasActivity", "{\"session\":1,\"callbackId\":\"cb1\"}"));
        page.idle();
        // The result must echo the requestId of the HAS_ACTIVITY query so it reaches the right
        // caller.
        String requestId = page.last("HAS_ACTIVITY").optJSONObject("payload").optString("requestId");
        page.send("HAS_ACTIVITY_RESULT", null, "requestId", requestId, "hasNewActivity", true,
                "abGroup", "B", "activityNum", 2);
        // The game's callbackId is put back on the answer, along with the three parsed fields.
        assertTrue(AviaPaymentTest.gameJs().contains("\"cmd\":\"hasActivityResult\",\"param\":{\"callbackId\":\"cb1\","
                + "\"hasNewActivity\":true,\"abGroup\":\"B\",\"activityNum\":2}"));
    }

    @Test
    public void openActivityShowsThePageWithItsSource() throws JSONException {
        init();
        open();
        assertEquals("prompt", page.last("OPEN").optJSONObject("payload").optString("entry"));
        assertTrue(page.sdk.isActivityOpened());
    }

    @Test
    public void closeActivityClosesThePageAndTellsJs() throws JSONException {
        init();
        String sessionId = open();
        assertEquals("1", call("closeActivity", "{\"session\":1}"));
        page.idle();
        // closeActivity does not close the page directly; it sends CLOSE_REQUEST for the open
        // session.
        assertEquals(sessionId, page.last("CLOSE_REQUEST").optString("sessionId"));
        // The page's CLOSE, then the container finishing, completes the close before
        // GROWTH_PAGE_CLOSED reaches the game.
        page.send("CLOSE", sessionId);
        page.finishPage();
        assertFalse(page.sdk.isActivityOpened());
        assertTrue(AviaPaymentTest.gameJs().contains("GROWTH_PAGE_CLOSED"));
    }

    @Test
    public void refreshTaskStatusReachesThePage() throws JSONException {
        init();
        open();
        assertEquals("1", call("refreshTaskStatus", "{\"session\":1}"));
        page.idle();
        // The refresh pushes TASK_STATUS_CHANGED with a task list to the open page.
        assertNotNull(page.last("TASK_STATUS_CHANGED").optJSONObject("payload").optJSONArray("tasks"));
    }

    @Test
    public void updateUserTokenReachesThePage() throws JSONException {
        init();
        assertEquals("1", call("updateUserToken", "{\"session\":1,\"token\":\"t9\",\"userId\":\"u9\"}"));
        page.idle();
        // The new token reaches the page as UPDATE_USER_STATE without any page being opened.
        assertEquals("t9", page.last("UPDATE_USER_STATE").optJSONObject("payload").optString("token"));
    }

    @Test
    public void releaseGrowthEndsTheSdkAndItsSession() throws JSONException {
        init();
        assertEquals("1", call("releaseGrowth", "{\"session\":1}"));
        page.idle();
        assertFalse(page.sdk.isInitialized());
        // After release the SDK is no longer initialised, so opening is refused with "".
        assertEquals("", call("openActivity", "{\"session\":1}"));
    }

    @Test
    public void pageMessagesReachJs() throws JSONException {
        init();
        String sessionId = open();
        page.send("TRACE_DATA", sessionId, "event", "spin");
        page.idle();
        // Page messages reach the game as a guarded call to
        // window.AviaGrowthSDK.acceptanceMessage, wrapped in a callAviaGrowthMessage command.
        assertTrue(AviaPaymentTest.gameJs().contains("window.AviaGrowthSDK && window.AviaGrowthSDK.acceptanceMessage("
                + "{\"cmd\":\"callAviaGrowthMessage\""));
        assertTrue(AviaPaymentTest.gameJs().contains("\"type\":\"TRACE_DATA\""));
    }

    @Test
    public void refusedCallsAnswerEmpty() throws JSONException {
        // A string session is refused, as are a different session number, a hasActivity without
        // callbackId, an unknown cmd and a missing cmd.
        assertEquals("", call("initAviaGrowthSDK", "{\"session\":\"1\"}"));
        init();
        assertEquals("", call("openActivity", "{\"session\":2}"));
        assertEquals("", call("hasActivity", "{\"session\":1}"));
        assertEquals("", AviaGrowthBridgeJS.callNativeFunction("{\"cmd\":\"noSuchCmd\"}"));
        assertEquals("", AviaGrowthBridgeJS.callNativeFunction("{\"param\":{}}"));
    }

    @Test
    public void packageManagerGivesTheGamesSupportIds() {
        // The package manager returns fixed support ids for this game.
        assertEquals("bingoclashandroidapptags", AviaPackageManager.Get().Avia_getZendeskVIPSupportSection());
        assertEquals("360002291239", AviaPackageManager.Get().Avia_getZendeskFAQListID());
    }
}
