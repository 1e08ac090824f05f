/*
 * Defines the service command that upgrades the Sentry database tables by building a
 * SentryUpgradeDbTablesCmdWork for the service's Sentry server role. Availability requires that
 * role to exist and to be configured as STOPPED. `constructWork` rejects a service with no roles
 * and otherwise wraps the server role found by the service handler. Retries go through
 * `simpleRetry` with the stored command and dry-run flag.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;

/**
 * Upgrades the Sentry database tables. <strong>NOTE:</strong> this command
 * <strong>is only available while the Sentry server is stopped</strong>.
 */
public class SentryUpgradeDbTablesCommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "SentryUpgradeDbTables";

  private static final String MSG_INFIX = "service.sentry.upgradeDbTables";
  /**
   * Service handler used both for the availability check and for work creation to look up the
   * service's Sentry server role.
   */
  private final SentryServiceHandler sh;

  protected SentryUpgradeDbTablesCommand(SentryServiceHandler sh,
                                         ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    DbRole sentryServer = sh.getSentryServer(target);
    // A null return means available, and any message explains why not; the null test comes first
    // so a missing server is reported, not dereferenced. Example: a server configured as RUNNING,
    // or no server at all, gives the unavailable message.
    if ((null != sentryServer) && RoleState.STOPPED
        .equals(sentryServer.getConfiguredStatusEnum())) {
      return null;
    } else {
      return MessageWithArgs
          .of("message.command.service.sentry.upgradeDbTables.unavailable");
    }
  }

  @Override
  public CmdWork constructWork(DbService sentry, SvcCmdArgs args) {
    // Only an empty role set is rejected here; if `getSentryServer` then returns null, `of` throws
    // NullPointerException.
    if (sentry.getRoles().isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.missingRoleForService", sentry.getDisplayName(),
          SentryServiceHandler.RoleNames.SENTRY_SERVER.name()
      ));
    }
    return SentryUpgradeDbTablesCmdWork.of(sh.getSentryServer(sentry));
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SENTRY_UPGRADE_DB_TABLES;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SENTRY_UPGRADE_DB_TABLES;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }
}
