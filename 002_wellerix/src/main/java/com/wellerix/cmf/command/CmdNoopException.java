package com.wellerix.cmf.command;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

/**
 * The FlowCmd's cmdworkNoop, indicating the WorkBuilder chooses to not run any work.
 */
public class CmdNoopException extends RuntimeException {

  private final MessageWithArgs msg;

  public CmdNoopException(MessageWithArgs msg) {
    this.msg = msg;
  }

  public MessageWithArgs getMsg() {
    return msg;
  }

  @Override
  public String getMessage() {
    return I18n.t(msg.messageId, msg.args);
  }
}
