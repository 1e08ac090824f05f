/*
 * Runs one JobTrackerRPCWaitCmdWork for a role as a sequential command flow and exposes it as an
 * internal command. executeImpl wraps the work in a SeqCmdWork, attaches success and failure
 * messages to a SeqFlowCmd and starts it with the current entity manager. Later update and abort
 * calls hand the same DbCommand back to SeqFlowCmd, so the flow's progress and cancellation are
 * driven there rather than in this class.
 */
package com.wellerix.cmf.service.mapreduce;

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
 * Internal command that waits for the JobTracker RPC to become available.
 */
public class JobTrackerRPCWaitCommand extends AbstractRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "JobTrackerRpcWait";

  JobTrackerRPCWaitCommand(JobTrackerRoleHandler roleHandler,
                           ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Only roles whose configured status is RUNNING can be targeted; any other configured state
    // makes the command unavailable.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
          throws CommandException {
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(),
        sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.mapreduce.jobtrackerRpcWait.name");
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
    // The flow holds exactly one step, built from the target role.
    SeqCmdWork seq = SeqCmdWork.of(JobTrackerRPCWaitCmdWork.of(role));
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);

    // Both message keys share the jobtrackerRpcWait prefix used by the display name key and end in
    // success or failure.
    flowCmd.setSuccessMsg(MessageWithArgs.of("message.command.service." +
        "mapreduce.jobtrackerRpcWait.success"));
    flowCmd.setFailureMsg(MessageWithArgs.of("message.command.service." +
        "mapreduce.jobtrackerRpcWait.failure"));

    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
