/*
 * Serves the v15 manager-level API on top of the v14 resource. Config updates go to a CMS manager,
 * host recommission-with-start is issued as a global command, and shutdown readiness is handed to
 * a ShutdownRelay. Each call gets a fresh manager or relay from the inherited daoFactory, so no
 * state is kept between calls apart from that factory.
 */
package com.wellerix.api.v15.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiShutdownReadiness;
import com.wellerix.api.v14.impl.ClouderaManagerResourceV14Impl;
import com.wellerix.api.v15.ClouderaManagerResourceV15;
import com.wellerix.cmf.command.HostRecommissionCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;
import com.google.common.base.Preconditions;

import org.joda.time.Instant;
import org.springframework.security.access.prepost.PreAuthorize;

// ClouderaManger related API.
public class ClouderaManagerResourceV15Impl
    extends ClouderaManagerResourceV14Impl
    implements ClouderaManagerResourceV15 {

  /**
   * Leaves the DAO factory and SSL helper null; the methods below dereference daoFactory, so real
   * requests need the public constructor.
   */
  protected ClouderaManagerResourceV15Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV15Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @PreAuthorize("@authorizer.serverSettings(authentication)")
  public ApiConfigList updateConfig(ApiConfigList config, String message) {
    // Passes false as the manager's boolean flag and forwards the caller's message unchanged.
    return daoFactory.newCmsManager().updateConfig(config, false, message);
  }

  @Override
  public ApiShutdownReadiness getShutdownReadiness(
          String clientLastActivityTime) {
    ApiShutdownReadiness status = new ApiShutdownReadiness();
    ShutdownRelay relay = new ShutdownRelay(daoFactory);

    // The timestamp text is parsed by Joda's Instant.parse, so malformed text throws before the
    // relay runs; the relay receives epoch milliseconds.
    status.setState(
            relay.getShutdownReadiness(
                    Instant.parse(clientLastActivityTime).getMillis()));
    return status;
  }

  @Override
  @PreAuthorize("@authorizer.hostRecommissionWithStartCmd(authentication, " +
      "'AUTH_DECOMMISSION_OTHER', 'HostsRecommissionWithStart', 'RECOMMISSION_WITH_START', " +
      "#hostNameList)")
  public ApiCommand hostsRecommissionWithStartCommand(
      ApiHostNameList hostNameList) {
    // An empty host list fails here with IllegalArgumentException, so no command is issued.
    Preconditions.checkArgument(!hostNameList.getHostNames().isEmpty(),
        "Must provide list of host names to recommission.");
    // The command name here matches the one the @PreAuthorize check names.
    return daoFactory.newCommandManager().issueGlobalCommand(
        "HostsRecommissionWithStart",
        HostRecommissionCmdArgs.ofWithStart(hostNameList.getHostNames()));
  }
}
