package com.wellerix.api;

/**
 * Thrown by an API method that was replaced by another endpoint from the given API version on.
 */
public class ApiDeprecatedMethodException extends IllegalStateException {
  private static final long serialVersionUID = 1L;

  public ApiDeprecatedMethodException(String replacement, int sinceVersion) {
    super(String.format("This method is deprecated since API v%d; use %s instead.",
        sinceVersion, replacement));
  }
}
