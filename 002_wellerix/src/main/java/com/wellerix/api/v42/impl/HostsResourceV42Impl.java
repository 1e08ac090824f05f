/*
 * Serves host API calls, adding a lookup of a host's components that checks the host id before
 * delegating to a host manager.
 */
package com.wellerix.api.v42.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiComponentInfo;
import com.wellerix.api.v41.impl.HostsResourceV41Impl;
import com.wellerix.api.v42.HostsResourceV42;

import java.util.Collection;

public class HostsResourceV42Impl extends HostsResourceV41Impl implements HostsResourceV42 {

  protected HostsResourceV42Impl() {
    this(null);
  }

  public HostsResourceV42Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public Collection<ApiComponentInfo> getHostComponents(String hostId) {
    // A null hostId fails with IllegalArgumentException before any host manager is created.
    checkArgument(hostId != null, "hostId cannot be null");
    return daoFactory.newHostManager().getHostComponents(hostId);
  }
}
