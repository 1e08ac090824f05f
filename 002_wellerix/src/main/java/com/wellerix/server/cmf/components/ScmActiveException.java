package com.wellerix.server.cmf.components;

/**
 * Wrapper exception that is thrown when scm active check fails.
 */
public class ScmActiveException extends RuntimeException {

  /**
   * Carries the underlying cause for callers that wrap another failure.
   */
  public ScmActiveException(String msg, Exception e) {
    super(msg, e);
  }

  public ScmActiveException(String msg) {
    super(msg);
  }
}
