/*
 * Final output whose type and message are given directly. It never waits, so nothing is updated or
 * aborted.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;

/**
 * Simple WorkOutput that indicates status and messages directly.
 */
class BasicWorkOutput implements WorkOutput {
  private WorkOutputType type;
  private MessageWithArgs msg;

  // Private constructor for JacksonMapper
  private BasicWorkOutput() {
  }

  BasicWorkOutput(WorkOutputType type, MessageWithArgs msg) {
    this.type = type;
    this.msg = msg;
  }

  @Override
  public WorkOutputType getType() {
    return type;
  }

  @Override
  public MessageWithArgs getMessage() {
    return msg;
  }

  @Override
  public boolean inWait() {
    return false;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // AbstractGatherWorkOutput calls update only on waiting outputs, and this one never waits.
    return null;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // False means there is no child to abort and no need to keep waiting.
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(type, msg);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final BasicWorkOutput that = (BasicWorkOutput) obj;
    return Objects.equal(this.type, that.type)
        && Objects.equal(this.msg, that.msg);
  }
}
