/*
 * Picks one service of a given type from a cluster in a repeatable way. It copies the services the
 * entity manager finds, sorts them with DbService.COMPARE_BY_NAME and returns the first, or null
 * when the cluster has none of that type.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterHelper {
  private ClusterHelper() {
  };

  public static DbService getFirstServiceInClusterWithType(
      CmfEntityManager cmfEM, DbCluster cluster, String serviceType) {
    List<DbService> services =
        cmfEM.findServicesInClusterByType(cluster, serviceType);
    // Sorting a copy leaves the list returned by the entity manager unchanged.
    List<DbService> sortedServices = new ArrayList<DbService>(services);
    Collections.sort(sortedServices, DbService.COMPARE_BY_NAME);
    return Iterables.getFirst(sortedServices, null);
  }

  public static DbService getFirstHdfsServiceInCluster(CmfEntityManager cmfEM, DbCluster cluster) {
    return getFirstServiceInClusterWithType(cmfEM, cluster, "HDFS");
  }
}
