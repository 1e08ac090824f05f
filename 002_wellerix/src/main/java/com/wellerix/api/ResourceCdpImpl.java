/*
 * Serves remote data contexts by handing each call to a data-context-manager DAO obtained fresh
 * from the injected DAO factory. That DAO reads a context by UUID or by cluster name, or creates
 * one.
 */
package com.wellerix.api;

import com.wellerix.api.cdp.ResourceCdp;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiRemoteDataContext;
import com.wellerix.cmf.security.components.SslHelper;

import javax.annotation.security.PermitAll;

public class ResourceCdpImpl implements ResourceCdp {

  protected final DAOFactory daoFactory;
  protected final SslHelper sslHelper;


  /**
   * Leaves both fields null. The methods below dereference daoFactory, so they need an instance
   * built with the two-argument constructor.
   */
  public ResourceCdpImpl() {
    daoFactory = null;
    sslHelper = null;
  }


  public ResourceCdpImpl(DAOFactory daoFactory, SslHelper sslHelper) {
    this.daoFactory = daoFactory;
    this.sslHelper = sslHelper;
  }


  @Override
  @PermitAll
  public ApiRemoteDataContext getRemoteContext(String uuid) {

    return daoFactory.newDataContextManagerDao().readRemoteDataContext(uuid);
  }


  @Override
  public ApiRemoteDataContext getRemoteContextByCluster(String clusterName) {

    return daoFactory.newDataContextManagerDao().readRemoteDataContextByCluster(clusterName);
  }


  @Override
  @PermitAll
  public ApiRemoteDataContext postRemoteContext(ApiRemoteDataContext apiRemoteDataContext) {

    return daoFactory.newDataContextManagerDao().createRemoteDataContext(apiRemoteDataContext);
  }
}
