/*
 * Work unit that runs a named global command with its args and waits, through waitFor, for the
 * submitted commands. It needs no entity lookups. getDescription takes the display name from the
 * global command handler and uses the raw name if that lookup throws.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.flow.AbstractExecCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/** Command to execute a global command and wait for submitted commands to
 * finish. */
public class ExecGlobalCmdWork extends AbstractExecCmdWork {
  private final String cmdName;
  private final CmdArgs args;

  /**
   * Public, unlike the other work classes, so callers can bypass the null check that of adds for
   * cmdName.
   */
  @JsonCreator
  public ExecGlobalCmdWork(@JsonProperty("cmdName") String cmdName,
      @JsonProperty("args") CmdArgs args) {
    this.cmdName = cmdName;
    this.args = args;
  }

  public static ExecGlobalCmdWork of(String cmdName, CmdArgs args) {
    Preconditions.checkNotNull(cmdName);
    return new ExecGlobalCmdWork(cmdName, args);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // The command is submitted and awaited in one step; any failure is reported through waitFor's
    // output.
    return waitFor(ctx, ctx.execGlobalCmd(cmdName, args));
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    String cmdName;
    try {
      // Any exception here, including an unknown command name, leads to the raw name.
      CommandHandler ch =
          ctx.getServiceDataProvider().getServiceHandlerRegistry().getGlobalCommand(this.cmdName);
      cmdName = ch.getDisplayName();
    } catch (Exception e) {
      // Anything goes wrong here, just use the command name
      cmdName = this.cmdName;
    }
    return MessageWithArgs.of("message.command.flow.work.execGlobalCmd.desc", cmdName);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // no op
  }

  @VisibleForTesting
  public String getCommandName() {
    return cmdName;
  }

  @VisibleForTesting
  public CmdArgs getArgs() {
    return args;
  }
}
