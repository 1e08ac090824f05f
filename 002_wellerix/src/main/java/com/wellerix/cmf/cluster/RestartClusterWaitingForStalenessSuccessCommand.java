/*
 * Internal cluster command that runs two steps in order. The first is the global
 * "ProcessStalenessSuccessWaitCommand", bounded by a 30-minute step timeout. The second is the
 * cluster's own RESTART command, given the caller's restart args unchanged. Availability is
 * delegated to that RESTART handler, so this command is offered exactly when the plain restart
 * would be. Both methods resolve the handler through the registry obtained from sdp.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

public class RestartClusterWaitingForStalenessSuccessCommand
  extends AbstractClusterCmdWorkCommand<RestartClusterCmdArgs> {

  public static final String NAME = "RestartWaitingForStalenessSuccess";

  // Timeout of the step that waits for staleness processing to succeed.
  private static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

  public RestartClusterWaitingForStalenessSuccessCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster target, RestartClusterCmdArgs args)
      throws CmdNoopException {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // The restart sub-command is looked up by purpose rather than by a fixed name.
    ClusterCommandHandler handler = shr.get(target).getClusterCommand(
        CommandPurpose.RESTART);
    // checkState throws IllegalStateException if the cluster handler defines no RESTART command.
    Preconditions.checkState(handler != null);
    String clusterRestartCommandName = handler.getName();

    // The restart step is queued after the wait step in the SeqCmdWork, so it starts only once the
    // wait step has finished; the wait step's timeout is 1,800,000 ms.
    return SeqCmdWork.of(CmdStep.of(ExecGlobalCmdWork.of(
      "ProcessStalenessSuccessWaitCommand", BasicCmdArgs.of()),
        null, false, DEFAULT_TIMEOUT),
        CmdStep.of(ExecClusterCmdWork.of(target, clusterRestartCommandName,
            args)));
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ClusterCommandHandler handler = shr.get(target).getClusterCommand(
        CommandPurpose.RESTART);
    Preconditions.checkState(handler != null);
    // Null means available; otherwise the restart handler's own reason is passed back unchanged.
    return handler.checkAvailability(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.restartWaitingForStalenessSuccess";
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // Shares its event code with the plain cluster restart.
    return CommandEventCode.EV_CLUSTER_RESTARTED;
  }

  @Override
  public boolean isInternal() {
    // Marked internal.
    return true;
  }
}
