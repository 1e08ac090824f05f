/*
 * Base for works that start a child command and then wait on it. waitFor records the child's id.
 * retry uses that id to have the child's handler prepare a new command, swaps it into the context,
 * and returns a WaitForExecCmdWork that waits on it.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;

/**
 * Base class for cmf executable work units.
 */
public abstract class AbstractExecCmdWork implements CmdWork {

  protected Long cmdId;

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // No child has been started yet, so there is nothing to retry.
    if (cmdId == null) {
      return this;
    }

    DbCommand child = ctx.getCmfEM().findCommand(cmdId);
    if (child == null) {
      throw new IllegalArgumentException(
          String.format("Child command %s not found", cmdId));
    }
    CommandHandler ch = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry().getCommandHandler(child);
    if (ch == null) {
      throw new IllegalArgumentException(String
          .format("Could not locate command handler for command %s(%s)",
              child.getName(), child.getId()));
    }
    DbCommand retryCmd = ch.prepareForRetry(child, dryRun);
    // In a dry run prepareForRetry is still called, but the context and cmdId are left unchanged.
    if (dryRun) {
      return this;
    }

    ctx.removeChildCmd(child);
    // If the handler gives no retry command, the old child is dropped and cmdId is cleared. A
    // later retry then returns this unchanged.
    if (retryCmd == null) {
      cmdId = null;
      return this;
    }
    // Update and persist the child command
    cmdId = retryCmd.getId();
    ctx.addChildCmd(retryCmd);

    // Re-create the wait work
    return new WaitForExecCmdWork(this, cmdId);
  }

  protected WorkOutput waitFor(CmdWorkCtx ctx, DbCommand cmd) {
    // The id is kept so that retry can find this child later.
    this.cmdId = cmd.getId();
    return WorkOutputs.waitFor(ctx, cmd);
  }
}
