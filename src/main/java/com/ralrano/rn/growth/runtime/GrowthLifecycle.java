package com.ralrano.rn.growth.runtime;

import androidx.annotation.Nullable;

import com.ralrano.rn.growth.message.GrowthMessageType;

import java.util.ArrayDeque;
import java.util.Deque;

/** Synchronous lifecycle decisions for the RN host and its sessions. */
final class GrowthLifecycle {
  enum OpenDecision {
    PROCEED,
    SWAP_FIRST,
    REJECT_ACTIVE_SESSION
  }

  /** Classification of an inbound message against the current lifecycle. */
  enum Inbound {
    /** Valid for the current live JS instance and session. */
    ACCEPT,
    /** Belongs to a retired instance, an ended session, or a mismatched session. */
    DROP,
    /** A second CLOSE for a recently ended session; safe but needs no duplicate side effect. */
    REPEATED_CLOSE
  }

  /** Number of ended session ids remembered for duplicate-CLOSE idempotency. */
  private static final int CLOSED_SESSION_LIMIT = 8;

  /**
   * Advanced only by hostCreated and compared with the version that JS echoes back.
   */
  private int instanceVersion;
  private boolean jsAlive;
  private boolean ready;
  private boolean pendingReload;
  private boolean forceResetNext;
  /**
   * Count of live containers using the host; it never goes below zero.
   */
  private int activeContainers;

  @Nullable private String sessionId;
  private boolean openDelivered;
  private boolean openAcknowledged;
  private boolean closeRequested;
  private boolean closing;

  /** Ids of recently ended sessions, oldest first, capped at {@link #CLOSED_SESSION_LIMIT}. */
  private final Deque<String> closedSessionIds = new ArrayDeque<>();

  int getInstanceVersion() {
    return instanceVersion;
  }

  @Nullable
  String getSessionId() {
    return sessionId;
  }

  /** Opens a new host generation. The first LAUNCH after this call belongs to it. */
  void hostCreated() {
    // Incrementing first means a message from the previous generation carries an older version and
    // is dropped.
    instanceVersion++;
    ready = false;
    jsAlive = true;
    pendingReload = false;
  }

  /** Invalidates the current live instance without advancing the next instance version. */
  void hostDiscarded() {
    // Every message is dropped until the next hostCreated, which moves to a fresh version.
    ready = false;
    jsAlive = false;
  }

  /** Marks ready when the launch belongs to the live JS instance of the current host generation. */
  boolean launch(@Nullable Integer instanceVersion) {
    // The null check must come first, because the comparison unboxes the Integer.
    if (!jsAlive || instanceVersion == null || instanceVersion != this.instanceVersion) {
      return false;
    }
    ready = true;
    return true;
  }

  /**
   * Classifies an inbound message against the lifecycle. HAS_ACTIVITY_RESULT is accepted only
   * without a session id, instance-scoped types are accepted for the live instance, and other
   * messages must carry the current session id; a CLOSE for one of the retained recently-closed
   * ids is reported as a repeat.
   */
  Inbound classify(@Nullable String type, @Nullable Integer instanceVersion,
      @Nullable String sessionId) {
    if (!jsAlive) {
      return Inbound.DROP;
    }
    if (instanceVersion == null || instanceVersion != this.instanceVersion) {
      return Inbound.DROP;
    }
    if ("HAS_ACTIVITY_RESULT".equals(type)) {
      // Activity results are instance-level. One carrying a session id is dropped.
      return sessionId == null ? Inbound.ACCEPT : Inbound.DROP;
    }
    if (GrowthMessageType.INSTANCE_SCOPED.contains(type)) {
      return Inbound.ACCEPT;
    }
    // An empty session id counts as missing.
    if (sessionId == null || sessionId.isEmpty()) {
      return Inbound.DROP;
    }
    if (sessionId.equals(this.sessionId)) {
      return Inbound.ACCEPT;
    }
    // Only CLOSE is reported as a repeat; other messages for ended sessions are dropped.
    if ("CLOSE".equals(type) && closedSessionIds.contains(sessionId)) {
      return Inbound.REPEATED_CLOSE;
    }
    return Inbound.DROP;
  }

