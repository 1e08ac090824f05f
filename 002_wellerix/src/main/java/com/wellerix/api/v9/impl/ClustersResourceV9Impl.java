/*
 * Handles a request to upgrade a cluster's software on top of the version 8 cluster resource. It
 * first picks a target release from the parcel version, or else from the package version. It then
 * copies any rolling-restart settings into the internal argument object. Finally it issues an
 * UPGRADE_CDH cluster command through a command manager taken from the inherited DAO factory.
 */
package com.wellerix.api.v9.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCdhUpgradeArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollingUpgradeClusterArgs;
import com.wellerix.api.v8.impl.ClustersResourceV8Impl;
import com.wellerix.api.v9.ClustersResourceV9;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.upgrade.ClusterRollingUpgradeArgs;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCmdArgs;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

public class ClustersResourceV9Impl extends ClustersResourceV8Impl implements
    ClustersResourceV9 {

  /**
   * Passes a null DAO factory to the parent, so upgradeCdhCommand, which calls
   * daoFactory.newCommandManager(), needs an instance built with the public constructor.
   */
  protected ClustersResourceV9Impl() {
    super(null);
  }

  public ClustersResourceV9Impl(DAOFactory daoFactory) {
    super(daoFactory);

  }

  @Override
  public ApiCommand upgradeCdhCommand(String clusterName,
      ApiCdhUpgradeArgs args) {
    Preconditions.checkNotNull(args);

    ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
    // The parcel version wins when both are given; pv stays null when only a package version is
    // supplied.
    ProductVersion pv =
        args.getCdhParcelVersion() == null ? null : new ProductVersion("CDH",
            args.getCdhParcelVersion());
    Release targetRelease;
    if (pv != null) {
      targetRelease = Release.parse("CDH", pv.version);
    } else if (!Strings.isNullOrEmpty(args.getCdhPackageVersion())) {
      targetRelease = Release.parse("CDH", args.getCdhPackageVersion());
    } else {
      throw new IllegalArgumentException(
          "Must provide either Parcel or Package version");
    }

    // The command argument list always holds exactly one entry, the parsed release version as
    // text.
    builder.add(targetRelease.getVersion().toString());

    ClusterRollingUpgradeArgs ruArgs = null;
    // With no rolling-restart settings ruArgs stays null; otherwise each null field keeps the
    // default set by ClusterRollingUpgradeArgs.
    ApiRollingUpgradeClusterArgs apiRuArgs = args.getRollingRestartArgs();
    if (apiRuArgs != null) {
      ruArgs = new ClusterRollingUpgradeArgs();
      if (apiRuArgs.getSlaveBatchSize() != null) {
        ruArgs.slaveBatchSize = apiRuArgs.getSlaveBatchSize();
      }
      if (apiRuArgs.getSlaveFailCountThreshold() != null) {
        ruArgs.slaveFailCountThreshold = apiRuArgs.getSlaveFailCountThreshold();
      }
      if (apiRuArgs.getSleepSeconds() != null) {
        ruArgs.sleepSeconds = apiRuArgs.getSleepSeconds();
      }
    }

    // pv is passed even when null, for package-based upgrades.
    return daoFactory.newCommandManager().issueClusterCommand(clusterName,
        CommandPurpose.UPGRADE_CDH,
        ClusterUpgradeCmdArgs.of(pv, ruArgs, builder.build()));
  }
}
