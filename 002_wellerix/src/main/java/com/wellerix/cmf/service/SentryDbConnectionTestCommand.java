/*
 * Database connection test command for the "SENTRY" configuration. It supplies the name, the event
 * code and the config locator that the base class uses to run the test.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.config.ConfigLocator;

public class SentryDbConnectionTestCommand extends AbstractDbConnectionTestCommand {
  /**
   * Resolved once when the class loads and shared by all instances.
   */
  private static final ConfigLocator LOCATOR =
      ConfigLocator.getConfigLocator("SENTRY");

  public static final String COMMAND_NAME = "SentryTestDatabaseConnection";

  public SentryDbConnectionTestCommand(HostHandler hostHandler,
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
