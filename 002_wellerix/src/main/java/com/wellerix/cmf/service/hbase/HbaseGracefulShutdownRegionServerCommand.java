/*
 * Runs an internal role command that marks a running region server as decommissioning and then
 * runs a sequential flow of role commands. The flow starts with a decommission step that moves
 * regions off the server, included only when the host is GOOD and the process is RUNNING, and
 * always ends with Stop. After the initial run and after every update, a finished command settles
 * the role state: success finishes decommissioning and anything else recommissions the role. Abort
 * always recommissions. The command is available only while the role's configured status is
 * RUNNING.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRoleCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbaseGracefulShutdownRegionServerCommand extends AbstractRoleCommand<CmdArgs> {
  private static final Logger LOG = LoggerFactory
      .getLogger(HbaseGracefulShutdownRegionServerCommand.class);
  public static final String COMMAND_NAME = "HbaseGracefulShutdownRegionServer";

  public HbaseGracefulShutdownRegionServerCommand(RoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  /**
   * executeImpl enforces the same RUNNING condition again as a hard precondition.
   */
  @Override
  public boolean isAvailable(DbRole target) {
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseGracefulShutdownRegionServer.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseGracefulShutdownRegionServer.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_GRACEFUL_SHUTDOWN_RS;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(
        "message.command.service.hbase.hbaseGracefulShutdownRegionServer.unavailable");
  }

  /**
   * Nothing happens while the command is still active. Once it ends, the decommissioning started
   * in executeImpl is resolved either way: finished on success, reverted by recommission on
   * failure.
   */
  private void checkIfCommandIsFinished(CmfEntityManager cmfEM, DbCommand command) {
    if (!command.isActive()) {
      if (command.isSuccess()) {
        sdp.getOperationsManager().finishDecommissioning(cmfEM, command.getRole());
      } else {
        sdp.getOperationsManager().recommission(cmfEM, command.getRole());
      }
    }
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // The flow is advanced first so that the active and success flags checked next reflect the
    // latest step results.
    SeqFlowCmd.update(command, cmfEM, sdp);
    checkIfCommandIsFinished(cmfEM, command);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Recommissions unconditionally after aborting the flow, whichever step the flow had reached.
    SeqFlowCmd.abort(command, cmfEM, sdp);
    sdp.getOperationsManager().recommission(cmfEM, command.getRole());
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbRole role, CmdArgs arguments) {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Throws IllegalArgumentException if the configured status changed to anything but RUNNING
    // after the availability check.
    Preconditions.checkArgument(role.getConfiguredStatusEnum() == RoleState.RUNNING);

    // Decommissioning starts before any step runs, so the update and abort paths always have that
    // state to finish or revert.
    sdp.getOperationsManager().startDecommissioning(cmfEM, role);

    final HostHandler hh = sdp.getServiceHandlerRegistry().getHostHandler();
    List<CmdStep> steps = Lists.newArrayList();
    // Both conditions must hold for the region move, e.g. a RUNNING process on a host with
    // non-GOOD health yields a flow containing only Stop.
    if ((hh.health(role.getHost()) == Enums.ScmHealth.GOOD) && (role.getProcessState() == ProcessState.RUNNING)) {
      steps.add(CmdStep.of(ExecRoleCmdWork.of(role, "HbaseDecommissionRegionServer", arguments)));
    } else {
      LOG.warn(String.format(
          "Role %s has process state %s and is running on host whose health is %s. "
              + "Regions cannot be moved off it in this condition and only a simple shutdown is done.",
          role.getDisplayName(), role.getProcessState(), hh.health(role.getHost())));
    }
    // Stop is always the last step and gets empty arguments. The caller's arguments go only to the
    // decommission step.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(role, "Stop", BasicCmdArgs.of())));
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, SeqCmdWork.of(steps));
    flowCmd.run(cmfEM, sdp);
    // The check is repeated here because the flow may already be finished when run returns.
    checkIfCommandIsFinished(cmfEM, cmd);
  }
}
