/*
 * Version 6 of the clusters API. It hands out v6 services resources and adds restart with options,
 * an upgrade to a chosen version, service type listing, and automatic role assignment and
 * configuration. Restart and upgrade issue cluster commands through the command manager, with
 * purpose and argument objects built here. The other three methods delegate to the cluster
 * manager.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCdhUpgradeArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRestartClusterArgs;
import com.wellerix.api.model.ApiServiceTypeList;
import com.wellerix.api.v4.impl.ClustersResourceV4Impl;
import com.wellerix.api.v6.ClustersResourceV6;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCmdArgs;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.security.RolesAllowed;

public class ClustersResourceV6Impl extends ClustersResourceV4Impl implements ClustersResourceV6 {

  public ClustersResourceV6Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV6Impl getServicesResource(String clusterName) {
    // Each call builds a new services resource bound to the given cluster name.
    return new ServicesResourceV6Impl(daoFactory, clusterName);
  }

  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand restartCommand(String clusterName, ApiRestartClusterArgs args) {
    // A call without arguments (as in v1) restarts the whole cluster.
    if (args == null) {
      return restartCommand(clusterName);
    }
    // A null restartOnlyStaleServices counts as false through Boolean.TRUE.equals. The second flag
    // is always false, and the service names pass through as given, null included.
    return daoFactory.newCommandManager().issueClusterCommand(clusterName,
        CommandPurpose.RESTART,
        RestartClusterCmdArgs.of(Boolean.TRUE.equals(args.getRestartOnlyStaleServices()), false,
            args.getRestartServiceNames()));
  }

  /**
   * Upgrades to the parcel version when one is given, else to the package version when one is
   * given, else to major version 6.
   */
  @Override
  @RolesAllowed("AUTH_UPGRADE_CLUSTER")
  public ApiCommand upgradeCdhCommand(String clusterName, ApiCdhUpgradeArgs args) {
    // A null args throws NullPointerException before any command is built.
    Preconditions.checkNotNull(args);
    // Parcel 5.4.1 with no package gives a product version for 5.4.1 and an empty version array. A
    // package version gives its parsed release version, alongside the parcel version when one was
    // also given. Neither gives a null product version and the single version 6.
    ProductVersion pv = args.getCdhParcelVersion() == null ? null
        : new ProductVersion("CDH", args.getCdhParcelVersion());
    // With neither, the target is major version 6, as in the version 1 upgradeServicesCommand.
    String[] versions = Strings.isNullOrEmpty(args.getCdhPackageVersion())
        ? (pv == null ? new String[] { String.valueOf(6L) } : new String[0])
        : new String[] {
            Release.parse("CDH", args.getCdhPackageVersion()).getVersion().toString() };
    return daoFactory.newCommandManager().issueClusterCommand(clusterName,
        CommandPurpose.UPGRADE_CDH, ClusterUpgradeCmdArgs.of(pv, versions));
  }

  /**
   * These three methods delegate straight to the cluster manager, keyed by cluster name.
   */
  @Override
  public ApiServiceTypeList listServiceTypes(String clusterName) {
    return daoFactory.newClusterManager().getServiceTypes(clusterName);
  }

  @Override
  public void autoAssignRoles(String clusterName) {
    daoFactory.newClusterManager().autoAssignRoles(clusterName);
  }

  @Override
  public void autoConfigure(String clusterName) {
    daoFactory.newClusterManager().autoConfigureServices(clusterName);
  }
}
