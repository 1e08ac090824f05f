package com.wellerix.navigator;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Records the steps of one run of a periodic service and how long each took, for the service's
 * state report. Steps are opened and closed one at a time.
 */
class Monitor {
  private final List<String> steps = Lists.newArrayList();
  private String current;
  private long currentStart;

  /** Starts timing the step. */
  synchronized void open(String step) {
    current = step;
    currentStart = System.currentTimeMillis();
  }

  /** Ends the open step. */
  synchronized void close() {
    if (current != null) {
      steps.add(String.format("%s: %dms", current, System.currentTimeMillis() - currentStart));
      current = null;
    }
  }

  /** The closed steps with their durations, and the open one if any. */
  synchronized String message() {
    List<String> all = Lists.newArrayList(steps);
    if (current != null) {
      all.add(current + ": not finished");
    }
    return Joiner.on(", ").join(all);
  }
}
