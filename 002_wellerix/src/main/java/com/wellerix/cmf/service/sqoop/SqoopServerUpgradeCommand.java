/*
 * Builds and gates the Sqoop server upgrade command. checkAvailabilityImpl allows it only when at
 * least one SQOOP_SERVER role exists and every such role is configured as stopped. constructWork
 * returns the upgrade work for the service's first role. That work is preceded by a global
 * GenerateCredentials command when the handler says credentials are required and some role still
 * has no merged keytab. Retries go through simpleRetry.
 */
package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.Set;

/**
 * Sqoop upgrade Server command.
 */
public class SqoopServerUpgradeCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  /**
   * Command name.
   */
  public static final String COMMAND_NAME = "SqoopServerUpgrade";

  /**
   * Handler asked whether the service needs credentials, which decides if credential generation
   * comes before the upgrade.
   */
  private final SqoopServiceHandler sh;

  public SqoopServerUpgradeCommand(SqoopServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SQOOP_SERVER_UPGRADE;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SQOOP_SERVER_UPGRADE;
  }

  @Override
  public CmdWork constructWork(DbService sqoop, SvcCmdArgs args)
      throws CmdNoopException {
    // Stays null unless credential generation is needed; the return statement uses it to choose
    // between the plain upgrade work and a two-step sequence.
    CmdWork genCredWork = null;
    CmdWork upgradeWork = null;

    if (sh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), sqoop)) {
      // Make sure credentials are generated
      // the desired outcome is SeqCmdWork(execGlobalCmdWork, execWork), but we need to omit the first work if the credentials already exist
      for (DbRole r : sqoop.getRoles()) {
        // One role without a merged keytab is enough, so the loop stops at the first hit. Example:
        // with three roles where only the second lacks a keytab, exactly one GenerateCredentials
        // work is created.
        if (r.getMergedKeytab() == null) {
          genCredWork = ExecGlobalCmdWork.of("GenerateCredentials", BasicCmdArgs.of());
          break;
        }
      }
    }

    // Only the first role of the service is passed. On a service with no roles this is null,
    // although availability requires at least one SQOOP_SERVER role.
    upgradeWork = SqoopServerUpgradeCmdWork.of(Iterables.getFirst(sqoop.getRoles(), null));

    return (genCredWork == null) ? upgradeWork : SeqCmdWork.of(genCredWork, upgradeWork);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.sqoop.upgrade";
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService sqoop) {
    Set<DbRole> sqoopServers = sqoop.getRolesWithType(SqoopServiceHandler.RoleNames.SQOOP_SERVER.name());
    
    // Check that the sqoop server role exists
    if (sqoopServers.isEmpty()) {
      return MessageWithArgs.of("message.command.service.sqoop.upgrade.unavailable");
    } else {
      // Check if all the sqoop server role are stopped
      for (DbRole r: sqoopServers) {
        // A null return means the command is available. Example: with two servers, one configured
        // RUNNING, the command is unavailable with the same message as when no server exists.
        if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
          return MessageWithArgs.of("message.command.service.sqoop.upgrade.unavailable");
        }
      }
    }
    return null;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService target, SvcCmdArgs args) {
    return ConfirmCommandInfo.create(
        I18n.t("message.command.service.sqoop.upgrade.confirm"),
        I18n.t("message.command.service.sqoop.upgrade.warn"));
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }
}
