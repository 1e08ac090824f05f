package com.wellerix.cmf.service.config;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

/**
 * Thrown by a config update listener to reject a configuration change. Unlike other listener
 * failures it is not swallowed: it aborts the change, and the web UI shows its message to the
 * user.
 */
public class InvalidConfigChangeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final MessageWithArgs messageWithArgs;

  public InvalidConfigChangeException(MessageWithArgs messageWithArgs) {
    super(messageWithArgs.messageId);
    this.messageWithArgs = messageWithArgs;
  }

  public MessageWithArgs getMessageWithArgs() {
    return messageWithArgs;
  }

  /** The translated message. */
  @Override
  public String getMessage() {
    return I18n.t(messageWithArgs);
  }
}
