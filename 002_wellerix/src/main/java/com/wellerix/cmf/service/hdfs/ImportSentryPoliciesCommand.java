/*
 * A service command that does no work of its own. constructWork finds the cluster's RANGER service
 * and returns work that runs a command of the same name on it, with empty arguments. The remaining
 * overrides fix the command's metadata: always available, not applied to every role instance,
 * exclusive, validated at service scope, and retried with simpleRetry.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

/**
 * The command to run ImportSentryPolicies on ranger service.
 */
public class ImportSentryPoliciesCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Used both as this command's name and as the command run on the Ranger service.
   */
  public static final String COMMAND_NAME = "ImportSentryPolicies";

  public ImportSentryPoliciesCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
    Preconditions.checkNotNull(service);
    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();

    List<DbService> rangerList = cmf.findServicesInClusterByType(service.getCluster(), "RANGER");
    // Guards only against null. An empty list is left to getOnlyElement below.
    Preconditions.checkNotNull(rangerList);

    // Exactly one RANGER service must exist. With none, getOnlyElement throws
    // NoSuchElementException, and with several it throws IllegalArgumentException.
    DbService ranger = Iterables.getOnlyElement(rangerList);
    // No arguments are passed on. The SvcCmdArgs given to this command are not forwarded.
    return ExecSvcCmdWork.of(ranger, COMMAND_NAME, SvcCmdArgs.of());
  }

  @Override
  public boolean isAvailable(DbService service) {
    return true;
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return false;
  }

  @Override
  protected boolean isExclusive() {
    return true;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Only service-scope configuration is validated before this command runs.
    return ImmutableSet.of(Enums.ConfigScope.SERVICE);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPORT_SENTRY_POLICIES;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPORT_SENTRY_POLICIES;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.importSentryPolicies";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public boolean isInternal() {
    return false;
  }
}
