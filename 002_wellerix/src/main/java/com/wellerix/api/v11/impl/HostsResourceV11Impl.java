/*
 * Version 11 hosts resource that reads one host by id with a caller-chosen data view. A null id is
 * rejected with IllegalArgumentException before the host manager is asked.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.v10.impl.HostsResourceV10Impl;
import com.wellerix.api.v11.HostsResourceV11;
import com.google.common.base.Preconditions;

/**
 * V11 Implementation of the /v11/hosts interface.
 */
public class HostsResourceV11Impl extends HostsResourceV10Impl implements HostsResourceV11 {
  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected HostsResourceV11Impl() {
    this(null);
  }

  public HostsResourceV11Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiHost readHost(String hostId, DataView dataView) {
    Preconditions.checkArgument(hostId != null, "hostId cannot be null");
    // The data view is passed through unchanged, so how a null view is handled is up to the host
    // manager.
    return daoFactory.newHostManager().getHost(hostId, dataView);
  }

}
