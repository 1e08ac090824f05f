/*
 * Reads and writes raw role config group settings for one cluster and service through a role
 * config group manager obtained from daoFactory on each call.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v3.impl.RoleConfigGroupsResourceImpl;
import com.google.common.base.Preconditions;

public class RoleConfigGroupsResourceV6Impl extends RoleConfigGroupsResourceImpl {

  protected RoleConfigGroupsResourceV6Impl() {
    this(null, null, null);
  }

  public RoleConfigGroupsResourceV6Impl(DAOFactory daoFactory, String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  public ApiConfigList readConfigRaw(String roleConfigGroupName) {
    // A null group name is rejected with an IllegalArgumentException carrying this message before
    // any manager is created; an empty name still passes the check.
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");
    return daoFactory.newRoleConfigGroupManager()
        .getConfig(clusterName, serviceName, roleConfigGroupName, DataView.EXPORT, true);
  }

  public ApiConfigList updateConfigRaw(String roleConfigGroupName,
      String message, ApiConfigList config) {
    // Applies the same null check as the read path, then passes the message and config on with the
    // trailing true flag.
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");
    return daoFactory.newRoleConfigGroupManager().setConfig(clusterName, serviceName, roleConfigGroupName,
        config, message, true);
  }
}
