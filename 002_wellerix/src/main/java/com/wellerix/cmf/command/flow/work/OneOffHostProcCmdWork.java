package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract command work that executes a one-off cmf agent command on a
 * specified host.
 */
public abstract class OneOffHostProcCmdWork extends OneOffProcCmdWork {

  private static final Logger LOG = LoggerFactory
      .getLogger(OneOffHostProcCmdWork.class);

  protected final Long hostId;
  protected Long procId;

  protected OneOffHostProcCmdWork(final Long hostId) {
    this.hostId = hostId;
  }

  @VisibleForTesting
  public Long getHostId() {
    return hostId;
  }

  @Override
  public WorkOutput doWork(final CmdWorkCtx ctx) {
    // Lookup the host and check that it exists.
    DbHost host = Preconditions.checkNotNull(ctx.getCmfEM().findHost(hostId.longValue()));
    ctx.addContext(host);
    OneOffProc oneOff = OneOffProc.of(host, getProcessName());
    try {
      // Preparation runs before create, so a runtime error here yields a failure output and no
      // process is created.
      beforeProcessCreation(ctx, oneOff.getProc(), host);
    } catch (RuntimeException e) {
      LOG.error("Failed to prepare one off process", e);
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.command.flow.work.oneOffProc.cannotCreateProc", e.getMessage());
    }
    oneOff.create(ctx);
    // The ID is kept once the process is created, so it remains available after this call.
    procId = oneOff.getProc().getId();
    // Exit codes outside getExpectedExitCodes make the wait report failure, before any subclass
    // transform.
    WorkOutput output = WorkOutputs.waitForOneOff(oneOff.getProc(),
        getExpectedExitCodes());
    return transformWorkOutput(output);
  }

  @Override
  public void onFinish(final WorkOutput output, final CmdWorkCtx ctx) {
    // Default no-op.
  }

  protected void setRootUserGroup(CmdWorkCtx ctx, DbProcess proc) {
    setUserGroup(ctx, proc, "root", "root");
  }

  protected void setUserGroup(CmdWorkCtx ctx, DbProcess proc,
      String user, String group) {
    proc.setUser(user);
    proc.setGroup(group);
  }

  /**
   * Used to prepare the process in the fields of the OneOffProc object of this
   * abstract class. The passed in host object is ensured to be non-null.
   * Runtime exceptions thrown here are caught and turned into a command
   * failure.
   */
  protected abstract void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbHost host);
}
