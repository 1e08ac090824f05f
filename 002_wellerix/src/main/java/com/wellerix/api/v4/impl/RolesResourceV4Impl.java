/*
 * Adds the process locator to the version 2 roles implementation.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v2.impl.RolesResourceV2Impl;
import com.wellerix.api.v4.ProcessResourceV4;
import com.wellerix.api.v4.RolesResourceV4;

public class RolesResourceV4Impl extends RolesResourceV2Impl implements RolesResourceV4 {

  public RolesResourceV4Impl(DAOFactory daoFactory, String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ProcessResourceV4 getProcessesResource(String roleName) {
    // Builds a new process resource on each call, bound to the inherited cluster and service names
    // and the role from the path.
    return new ProcessResourceV4Impl(daoFactory, clusterName, serviceName, roleName);
  }
}
