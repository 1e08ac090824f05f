package com.wellerix.cmon.alarms;

/**
 * A trigger that can't be evaluated or saved; the message is translated and is shown to the
 * user.
 */
public class AlarmException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public AlarmException(String message) {
    super(message);
  }
}
