/*
 * Roots the V30 REST tree: each getter builds a new sub-resource from the inherited daoFactory,
 * and also from sslHelper for the manager resource, so no instance is shared between calls. The
 * V30 return types let callers reach the V30 endpoints of each sub-resource.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v19.impl.RootResourceV19Impl;
import com.wellerix.api.v30.RootResourceV30;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation for the V30 version of the root REST abstraction.
 *
 * @see RootResourceV30
 */
public class RootResourceV30Impl extends RootResourceV19Impl
    implements RootResourceV30 {
  /**
   * Passes nulls to the parent, so sub-resources built from an instance made this way get a null
   * factory.
   */
  protected RootResourceV30Impl() {
    super(null, null);
  }

  public RootResourceV30Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV30Impl getClustersResource() {
    return new ClustersResourceV30Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV30Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV30Impl(daoFactory, sslHelper);
  }

  @Override
  public UsersResourceV30Impl getUsersResource() {
    return new UsersResourceV30Impl(daoFactory);
  }

  @Override
  public AuthRolesResourceV30Impl getAuthRolesResource() {
    return new AuthRolesResourceV30Impl(daoFactory);
  }

  @Override
  public AuthRoleMetadatasResourceV30Impl getAuthRoleMetadatasResource() {
    // The auth roles resource also serves metadata; this getter returns the standalone metadata
    // class instead.
    return new AuthRoleMetadatasResourceV30Impl(daoFactory);
  }

  @Override
  public ExternalUserMappingsResourceV30Impl getExternalUserMappingsResource() {
    return new ExternalUserMappingsResourceV30Impl(daoFactory);
  }

  @Override
  public HostsResourceV30Impl getHostsResource() {
    return new HostsResourceV30Impl(daoFactory);
  }
}
