/*
 * A checked exception that EnterpriseService's start and stop methods throw when a service fails,
 * carrying a message, a cause, or both.
 */
package com.wellerix.enterprise;

/**
 * A service could not start or stop.
 */
public class EnterpriseServiceException extends Exception {
  private static final long serialVersionUID = 1L;

  public EnterpriseServiceException(String message) {
    super(message);
  }

  public EnterpriseServiceException(Throwable cause) {
    super(cause);
  }

  public EnterpriseServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