  /** The single OPEN fence. A live session is never implicitly replaced. */
  OpenDecision openDecision() {
    if (sessionId != null) {
      return OpenDecision.REJECT_ACTIVE_SESSION;
    }
    // A parked reload is applied before the open, but only while no container holds the host.
    if (pendingReload && activeContainers == 0) {
      return OpenDecision.SWAP_FIRST;
    }
    return OpenDecision.PROCEED;
  }

  /** Whether a reload the caller parked earlier can now be applied. */
  boolean shouldSwapAfterClose() {
    return pendingReload && sessionId == null && activeContainers == 0;
  }

  /** Returns true when the new bundle can be applied now; otherwise parks the reload. */
  boolean bundleUpdated(boolean forceReset) {
    // A forced reset always parks, even when idle. It is later applied via openDecision or
    // shouldSwapAfterClose.
    if (forceReset || sessionId != null || activeContainers > 0) {
      pendingReload = true;
      return false;
    }
    return true;
  }

  /** Requests a forced reset for the next destruction. */
  void markForceReset() {
    forceResetNext = true;
  }

  boolean takeForceReset() {
    final boolean result = forceResetNext;
    forceResetNext = false;
    return result;
  }

  void containerCreated() {
    activeContainers++;
  }

  void containerDestroyed() {
    // Extra destroy calls are ignored instead of making the count negative.
    if (activeContainers > 0) {
      activeContainers--;
    }
  }

  /** Starts a new session and clears its per-session flags. */
  void beginSession(String nextSessionId) {
    sessionId = nextSessionId;
    openDelivered = false;
    openAcknowledged = false;
    closeRequested = false;
    closing = false;
  }

  void markOpenDelivered() {
    openDelivered = true;
  }

  void markOpenAcknowledged() {
    openAcknowledged = true;
  }

  /** Returns true only for the one close request that may enter the guaranteed close path. */
  boolean markCloseRequested() {
    // Any second request in the same session returns false, as does a request made once closing
    // has begun.
    if (sessionId == null || closeRequested || closing) {
      return false;
    }
    closeRequested = true;
    return true;
  }

  /** Claims the only guaranteed close task for the current session. */
  boolean beginClosing(@Nullable String requestedSessionId) {
    // Only the current session's id can claim closing, and only once.
    if (sessionId == null
        || !sessionId.equals(requestedSessionId)
        || closing) {
      return false;
    }
    closing = true;
    return true;
  }

  boolean isOpenDelivered() {
    return openDelivered;
  }

  boolean isOpenAcknowledged() {
    return openAcknowledged;
  }

  boolean isCloseRequested() {
    return closeRequested;
  }

  boolean isClosing() {
    return closing;
  }

  /** Ends the matching current session and remembers its id; returns false for any other id. */
  boolean endSession(@Nullable String requestedSessionId) {
    if (sessionId == null || !sessionId.equals(requestedSessionId)) {
      return false;
    }
    sessionId = null;
    openDelivered = false;
    openAcknowledged = false;
    closeRequested = false;
    closing = false;
    rememberClosed(requestedSessionId);
    return true;
  }

  /** Records an ended session id (oldest-first, capped) so a duplicate CLOSE can be recognised. */
  private void rememberClosed(@Nullable String endedSessionId) {
    // With a limit of 8, the ninth ended session evicts the first, so a late CLOSE for the first
    // is dropped.
    closedSessionIds.addLast(endedSessionId);
    if (closedSessionIds.size() > CLOSED_SESSION_LIMIT) {
      closedSessionIds.removeFirst();
    }
  }

  boolean isPendingReload() {
    return pendingReload;
  }

  boolean isReady() {
    return ready;
  }

  boolean isJsAlive() {
    return jsAlive;
  }

  /**
   * Keeps instanceVersion and activeContainers, so the next hostCreated still moves to a new
   * version.
   */
  void reset() {
    ready = false;
    jsAlive = false;
    pendingReload = false;
    sessionId = null;
    openDelivered = false;
    openAcknowledged = false;
    closeRequested = false;
    closing = false;
    forceResetNext = false;
    closedSessionIds.clear();
  }
}
