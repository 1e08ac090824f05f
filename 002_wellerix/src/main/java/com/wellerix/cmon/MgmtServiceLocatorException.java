package com.wellerix.cmon;

/**
 * Thrown when trying to discover the location of a CMF-run service (i.e., the firehose
 * nozzle) fails.
 */
public class MgmtServiceLocatorException extends RuntimeException {
  /**
   * Unchecked, so callers are not forced to handle lookup failures.
   */
  public MgmtServiceLocatorException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public MgmtServiceLocatorException(String message, Exception cause) {
    super(message, cause);
  }
}
