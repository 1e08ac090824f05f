package com.wellerix.api;

/**
 * How much of an object an API call returns: a summary, the full object (optionally with the
 * health check explanations), or an export of the configuration (optionally with sensitive
 * values redacted).
 */
public enum DataView {
  SUMMARY,
  FULL,
  FULL_WITH_HEALTH_CHECK_EXPLANATION,
  EXPORT,
  EXPORT_REDACTED;

  /** The view named in a request ("summary", "full", ...), in any case. */
  public static DataView fromString(String view) {
    return valueOf(view.toUpperCase());
  }
}
