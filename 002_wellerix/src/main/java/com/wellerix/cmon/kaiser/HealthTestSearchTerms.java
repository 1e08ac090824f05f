/*
 * Holds one constant map from substrings of health test unique names to extra search words. The
 * class has no methods, so callers read SEARCH_TERMS directly.
 */
package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Words that users search health tests by. A test whose unique name contains a key (ignoring
 * case) is also found by the key's words.
 */
public class HealthTestSearchTerms {

  /**
   * ImmutableMap keeps insertion order and rejects duplicate keys when build runs, which would
   * fail class initialization. Keys overlap under the contains rule: a name holding "MEMORY_RSS"
   * matches both "MEMORY" and "RSS", giving "memory", "memory", "resident".
   */
  public static final ImmutableMap<String, ImmutableList<String>> SEARCH_TERMS =
      ImmutableMap.<String, ImmutableList<String>>builder()
          .put("SCM_HEALTH", ImmutableList.of("process", "status", "agent"))
          .put("HOST_HEALTH", ImmutableList.of("host"))
          .put("FILE_DESCRIPTOR", ImmutableList.of("fd", "file", "descriptors"))
          .put("FREE_SPACE", ImmutableList.of("disk", "space", "full"))
          .put("CONNECTIVITY", ImmutableList.of("network", "connection"))
          .put("SWAP", ImmutableList.of("memory", "swapping"))
          .put("MEMORY", ImmutableList.of("memory"))
          .put("RSS", ImmutableList.of("memory", "resident"))
          .put("HEAP", ImmutableList.of("java", "heap", "memory"))
          .put("GC_DURATION", ImmutableList.of("java", "gc", "garbage", "collection"))
          .put("PAUSE_DURATION", ImmutableList.of("java", "jvm", "pause"))
          .put("UNEXPECTED_EXITS", ImmutableList.of("crash", "exit", "restart"))
          .put("CANARY", ImmutableList.of("canary"))
          .put("CLOCK_OFFSET", ImmutableList.of("clock", "ntp", "time"))
          .put("WEB_METRIC_COLLECTION", ImmutableList.of("web", "metrics"))
          .put("HEALTHY", ImmutableList.of("health"))
          .put("CERTIFICATE", ImmutableList.of("certificate", "tls", "ssl", "expiry"))
          .put("PIPELINE", ImmutableList.of("queue", "dropped"))
          .put("LATENCY", ImmutableList.of("slow", "latency"))
          .put("TASK_TRACKER", ImmutableList.of("tasktracker"))
          .build();

  /**
   * No instances; the class only carries the constant.
   */
  private HealthTestSearchTerms() {
  }
}
