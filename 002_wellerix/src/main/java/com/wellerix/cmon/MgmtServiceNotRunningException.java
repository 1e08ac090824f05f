package com.wellerix.cmon;

/**
 * Throw if a service required by some internal action is not running.
 */
public class MgmtServiceNotRunningException extends MgmtServiceLocatorException {
  /**
   * A subclass, so existing handlers of the locator exception also catch it.
   */
  public MgmtServiceNotRunningException(String message) {
    super(message);
  }
}
