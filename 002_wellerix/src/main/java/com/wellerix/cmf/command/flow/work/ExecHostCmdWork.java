/*
 * Work unit that runs a named host command on one host and waits for it. The factory keeps the
 * host's numeric id from getId, not its string host id. doWork reloads the host and returns a
 * HOST_NOT_FOUND failure if it is gone. getDescription uses the host command handler's display
 * name when a handler exists, and the two-argument description only while the host still exists.
 * I18nKeys ties each message key to the number of arguments it expects.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.flow.AbstractExecCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * WorkUnit to execute a command on a host and wait for it to finish.
 */
public class ExecHostCmdWork extends AbstractExecCmdWork {
  private final Long hostId;

  private final String cmdName;

  private final CmdArgs args;

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    HOST_NOT_FOUND(1),
    DESCRIPTION(1),
    FULL_DESCRIPTION(2);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return "message.command.flow.work.execHostCmd." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  @JsonCreator
  private ExecHostCmdWork(
    @JsonProperty("hostId") Long hostId,
    @JsonProperty("cmdName") String cmdName,
    @JsonProperty("args") CmdArgs args
    ) {
    this.hostId = hostId;
    this.cmdName = cmdName;
    this.args = args;
  }

  public static ExecHostCmdWork of(DbHost host, String cmdName, CmdArgs args) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(host.getId());
    Preconditions.checkNotNull(cmdName);
    return new ExecHostCmdWork(host.getId(), cmdName, args);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    DbHost host = ctx.getCmfEM().findHost(hostId);
    if (host == null) {
      // Passes the key string together with the host id as text, giving the one argument
      // HOST_NOT_FOUND declares.
      return WorkOutputs.failure(ctx.getCommandId(),
          I18nKeys.HOST_NOT_FOUND.getKey(), hostId.toString());
    }

    return waitFor(ctx, ctx.execHostCmd(host, cmdName, args));
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // Get the Host Command Handler
    CommandHandler ch =
        ctx.getServiceDataProvider().getServiceHandlerRegistry().
        getHostHandler().getHostCommand(cmdName);
    // A null handler leaves the raw command name in the description.
    String commandName = (ch == null) ? cmdName : ch.getDisplayName();
    DbHost host = ctx.getCmfEM().findHost(hostId);

    // A host deleted since the work was created falls back to the one-argument description.
    if (host != null) {
      return MessageWithArgs.of(I18nKeys.FULL_DESCRIPTION,
          commandName, host.getDisplayName());
    } else {
      return MessageWithArgs.of(I18nKeys.DESCRIPTION, commandName);
    }
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // no op
  }

  @VisibleForTesting
  public Long getHostId() {
    return hostId;
  }

  @VisibleForTesting
  public String getCmdName() {
    return cmdName;
  }

  @VisibleForTesting
  public CmdArgs getArgs() {
    return args;
  }
}
