/*
 * Defines the CreateSentryDatabase command by passing the shared CreateDatabaseCommand base the
 * Sentry config locator, a message key, and the Sentry create-database purpose and event code. The
 * class has only this constructor, so all further behavior comes from the base class.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.CreateDatabaseCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;

/**
 * Command to create the sentry databases.
 */
public class SentryCreateDatabaseCommand extends CreateDatabaseCommand {

  public static final String COMMAND_NAME = "CreateSentryDatabase";

  public SentryCreateDatabaseCommand(SentryServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp, ConfigLocator.getConfigLocator(
        "SENTRY"), COMMAND_NAME,
        "message.command.service.sentry.createDatabase",
        CommandPurpose.SENTRY_CREATE_DB, CommandEventCode.EV_SENTRY_CREATE_DB);
  }
}
