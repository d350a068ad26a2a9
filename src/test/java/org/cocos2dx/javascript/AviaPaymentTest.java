/*
 * Tests the payment bridge from both sides under Robolectric: the game's JS calls the static
 * AviaPaymentProtocolJSB methods, and a host app calls the AviaPayment singleton. Each test
 * observes three places. The first is the scripts sent to the game's JS, read back from the
 * Cocos2dxJavascriptJavaBridge log tag. The second is the events the cashier page receives,
 * recorded in pageEvents. The third is the parameters the page would read through its
 * PaymentModule. Work reaches these places through the paused main looper, so each check follows
 * idle().
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.ralrano.rn.payment.AviaPayment;
import com.ralrano.rn.payment.api.AviaPaymentTheme;
import com.ralrano.rn.payment.api.model.AviaException;
import com.ralrano.rn.payment.api.model.AviaPaymentConfig;
import com.ralrano.rn.payment.api.model.AviaPaymentMainProduct;
import com.ralrano.rn.payment.api.model.AviaPaymentRequest;
import com.ralrano.rn.payment.bridge.PaymentModule;
import com.ralrano.rn.payment.cache.PaymentRnCacheViewManager;
import com.ralrano.rn.payment.ui.PaymentRnActivity;
import com.ralrano.rn.payment.utils.GsonUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import q8.d_2;

/** The game's JS calls AviaPaymentProtocolJSB, a host app calls AviaPayment. */
@RunWith(RobolectricTestRunner.class)
public class AviaPaymentTest {
    /**
     * paymentMode "1" here reappears in the page parameters as config.environment 1.
     */
    private static final String CONFIG =
            "{\"appID\":\"bingo\",\"userToken\":\"t1\",\"paymentMode\":\"1\",\"accessKey\":\"ak\",\"secretKey\":\"sk\"}";
    private static final String PRODUCT =
            "{\"productId\":\"gems\",\"price\":4.99,\"badgeType\":1,\"assets\":[{\"type\":3,\"value\":2}]}";
    private static final String REQUEST = "{\"scene\":\"lobby\"}";
    private static final String INFO = "{\"orderId\":\"o1\",\"amount\":4.99,\"assets\":[{\"type\":6,\"value\":10}]}";

    /**
     * A fresh game activity is built for every test by startGame.
     */
    private AppActivity app;
    /** What the cashier page receives as events. */
    private final List<String> pageEvents = new ArrayList<>();

    @Before
    public void startGame() {
        // setup() drives the activity through create, start and resume, so it is resumed before
        // the payment start call.
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Each emitted event is recorded as its name, a space and its data. That exact form is
        // what the contains checks on pageEvents match.
        ReactContext.setJSModuleImplementation(RCTDeviceEventEmitter.class,
                (name, data) -> pageEvents.add(name + " " + data));
        AviaPaymentProtocolJSB.start(CONFIG);
        // The start call's effects only exist after the main looper has run its queued tasks.
        idle();
    }

    @After
    public void closeCashier() {
        // Dismissing after every test keeps a cashier opened in one test from reaching the next
        // one.
        AviaPaymentProtocolJSB.dismissPayment();
        // Removes the recorder so no later emit can add to a list from a finished test.
        ReactContext.setJSModuleImplementation(RCTDeviceEventEmitter.class, null);
    }

