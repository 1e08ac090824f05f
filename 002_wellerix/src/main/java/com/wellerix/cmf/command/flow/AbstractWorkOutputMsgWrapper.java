/*
 * Wrapper that passes type, wait state, update and abort through to an inner output. It replaces
 * only the message once that output has finished.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;

public abstract class AbstractWorkOutputMsgWrapper implements
    WrappedWorkOutput {
  private WorkOutput output;

  public AbstractWorkOutputMsgWrapper(WorkOutput output) {
    // A null output is rejected here with a NullPointerException.
    this.output = Preconditions.checkNotNull(output);
  }

  @Override
  public WorkOutput getWrappedWorkOutput() {
    return output;
  }

  @Override
  public WorkOutputType getType() {
    return output.getType();
  }

  @Override
  public boolean inWait() {
    return output.inWait();
  }

  @Override
  public WrappedWorkOutput update(CmdWorkCtx ctx) {
    // update may return a new object, so it is stored; the wrapper returns itself to stay in its
    // parent's place.
    output = output.update(ctx);
    return this;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return output.onAbort(ctx);
  }

  @Override
  public MessageWithArgs getMessage() {
    if (inWait()) {
      return output.getMessage();
    } else {
      return getResultMessage();
    }
  }

  protected abstract MessageWithArgs getResultMessage();
}
