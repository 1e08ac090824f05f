/*
 * Serves as the v41 entry point, overriding the root's getters to return v41 cluster, host, tags,
 * manager and control-plane resources, each built fresh with the shared daoFactory. Getters not
 * overridden, such as those for commands, users and certificates, come from the v40 root.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v40.impl.RootResourceV40Impl;
import com.wellerix.api.v41.RootResourceV41;
import com.wellerix.api.v41.TagsResourceV41;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation of {@link com.wellerix.api.v41.RootResourceV41}
 **/
public class RootResourceV41Impl extends RootResourceV40Impl implements RootResourceV41 {

  @SuppressWarnings("unused")
  protected RootResourceV41Impl() {
    super(null, null);
  }

  public RootResourceV41Impl(DAOFactory daoFactory,
                             SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV41Impl getClustersResource() {
    return new ClustersResourceV41Impl(daoFactory);
  }

  @Override
  public HostsResourceV41Impl getHostsResource() {
    return new HostsResourceV41Impl(daoFactory);
  }

  @Override
  public TagsResourceV41 getTagsResource() {
    return new TagsResourceV41Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV41Impl getClouderaManagerResource() {
    // Only the manager resource also needs the sslHelper, taken from the inherited field.
    return new ClouderaManagerResourceV41Impl(daoFactory, sslHelper);
  }

  @Override
  public ControlPlanesResourceV41Impl getControlPlanesResource() {
    return new ControlPlanesResourceV41Impl(daoFactory);
  }
}
