package com.wellerix.cmf.service.config;

/**
 * An exception that may be thrown by a ConfigGenerator that signifies
 * that the given ConfigFile should be dropped, without raising errors.
 */
public class SkippedConfigGenerationException extends Exception {

  /**
   * Signals that the file should be dropped quietly, without raising an error.
   */
  public SkippedConfigGenerationException(String msg, Exception e) {
    super(msg, e);
  }

  public SkippedConfigGenerationException(String msg) {
    super(msg);
  }

  public SkippedConfigGenerationException(Exception e) {
    super(e);
  }
}
