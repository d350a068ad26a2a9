/*
 * Holds the string constants for the event names and message types used on the bridge between the
 * React Native page and native code, plus a fixed set of types marked as instance scoped. It only
 * defines constants and cannot be instantiated.
 */
package com.ralrano.rn.growth.message;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GrowthMessageType {
  /**
   * Envelope event name that decode in GrowthMessageCodec requires on incoming messages.
   */
  public static final String EVENT_RN_TO_NATIVE = "callAviaGrowthMessage";
  public static final String EVENT_NATIVE_TO_RN = "onAviaGrowthMessage";

  public static final String UPDATE_USER_STATE = "UPDATE_USER_STATE";
  public static final String TASK_ACTION = "TASK_ACTION";
  public static final String CLOSE = "CLOSE";
  public static final String TRACE_DATA = "TRACE_DATA";

  public static final String REFRESH_TASK_STATUS = "REFRESH_TASK_STATUS";
  public static final String LAUNCH = "LAUNCH";
  public static final String LAUNCH_ACK = "LAUNCH_ACK";

  public static final String SESSION_READY = "SESSION_READY";
  /**
   * Same string as EVENT_RN_TO_NATIVE.
   */
  public static final String EVENT_TO_GAME = "callAviaGrowthMessage";

  public static final String OPEN = "OPEN";
  public static final String OPEN_ACK = "OPEN_ACK";
  public static final String OPEN_FAILED = "GROWTH_OPEN_FAILED";
  public static final String CLOSE_REQUEST = "CLOSE_REQUEST";
  public static final String CLOSE_ACK = "CLOSE_ACK";
  public static final String TASK_STATUS_CHANGED = "TASK_STATUS_CHANGED";
  public static final String PAGE_CLOSED = "GROWTH_PAGE_CLOSED";
  public static final String ERROR = "GROWTH_ERROR";

  public static final String GAME_TASK_ACTION = "GROWTH_TASK_ACTION";
  public static final String BIZ_RESULT = "BIZ_RESULT";
  public static final String HAS_ACTIVITY = "HAS_ACTIVITY";
  public static final String HAS_ACTIVITY_RESULT = "HAS_ACTIVITY_RESULT";
  /**
   * Read-only set of four types: LAUNCH, REFRESH_TASK_STATUS, TRACE_DATA and HAS_ACTIVITY_RESULT.
   */
  public static final Set<String> INSTANCE_SCOPED = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList(LAUNCH, REFRESH_TASK_STATUS, TRACE_DATA, HAS_ACTIVITY_RESULT)));

  private GrowthMessageType() {
  }
}
