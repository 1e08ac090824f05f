package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;

/**
 * The kinds of events held by the event store.
 */
public enum EventCategory {
  HEALTH_CHECK,
  LOG_MESSAGE,
  ACTIVITY_EVENT,
  AUDIT_EVENT,
  HBASE,
  SYSTEM;

  /** The names of all categories, in declaration order. */
  public static final ImmutableList<String> STRING_VALUES;

  static {
    ImmutableList.Builder<String> b = ImmutableList.builder();
    for (EventCategory c : values()) {
      b.add(c.name());
    }
    STRING_VALUES = b.build();
  }

  /**
   * Returns the category with the given name, or null when the name is null or unknown.
   */
  public static EventCategory safeCategory(String name) {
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
