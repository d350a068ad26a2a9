/*
 * Tracks one outstanding activity probe: its request id, whether the request has been sent, and up
 * to MAX_CALLBACKS callbacks waiting for the answer. begin and reissue set a new id and clear the
 * sent flag but keep the queued callbacks. finish returns a copy of the callbacks and resets all
 * state. parse checks a JS reply and turns it into a GrowthActivityResult, and requestPayload
 * builds the outgoing request.
 */
package com.ralrano.rn.growth.runtime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.GrowthActivityResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Pending activity probe and the callbacks waiting for its result. */
final class GrowthActivityQuery {
  /**
   * add refuses the 65th and later callbacks by returning false.
   */
  static final int MAX_CALLBACKS = 64;

  private final List<GrowthActivityResult.Callback> callbacks = new ArrayList<>();

  @Nullable private String requestId;
  private boolean sent;

  @Nullable
  static GrowthActivityResult parse(@NonNull JSONObject payload) {
    final Object hasActivity = payload.opt("hasNewActivity");
    final Object abGroup = payload.opt("abGroup");
    final Object activityNum = payload.opt("activityNum");
    // A missing field (opt returns null) or a field of the wrong JSON type makes the whole reply
    // invalid.
    if (!(hasActivity instanceof Boolean) || !(abGroup instanceof String)) {
      return null;
    }
    // Only integral numbers pass; a Double such as 3.0 is rejected.
    if (!(activityNum instanceof Integer) && !(activityNum instanceof Long)) {
      return null;
    }

    final long normalizedNum = ((Number) activityNum).longValue();
    // Range is checked before the int cast, so 3000000000 is rejected instead of overflowing.
    if (normalizedNum < 0 || normalizedNum > Integer.MAX_VALUE) {
      return null;
    }
    final boolean normalizedHasActivity = (Boolean) hasActivity;
    // The flag must agree with the count: true with 0, or false with 2, is rejected; true with 2
    // is accepted.
    if (normalizedHasActivity != normalizedNum > 0) {
      return null;
    }
    return new GrowthActivityResult(
        normalizedHasActivity, (String) abGroup, (int) normalizedNum);
  }

  @NonNull
  static JSONObject requestPayload(@NonNull String requestId, boolean pushAuthorized) {
    final JSONObject payload = new JSONObject();
    try {
      payload.put("requestId", requestId);
      payload.put("pushAuthorized", pushAuthorized);
    } catch (JSONException ignored) {
      // String extras cannot fail JSON serialisation.
    }
    return payload;
  }

  boolean add(@NonNull GrowthActivityResult.Callback callback) {
    if (callbacks.size() >= MAX_CALLBACKS) {
      return false;
    }
    callbacks.add(callback);
    return true;
  }

  void begin(@NonNull String nextRequestId) {
    requestId = nextRequestId;
    sent = false;
  }

  @NonNull
  List<GrowthActivityResult.Callback> finish() {
    // Returns a copy so that clearing the live list does not empty the list the caller receives.
    final List<GrowthActivityResult.Callback> callbacksToFinish = new ArrayList<>(callbacks);
    callbacks.clear();
    requestId = null;
    sent = false;
    return callbacksToFinish;
  }

  @Nullable
  String getRequestId() {
    return requestId;
  }

  boolean isActive() {
    return requestId != null;
  }

  boolean isSent() {
    return sent;
  }

  void markSent() {
    sent = true;
  }

  /**
   * Same as begin: callbacks already queued stay attached to the new id.
   */
  void reissue(@NonNull String nextRequestId) {
    begin(nextRequestId);
  }
}
