/*
 * Enumerates event categories; fromString upper-cases its input before valueOf, so "log_event"
 * parses, while an unknown name throws.
 */
package com.wellerix.api.model;

public enum ApiEventCategory {
  UNKNOWN,
  ACTIVITY_EVENT,
  AUDIT_EVENT,
  HEALTH_EVENT,
  LOG_EVENT,
  HBASE,
  SYSTEM;

  public static ApiEventCategory fromString(String value) {
    return valueOf(value.toUpperCase());
  }
}
