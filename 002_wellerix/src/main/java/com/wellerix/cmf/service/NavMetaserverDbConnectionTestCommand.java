/*
 * Defines the connection test command for the Navigator Metaserver's database, building on
 * AbstractDbConnectionTestCommand by supplying only its command name, event code, config locator
 * and required authority.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;

/**
 * Connection test command for the Navigator Metaserver's database.
 */
public class NavMetaserverDbConnectionTestCommand extends AbstractDbConnectionTestCommand {
  public final static String COMMAND_NAME = "NavMetaserverTestDatabaseConnection";

  public NavMetaserverDbConnectionTestCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // Reports under the generic database connection test event code, not a Metaserver-specific
    // one.
    return CommandEventCode.EV_TEST_DB_CONNECTION;
  }

  @Override
  public ConfigLocator getConfigLocator() {
    // The locator comes from the management service's NAVIGATORMETASERVER role entry.
    return MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.getConfigLocator();
  }

  @Override
  public String getAuthority() {
    return "AUTH_NAVIGATOR";
  }
}
