/*
 * Holds the fixed inputs of one upgrade: the service data provider, the cluster, the old and new
 * releases and the services the upgrade adds, plus an optional single service. Callers build a
 * cluster-wide context through one of the ofCluster overloads, which all end in the private
 * constructor with a null service, and then call ofService to get a per-service copy that shares
 * every other field.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class UpgradeContext {
  public final ServiceDataProvider sdp;
  public final Release oldRelease, newRelease;
  public final DbCluster cluster;
  public final ImmutableSet<DbService> addedServices;
  public final DbService service;

  private UpgradeContext(ServiceDataProvider sdp, DbCluster cluster,
      Release oldRelease, Release newRelease, Set<DbService> addedServices, DbService service) {
    Preconditions.checkNotNull(addedServices);
    this.sdp = Preconditions.checkNotNull(sdp);
    this.cluster = Preconditions.checkNotNull(cluster);
    this.oldRelease = Preconditions.checkNotNull(oldRelease);
    this.newRelease = Preconditions.checkNotNull(newRelease);
    // Copied into an immutable set, so later changes to the caller's set do not reach this
    // context.
    this.addedServices = ImmutableSet.copyOf(addedServices);
    this.service = service;
  }

  public static UpgradeContext ofCluster(ServiceDataProvider sdp, DbCluster cluster,
      Release newRelease) {
    // The old release defaults to the cluster's current version.
    return ofCluster(sdp, cluster, cluster.getCdhVersion(), newRelease);
  }

  public static UpgradeContext ofCluster(ServiceDataProvider sdp, DbCluster cluster,
      Release oldRelease, Release newRelease) {
    Set<DbService> addedServices =
        UpgradeHandlerRegistry.getServicesAddedByUpgrade(cluster, newRelease);
    return ofCluster(sdp, cluster, oldRelease, newRelease, addedServices);
  }

  public static UpgradeContext ofCluster(ServiceDataProvider sdp, DbCluster cluster,
      Release oldRelease, Release newRelease, Set<DbService> addedServices) {
    return new UpgradeContext(sdp, cluster, oldRelease, newRelease, addedServices, null);
  }

  public UpgradeContext ofService(DbService service) {
    // A service from another cluster fails with IllegalArgumentException.
    Preconditions.checkArgument(service.getCluster().equals(cluster));
    return new UpgradeContext(sdp, cluster, oldRelease, newRelease, addedServices, service);
  }

  public boolean isAddedService() {
    // Always false on a cluster-wide context, where service is null.
    return service != null && isAddedService(service);
  }

  public boolean isAddedService(DbService service) {
    return addedServices.contains(service);
  }

}
