/*
 * Defines a cluster command that runs two existing cluster commands by name as a sequence: first
 * it deploys client configs, then it refreshes the cluster. The command is available only when
 * both of those commands are available from the target's cluster handler.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * Command to deploy client configs for a cluster and refresh the cluster.
 */
public class DeployClientConfigsAndRefreshCommand extends
    AbstractClusterCmdWorkCommand<BasicCmdArgs> {

  public static final String COMMAND_NAME = "DeployClientConfigsAndRefresh";
  private static final String MSG_INFIX = "cluster.deployClientConfigsAndRefresh";

  public DeployClientConfigsAndRefreshCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster target, BasicCmdArgs args)
      throws CmdNoopException {
    // Deploy is listed before refresh, and each step runs the named cluster command with empty
    // arguments.
    List<CmdStep> steps = Lists.newLinkedList();
    steps.add(CmdStep.of(
        ExecClusterCmdWork.of(target, "DeployClusterClientConfig",
            BasicCmdArgs.of())));
    steps.add(CmdStep.of(
        ExecClusterCmdWork.of(target, "RefreshCluster",
            BasicCmdArgs.of())));
    return SeqCmdWork.of(steps);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_DEPLOY_CC_AND_REFRESH;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DEPLOY_CC_AND_REFRESH;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    ClusterHandler clusterHandler = sdp.getServiceHandlerRegistry()
        .get(target);
    // These names must match the ones used in constructWork for the check to reflect the steps
    // actually run.
    ImmutableList<String> commandsToCheck = ImmutableList.of(
        "DeployClusterClientConfig", "RefreshCluster");
    // Checks the commands in order and returns the first non-null message. If deploy is available
    // but refresh is not, the refresh message is returned; null means both are available.
    return commandsToCheck.stream()
        .map(cmdname -> clusterHandler.getClusterCommand(cmdname)
            .checkAvailability(target))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }
}
