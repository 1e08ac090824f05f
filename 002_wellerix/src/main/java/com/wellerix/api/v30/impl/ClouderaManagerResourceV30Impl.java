/*
 * Extends the V19 resource with host recommissioning and with reading or replacing the full
 * deployment description. Requests go through the inherited daoFactory, either to a command
 * manager that issues a global command or to a CMS manager that handles the deployment. The class
 * adds no state of its own.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostRecommissionType;
import com.wellerix.api.v19.impl.ClouderaManagerResourceV19Impl;
import com.wellerix.api.v30.ClouderaManagerResourceV30;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.HostsRecommissionAndExitMaintenanceModeCmdArgs;

import javax.annotation.security.RolesAllowed;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * The V30 implementation of the ClouderaManagerResource.
 *
 * @see ClouderaManagerResourceV19Impl
 */
public class ClouderaManagerResourceV30Impl
    extends ClouderaManagerResourceV19Impl
    implements ClouderaManagerResourceV30 {
  /**
   * Passes a null factory and helper to the parent, so instances made this way cannot serve
   * requests.
   */
  protected ClouderaManagerResourceV30Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV30Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @PreAuthorize("@authorizer.hasAuthorityOnHosts(" +
          "authentication, 'AUTH_MAINTENANCE_MODE', #hostNameList)")
  @Override
  public ApiCommand hostsRecommissionAndExitMaintenanceModeCommand(
    ApiHostNameList hostNameList, ApiHostRecommissionType type) {
    // The authority check above covers the hosts in hostNameList, but the command is issued once,
    // globally, by its string name rather than per host.
    return daoFactory.newCommandManager().issueGlobalCommand(
        "HostsRecommissionAndExitMaintenanceMode",
        HostsRecommissionAndExitMaintenanceModeCmdArgs.of(
            hostNameList.getHostNames(), type));
  }

  @Override
  @RolesAllowed("ROLE_ADMIN")
  public ApiDeployment2 getDeployment2(DataView view) {
    return daoFactory.newCmsManager().getDeployment2(view);
  }

  /**
   * Carries no role annotation in this class; the Boolean flag, possibly null, reaches the CMS
   * manager unchanged.
   */
  @Override
  public ApiDeployment2 updateDeployment2(ApiDeployment2 deployment,
                                          Boolean deleteCurrentDeployment) {
    return daoFactory.newCmsManager().updateDeployment2(deployment,
        deleteCurrentDeployment);
  }
}
