/*
 * Reports the aggregator UI as enabled only when its environment variable equals "true", ignoring
 * case; an unset variable means false.
 */
package com.wellerix.cmf.aggregator;

/**
 * Cross-cutting utilities for the aggregator feature.
 */
public class AggregatorUtil {

  private static final String CLOUDERA_MANAGER_AGGREGATOR_UI_ENV =
      "CM_AGGREGATOR_UI";

  public static boolean isEnabled() {
    return "true".equalsIgnoreCase(
        System.getenv(CLOUDERA_MANAGER_AGGREGATOR_UI_ENV));
  }
}
