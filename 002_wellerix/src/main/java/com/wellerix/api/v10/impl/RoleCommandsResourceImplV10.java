/*
 * Version 10 role commands resource that only forwards the factory, cluster name and service name
 * to its version 8 parent and adds no behavior of its own.
 */
package com.wellerix.api.v10.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v10.RoleCommandsResourceV10;
import com.wellerix.api.v8.impl.RoleCommandsResourceImplV8;

/**
 * V10 role commands resource implementation.
 */
public class RoleCommandsResourceImplV10 extends RoleCommandsResourceImplV8
  implements RoleCommandsResourceV10 {
  public RoleCommandsResourceImplV10(DAOFactory daoFactory, String clusterName,
      String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

}
