/*
 * Exposes the Sentry database table creation as a service command. The command is offered only
 * while the service's Sentry Server role is configured as STOPPED. When run, it builds the schema
 * creation work for the service's first SENTRY_SERVER role. Name, purpose, event code and message
 * infix identify the command to the framework.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;

public class SentryCreateDbTablesCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "SentryCreateDbTables";
  private static final String MSG_INFIX = "service.sentry.createDbTables";
  private final SentryServiceHandler sh;

  protected SentryCreateDbTablesCommand(SentryServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    // This command requires that the Sentry Server is in STOPPED state.
    DbRole sentryServer = sh.getSentryServer(target);
    // A missing server, or one in any configured state other than STOPPED, makes the command
    // unavailable; returning null means it is available.
    if (null == sentryServer ||
      (!RoleState.STOPPED.equals(sentryServer.getConfiguredStatusEnum()))) {
      return MessageWithArgs.of("message.command.service.sentry.createDbTables.unavailable");
    }
    return null;
  }

  @Override
  public CmdWork constructWork(DbService sentry, SvcCmdArgs args) {
    // This checks only that the service has some role; if none has the SENTRY_SERVER type,
    // getFirst yields null and SentryCreateDbTablesCmdWork.of rejects it with
    // NullPointerException.
    if (sentry.getRoles().isEmpty()) {
      throw new CmdWorkCreationException(
        MessageWithArgs.of("message.missingRoleForService", sentry.getDisplayName(), SentryServiceHandler.RoleNames.SENTRY_SERVER.name()));
    }
    return SentryCreateDbTablesCmdWork.of(
      Iterables.getFirst(sentry.getRolesWithType(SentryServiceHandler.RoleNames.SENTRY_SERVER.name()), null)
    );
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SENTRY_CREATE_DB_TABLES;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SENTRY_CREATE_DB_TABLES;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }
}
