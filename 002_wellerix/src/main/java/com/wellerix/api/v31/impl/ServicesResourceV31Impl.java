/*
 * Returns version 31 role resources for a cluster, so the role diagnostics command can be reached
 * from a service.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v30.impl.ServicesResourceV30Impl;
import com.wellerix.api.v31.ServicesResourceV31;

public class ServicesResourceV31Impl extends ServicesResourceV30Impl implements
    ServicesResourceV31 {

  protected ServicesResourceV31Impl() {
    super(null, null);
  }

  public ServicesResourceV31Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  public RolesResourceV31Impl getRolesResource(String serviceName) {
    return new RolesResourceV31Impl(daoFactory, clusterName, serviceName);
  }

}
