package com.wellerix.cmf.service.config;

/** 
 * LogTailingParser throws this when it is unable to parse the
 * log tailing config properly. Clients can inspect the cause
 * to determine the type specifics of the exception.
*/
public class LogTailingParserException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the underlying failure as the cause so callers can inspect what kind of error occurred.
   */
  public LogTailingParserException(Exception e) {
    super(e);
  }

  public LogTailingParserException(String message) {
    super(message);
  }
}
