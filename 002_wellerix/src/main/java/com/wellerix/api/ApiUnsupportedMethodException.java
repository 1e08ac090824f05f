package com.wellerix.api;

/**
 * Thrown by an API method that this server does not support.
 */
public class ApiUnsupportedMethodException extends UnsupportedOperationException {
  private static final long serialVersionUID = 1L;

  public ApiUnsupportedMethodException() {
    super("This method is not supported.");
  }
}
