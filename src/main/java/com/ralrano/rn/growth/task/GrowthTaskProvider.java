package com.ralrano.rn.growth.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the fixed task list. Per-task {@code status} ∈ ready_to_claim|incomplete|claimed|unavailable.
 * Order: phone → email → idfa → push. A task already claimed reports {@code claimed};
 * otherwise {@code idfa} is {@code unavailable} on Android. Completion is passed in.
 */
public final class GrowthTaskProvider {

  public static final String TASK_PHONE = "phone";
  public static final String TASK_EMAIL = "email";
  public static final String TASK_IDFA = "idfa";
  public static final String TASK_PUSH = "push";

  public static final String STATUS_INCOMPLETE = "incomplete";
  public static final String STATUS_READY_TO_CLAIM = "ready_to_claim";
  public static final String STATUS_CLAIMED = "claimed";
  public static final String STATUS_UNAVAILABLE = "unavailable";

  // Display/evaluation order (phone → email → idfa → push).
  private static final String[] ORDER = {TASK_PHONE, TASK_EMAIL, TASK_IDFA, TASK_PUSH};

  private GrowthTaskProvider() {}

  /**
   * @param phoneComplete    phone task completion
   * @param emailComplete    email task completion
   * @param pushComplete     push task completion
   * @param claimedTasks     task keys already claimed
   */
  @NonNull
  public static JSONArray build(
      boolean phoneComplete,
      boolean emailComplete,
      boolean pushComplete,
      @NonNull Set<String> claimedTasks) {
    JSONArray tasks = new JSONArray();
    try {
      // Entries are appended in ORDER, so array positions are always phone, email, idfa, push.
      for (String task : ORDER) {
        boolean complete;
        switch (task) {
          case TASK_PHONE:
            complete = phoneComplete;
            break;
          case TASK_EMAIL:
            complete = emailComplete;
            break;
          case TASK_PUSH:
            complete = pushComplete;
            break;
          case TASK_IDFA:
          default:
            complete = true; // irrelevant; status is forced to unavailable on Android
            break;
        }

        String status;
        // Claimed takes precedence over everything, idfa included: a claimed idfa reports claimed,
        // not unavailable.
        if (claimedTasks.contains(task)) {
          status = STATUS_CLAIMED;
        } else if (TASK_IDFA.equals(task)) {
          status = STATUS_UNAVAILABLE;
        } else {
          // Only phone, email and push get here; true gives ready_to_claim, false gives
          // incomplete.
          status = complete ? STATUS_READY_TO_CLAIM : STATUS_INCOMPLETE;
        }

        JSONObject entry = new JSONObject();
        entry.put("task", task);
        // idfa always reports complete=true whatever its status, so readers should go by status
        // rather than this flag.
        entry.put("complete", complete);
        entry.put("status", status);
        tasks.put(entry);
      }
    } catch (JSONException ignored) {
      // building from literals cannot throw in practice
    }
    return tasks;
  }

  /**
   * Exact, case-sensitive match against the four keys; null and "Phone" both return false.
   */
  public static boolean isTask(@Nullable String task) {
    for (String k : ORDER) {
      if (k.equals(task)) return true;
    }
    return false;
  }
}
