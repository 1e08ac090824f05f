package com.wellerix.server.web.cmf;

/**
 * An error whose message is meant for the user: the web controllers show it as is (see
 * WebController's exception handlers), without a stack trace.
 */
public class MessageException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MessageException(String message) {
    super(message);
  }

  public MessageException(String message, Throwable cause) {
    super(message, cause);
  }

  /** Shows the message of the cause. */
  public MessageException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
