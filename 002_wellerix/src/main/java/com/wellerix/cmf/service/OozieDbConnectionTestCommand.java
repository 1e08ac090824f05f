/*
 * Database connection test command for Oozie. It supplies the command name, the test-database
 * event code and the Oozie server role's config locator. The rest of the behavior is inherited
 * from AbstractDbConnectionTestCommand.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;

/**
 * Tests the connection to Oozie's database.
 */
public class OozieDbConnectionTestCommand extends AbstractDbConnectionTestCommand {

  /**
   * Resolved once from the Oozie server role, so getConfigLocator returns the same locator on each
   * call.
   */
  private static final ConfigLocator LOCATOR = OozieServiceHandler.RoleNames.OOZIE_SERVER.getConfigLocator();
  public static final String COMMAND_NAME = "OozieTestDatabaseConnection";

  public OozieDbConnectionTestCommand(HostHandler hostHandler,
      ServiceDataProvider sdp) {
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
    return LOCATOR;
  }

}
