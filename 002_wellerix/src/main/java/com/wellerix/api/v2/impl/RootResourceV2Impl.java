/*
 * Acts as the root of the v2 resource tree. Each getter builds a new v2 sub-resource for clusters,
 * the management level or hosts. All of them share the DAO factory given to the constructor, so
 * callers reach the v2 methods rather than the v1 ones.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v1.impl.RootResourceV1Impl;
import com.wellerix.api.v2.ClouderaManagerResourceV2;
import com.wellerix.api.v2.ClustersResourceV2;
import com.wellerix.api.v2.HostsResourceV2;
import com.wellerix.api.v2.RootResourceV2;

/**
 * A RootV2Impl.
 *
 * Has support for both clusters and root-level resources.
 */
public class RootResourceV2Impl
  extends RootResourceV1Impl
  implements RootResourceV2 {

  public RootResourceV2Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ClustersResourceV2 getClustersResource() {
    return new ClustersResourceV2Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV2 getClouderaManagerResource() {
    return new ClouderaManagerResourceV2Impl(daoFactory);
  }

  @Override
  public HostsResourceV2 getHostsResource() {
    return new HostsResourceV2Impl(daoFactory);
  }
}
