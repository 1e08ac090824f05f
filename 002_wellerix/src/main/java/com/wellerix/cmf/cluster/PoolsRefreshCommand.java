/*
 * Refreshes resource pools across a cluster by asking PoolsRefreshCmdWorkCreator for refresh work
 * on every eligible role whose configured status is a running state. All resulting items run as
 * one ScatterCmdWork. When nothing qualifies, the command reports a no-op instead of running empty
 * work.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * A command to refresh all pools in a cluster.
 */
public class PoolsRefreshCommand extends AbstractClusterCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "RefreshPools";

  private final PoolsRefreshCmdWorkCreator cmdWorkCreator;

  public PoolsRefreshCommand(ServiceDataProvider sdp) {
    // The public constructor builds its own creator from the same provider; the package-private
    // one lets tests inject a replacement.
    this(sdp, new PoolsRefreshCmdWorkCreator(sdp));
  }

  @VisibleForTesting
  PoolsRefreshCommand(ServiceDataProvider sdp,
      PoolsRefreshCmdWorkCreator cmdWorkCreator) {
    super(sdp);
    this.cmdWorkCreator = cmdWorkCreator;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    // Command is always available.
    return null;
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, CmdArgs args) throws CmdNoopException {
    // Delegates with the entity manager bound to the current context, so callers need one active.
    return constructWork(CmfEntityManager.currentCmfEntityManager(), cluster);
  }

  /**
   * To make unit tests easier just hook everything through to this method.
   */
  @VisibleForTesting
  CmdWork constructWork(CmfEntityManager cmfEM, DbCluster cluster) {
    List<CmdWork> roleRefreshes = cmdWorkCreator.constructRoleRefreshes(cmfEM, cluster,
        new Predicate<DbRole>() {  // Refresh only roles configured to be running.
          @Override
          public boolean apply(DbRole role) {
            return RoleState.RUNNING_ROLE_STATES.contains(
                role.getConfiguredStatusEnum());
          }
        });
    // With no matching roles, for example a cluster whose ResourceManagers are all configured
    // stopped, the command raises a no-op carrying the cluster name.
    if (roleRefreshes.isEmpty()) {
      throw new CmdNoopException(MessageWithArgs.of(
          "message.command.cluster.poolsRefresh.noWork", cluster.getName()));
    }
    return ScatterCmdWork.of(roleRefreshes);
  }

  @Override
  protected String getMsgKeyInfix() {
    // This prefix feeds the superclass's message keys for this command.
    return "cluster.poolsRefresh";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_REFRESHED;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Validation covers both cluster-level and service-level configuration.
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.POOLS_REFRESH;
  }
}
