/*
 * Adds a pre-upgrade check for a cluster on top of the V18 resource and hands out the V30 services
 * sub-resource. The check turns the request's parcel or package version into a target release,
 * then issues a cluster command carrying that release's version as a one-element list.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCdhUpgradeArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v18.impl.ClustersResourceV18Impl;
import com.wellerix.api.v30.ClustersResourceV30;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCmdArgs;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

/**
 * The V30 implementation of the ClustersResource.
 *
 * @see ClustersResourceV18Impl
 */
public class ClustersResourceV30Impl extends ClustersResourceV18Impl
    implements ClustersResourceV30 {
  protected ClustersResourceV30Impl() {
    super(null);
  }

  public ClustersResourceV30Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * Each call builds a new services resource bound to clusterName, so no state is shared between
   * requests.
   */
  @Override
  public ServicesResourceV30Impl getServicesResource(String clusterName) {
    return new ServicesResourceV30Impl(daoFactory, clusterName);
  }

  @Override
  public ApiCommand preUpgradeCheckCommand(
      String clusterName, ApiCdhUpgradeArgs args) {
    Preconditions.checkNotNull(args);

    ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();

    // The parcel version takes precedence: when both versions are set, the package one is ignored
    // and pv carries the parcel version; with only a package version, pv stays null and is passed
    // on as null.
    ProductVersion pv = args.getCdhParcelVersion() == null ? null :
        new ProductVersion("CDH", args.getCdhParcelVersion());
    Release targetRelease = null;
    if (pv != null) {
      targetRelease = Release.parse("CDH", pv.version);
    } else if (!Strings.isNullOrEmpty(args.getCdhPackageVersion())) {
      targetRelease = Release.parse("CDH", args.getCdhPackageVersion());
    } else {
      // Reached when the parcel version is null and the package version is null or empty.
      throw new IllegalArgumentException(
          "Must provide either Parcel or Package version");
    }

    builder.add(targetRelease.getVersion().toString());
    return daoFactory.newCommandManager().issueClusterCommand(clusterName,
      CommandPurpose.CLUSTER_PRE_UPGRADE_CHECK,
      ClusterUpgradeCmdArgs.of(pv, null, builder.build()));
  }
}
