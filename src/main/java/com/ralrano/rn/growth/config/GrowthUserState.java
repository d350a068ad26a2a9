/*
 * Holds the user's token, id, two binding flags, claimed task ids and an opaque JSON map, with
 * JSON conversion and copying. Claimed tasks sit in a TreeSet, so they stay sorted, unique and
 * free of empty strings. getClaimedTasks exposes them only as a read-only view. The extra map is
 * copied through its JSON text whenever it enters or leaves. toJson spreads extra's keys at the
 * top level, so fromJson(toJson()) keeps the named fields but not extra.
 */
package com.ralrano.rn.growth.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowthUserState {

  private @NonNull String token = "";
  private @NonNull String userId = "";
  private boolean phoneBound;
  private boolean emailBound;
  private @NonNull Set<String> claimedTasks = new TreeSet<>();
  private @NonNull JSONObject extra = new JSONObject();

  @NonNull
  public static GrowthUserState fromJson(@Nullable JSONObject json) {
    GrowthUserState state = new GrowthUserState();
    if (json == null) return state;
    state.token = json.optString("token", "");
    state.userId = json.optString("userId", "");
    state.phoneBound = json.optBoolean("phoneBound", false);
    state.emailBound = json.optBoolean("emailBound", false);
    JSONArray claimedTasks = json.optJSONArray("claimedTasks");
    if (claimedTasks != null) {
      for (int i = 0; i < claimedTasks.length(); i++) {
        // Missing entries fall back to "" and are skipped, and a repeated id is kept once, so
        // ["a","b","a"] gives [a, b].
        String taskId = claimedTasks.optString(i, "");
        if (!taskId.isEmpty()) {
          state.claimedTasks.add(taskId);
        }
      }
    }
    // setExtra owns the defensive JSONObject copy.
    state.setExtra(json.optJSONObject("extra"));
    return state;
  }

  @NonNull
  public GrowthUserState copy() {
    GrowthUserState copy = new GrowthUserState();
    copy.token = this.token;
    copy.userId = this.userId;
    copy.phoneBound = this.phoneBound;
    copy.emailBound = this.emailBound;
    copy.claimedTasks = new TreeSet<>(this.claimedTasks);
    copy.setExtra(this.extra);
    return copy;
  }

  @NonNull
  public Set<String> getClaimedTasks() {
    // The view wraps the current set; setClaimedTasks swaps in a new set, so a view taken earlier
    // keeps showing the old tasks.
    return Collections.unmodifiableSet(claimedTasks);
  }

  @NonNull
  public JSONObject getExtra() {
    try {
      // Round-trips through text so nested objects are copied too; a parse failure yields an empty
      // object.
      return new JSONObject(extra.toString());
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  @NonNull
  public String getToken() {
    return token;
  }

  @NonNull
  public String getUserId() {
    return userId;
  }

  public boolean isEmailBound() {
    return emailBound;
  }

  public boolean isPhoneBound() {
    return phoneBound;
  }

  public void setClaimedTasks(@Nullable Set<String> claimedTasks) {
    // Replaces rather than merges: a null argument clears every claimed task.
    this.claimedTasks = new TreeSet<>();
    if (claimedTasks == null) return;
    for (String taskId : claimedTasks) {
      if (taskId != null && !taskId.isEmpty()) {
        this.claimedTasks.add(taskId);
      }
    }
  }

  public void setEmailBound(boolean emailBound) {
    this.emailBound = emailBound;
  }

  public void setExtra(@Nullable JSONObject extra) {
    // Copy through JSON text so the caller's object stays independent.
    try {
      this.extra = extra != null ? new JSONObject(extra.toString()) : new JSONObject();
    } catch (JSONException e) {
      this.extra = new JSONObject();
    }
  }

  public void setPhoneBound(boolean phoneBound) {
    this.phoneBound = phoneBound;
  }

  public void setToken(@Nullable String token) {
    this.token = token != null ? token : "";
  }

  public void setUserId(@Nullable String userId) {
    this.userId = userId != null ? userId : "";
  }

  @NonNull
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
        String key = it.next();
        // extra goes first so the named fields below override extra entries with the same key.
        json.put(key, extra.opt(key));
      }
      json.put("token", token);
      json.put("userId", userId);
      json.put("phoneBound", phoneBound);
      json.put("emailBound", emailBound);
      json.put("claimedTasks", new JSONArray(claimedTasks));
    } catch (JSONException ignored) {
    }
    return json;
  }

  @NonNull
  @Override
  public String toString() {
    return "<GrowthUserState login=" + !token.isEmpty() + " phone=" + phoneBound
        + " email=" + emailBound + " claimed=" + claimedTasks + ">";
  }
}
