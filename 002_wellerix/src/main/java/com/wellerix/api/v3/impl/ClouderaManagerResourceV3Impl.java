/*
 * Extends the version-2 root resource with version-3 sub-resources, each built on demand from the
 * inherited factory. It also adds two POST endpoints that start or end a license trial through the
 * license manager. The stored SSL helper is passed on only to the peers resource.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v2.impl.ClouderaManagerResourceV2Impl;
import com.wellerix.api.v3.AllHostsResource;
import com.wellerix.api.v3.ClouderaManagerResourceV3;
import com.wellerix.api.v3.CmPeersResource;
import com.wellerix.api.v3.MgmtServiceResourceV3;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.security.components.SslHelper;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

/**
 * Implementation of {@link com.wellerix.api.v3.ClouderaManagerResourceV3}.
 */
public class ClouderaManagerResourceV3Impl extends ClouderaManagerResourceV2Impl
  implements ClouderaManagerResourceV3 {

  /**
   * Kept only so that peer resources can open their remote API clients with it.
   */
  protected SslHelper sslHelper;

  public ClouderaManagerResourceV3Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory);
    this.sslHelper = sslHelper;
  }

  @Override
  public AllHostsResource getAllHostsResource() {
    return new AllHostsResourceImpl(daoFactory);
  }

  @BelongsTo(ProductState.Feature.PEERS)
  @Override
  public CmPeersResource getCmPeersResource() {
    return new CmPeersResourceImpl(daoFactory, sslHelper);
  }

  @Override
  public MgmtServiceResourceV3 getMgmtServiceResource() {
    return new MgmtServiceResourceV3Impl(daoFactory);
  }

  @POST
  @Path("/trial/begin")
  public void beginTrialInternal() {
    daoFactory.newLicenseManagerDao().beginTrial();
  }

  @POST
  @Path("/trial/end")
  public void endTrialInternal() {
    daoFactory.newLicenseManagerDao().endTrial();
  }

}
