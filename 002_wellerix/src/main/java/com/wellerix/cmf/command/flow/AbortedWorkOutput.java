package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

/**
 * A special WorkOutput representing an aborted command.
 */
class AbortedWorkOutput implements WorkOutput {

  private final WorkOutput out;
  private final Long timeout;

  @JsonCreator
  AbortedWorkOutput(
      @JsonProperty("out") WorkOutput out,
      @JsonProperty("timeout") Long timeout) {
    this.out = out;
    this.timeout = timeout;
  }

  AbortedWorkOutput(WorkOutput out) {
    this(out, null);
  }

  @Override
  public WorkOutputType getType() {
    return WorkOutputType.ABORTED;
  }

  @Override
  public MessageWithArgs getMessage() {
    // With no timeout, the aborted output reports exactly what the wrapped output reports.
    if (timeout == null) {
      return out.getMessage();
    }
    // With a timeout, the wrapped message is translated into the argument text, and an empty
    // string stands in when there is none.
    return MessageWithArgs.of("message.command.flow.step.timeout",
        timeout.toString(),
        out.getMessage() != null ? I18n.t(out.getMessage()) : "");
  }

  @Override
  public boolean inWait() {
    // Aborted commands are never in wait.
    return false;
  }

  /**
   * Delegates rather than returning this, so a wrapped output can still finish its abort on later
   * updates.
   */
  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // Give the command a chance to properly abort
    return out.update(ctx);
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // If an aborted command indicate it needs to wait again, that would be odd,
    // but we can do nothing about it
    return out.onAbort(ctx);
  }

  @VisibleForTesting
  public Long getTimeout() {
    return timeout;
  }
}
