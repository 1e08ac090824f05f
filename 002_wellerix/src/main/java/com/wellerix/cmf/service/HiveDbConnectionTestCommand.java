/*
 * Database connection test for Hive. The shared base class does the work, and this class supplies
 * the command name, the event code and a config locator for "HIVE" that is built once and reused.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;

public class HiveDbConnectionTestCommand extends AbstractDbConnectionTestCommand {

  private static final ConfigLocator LOCATOR = ConfigLocator.getConfigLocator("HIVE");

  public static final String COMMAND_NAME = "HiveTestDatabaseConnection";

  public HiveDbConnectionTestCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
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
