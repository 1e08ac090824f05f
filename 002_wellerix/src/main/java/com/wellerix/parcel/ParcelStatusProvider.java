package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;

/**
 * Provides parcel status.
 */
public interface ParcelStatusProvider {
  /**
   * Get information on active parcel activation in the cluster.
   */
  ParcelActiveStatus getParcelActiveStatus(DbCluster cluster);

  /**
   * Get parcel information for the specified cluster.
   */
  ClusterParcelStatus getClusterParcelStatus(
      CmfEntityManager cmfEm, DbCluster cluster);
}
