package com.wellerix.server.cmf;

import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A utility class related to command audits. */
public final class CommandAuditUtils {
  private static final Logger LOG = LoggerFactory
      .getLogger(CommandAuditUtils.class);

  /**
   * Helper utility to add audit information for the command cmd as if that
   * command was started. This method works inside an existing transaction.
   * Thus,
   * it only adds the new objects to the database that need to be persisted on
   * the next flush operation. The flushed -- and thus persisted -- objects will
   * be committed to the storage layer if and only if the current transaction is
   * committed.
   * 
   * @param em The entity manager for the transaction
   * @param cmd The command that was started. This parameter must be already in
   *        the database when the method is called.
   * @param cmdArgs The arguments of the command cmd
   * @param user The user that started this command
   * @param userIP The IP from which the command was initiated; can be null
   * @param locale The admin server's locale
   * @param eventAPI An instance of {@link EventStorePublishAPI}
   * @param shr The ServiceHandlerRegistry instance
   */
  public static void addCmdStartAuditInfo(CmfEntityManager em, DbCommand cmd,
      CmdArgs cmdArgs, DbUser user, String userIP, SupportedLocale locale,
      EventStorePublishAPI eventAPI, ServiceHandlerRegistry shr) {
    Preconditions.checkArgument(em != null);
    Preconditions.checkArgument(cmd != null);
    Preconditions.checkArgument(cmdArgs != null);
    Preconditions.checkArgument(user != null);
    Preconditions.checkArgument(eventAPI != null);
    Preconditions.checkArgument(shr != null);
    // The start path has no force flag, so a command can receive its STARTED audit at most once;
    // calling this twice on the same command fails here.
    Preconditions.checkArgument(!cmd.isAudited());

    // The database row and the post-commit event are both tied to the current transaction: on
    // rollback neither the audit row nor the event is produced.
    addCmdDbAuditEntry(em, cmd, CommandStatus.STARTED, user, userIP);
    addCmdAuditEventCommitHandler(em, cmd, cmdArgs, null, CommandStatus.STARTED,
        user, locale, eventAPI, shr);
    // Marking the command audited is what lets the finish and abort paths emit their entries later
    // without force.
    cmd.setAudited(true);
  }

  /**
   * Helper utility to add audit information for the command cmd as if that
   * command was finished. This method works inside an existing transaction.
   * Thus,
   * it only adds the new objects to the database that need to be persisted on
   * the next flush operation. The flushed -- and thus persisted -- objects will
   * be committed to the storage layer if and only if the current transaction is
   * committed.
   * 
   * @param em The entity manager for the transaction
   * @param cmd The command that was started. This parameter must be already in
   *        the database when the method is called.
   * @param user The user that started this command
   * @param userIP The IP from which the command was initiated; can be null
   * @param locale The admin server's locale
   * @param eventAPI An instance of {@link EventStorePublishAPI}
   * @param shr The ServiceHandlerRegistry instance
   * @param force If true, generates the audit event/commit handler logic even
   *          if the command is not audited. If false, returns without doing
   *          anything if the command is not audited.
   */
  public static void addCmdFinishAuditInfo(CmfEntityManager em, DbCommand cmd,
      DbUser user, String userIP, SupportedLocale locale,
      EventStorePublishAPI eventAPI, ServiceHandlerRegistry shr, boolean force) {
    Preconditions.checkArgument(em != null);
    Preconditions.checkArgument(cmd != null);
    // A finish audit for a command that is still running would record a premature outcome, so only
    // inactive commands are accepted. The abort path has no such check, since aborting may target
    // an active command.
    Preconditions.checkArgument(!cmd.isActive());
    Preconditions.checkArgument(user != null);
    Preconditions.checkArgument(eventAPI != null);
    Preconditions.checkArgument(shr != null);
    // Commands never audited at start are skipped so that no finish entry appears without a
    // matching start, unless the caller forces it.
    if (!cmd.isAudited() && !force) {
      return;
    }

    // The arguments are read back from the stored command rather than passed in, so this works
    // after the original CmdArgs object is gone.
    CmdArgs cmdArgs = CommandUtils.getCmdArguments(cmd);
    // Any command that is not successful is reported as FAILED; there is no third outcome on this
    // path.
    CommandStatus cmdStatus = cmd.isSuccess() ? CommandStatus.SUCCEEDED
        : CommandStatus.FAILED;
    addCmdDbAuditEntry(em, cmd, cmdStatus, user, userIP);
    addCmdAuditEventCommitHandler(em, cmd, cmdArgs, cmd.getResultMessage(),
        cmdStatus, user, locale, eventAPI, shr);
  }

  /**
   * Helper utility to add audit information for the command cmd as if that
   * command was aborted. This method works inside an existing transaction. Thus,
   * it only adds the new objects to the database that need to be persisted on
   * the next flush operation. The flushed -- and thus persisted -- objects will
   * be committed to the storage layer if and only if the current transaction is
   * committed.
   * 
   * @param em The entity manager for the transaction
   * @param cmd The command that was started. This parameter must be already in
   *        the database when the method is called.
   * @param user The user that started this command
   * @param userIP The IP from which the command was initiated; can be null
   * @param locale The admin server's locale
   * @param eventAPI An instance of {@link EventStorePublishAPI}
   * @param shr The ServiceHandlerRegistry instance
   * @param force If true, generates the audit event/commit handler logic even
   *          if the command is not audited. If false, returns without doing
   *          anything if the command is not audited.
   */
  public static void addCmdAbortAuditInfo(CmfEntityManager em, DbCommand cmd,
      DbUser user, String userIP, SupportedLocale locale,
      EventStorePublishAPI eventAPI, ServiceHandlerRegistry shr, boolean force) {
    Preconditions.checkArgument(em != null);
    Preconditions.checkArgument(cmd != null);
    Preconditions.checkArgument(user != null);
    Preconditions.checkArgument(eventAPI != null);
    Preconditions.checkArgument(shr != null);
    if (!cmd.isAudited() && !force) {
      return;
    }

    CmdArgs cmdArgs = CommandUtils.getCmdArguments(cmd);
    CommandStatus cmdStatus = CommandStatus.ABORTED;
    addCmdDbAuditEntry(em, cmd, cmdStatus, user, userIP);
    addCmdAuditEventCommitHandler(em, cmd, cmdArgs, cmd.getResultMessage(),
        cmdStatus, user, locale, eventAPI, shr);
  }

