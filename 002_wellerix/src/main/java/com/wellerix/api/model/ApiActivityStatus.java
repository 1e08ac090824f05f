/*
 * Activity states; fromString maps "failed" to FAILED and throws on unknown names.
 */
package com.wellerix.api.model;

public enum ApiActivityStatus {
  STARTED,
  SUCCEEDED,
  FAILED,
  KILLED,
  SUBMITTED,
  SUSPENDED,
  ASSUMED_SUCCEEDED,
  UNKNOWN;

  public static ApiActivityStatus fromString(String value) {
    return valueOf(value.toUpperCase());
  }
}