    @Test
    public void startPreloadsCashierAndRefusesBadConfig() throws Exception {
        // Starting alone, before any present, is enough for the cached cashier host to exist.
        assertTrue(PaymentRnCacheViewManager.getInstance().hasHost());
        JSONObject config = pageParams().getJSONObject("config");
        assertEquals("bingo", config.getString("appID"));
        assertEquals(1, config.getInt("environment"));
        assertEquals("t1", pageParams().getString("userToken"));

        // This config lacks accessKey and secretKey. On the JS side it is reported as a throwError
        // script rather than an exception.
        AviaPaymentProtocolJSB.start("{\"appID\":\"bingo\"}");
        idle();
        assertTrue(gameJs().contains("{\"cmd\":\"throwError\",\"data\":{\"reason\":\"appID, accessKey and secretKey are required\"}}"));
        try {
            // The host API rejects an empty config by throwing AviaException with code
            // INVALID_CONFIG instead.
            AviaPayment.getInstance().start(app, new AviaPaymentConfig());
            fail();
        } catch (AviaException e) {
            assertEquals(AviaException.INVALID_CONFIG, e.getCode());
        }
    }

    @Test
    public void versions() {
        assertEquals("1.0.0", AviaPaymentProtocolJSB.getVersion());
        assertEquals("1.0.0", AviaPayment.getInstance().version());
        assertEquals("2.2.0.3", AviaPaymentProtocolJSB.getBundleVersion());
        assertEquals("2.2.0.3", AviaPayment.getInstance().getBundleVersion());
    }

    @Test
    public void presentOpensCashierWithProductAndRequest() throws Exception {
        // Clearing the flag first lets the next check prove that the rejected present left the
        // game unpaused.
        Cocos2dxActivity._skipPause = false;
        // badgeType 9 is not a known badge value, so the present fails before any cashier is
        // opened.
        AviaPaymentProtocolJSB.presentPayment("{\"productId\":\"gems\",\"badgeType\":9}", REQUEST);
        idle();
        assertTrue(gameJs().contains("unknown AviaPaymentAddMoreBadgeType value 9"));
        assertTrue(!Cocos2dxActivity._skipPause);

        // With a valid product, the SDK asks the system to start the cashier activity, which
        // openCashier then plays.
        AviaPaymentProtocolJSB.presentPayment(PRODUCT, REQUEST);
        openCashier();
        assertTrue(gameJs().contains("{\"cmd\":\"paymentManagerDidAppear\"}"));
        assertTrue(Cocos2dxActivity._skipPause);
        JSONObject present = pageParams().getJSONObject("present");
        JSONObject product = present.getJSONObject("product");
        // The product reaches the page with its badgeType 1 and its first asset type 3 as given in
        // PRODUCT.
        assertEquals(1, product.getInt("badgeType"));
        assertEquals(3, product.getJSONArray("assets").getJSONObject(0).getInt("type"));
        assertEquals("lobby", present.getJSONObject("request").getString("scene"));
        // The present parameters and the data of the "present" event are the same JSON.
        assertTrue(pageEvents.contains("onAviaPaymentMessage {\"type\":\"present\",\"data\":" + present + "}"));

        // A present that fails while the cashier is up leaves the game unpaused.
        AviaPaymentProtocolJSB.presentPayment("{\"productId\":\"gems\",\"badgeType\":9}", REQUEST);
        // Even though this present fails, _skipPause stays true while the cashier is still up.
        idle();
        assertTrue(Cocos2dxActivity._skipPause);
    }

    @Test
    public void dismissClosesCashier() {
        // Opens the cashier through the host API with models parsed from the same JSON the JS side
        // passes.
        AviaPayment.getInstance().presentPayment(app, GsonUtil.Companion.fromJson(PRODUCT, AviaPaymentMainProduct.class),
                GsonUtil.Companion.fromJson(REQUEST, AviaPaymentRequest.class));
        ActivityController<PaymentRnActivity> cashier = openCashier();
        AviaPaymentProtocolJSB.dismissPayment();
        assertTrue(cashier.get().isFinishing());
        // Robolectric does not finish the activity by itself, so the test drives pause, stop and
        // destroy. The disappear message is expected only after these run.
        cashier.pause().stop().destroy();
        idle();
        assertTrue(gameJs().contains("{\"cmd\":\"paymentManagerDidDisappear\"}"));
        assertTrue(!Cocos2dxActivity._skipPause);
    }

