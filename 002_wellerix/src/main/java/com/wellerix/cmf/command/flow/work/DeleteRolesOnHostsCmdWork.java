/*
 * Work unit that clears hosts looked up by name. For each host it deletes every role, removes the
 * host from its cluster if it has one, and recommissions it if it is decommissioned. The first
 * role whose configured state is not STOPPED or NA, or that some service depends on, ends the run
 * with a failure. Roles and hosts handled before that point stay changed. When skipManagementRoles
 * is set, roles of non-cluster services are left in place.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;

/**
 * This work unit is used to delete all roles on a host, and remove the host
 * from its cluster.
 */
public class DeleteRolesOnHostsCmdWork extends AbstractCmdWork {
  private final List<String> hostNames;

  private final boolean skipManagementRoles;

  /**
   * Any other configured state aborts the whole run rather than skipping the role.
   */
  private static final EnumSet<RoleState> DELETABLE_STATES =
      EnumSet.of(RoleState.STOPPED, RoleState.NA);

  @JsonCreator
  private DeleteRolesOnHostsCmdWork(
      @JsonProperty("hostNames") List<String> hostNames,
      @JsonProperty("skipManagementRoles") boolean skipManagementRoles) {
    this.hostNames = hostNames;
    this.skipManagementRoles = skipManagementRoles;
  }


  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();
    CmfEntityManager cmfEM = ctx.getCmfEM();
    for (DbHost host : cmfEM.findHostsByHostNames(hostNames)) {
      // Iterates over a copy because deleteRole can change the host's role collection while the
      // loop is running.
      for (DbRole role : Sets.newHashSet(host.getRoles())) {
        // Checks run in order: skip, state, dependencies, then deletion, so a skipped management
        // role is never examined.
        if (ServiceHandlerRegistry.isNonClusterService(
              role.getService().getServiceType()) && skipManagementRoles) {
          continue;
        }

        // Returns at once, so earlier deletions in this loop and on earlier hosts are not undone.
        if (!DELETABLE_STATES.contains(role.getConfiguredStatusEnum())) {
          return WorkOutputs.failure(ctx.getCommandId(),
              "message.command.deleteRolesOnHosts.failure.runningRoles");
        }
        // Any dependent service blocks the deletion, and the failure message names this role.
        if (!DependencyUtils.getServicesDependentOnRole(
              role, ctx.getServiceDataProvider().getServiceHandlerRegistry(),
              cmfEM).isEmpty()) {
          return WorkOutputs.failure(ctx.getCommandId(),
              "message.command.deleteRolesOnHosts.failure.rolesHaveDependencies",
              role.getDisplayName());
        }
        om.deleteRole(cmfEM, role.getId());
      }
      // Now remove the host from the cluster.
      DbCluster cluster = host.getCluster();
      // A host that is not in a cluster only gets the recommission step.
      if (cluster != null) {
        om.removeHostFromCluster(cmfEM, host, cluster);
      }
      // Recommission the host.
      if (!host.isCommissioned()) {
        host.recommission();
      }
    }
    return WorkOutputs.success("message.command.deleteRolesOnHosts.success");
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.deleteRolesOnHosts");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Re-run so that all the roles are cleaned up. if no one is there,
    // we just return success.
    return this;
  }

  /**
   * An empty list is accepted and makes doWork succeed without any changes.
   */
  public static DeleteRolesOnHostsCmdWork of(List<String> hostNames,
      boolean skipManagementRoles) {
    Preconditions.checkNotNull(hostNames);
    return new DeleteRolesOnHostsCmdWork(hostNames, skipManagementRoles);
  }
}
