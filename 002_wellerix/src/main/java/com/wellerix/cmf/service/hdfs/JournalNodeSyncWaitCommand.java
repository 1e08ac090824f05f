/*
 * Runs a hidden, internal role command that waits until JournalNode syncing is done for a NameNode
 * role. Availability requires the role to be configured as running. executeImpl wraps one
 * JournalNodeSyncWaitCmdWork in a sequential flow with its success and failure messages and starts
 * it. Later updates and aborts go to SeqFlowCmd with the same data provider, so they act on the
 * flow that executeImpl created.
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
 * Role command for checking if a JournalNode has finished
 * syncing to the other JournalNodes, to be used when bootstrapping NN HA
 * with a QuorumJournalManager.
 */
public class JournalNodeSyncWaitCommand extends AbstractRoleCommand<CmdArgs> {
  public static final String COMMAND_NAME = "JournalNodeSyncWait";

  JournalNodeSyncWaitCommand(NameNodeRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbRole target) {
    // Uses the configured status, not the observed one; null tells the caller the command is
    // available.
    if (target.getConfiguredStatusEnum() == RoleState.RUNNING) {
      return null; // is running
    }
    return getUnavailableMessageForRoleState(RoleState.RUNNING, target);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
    throws CommandException {
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.journalNodeSyncWait.name");
  }

  @Override
  public String getHelp() {
    // Hidden command.
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbRole role, CmdArgs arguments) {
    // JournalNodeSyncWaitCmdWork.of rejects any role whose type is not NAMENODE with an
    // IllegalArgumentException, so a wrong target fails here before any flow is created.
    SeqCmdWork seq = SeqCmdWork.of(JournalNodeSyncWaitCmdWork.of(role));
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    flowCmd.setSuccessMsg(MessageWithArgs.of(
          "message.command.service.hdfs.journalNodeSyncWait.success"));
    flowCmd.setFailureMsg(MessageWithArgs.of(
          "message.command.service.hdfs.journalNodeSyncWait.failure"));
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The base budget is 120 seconds, passed through getHBAdjustedTimeout, which adjusts it for
    // heartbeat timing.
    return getHBAdjustedTimeout(120L);
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
