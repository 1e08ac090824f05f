package com.wellerix.server.cmf;

import java.util.Collection;

/**
 * Container for a collection of Cluster Usages.
 */
public class ClusterUsageCollection {

    /**
     * Collection of ClusterUsage objects.
     */
    private Collection<ClusterUsage> clusterUsages;

    public ClusterUsageCollection(Collection<ClusterUsage> clusterUsages) {
        this.clusterUsages = clusterUsages;
    }

    public Collection<ClusterUsage> getClusterUsages() {
        return clusterUsages;
    }

    /**
     * Given a ClusterUsage.Product, return the combined usage across all the clusters.
     */
    public int getTotalUsageForProduct(ClusterUsage.Product product) {
        // Sums per-cluster usages, so a host that belongs to several clusters is counted once for
        // each.
        int count = 0;
        for (ClusterUsage cu : clusterUsages) {
            count += cu.getUsage(product);
        }

        return count;
    }
}
