package com.wellerix.cmf.command;

import com.wellerix.enterprise.MessageWithArgs;

/**
 * The FlowCmd's cmdworkNoop, indicating the WorkBuilder chooses to not run any work.
 * Variant of CmdNoopException.
 */
public class CmdNoopPropagateException extends CmdNoopException {

  public CmdNoopPropagateException(MessageWithArgs msg) {
    super(msg);
  }
}
