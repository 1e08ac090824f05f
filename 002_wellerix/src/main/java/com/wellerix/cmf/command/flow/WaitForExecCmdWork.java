/*
 * Stands in for a piece of work whose real execution belongs to another command, identified by
 * cmdId. Each run looks that command up through the context's entity manager and reports its state
 * through WorkOutputs.waitFor, giving a waiting output while the command is active and otherwise a
 * success or failure carrying its result message. The description, finish handling and retry all
 * come from the wrapped work in del.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Command work that actually does nothing. It just waits for another command to
 * finish.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
public class WaitForExecCmdWork implements CmdWork {

  private final CmdWork del;
  private final long cmdId;

  @JsonCreator
  public WaitForExecCmdWork(@JsonProperty("del") CmdWork del,
      @JsonProperty("cmdId") long cmdId) {
    this.del = del;
    this.cmdId = cmdId;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // A null lookup result is rejected by the null check in waitFor, so cmdId must name an
    // existing command.
    return WorkOutputs.waitFor(ctx, ctx.getCmfEM().findCommand(cmdId));
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return del.getDescription(ctx);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    del.onFinish(output, ctx);
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // The retried work is returned unwrapped, so the retry runs del itself instead of waiting on
    // cmdId again.
    return del.retry(ctx, dryRun);
  }

  public CmdWork getDelegateWork() {
    return del;
  }

}
