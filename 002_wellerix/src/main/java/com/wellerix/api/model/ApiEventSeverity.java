/*
 * Enumerates severities; fromString upper-cases its input, so "critical" gives CRITICAL, and a
 * null input throws.
 */
package com.wellerix.api.model;

public enum ApiEventSeverity {
  UNKNOWN,
  INFORMATIONAL,
  IMPORTANT,
  CRITICAL;

  public static ApiEventSeverity fromString(String value) {
    return valueOf(value.toUpperCase());
  }
}
