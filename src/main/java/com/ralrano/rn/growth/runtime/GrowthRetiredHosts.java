package com.ralrano.rn.growth.runtime;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Current-owner bookkeeping for every host awaiting foreground container destruction. */
final class GrowthRetiredHosts {
  /**
   * Containers are matched by reference, not by equals.
   */
  private final Map<Object, List<Runnable>> pending = new IdentityHashMap<>();

  /** Completes every destruction parked by a specific foreground container. */
  void containerDestroyed(@Nullable Object container) {
    if (container == null) {
      return;
    }
    // The entry is removed before its tasks run, so a second call for the same container runs
    // nothing.
    final List<Runnable> retired = pending.remove(container);
    if (retired == null) {
      return;
    }
    for (Runnable task : retired) {
      task.run();
    }
  }

  /**
   * Starts destruction now, or parks it behind one specific foreground container. Retained tasks
   * run in retirement order when that container leaves, so native resources unwind FIFO.
   */
  void retire(
      @Nullable Object container,
      boolean containerAlive,
      @Nullable Runnable destroyTask) {
    if (destroyTask == null) {
      return;
    }
    // With no live container to wait for, teardown runs at once on the calling thread.
    if (container == null || !containerAlive) {
      destroyTask.run();
      return;
    }
    final List<Runnable> retained = pending.get(container);
    if (retained == null) {
      final List<Runnable> created = new ArrayList<>();
      created.add(destroyTask);
      pending.put(container, created);
    } else {
      retained.add(destroyTask);
    }
  }
}
