package com.wellerix.api.v15.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v14.impl.ServicesResourceV14Impl;
import com.wellerix.api.v15.ServicesResourceV15;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.security.RolesAllowed;

public class ServicesResourceV15Impl extends ServicesResourceV14Impl
    implements ServicesResourceV15 {

  protected ServicesResourceV15Impl() {
    super(null, null);
  }

  /**
   * The cluster name is fixed for this instance's lifetime and scopes every command it issues.
   */
  public ServicesResourceV15Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  @RolesAllowed("AUTH_DECOMMISSION_OTHER")
  public ApiCommand recommissionWithStartCommand(String serviceName,
      ApiRoleNameList roleNames) {
    // Roles are required: an empty list throws IllegalArgumentException and nothing is issued.
    Preconditions.checkArgument(!roleNames.getRoleNames().isEmpty(),
        "Must provide name of roles to recommission.");
    // Sends the constructor's cluster name, the service, the RECOMMISSION_WITH_START purpose, the
    // roles and an empty immutable list as the final argument.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.RECOMMISSION_WITH_START, roleNames,
        ImmutableList.of());
  }
}
