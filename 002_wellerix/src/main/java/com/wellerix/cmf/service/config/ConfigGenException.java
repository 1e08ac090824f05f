/*
 * Checked exception for a failure while generating config, built from a message, a cause, or both.
 */
package com.wellerix.cmf.service.config;

/**
 * Throw when failing to generate config.
 */
public class ConfigGenException extends Exception {

  public ConfigGenException(String msg, Exception e) {
    super(msg, e);
  }

  public ConfigGenException(String msg) {
    super(msg);
  }

  public ConfigGenException(Exception e) {
    super(e);
  }
}
