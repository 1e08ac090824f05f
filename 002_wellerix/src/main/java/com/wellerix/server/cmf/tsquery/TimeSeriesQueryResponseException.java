/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.wellerix.server.cmf.tsquery;

public class TimeSeriesQueryResponseException extends RuntimeException {
  private static final long serialVersionUID = 1936209824916859837L;

  public TimeSeriesQueryResponseException(String errorString) {
    super(errorString);
  }
}
