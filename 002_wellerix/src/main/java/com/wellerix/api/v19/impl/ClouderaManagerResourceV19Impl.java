/*
 * Adds one operation to the v18 management resource: it recommissions a list of hosts and takes
 * them out of maintenance mode as a single global command. A Spring Security expression authorizes
 * the call before the body runs, using the host list and the recommission type. The body then
 * passes the host names and the type to a command manager that it takes from the inherited DAO
 * factory.
 */
package com.wellerix.api.v19.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostRecommissionType;
import com.wellerix.api.v18.impl.ClouderaManagerResourceV18Impl;
import com.wellerix.api.v19.ClouderaManagerResourceV19;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.HostsRecommissionAndExitMaintenanceModeCmdArgs;

import org.springframework.security.access.prepost.PreAuthorize;

public class ClouderaManagerResourceV19Impl
    extends ClouderaManagerResourceV18Impl
    implements ClouderaManagerResourceV19 {

  /**
   * Leaves the DAO factory and SSL helper null, so the command method needs an instance built with
   * the two-argument constructor.
   */
  protected ClouderaManagerResourceV19Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV19Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  @PreAuthorize(
     "@authorizer.hostRecommissionWithStartCmd(authentication, 'AUTH_MAINTENANCE_MODE', " +
     "'HostsRecommissionAndExitMaintenanceMode', #type.toString(), #hostNameList)")
  public ApiCommand hostsRecommissionAndExitMaintenanceModeCommand(ApiHostNameList hostNameList,
      ApiHostRecommissionType type) {
    // The authorization expression calls toString() on the type, so the type must be non-null to
    // get this far; the host names are passed through without an emptiness check.
    return daoFactory.newCommandManager().issueGlobalCommand(
        "HostsRecommissionAndExitMaintenanceMode",
        HostsRecommissionAndExitMaintenanceModeCmdArgs.of(hostNameList.getHostNames(), type));
  }
}
