/*
 * Command on a NameNode that runs a one-step sequential flow whose only step is
 * NameNodeRPCWaitCmdWork. executeImpl builds the flow, attaches its success and failure messages,
 * and runs it. update and abort pass the same command to SeqFlowCmd, which carries the flow
 * forward or stops it. The command is available only when the role's configured status is RUNNING,
 * and a retry uses simpleRetry.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRoleCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

/**
 * NameNode command to wait until a NameNode can establish an RPC connection again.
 */
public class NameNodeRPCWaitCommand extends AbstractRoleCommand<CmdArgs> {
  public static final String COMMAND_NAME = "NamenodeRpcWait";

  NameNodeRPCWaitCommand(NameNodeRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbRole target) {
    if (target.getConfiguredStatusEnum() == RoleState.RUNNING) {
      // Null means the command is available; otherwise the message names RUNNING as the required
      // state.
      return null;
    }
    return getUnavailableMessageForRoleState(RoleState.RUNNING, target);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Progress of the flow started in executeImpl is handled by SeqFlowCmd through the command
    // record.
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command)
      throws CommandException {
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }
  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.namenodeRpcWait.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbRole role, CmdArgs arguments) {
    // NameNodeRPCWaitCmdWork.of rejects a role that is not a NameNode before any flow is created.
    SeqCmdWork seq = SeqCmdWork.of(NameNodeRPCWaitCmdWork.of(role));
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    flowCmd.setSuccessMsg(MessageWithArgs.of("message.command.service.hdfs.namenodeRpcWait.success"));
    flowCmd.setFailureMsg(MessageWithArgs.of("message.command.service.hdfs.namenodeRpcWait.failure"));
    // The messages are set before run so that the flow has them when it finishes.
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // simpleRetry prepares the retry from the failed command and the dryRun flag.
    return simpleRetry(cmd, dryRun);
  }
}
