/*
 * Specializes the shared database connection test command for the Reports Manager. It supplies the
 * command name, the Reports Manager role's config locator and the generic test-database event
 * code. The testing itself is inherited from AbstractDbConnectionTestCommand.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;

/**
 * Test Reports Manager db connection command.
 */
public class RepMgrDbConnectionTestCommand extends AbstractDbConnectionTestCommand {

  public static final String COMMAND_NAME = "RepMgrTestDatabaseConnection";

  public RepMgrDbConnectionTestCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public ConfigLocator getConfigLocator() {
    return MgmtServiceHandler.RoleNames.REPORTSMANAGER.getConfigLocator();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_TEST_DB_CONNECTION;
  }
}
