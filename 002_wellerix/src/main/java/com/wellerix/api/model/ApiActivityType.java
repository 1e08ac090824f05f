/*
 * Activity kinds; fromString upper-cases its input, so "mr" yields MR.
 */
package com.wellerix.api.model;

public enum ApiActivityType {
  HIVE,
  MR,
  OOZIE,
  PIG,
  STREAMING,
  UNKNOWN;

  public static ApiActivityType fromString(String value) {
    return valueOf(value.toUpperCase());
  }
}
