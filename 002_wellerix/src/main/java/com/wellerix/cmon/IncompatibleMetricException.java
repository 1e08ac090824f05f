package com.wellerix.cmon;

/**
 * Exception thrown when a metric is not compatible with a context.
 *
 */
public class IncompatibleMetricException extends RuntimeException {
  /**
   * Unchecked, so callers building contexts are not forced to declare it.
   */
  public IncompatibleMetricException(String message) {
    super(message);
  }
}
