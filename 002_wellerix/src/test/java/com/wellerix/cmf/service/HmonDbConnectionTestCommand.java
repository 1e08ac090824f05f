/*
 * Database connection test command for the host monitor role. It supplies the base class with this
 * command's name, the shared test-database event code and the host monitor's config locator.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;

public class HmonDbConnectionTestCommand extends AbstractDbConnectionTestCommand {

  /**
   * Returned by getName; the Smon variant uses a distinct name with the same event code.
   */
  public static final String COMMAND_NAME = "HmonTestDatabaseConnection";

  public HmonDbConnectionTestCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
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
    // The host monitor locator determines which role's database settings the base class tests.
    return MgmtServiceHandler.RoleNames.HOSTMONITOR.getConfigLocator();
  }

}
