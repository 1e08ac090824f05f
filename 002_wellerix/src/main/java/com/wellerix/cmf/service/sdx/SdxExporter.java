package com.wellerix.cmf.service.sdx;

import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.List;

/**
 * SdxExporter represents a service's ability to produce an endpoint for
 * consumption by other services.
 */
public interface SdxExporter {
  /**
   * Returns an endpoint representing a particular service in the cluster.
   *
   * @param cmf      An CmfEntityManager that will not be closed.
   * @param svc      The service that we would like to inspect to create an
   *                 endpoint
   * @return An endpoint representing this role or service.
   */
  ApiEndPoint getEndPoint(CmfEntityManager cmf, DbService svc);

  /**
   * Returns a collection of other DbService objects that this service
   * depends on.
   *
   * @param cmf An CmfEntityManager that should not be closed.
   * @param svc The service that we would like to inspect to create a
   *            collection of service dependencies.
   * @return The services this service depends on.
   */
  List<DbService> getDependencyEndpoints(CmfEntityManager cmf, DbService svc);
}
