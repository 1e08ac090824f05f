/*
 * Version 8 management-service resource whose roles and role-commands getters return inner
 * wrappers. On construction, each wrapper reads the management service once to learn its name. It
 * then builds a version 8 delegate with a null cluster name and forwards every added call to that
 * delegate unchanged. Being inner classes, the wrappers use the outer instance's DAO factory.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v1.impl.MgmtServiceResourceImpl;
import com.wellerix.api.v6.impl.MgmtServiceResourceV6Impl;
import com.wellerix.api.v8.MgmtRoleCommandsResourceV8;
import com.wellerix.api.v8.MgmtRolesResourceV8;
import com.wellerix.api.v8.MgmtServiceResourceV8;

import java.io.InputStream;

public class MgmtServiceResourceV8Impl extends MgmtServiceResourceV6Impl implements MgmtServiceResourceV8 {

  protected MgmtServiceResourceV8Impl() {
    super(null);
  }

  public MgmtServiceResourceV8Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public RolesResourceWrapperV8 getRolesResource() {
    return new RolesResourceWrapperV8();
  }

  public class RolesResourceWrapperV8 extends MgmtServiceResourceV6Impl.RolesResourceWrapperV6
      implements MgmtRolesResourceV8 {

    protected final RolesResourceV8Impl roles;
    protected final String serviceName;

    protected RolesResourceWrapperV8() {
      super();
      // The service name must be read before the delegate is built, because the delegate is bound
      // to it. Each getRolesResource call makes a new wrapper and so a fresh read.
      serviceName = readService().getName();
      roles = new RolesResourceV8Impl(daoFactory, null, serviceName);
    }

    @Override
    public InputStream getFullLog(String roleName) {
      return roles.getFullLog(roleName);
    }

    @Override
    public InputStream getStandardOutput(String roleName) {
      return roles.getStandardOutput(roleName);
    }

    @Override
    public InputStream getStandardError(String roleName) {
      return roles.getStandardError(roleName);
    }

    @Override
    public InputStream getStacksLog(String roleName) {
      return roles.getStacksLog(roleName);
    }

    @Override
    public InputStream getStacksLogsBundle(String roleName) {
      return roles.getStacksLogsBundle(roleName);
    }
  }

  @Override
  public MgmtRoleCommandsResourceV8 getMgmtRoleCommandsResource() {
    return new RoleCommandsResourceWrapperV8();
  }

  public class RoleCommandsResourceWrapperV8 extends MgmtServiceResourceImpl.RoleCommandsResourceWrapper
      implements MgmtRoleCommandsResourceV8 {
    final RoleCommandsResourceImplV8 roleCommands;

    RoleCommandsResourceWrapperV8() {
      super();
      // Unlike the roles wrapper, this one keeps no service-name field; the name is only passed
      // into the delegate.
      roleCommands = new RoleCommandsResourceImplV8(daoFactory, null, readService().getName());
    }

    @Override
    public ApiBulkCommandList lsof(ApiRoleNameList roleNames) {
      // All four diagnostics calls pass the role names through unchanged, and each returns the
      // delegate's bulk command list as is.
      return roleCommands.lsof(roleNames);
    }

    @Override
    public ApiBulkCommandList jstack(ApiRoleNameList roleNames) {
      return roleCommands.jstack(roleNames);
    }

    @Override
    public ApiBulkCommandList jmapHisto(ApiRoleNameList roleNames) {
      return roleCommands.jmapHisto(roleNames);
    }

    @Override
    public ApiBulkCommandList jmapDump(ApiRoleNameList roleNames) {
      return roleCommands.jmapDump(roleNames);
    }
  }
}
