/*
 * Cluster command that finishes a CDH upgrade. It runs two steps in sequence: it first clears the
 * service version held for the database, then destroys the cluster's upgrade session. The command
 * is offered only while the upgrade state factory reports an upgrade session for the cluster.
 * Running it requires the AUTH_UPGRADE_CLUSTER authority, and retries go through advancedRetry.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.util.LinkedList;
import java.util.List;

public class FinalizeClusterUpgradeCommand extends AbstractClusterCmdWorkCommand<CmdArgs> {

  /**
   * Command name returned by getName.
   */
  public static final String NAME = "FinalizeClusterUpgrade";
  public static final String DESC = "message.command.cluster.finalizeClusterUpgradeCommand.help";

  public FinalizeClusterUpgradeCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, CmdArgs args)
      throws CmdNoopException {
    // SeqCmdWork runs the steps in list order, so the session is destroyed only after the
    // version-clearing step; both steps receive just the cluster id.
    List<CmdStep> steps = new LinkedList<>();
    steps.add(CmdStep.of(new ClearServiceVersionForDbCmdWork(cluster.getId())));
    steps.add(CmdStep.of(UpgradeStateFactoryCommands.newDestroySessionCmdWork(cluster.getId())));
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.finalizeClusterUpgradeCommand";
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_FINALIZED_UPGRADE_CDH;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.FINALIZE_UPGRADE_CDH;
  }

  @Override
  public String getAuthority() {
    return "AUTH_UPGRADE_CLUSTER";
  }

  @Override
  public boolean isAvailable(DbCluster target) {
    // Availability is checked against the upgrade state factory by cluster id, not against any
    // state stored on the command.
    UpgradeStateFactory usf = sdp.getUpgradeHandlerRegistry().getUpgradeStateFactory();
    return usf.hasUpgradeSession(target.getId());
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }
}
