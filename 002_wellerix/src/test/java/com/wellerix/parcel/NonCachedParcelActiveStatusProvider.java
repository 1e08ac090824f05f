/*
 * Supplies tests with a ParcelStatusProvider that calls ParcelActiveStatus.of afresh on every
 * request. Each call passes the given cluster with a mocked entity manager and host handler, while
 * the cluster parcel status is a bare mock.
 */
package com.wellerix.parcel;

import static org.mockito.Mockito.mock;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;

/**
 * Provides a non-cached {@code ParcelActiveStatus} built on mocked
 * dependencies, and a mocked {@code ClusterParcelStatus}.
 */
public class NonCachedParcelActiveStatusProvider implements ParcelStatusProvider {
  @Override
  public ParcelActiveStatus getParcelActiveStatus(DbCluster cluster) {
    return ParcelActiveStatus.of(mock(CmfEntityManager.class),
        mock(HostHandler.class), cluster);
  }

  @Override
  public ClusterParcelStatus getClusterParcelStatus(CmfEntityManager em,
      DbCluster cluster) {
    // Returns a new, unstubbed mock on each call and ignores em and cluster, so its methods return
    // Mockito defaults.
    return mock(ClusterParcelStatus.class);
  }
}
