/*
 * Unit tests for the growth SDK's lifecycle state machine and its activity-result parser, with no
 * Android runtime. The first test follows host creation, launch, sessions and discard, and shows
 * how classify sorts inbound message types by instance version and session id. The second shows
 * how a bundle update either swaps at once or waits for sessions and containers to end. The third
 * checks that GrowthActivityQuery.parse accepts only exact field types whose activity count agrees
 * with the hasNewActivity flag.
 */
package com.ralrano.rn.growth.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrano.rn.growth.runtime.GrowthLifecycle.Inbound;
import com.ralrano.rn.growth.runtime.GrowthLifecycle.OpenDecision;

import org.json.JSONObject;
import org.junit.Test;

/** The lifecycle decisions and the activity-result parse of the growth SDK. */
public class GrowthRulesTest {
  /**
   * JUnit makes a new test instance per method, so each test starts from a fresh lifecycle.
   */
  private final GrowthLifecycle lifecycle = new GrowthLifecycle();

  @Test
  public void launchAndClassifyFollowInstanceAndSession() {
    // Before hostCreated there is no instance, so even LAUNCH is dropped.
    assertEquals(Inbound.DROP, lifecycle.classify("LAUNCH", 0, null));
    lifecycle.hostCreated();
    int v = lifecycle.getInstanceVersion();
    // Launch succeeds only with the current instance version; a newer version or null fails.
    assertFalse(lifecycle.launch(v + 1));
    assertFalse(lifecycle.launch(null));
    assertTrue(lifecycle.launch(v));
    assertEquals(Inbound.DROP, lifecycle.classify("TRACE_DATA", v + 1, null));
    assertEquals(Inbound.ACCEPT, lifecycle.classify("TRACE_DATA", v, null));
    // HAS_ACTIVITY_RESULT is accepted without a session id, and dropped when it names a session
    // that was never begun.
    assertEquals(Inbound.ACCEPT, lifecycle.classify("HAS_ACTIVITY_RESULT", v, null));
    assertEquals(Inbound.DROP, lifecycle.classify("HAS_ACTIVITY_RESULT", v, "s1"));
    // OPEN_ACK needs a live session: it is dropped before beginSession and dropped for a different
    // id.
    assertEquals(Inbound.DROP, lifecycle.classify("OPEN_ACK", v, null));
    lifecycle.beginSession("s1");
    assertEquals(Inbound.ACCEPT, lifecycle.classify("OPEN_ACK", v, "s1"));
    assertEquals(Inbound.DROP, lifecycle.classify("OPEN_ACK", v, "s2"));
    assertTrue(lifecycle.endSession("s1"));
    // A CLOSE for a session that just ended counts as a repeat, while other messages for that
    // session are dropped.
    assertEquals(Inbound.REPEATED_CLOSE, lifecycle.classify("CLOSE", v, "s1"));
    assertEquals(Inbound.DROP, lifecycle.classify("SESSION_READY", v, "s1"));
    // Eight more sessions begin and end after s1; after them, a CLOSE for s1 is no longer known as
    // a repeat and is dropped.
    for (int i = 2; i <= 9; i++) {
      lifecycle.beginSession("s" + i);
      lifecycle.endSession("s" + i);
    }
    assertEquals(Inbound.DROP, lifecycle.classify("CLOSE", v, "s1"));
    // Once the host is discarded, even messages for the current version are dropped.
    lifecycle.hostDiscarded();
    assertEquals(Inbound.DROP, lifecycle.classify("TRACE_DATA", v, null));
  }

  @Test
  public void bundleUpdateSwapsWhenIdleElseWaitsForSessionAndContainers() {
    // With no container alive, a bundle update can swap at once and opening proceeds.
    assertTrue(lifecycle.bundleUpdated(false));
    assertEquals(OpenDecision.PROCEED, lifecycle.openDecision());
    lifecycle.containerCreated();
    // With a container alive, the update is held back, but opening still proceeds on the current
    // bundle.
    assertFalse(lifecycle.bundleUpdated(false));
    assertEquals(OpenDecision.PROCEED, lifecycle.openDecision());
    assertFalse(lifecycle.shouldSwapAfterClose());
    lifecycle.containerDestroyed();
    lifecycle.containerDestroyed();
    // The swap only becomes due once the containers are gone, and the next open then swaps first.
    assertTrue(lifecycle.shouldSwapAfterClose());
    assertEquals(OpenDecision.SWAP_FIRST, lifecycle.openDecision());
    lifecycle.beginSession("s1");
    // An active session blocks opening and holds the swap back.
    assertEquals(OpenDecision.REJECT_ACTIVE_SESSION, lifecycle.openDecision());
    assertFalse(lifecycle.shouldSwapAfterClose());
    // A close request is marked only once, and closing the same session only begins once.
    assertTrue(lifecycle.markCloseRequested());
    assertFalse(lifecycle.markCloseRequested());
    assertTrue(lifecycle.beginClosing("s1"));
    assertFalse(lifecycle.beginClosing("s1"));
    lifecycle.hostCreated();
    // A new host clears the pending reload.
    assertFalse(lifecycle.isPendingReload());
  }

  @Test
  public void parseActivityResultNeedsExactTypesAndMatchingCount() throws Exception {
    // has=false pairs with activityNum 0; the toString form shows each parsed field.
    assertEquals("<GrowthActivityResult has=false ab=A num=0>",
        GrowthActivityQuery.parse(result(false, "A", 0)).toString());
    // Rejected cases include has=true with 0, has=false with 1 or -1, a double count, a string
    // flag, a missing abGroup and a count beyond the int range.
    Object[][] bad = {{true, "A", 0}, {false, "A", 1}, {true, "A", 1.0}, {"true", "A", 1},
        {true, null, 1}, {true, "A", 3000000000L}, {false, "A", -1}};
    for (Object[] fields : bad) {
      assertNull(java.util.Arrays.toString(fields), GrowthActivityQuery.parse(result(fields[0], fields[1], fields[2])));
    }
  }

  private static JSONObject result(Object has, Object abGroup, Object num) throws Exception {
    // putOpt skips a null abGroup, so that case leaves the key out entirely.
    return new JSONObject().put("hasNewActivity", has).putOpt("abGroup", abGroup).put("activityNum", num);
  }
}
