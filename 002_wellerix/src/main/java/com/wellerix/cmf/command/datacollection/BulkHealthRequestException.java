/*
 * Checked exception for failed bulk health report requests, with an optional cause.
 */
package com.wellerix.cmf.command.datacollection;

public class BulkHealthRequestException extends Exception {
  public BulkHealthRequestException(String message) {
    super(message);
  }

  public BulkHealthRequestException(String message, Exception e) {
    super(message, e);
  }
}
