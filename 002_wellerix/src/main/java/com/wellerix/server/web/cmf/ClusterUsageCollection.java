package com.wellerix.server.web.cmf;

import java.util.Collection;

/**
 * Model for a collection of ClusterUsage objects.
 */
public class ClusterUsageCollection {
  private Collection<ClusterUsage> clusterUsages;

  public ClusterUsageCollection(Collection<ClusterUsage> clusterUsages) {
    this.clusterUsages = clusterUsages;
  }

  public Collection<ClusterUsage> getClusterUsages() {
    return clusterUsages;
  }

  /**
   * Returns total usage for a product across all clusters in collection.
   */
  public int getTotalUsageForProduct(ClusterUsage.Product product) {
    int count = 0;

    for (ClusterUsage cu : clusterUsages) {
      count += cu.getUsage(product);
    }

    return count;
  }
}
