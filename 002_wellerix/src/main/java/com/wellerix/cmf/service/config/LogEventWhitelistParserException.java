package com.wellerix.cmf.service.config;

/**
 * Thrown when a log event whitelist cannot be parsed.
 */
public class LogEventWhitelistParserException extends Exception {

  private static final long serialVersionUID = -3767876905549625184L;

  /**
   * Holds only a message, because the parser rethrows the message of the underlying failure rather
   * than the failure itself.
   */
  public LogEventWhitelistParserException(String msg) {
    super(msg);
  }
}
