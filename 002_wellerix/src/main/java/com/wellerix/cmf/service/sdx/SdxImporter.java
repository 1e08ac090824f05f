package com.wellerix.cmf.service.sdx;

import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;

/**
 * Recreates a service in a cluster from an endpoint produced by an SdxExporter.
 */
public interface SdxImporter {
  void createService(CmfEntityManager cmf, DbCluster cluster,
      ApiEndPoint endPoint);

  /**
   * Returns true if the imported service should be included in the data
   * context.
   */
  boolean includeInDataContext();
}