  private static void addCmdDbAuditEntry(CmfEntityManager em, DbCommand cmd,
      CommandStatus cmdStatus, DbUser user, String userIP) {
    DbAudit audit = null;
    switch (cmdStatus) {
      case STARTED:
        audit = DbAuditDao.auditCmdStarted(user, userIP, cmd);
        break;
      case SUCCEEDED:
        audit = DbAuditDao.auditCmdSucceeded(user, userIP, cmd);
        break;
      case FAILED:
        audit = DbAuditDao.auditCmdFailed(user, userIP, cmd);
        break;
      case ABORTED:
        audit = DbAuditDao.auditCmdAborted(user, userIP, cmd);
        break;
      // An unrecognized status persists nothing; the error log is the only trace, and the event
      // handler may still be registered by the caller.
      default:
        LOG.error("Unknown command status '{}' for command with id '{}'.",
            cmdStatus, cmd.getId());
        return;
    }
    em.persistAudit(audit);
  }

  private static void addCmdAuditEventCommitHandler(CmfEntityManager em,
      DbCommand cmd, CmdArgs cmdArgs, String cmdResult,
      CommandStatus cmdStatus, DbUser user, SupportedLocale locale,
      EventStorePublishAPI eventAPI, ServiceHandlerRegistry shr) {
    CommandHandler ch = shr.getCommandHandler(cmd);
    if (ch == null) {
      LOG.warn("No CommandHandler for {}", cmd.toString());
      return;
    }
    // Internal commands without an event code are silently not published. A non-internal handler
    // with a null event code would fail on the next line.
    if (ch.isInternal() && ch.getCommandEventCode() == null) {
      return;
    }
    EventCode eventCode = ch.getCommandEventCode().getEventCode();
    // A null argument set still yields a one-element list so the event always carries an arguments
    // entry.
    List<String> argsList = cmdArgs == null ? Arrays.asList("unknown")
        : toArgsList(cmdArgs);
    boolean alert = shouldAlert(cmd, cmdArgs, cmdStatus);
    // Each scope pulls its own target (service, role, host, cluster) from the command; a command
    // whose scope does not match its populated target would pass a null target to the handler.
    switch (cmd.getCommandScope()) {
      case GLOBAL:
        em.addPostCommitHandler(new AuditGlobalCommandCommitHandler(user, cmd,
            argsList, cmdResult, cmdStatus, alert, locale, eventAPI, eventCode));
        break;
      case SERVICE:
        em.addPostCommitHandler(new AuditServiceCommandCommitHandler(user,
            cmd.getService(), cmd, argsList, cmdResult, cmdStatus, alert,
            locale, eventAPI, eventCode));
        break;
      case ROLE:
        em.addPostCommitHandler(new AuditRoleCommandCommitHandler(user,
            cmd.getRole(), cmd, argsList, cmdResult, cmdStatus, alert, locale,
            eventAPI, eventCode));
        break;
      case HOST:
        em.addPostCommitHandler(new AuditHostCommandCommitHandler(user,
            cmd.getHost(), cmd, argsList, cmdResult, cmdStatus, alert, locale,
            eventAPI, eventCode));
        break;
      case CLUSTER:
        em.addPostCommitHandler(new AuditClusterCommandCommitHandler(user,
            cmd.getCluster(), cmd, argsList, cmdResult, cmdStatus, alert,
            locale, eventAPI, eventCode));
        break;
      // An unknown scope registers no handler, so the audit row is still written but no event is
      // published.
      default:
        LOG.error("Unknown command scope '{}' for command with id '{}'.",
            cmd.getCommandScope(), cmd.getId());
        break;
    }

  }

  private static List<String> toArgsList(CmdArgs args) {
    // All arguments are flattened into a single string, so the list always has exactly one
    // element.
    return Arrays.asList(args.toString());
  }

  /**
   * Determines whether or not the audit should generate an alert
   * 
   * @param cmd The command from which the audit is generated
   * @param cmdArgs The arguments that contain the alert configuration
   * @param cmdStatus The status of the command from which the audit is
   *          generated
   * 
   * @return true if the audit should generate an alert; false otherwise
   * 
   */
  private static boolean shouldAlert(DbCommand cmd, CmdArgs cmdArgs,
      CommandStatus cmdStatus) {
    // Without an alert configuration no audit ever alerts, whatever the status.
    if (cmdArgs == null || cmdArgs.getAlertConfig() == null) {
      return false;
    }

    CmdAlertConfig alertCfg = cmdArgs.getAlertConfig();
    switch (cmdStatus) {
      case STARTED:
        return alertCfg.getAlertOnStart();
      case SUCCEEDED:
        return alertCfg.getAlertOnSuccess();
      case FAILED:
        return alertCfg.getAlertOnFail();
      case ABORTED:
        return alertCfg.getAlertOnAbort();
      // Unknown statuses fall through to the final false, so they never alert.
      default:
        LOG.error("Unknown command status '{}' for command with id '{}'.",
            cmdStatus, cmd.getId());
    }
    return false;
  }

  private CommandAuditUtils() {
    // prevent instantiation of utility class
  }
}
