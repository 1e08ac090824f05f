package com.wellerix.cmf.event;

/**
 * Thrown when an event cannot be built because information it must carry was not given.
 */
public class InsufficientInformationException extends Exception {

  public InsufficientInformationException(String message) {
    super(message);
  }
}
