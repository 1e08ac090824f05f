/*
 * Adds v2 operations to the v1 management resource: reading and replacing the deployment
 * description, and issuing global commands that decommission hosts, recommission them or start
 * roles on them. Each host command checks access through a Spring Security expression over the
 * host list. It then rejects an empty list, names the global command, and wraps the host names in
 * command arguments. The management-service sub-resource is replaced with its v2 form.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.v1.impl.ClouderaManagerResourceImpl;
import com.wellerix.api.v2.ClouderaManagerResourceV2;
import com.wellerix.api.v2.MgmtServiceResourceV2;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

import org.springframework.security.access.prepost.PreAuthorize;

public class ClouderaManagerResourceV2Impl
    extends ClouderaManagerResourceImpl
    implements ClouderaManagerResourceV2 {

  /**
   * Passes a null factory upward, so methods that call daoFactory need an instance from the public
   * constructor.
   */
  protected ClouderaManagerResourceV2Impl() {
    super(null);
  }

  public ClouderaManagerResourceV2Impl (DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  @RolesAllowed("ROLE_ADMIN")
  public ApiDeployment getDeployment(DataView dataView) {
    return daoFactory.newCmsManager().getDeployment(dataView);
  }

  @Override
  public ApiDeployment updateDeployment(ApiDeployment deployment, Boolean deleteCurrentDeployment) {
    // No security annotation appears on this override, unlike getDeployment; both arguments go
    // unchanged to the CMS manager.
    return daoFactory.newCmsManager().updateDeployment(deployment, deleteCurrentDeployment);
  }

  @Override
  @PreAuthorize("@authorizer.hasAuthorityOnHosts(" +
      "authentication, 'AUTH_DECOMMISSION_HOST', #hostNameList)")
  public ApiCommand hostsDecommissionCommand(ApiHostNameList hostNameList) {
    // An empty list throws IllegalArgumentException with this message; a null list object throws
    // NullPointerException when isEmpty is called.
    Preconditions.checkArgument(!hostNameList.getHostNames().isEmpty(),
        "Must provide list of host names to decommission.");
    return daoFactory.newCommandManager().issueGlobalCommand("HostsDecommission",
        HostsCmdArgs.of(hostNameList.getHostNames()));
  }

  @Override
  @PreAuthorize("@authorizer.hasAuthorityOnHosts(" +
      "authentication, 'AUTH_DECOMMISSION_OTHER', #hostNameList)")
  public ApiCommand hostsRecommissionCommand(ApiHostNameList hostNameList) {
    Preconditions.checkArgument(!hostNameList.getHostNames().isEmpty(),
        "Must provide list of host names to recommission.");
    // Recommission wraps the names in BasicCmdArgs, while decommission and start-roles wrap them
    // in HostsCmdArgs.
    return daoFactory.newCommandManager().issueGlobalCommand(
        "HostsRecommission", BasicCmdArgs.of(hostNameList.getHostNames()));
  }

  @Override
  @PreAuthorize("@authorizer.hostCmd(" +
      "authentication, 'HostsBringUp', #hostNameList)")
  public ApiCommand hostsStartRolesCommand(ApiHostNameList hostNameList) {
    Preconditions.checkArgument(!hostNameList.getHostNames().isEmpty(),
        "Must provide list of host names on which to start roles.");
    return daoFactory.newCommandManager().issueGlobalCommand(
        "HostsBringUp",
        HostsCmdArgs.of(hostNameList.getHostNames()));
  }

  /*
   * This super.getMgmtServiceResource() uses the v1 API
   * But we have to use v2 here.
   */
  @Override
  public MgmtServiceResourceV2 getMgmtServiceResource() {
    // Builds a new instance on every call, sharing this resource's DAO factory.
    return new MgmtServiceResourceV2Impl(daoFactory);
  }
}
