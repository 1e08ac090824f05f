/*
 * Builds and runs a global command that takes a list of hosts out of a cluster. A new command
 * records its arguments as JSON, then runs a sequential flow of two steps. The first step runs
 * another global command that stops or decommissions roles on the hosts. The second step deletes
 * the roles on those hosts. Later update, abort and progress calls hand the stored command back to
 * SeqFlowCmd. The authorization scope is rebuilt from the host list stored in the command's
 * arguments.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.RemoveHostsFromClusterCmdArgs;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.DeleteRolesOnHostsCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;

import java.util.List;

public class RemoveHostsFromClusterCommand
    extends AbstractGlobalCommand<RemoveHostsFromClusterCmdArgs>
    implements GlobalCommandHandler<RemoveHostsFromClusterCmdArgs> {

  public static final String COMMAND_NAME = "HostsRecycle";

  RemoveHostsFromClusterCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public DbCommand executeImpl(RemoveHostsFromClusterCmdArgs arguments) {
    List<String> hostNames = arguments.getHosts();
    DbCommand cmd = CommandUtils.createCommand(getName());
    // The arguments are serialized before the empty check, so a command that fails straight away
    // still keeps them, and getAuthScope can read them back later.
    cmd.setArguments(JsonUtil2.valueAsString(arguments));
    // An empty host list fails the command without building or running any flow.
    if (hostNames.isEmpty()) {
      return CommandHelpers.failCmd(cmd, "No hosts provided");
    }
    // When decomissionRoles() is true the first step runs "HostsDecommission". Otherwise it runs
    // "HostsBringDown".
    String stopCommand = arguments.decomissionRoles()
        ? "HostsDecommission"
        : "HostsBringDown";
    boolean skipManagementRoles = arguments.skipManagementRoles();
    // The stop or decommission step comes first in the sequence and role deletion second, and both
    // get the same hosts and skipManagementRoles flag.
    SeqCmdWork seq = SeqCmdWork.of(
        ExecGlobalCmdWork.of(stopCommand, HostsCmdArgs.of(hostNames, skipManagementRoles)),
        DeleteRolesOnHostsCmdWork.of(hostNames, skipManagementRoles));
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    flowCmd.setSuccessMsg(MessageWithArgs.of("message.command.hostsRemoveFromCluster.success"));
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
    return cmd;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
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
    return I18n.t("message.command.hostsRemoveFromCluster.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.hostsRemoveFromCluster.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_REMOVE_FROM_CLUSTER_RUN;
  }

  @Override
  public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand cmd) {
    return SeqFlowCmd.getProgress(cmd, em, sdp);
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    String argsJsonStr = cmd.getArguments();
    // A command with no stored arguments gets global scope. Otherwise the scope is limited to the
    // hosts named in the arguments.
    if (argsJsonStr == null || argsJsonStr.trim().isEmpty()) {
      return AuthScope.global();
    }

    RemoveHostsFromClusterCmdArgs args = CommandUtils.deserializeArgs(
        argsJsonStr, RemoveHostsFromClusterCmdArgs.class);
    return CommandUtils.getHostsAuthScope(args.getHosts());
  }

}
