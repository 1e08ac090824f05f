package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;

/**
 * Severity of an event. The constants are ordered from the least to the most severe; alert
 * thresholds compare ordinals.
 */
public enum EventSeverity {
  INFORMATIONAL,
  IMPORTANT,
  CRITICAL;

  /** The names of all severities, least severe first. */
  public static final ImmutableList<String> STRING_VALUES;

  static {
    ImmutableList.Builder<String> b = ImmutableList.builder();
    for (EventSeverity s : values()) {
      b.add(s.name());
    }
    STRING_VALUES = b.build();
  }

  /**
   * Returns the severity with the given name, or null when the name is null or unknown.
   */
  public static EventSeverity safeSeverity(String name) {
    if (name == null) {
      return null;
    }
    try {
      return valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
