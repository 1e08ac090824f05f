/*
 * Bundles the home page's per-cluster results, keyed by cluster id, with services that belong to
 * no cluster and an overall health summary. The constructor stores the maps and the list without
 * copying them. The getters therefore return those same instances, and a change made through one
 * getter is visible to every other holder.
 */
package com.wellerix.server.web.cmf.home;

import java.util.List;
import java.util.Map;

/**
 * Information about the clusters and services present on the home page.
 */
public class ClusterServiceInfo {
  /**
   * Both maps use the same cluster id key, so one id retrieves both the cluster's health tallies
   * and its accumulated service state. An id present in one map is not guaranteed to be present in
   * the other.
   */
  private final Map<Long, CompleteClusterHealth> healthByClusterIdMap;
  private final Map<Long, ClusterServiceState> serviceStateByClusterIdMap;
  private final List<UnattachedServiceDisplayModel> unattachedServiceList;
  private final TopLevelSummary.HealthSummary healthSummary;

  public ClusterServiceInfo(Map<Long, CompleteClusterHealth> healthByClusterIdMap,
                            Map<Long, ClusterServiceState> serviceStateByClusterIdMap,
                            List<UnattachedServiceDisplayModel> unattachedServiceList,
                            TopLevelSummary.HealthSummary healthSummary) {
    this.healthByClusterIdMap = healthByClusterIdMap;
    this.serviceStateByClusterIdMap = serviceStateByClusterIdMap;
    this.unattachedServiceList = unattachedServiceList;
    this.healthSummary = healthSummary;
  }

  public Map<Long, CompleteClusterHealth> getHealthByClusterIdMap() {
    return healthByClusterIdMap;
  }

  public Map<Long, ClusterServiceState> getServiceStateByClusterIdMap() {
    return serviceStateByClusterIdMap;
  }

  public List<UnattachedServiceDisplayModel> getUnattachedServiceList() {
    return unattachedServiceList;
  }

  public TopLevelSummary.HealthSummary getHealthSummary() {
    return healthSummary;
  }
}
