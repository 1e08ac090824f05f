package com.wellerix.reports;

/**
 * Thrown when the Headlamp server cannot be reached.
 */
public class HeadlampServerUnavailableException extends RuntimeException {

  /**
   * Unchecked, so callers need not declare it.
   */
  public HeadlampServerUnavailableException(String msg, Exception cause) {
    super(msg, cause);
  }
}