    @Test
    public void requestPaymentSendsAccountInfo() throws Exception {
        // The account JSON is passed to the page unchanged, both as a parameter and as a
        // "requestPayment" event.
        AviaPaymentProtocolJSB.requestPayment("{\"accountId\":\"42\",\"level\":7}");
        idle();
        assertEquals("42", pageParams().getJSONObject("requestPayment").getString("accountId"));
        assertTrue(pageEvents.contains(
                "onAviaPaymentMessage {\"type\":\"requestPayment\",\"data\":{\"accountId\":\"42\",\"level\":7}}"));
    }

    @Test
    public void cashierOutcomesReachGame() {
        // Calls the native module the way the cashier page would.
        PaymentModule module = pageModule();
        module.paymentDeposit(INFO, PRODUCT);
        module.paymentDidComplete(INFO, PRODUCT, null);
        // With no info or product but an error JSON, the game gets an "error" field instead of
        // "data".
        module.paymentDidComplete(null, null, "{\"code\":3,\"message\":\"declined\"}");
        module.paymentDidClickCustomEvent("{\"name\":\"faq\"}");
        idle();
        String js = gameJs();
        // The expected data holds INFO and PRODUCT verbatim, key order included. The assertions
        // therefore require the bridge to keep each JSON's key order.
        String data = "\"data\":{\"paymentInfo\":{\"orderId\":\"o1\",\"amount\":4.99,\"assets\":[{\"type\":6,\"value\":10}]},"
                + "\"productInfo\":{\"productId\":\"gems\",\"price\":4.99,\"badgeType\":1,\"assets\":[{\"type\":3,\"value\":2}]}}";
        assertTrue(js, js.contains("{\"cmd\":\"paymentManagerDeposit\"," + data + "}"));
        assertTrue(js.contains("{\"cmd\":\"paymentManagerDidComplete\"," + data + "}"));
        assertTrue(js.contains("{\"cmd\":\"paymentManagerDidComplete\",\"error\":{\"code\":3,\"message\":\"declined\"}}"));
        assertTrue(js.contains("{\"cmd\":\"paymentManagerDidClickCustomEvent\",\"data\":{\"customEvent\":{\"name\":\"faq\"}}}"));
    }

    @Test
    public void deviceAndAppValuesReachCashier() throws Exception {
        AviaPaymentProtocolJSB.setDeviceID("d1");
        AviaPaymentProtocolJSB.setUniqueDeviceID("u1");
        AviaPaymentProtocolJSB.setHotVersion("h1");
        AviaPaymentProtocolJSB.setPluginVersion("p1");
        AviaPaymentProtocolJSB.setPluginPlatform("android");
        AviaPaymentProtocolJSB.updateUserToken("t2");
        // GPS and theme are set through the host API but end up in the same page parameters as the
        // JS-side values.
        AviaPayment.getInstance().setGps("37.7,-122.4");
        AviaPayment.getInstance().setTheme(AviaPaymentTheme.DARK);
        idle();
        JSONObject params = pageParams();
        String[][] expected = {{"deviceId", "d1"}, {"uniqueDeviceId", "u1"}, {"hotVersion", "h1"}, {"pluginVersion", "p1"},
                {"pluginPlatform", "android"}, {"userToken", "t2"}, {"gps", "37.7,-122.4"}, {"theme", "DARK"}};
        for (String[] pair : expected) {
            assertEquals(pair[1], params.getString(pair[0]));
        }
        // A token update also emits a "userToken" event, with the token as its data.
        assertTrue(pageEvents.contains("onAviaPaymentMessage {\"type\":\"userToken\",\"data\":\"t2\"}"));

        // "light" is accepted and stored as LIGHT. "purple" has no enum constant, so it fails and
        // the theme stays LIGHT.
        AviaPaymentProtocolJSB.setTheme("light");
        AviaPaymentProtocolJSB.setTheme("purple");
        idle();
        assertEquals("LIGHT", pageParams().getString("theme"));
        assertTrue(gameJs().contains("{\"cmd\":\"throwError\",\"data\":{\"reason\":\"No enum constant com.ralrano.rn.payment.api.AviaPaymentTheme.PURPLE\"}}"));
    }

