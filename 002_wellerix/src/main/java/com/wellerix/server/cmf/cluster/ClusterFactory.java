/*
 * Builds Cluster objects for a set of services and hosts. The shorter getCluster overload passes
 * its arguments through with useServiceVersionForNewServices set to false, and the longer one
 * sorts the hosts and constructs the cluster, so both overloads return the same kind of object.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ClusterFactory {

  /**
   * Instantiate a cluster object, with useServiceVersionForNewServices set to false.
   */
  public static Cluster getCluster(
      ServiceDataProvider sdp,
      DbCluster cluster,
      Collection<DbHost> allHosts,
      List<String> serviceTypes,
      boolean addNavigatorRole,
      Release serviceVersion,
      Map<String, String> dependencies) {
    return
        getCluster(sdp, cluster, allHosts, serviceTypes, addNavigatorRole,
            serviceVersion, dependencies, false);
  }

  /**
   * Instantiate a cluster object over the given hosts, sorted.
   */
  public static Cluster getCluster(
      ServiceDataProvider sdp,
      DbCluster cluster,
      Collection<DbHost> allHosts,
      List<String> serviceTypes,
      boolean addNavigatorRole,
      Release serviceVersion,
      Map<String, String> dependencies,
      boolean useServiceVersionForNewServices) {

    // The hosts are put in the order ClusterUtils.getSortedHosts gives before construction, so the
    // order of the caller's collection does not reach the cluster.
    List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(allHosts);

    // Either overload returns a RulesCluster, exposed to callers only through the Cluster
    // interface.
    return new RulesCluster(
        sdp,
        cluster,
        sortedHosts,
        serviceTypes,
        addNavigatorRole,
        serviceVersion,
        dependencies,
        useServiceVersionForNewServices);
  }
}
