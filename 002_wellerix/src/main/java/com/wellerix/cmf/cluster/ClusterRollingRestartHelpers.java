/*
 * Builds default rolling-restart arguments for a cluster by collecting the IDs of the services the
 * entity manager finds in that cluster and setting them as the target services.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Sets;

import java.util.Set;

public class ClusterRollingRestartHelpers {
  public static RollingRestartClusterCmdArgs makeDefaultRRArgs(
      CmfEntityManager cmfEM, ServiceHandlerRegistry shr, DbCluster cluster) {
    RollingRestartClusterCmdArgs ret = new RollingRestartClusterCmdArgs();
    // By default every service in the cluster is targeted.
    Set<Long> serviceIds = Sets.newHashSet();
    // The IDs go into a HashSet, so duplicates collapse; a cluster with no services yields an
    // empty target set.
    for (DbService s : cmfEM.findServicesInCluster(cluster)) {
      serviceIds.add(s.getId());
    }
    ret.setTargetServices(serviceIds);
    return ret;
  }
}
