/*
 * Applies the result of an asynchronous process staleness check to stored roles and client
 * configs. doWork returns this work at once and inWait stays true, so update is called repeatedly:
 * it fetches the detector's future for this command id and returns this work until that future is
 * done. A cancelled future aborts the command through the global handler registered under
 * ProcessStalenessCheckCommand's name. An exception from get or a FAILURE status ends in failure,
 * and ABORT ends in success with an aborted message. On SUCCESS, each role that passes its
 * fingerprint check gets its new status, and each client config found gets its new status.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.ProcessStalenessStatusFingerprint;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessCheckResult;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessCheckResult.Status;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessStalenessCheckCmdWork extends AbstractCmdWork
    implements WorkOutput {
  private static final Logger LOG =
    LoggerFactory.getLogger(ProcessStalenessCheckCmdWork.class);

  /**
   * Joins the names of roles whose update was dropped, so they appear in one log line.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(",");

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // The call to doWork() returns immediately. The update() will do the
    // actual update.
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.configStalenessCheck.name");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public WorkOutputType getType() {
    // Always null; the outcome is the work output returned by update().
    return null;
  }

  @Override
  public MessageWithArgs getMessage() {
    return MessageWithArgs.of("message.command.configStalenessCheck.updateMessage");
  }

  /**
   * Always true, so whenever update returns this work itself it is treated as still running; a
   * finished outcome comes from the WorkOutputs result that update returns instead.
   */
  @Override
  public boolean inWait() {
    return true;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    ProcessStalenessDetector psd = ctx.getServiceDataProvider().getProcessStalenessDetector();

    long cmdId = ctx.getCommandId();
    Future<StalenessCheckResult> result = psd.getStalenessCheckResult(cmdId);

    // Initial case: data update is pending.
    if (!result.isDone()) {
      return this;
    }

    if (result.isCancelled()) {
      // Cancelled: abort the command and finish the work
      GlobalCommandHandler<?> ch = ctx.getServiceDataProvider().getServiceHandlerRegistry().getGlobalCommand(
          ProcessStalenessCheckCommand.COMMAND_NAME);
      // The command record is looked up by id so the handler aborts this very command; the work
      // itself is returned unchanged.
      ch.abort(ctx.getCmfEM().findCommand(cmdId));
      return this;
    }

    StalenessCheckResult stalenessCheckResult;
    try {
      stalenessCheckResult = result.get();
    } catch (Exception e) {
      // Some unanticipated error!
      LOG.error("Staleness check failed!", e);
      return WorkOutputs.failure(ctx.getCommandId(), "message.command.configStalenessCheck.failure");
    }
    // A successfully completed result should never be null.
    Preconditions.checkNotNull(stalenessCheckResult);

    // ABORT is reported as a success with its own message, so an aborted check does not fail the
    // command.
    if (stalenessCheckResult.status == Status.ABORT) {
      return WorkOutputs.success("message.command.configStalenessCheck.aborted");
    } else if (stalenessCheckResult.status == Status.FAILURE) {
      return WorkOutputs.failure(ctx.getCommandId(), "message.command.configStalenessCheck.failure");
    }

    CmfEntityManager cmfEM = ctx.getCmfEM();
    List<String> ignoredRoles = Lists.newArrayList();
    // load up new statuses:
    for (DbRole role : cmfEM.findRoles(Lists.newArrayList(stalenessCheckResult.newRoleStatuses.keySet()))) {
      // Roles were fetched by this map's keys, so each role's id is expected to have a fingerprint
      // here.
      ProcessStalenessStatusFingerprint statusFingerprint = stalenessCheckResult.newRoleStatuses.get(role.getId());
      DbProcess roleProcess = role.getFirstDaemonProcess();
      // A role with no daemon process, or whose fingerprint rejects its current process, keeps its
      // old status. For example, if roles A and B were checked and B's fingerprint now fails, only
      // A is updated and B is logged below.
      if (roleProcess == null || !statusFingerprint.isUpdateValid(roleProcess)) {
        // This role has been updated since staleness status was fetched.
        // Ignore updates for it and carry on.
        ignoredRoles.add(role.getName());
        continue;
      }

      role.setConfigStalenessStatus(statusFingerprint.configStalenessStatus);
    }

    if (!ignoredRoles.isEmpty()) {
      LOG.info("Dropping staleness update for roles: {}", COMMA_JOINER.join(ignoredRoles));
    }

    // Client configs have no fingerprint check, so every one found for the result's ids gets its
    // new status.
    for (DbClientConfig cc : cmfEM.findClientConfigs(Lists.newArrayList(stalenessCheckResult.newClientConfigStatuses.keySet()))) {
      cc.setConfigStalenessStatus(stalenessCheckResult.newClientConfigStatuses.get(cc.getId()));
    }

    return WorkOutputs.success("message.command.configStalenessCheck.success");
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return false;
  }

  /**
   * The work holds no instance state, so a retry is simply a fresh instance.
   */
  @Override
  public ProcessStalenessCheckCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return new ProcessStalenessCheckCmdWork();
  }
}
