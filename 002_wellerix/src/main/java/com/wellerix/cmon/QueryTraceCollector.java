package com.wellerix.cmon;

import com.google.common.collect.Lists;

import java.util.Deque;

/**
 * Keeps the traces of the latest time series queries (query, parameters and run time) for the
 * logs; the oldest are dropped beyond a limit.
 */
public class QueryTraceCollector {
  private static final int MAX_TRACES = 100;

  private final Deque<String> traces = Lists.newLinkedList();

  public synchronized void addQueryTrace(String query, String parameters, long runtimeMs) {
    traces.addLast(String.format("%d ms: %s%s", runtimeMs, query,
        parameters == null ? "" : " [" + parameters + "]"));
    while (traces.size() > MAX_TRACES) {
      traces.removeFirst();
    }
  }

  /** The traces, oldest first, one a line. */
  public synchronized String toPrettyString() {
    StringBuilder sb = new StringBuilder("Query traces:");
    for (String t : traces) {
      sb.append('\n').append(t);
    }
    return sb.toString();
  }
}
