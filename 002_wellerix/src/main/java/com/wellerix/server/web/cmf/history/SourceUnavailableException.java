package com.wellerix.server.web.cmf.history;

/**
 * A source of history events could not be read.
 */
public class SourceUnavailableException extends Exception {
  private static final long serialVersionUID = 1L;

  public SourceUnavailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
