/*
 * Registers the generic database connection test as a command of the AUTH service. It reports
 * EV_TEST_DB_CONNECTION and reads its settings through the AUTH config locator.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.AbstractDbConnectionTestCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;

/**
 * Command to test a Auth Server DB connection.
 */
public class AuthServiceDbConnectionTestCommand extends AbstractDbConnectionTestCommand {

  public AuthServiceDbConnectionTestCommand(HostHandler hostHandler,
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

  /**
   * Built from the service type alone, unlike the per-role locators in
   * AuthServiceHandler.RoleNames, which add the role name.
   */
  private static final ConfigLocator LOCATOR = ConfigLocator.getConfigLocator(
      AuthServiceHandler.SERVICE_TYPE);

  public static final String COMMAND_NAME = "AuthServiceTestDatabaseConnection";
}
