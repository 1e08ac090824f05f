/*
 * Adds maintenance-mode entry and exit for a single host to the v1 hosts resource. Each method
 * requires the AUTH_MAINTENANCE_MODE role and rejects a null id with IllegalArgumentException. It
 * returns the command that the host manager issues.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.impl.HostsResourceImpl;
import com.wellerix.api.v2.HostsResourceV2;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

public class HostsResourceV2Impl extends HostsResourceImpl implements HostsResourceV2 {

  public HostsResourceV2Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand enterMaintenanceMode(String hostId) {
    Preconditions.checkArgument(hostId != null, "The host id must be specified");
    // A new host manager is taken from the factory on each call, and the id is passed to it as
    // given.
    return daoFactory.newHostManager().enterMaintenanceMode(hostId);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand exitMaintenanceMode(String hostId) {
    Preconditions.checkArgument(hostId != null, "The host id must be specified");
    return daoFactory.newHostManager().exitMaintenanceMode(hostId);
  }

}
