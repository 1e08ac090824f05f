package com.wellerix.csd;

/**
 * An exception happened during a CSD operation
 */
public class CsdException extends Exception {
  /**
   * Keeps the underlying exception as the cause.
   */
  public CsdException(String msg, Exception e) {
    super(msg, e);
  }

    public CsdException(String msg) {
    super(msg);
  }

}
