/*
 * Supplies the Activity Monitor database connection test to the shared base command: its command
 * name, the EV_TEST_DB_CONNECTION event code, and the config locator of the ACTIVITYMONITOR
 * management role.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;

/**
 * Test connection to Activity Monitor database that is configured in CM.
 */
public class AmonDbConnectionTestCommand
    extends AbstractDbConnectionTestCommand {

  public static final String COMMAND_NAME = "AmonTestDatabaseConnection";

  public AmonDbConnectionTestCommand(HostHandler hostHandler,
      ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public ConfigLocator getConfigLocator() {
    // The locator comes from the management service's ACTIVITYMONITOR role, so the base command
    // tests the database configured for that role.
    return MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.getConfigLocator();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_TEST_DB_CONNECTION;
  }
}
