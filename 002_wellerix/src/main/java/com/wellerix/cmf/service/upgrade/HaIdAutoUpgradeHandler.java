/*
 * Writes a role ID setting into every NameNode, JobTracker and ResourceManager role known to the
 * entity manager, through the version 6 API resources. For each such role, the setting's value is
 * the role's own database id as a string. Each role gets its own raw config update, tagged with
 * the shared revision message, found by cluster name, service name and role name.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Sets the ID config for NameNode, JobTracker and ResourceManager roles.
 */
@RegisteredVersion("5.4")
public class HaIdAutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Set role ID configs for HA roles";

  /**
   * Keys are role type strings and values are the config names to set. For example, a NAMENODE
   * role with id 42 gets namenode_id = "42".
   */
  static Map<String, String> ROLE2TEMPLATE = ImmutableMap.of(
      "NAMENODE", "namenode_id",
      "JOBTRACKER", "job_tracker_id",
      "RESOURCEMANAGER", "rm_id");

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    for (DbRole r : CmfEntityManager.currentCmfEntityManager().findAllRoles()) {
      String roleType = r.getRoleType();
      // Roles of any other type are skipped without touching the API.
      if (!ROLE2TEMPLATE.containsKey(roleType)) {
        continue;
      }

      // A fresh list per role holds the single setting, so no values carry over from one role to
      // the next.
      ApiConfigList configs = new ApiConfigList();
      configs.add(new ApiConfig(ROLE2TEMPLATE.get(roleType), r.getId().toString()));
      clustersResource
          .getServicesResource(r.getService().getCluster().getName())
          .getRolesResource(r.getService().getName())
          .updateRoleConfigRaw(r.getName(), REV_MSG, configs);
    }
  }

}
