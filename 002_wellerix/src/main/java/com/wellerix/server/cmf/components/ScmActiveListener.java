package com.wellerix.server.cmf.components;

/**
 * A listener for SCM active errors.
 */
public interface ScmActiveListener {
  /**
   * Called on an SCM active failure.
   */
  public void onScmActiveFailure();
}
