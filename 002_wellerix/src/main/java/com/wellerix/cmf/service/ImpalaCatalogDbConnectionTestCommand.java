/*
 * Database connection test command for the Impala catalog server, which inherits the parent test
 * flow and supplies only its name, event code and config locator.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;

public class ImpalaCatalogDbConnectionTestCommand extends AbstractDbConnectionTestCommand {
  /**
   * The locator is taken once from the catalog server role and shared by every instance.
   */
  private static final ConfigLocator LOCATOR = ImpalaServiceHandler.RoleNames.CATALOGSERVER.getConfigLocator();

  public static final String COMMAND_NAME = "ImpalaCatalogTestDatabaseConnection";

  public ImpalaCatalogDbConnectionTestCommand(HostHandler hostHandler,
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