    @Test
    public void forter() throws Exception {
        AviaPaymentProtocolJSB.startForter("site1", "session1");
        AviaPaymentProtocolJSB.setForterAccountInfo("acc1", 2);
        // The accuracy 10 appears as 10.0 in the log.
        AviaPaymentProtocolJSB.forterUpdateLocation(37.5, -122.25, 10);
        // Action 1 is logged as ACCOUNT_LOGOUT and action 2 as PAYMENT_INFO. Action 9 is logged as
        // nothing and is reported to the game JS as invalid.
        AviaPaymentProtocolJSB.forterTrack(1);
        AviaPaymentProtocolJSB.forterTrack(2, "deposit");
        AviaPaymentProtocolJSB.forterTrack(9, "bad");
        AviaPayment.getInstance().setForterDidBecomeActive(app.getApplication());
        AviaPayment.getInstance().trackAction(d_2.OTHER, new JSONObject().put("k", 1));
        idle();
        assertEquals(List.of("start siteId=site1 mobileUid=session1", "accountId GOOGLE_ID=acc1",
                "location 37.5,-122.25,10.0", "track ACCOUNT_LOGOUT", "track PAYMENT_INFO deposit", "active",
                "track OTHER {\"k\":1}"), logs("ForterSDK"));
        assertTrue(gameJs().contains("{\"reason\":\"actionType is invalid. value is =9\"}"));
    }

    @Test
    public void riskified() {
        // The JS-side start logs debug=false, while the host call below passes true explicitly.
        AviaPaymentProtocolJSB.startRiskifiedBeacon("shop.example", "tok1");
        AviaPaymentProtocolJSB.updateRiskifiedSessionToken("tok2");
        AviaPaymentProtocolJSB.syncLogRequest("deposit");
        AviaPayment.getInstance().startRiskifiedBeacon(app, "shop.example", "tok3", true);
        assertEquals(List.of("start shop=shop.example token=tok1 debug=false", "token tok2", "logRequest deposit",
                "start shop=shop.example token=tok3 debug=true"), logs("RiskifiedBeacon"));
    }

    /** Plays the system: starts the cashier activity that the SDK asked for. */
    private ActivityController<PaymentRnActivity> openCashier() {
        // The started intent is only recorded, not launched. Without one, the getComponent call
        // throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PaymentRnActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PaymentRnActivity> cashier = Robolectric.buildActivity(PaymentRnActivity.class, intent).setup();
        idle();
        return cashier;
    }

    /** The cashier page's native module, as the page reaches it. */
    private static PaymentModule pageModule() {
        // Reads the module from whichever React context the cashier cache currently holds.
        return PaymentRnCacheViewManager.getInstance().currentReactContext().getNativeModule(PaymentModule.class);
    }

    /** What the page reads with getPaymentParams. */
    private static JSONObject pageParams() throws Exception {
        // The one-element array lets the anonymous Promise hand its value out. If resolve has not
        // run when getPaymentParams returns, result[0] is null and building the JSONObject fails.
        String[] result = new String[1];
        pageModule().getPaymentParams(new Promise() {
            @Override public void resolve(Object value) { result[0] = (String) value; }
            @Override public void reject(String code, String message) { fail(message); }
        });
        return new JSONObject(result[0]);
    }

    /** Scripts handed to the game's JS, in order. */
    static String gameJs() {
        // Joined with newlines so that a single contains check can search every script sent so
        // far.
        return String.join("\n", logs("Cocos2dxJavascriptJavaBridge"));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps the entries of each tag in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including tasks posted by the tasks it
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
