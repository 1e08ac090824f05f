/*
 * Checked exception for work aggregates configuration problems, built either from a message or by
 * wrapping another exception as its cause.
 */
package com.wellerix.cmf.service.config;

public class WorkAggregatesConfigException extends Exception {
  private static final long serialVersionUID = 1L;

  public WorkAggregatesConfigException(Exception e) {
    super(e);
  }

  public WorkAggregatesConfigException(String message) {
    super(message);
  }

}
