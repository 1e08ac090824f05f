package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;

/**
 * Connection test command for the database of the Navigator Audit Server (the governance role of
 * the management service).
 */
public class GovDbConnectionTestCommand extends AbstractDbConnectionTestCommand {

  public static final String COMMAND_NAME = "GovTestDatabaseConnection";

  public GovDbConnectionTestCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_TEST_DB_CONNECTION;
  }

  @Override
  public ConfigLocator getConfigLocator() {
    return MgmtServiceHandler.RoleNames.NAVIGATOR.getConfigLocator();
  }

  @Override
  public String getAuthority() {
    // Like the Navigator Metaserver's test, it needs the Navigator authority.
    return "AUTH_NAVIGATOR";
  }
}
