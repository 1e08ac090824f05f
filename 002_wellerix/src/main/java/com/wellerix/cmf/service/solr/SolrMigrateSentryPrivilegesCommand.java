/*
 * Builds a command flow that migrates Sentry privileges inside Solr by running "solr/solr.sh
 * upgrade migrate-sentry-privileges <previous Sentry version>" on the first Solr server role. The
 * step is added only when the Solr service has a Sentry dependency; otherwise the sequence is
 * empty. The previous version comes from a static release-range map keyed by the Solr service's
 * config release, and the constructor fills that map. The command is available only while Solr is
 * stopped and Sentry exists and is running. Message keys for the description and the availability
 * checks are all built from MSG_KEY_INFIX.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Custom command to be run after an upgrade to migrate privileges in Sentry
 * to the new version.
 */
public class SolrMigrateSentryPrivilegesCommand
  extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "SolrMigrateSentryPrivileges";

  /**
   * Versions of Sentry for cdh6. We need to know the previous version of
   * Sentry in order to migrate its privileges in Solr; Solr performs the
   * migration and is told the previous version on behalf of the user.
   */
  public static ReleaseRangeMap<String> sentry2VersionMap =
    ReleaseRangeMap.create();

  /**
   * Shared by getMsgKeyInfix, the work item's description key and every I18nKeys key.
   */
  protected static final String MSG_KEY_INFIX = "service.solr.migrateSentryPrivileges";

  @Override
  public CmdWork constructWork(DbService solr, SvcCmdArgs args)
    throws CmdNoopException {
    // Stays empty when there is no Sentry dependency, which yields a SeqCmdWork with no steps.
    List<CmdStep> steps = Lists.newArrayList();

    // Migrate Sentry privileges if sentry exists.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Get the sentry dependency.
    final DbService sentry =
      DependencyUtils.getDependencyService(solr, shr.get(solr), shr,
        SolrParams.SENTRY_SERVICE, CmfEntityManager.currentCmfEntityManager());
    if (sentry != null) {
      // The role lookup result is not checked here; SolrSentryMigrationCmdWork.of rejects a null
      // role or a role without an id.
      DbRole solrServerRole =
        CommandHelpers.findFirstRoleOfType(solr, SolrServiceHandler.RoleNames.SOLR_SERVER.toString());

      // The version looked up for the service's config release must be non-blank, or of fails with
      // IllegalStateException.
      steps.add(CmdStep.of(
        SolrSentryMigrationCmdWork.of(solrServerRole, sentry2VersionMap.get(solr.getConfigRelease()))));
    }

    return SeqCmdWork.of(steps);
  }

  /**
   * Same dependency lookup as in constructWork, used by the availability check.
   */
  private DbService getDependentSentryService(DbService solr) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    final DbService sentry =
      DependencyUtils.getDependencyService(solr, shr.get(solr), shr,
        SolrParams.SENTRY_SERVICE, CmfEntityManager.currentCmfEntityManager());
    return sentry;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService solr) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Solr must be stopped.
    if (shr.get(solr).computeServiceState(solr) != ServiceState.STOPPED) {
      return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_SOLR_NOT_STOPPED);
    }

    // Sentry must be running.
    final DbService sentry = getDependentSentryService(solr);
    // A missing Sentry dependency and a Sentry that is not running both produce the same message.
    if (sentry == null
      || shr.get(sentry).computeServiceState(sentry) !=
      ServiceState.RUNNING) {
      return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_SENTRY_NOT_RUNNING);
    }

    // A null result means the command is available.
    return null;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SOLR_MIGRATE_SENTRY_PRIVILEGES;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Both cluster-scope and service-scope configuration are validated.
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SOLR_MIGRATE_SENTRY_PRIVILEGES;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  /**
   * Each construction re-puts the same entry into the static map that all instances share and that
   * constructWork reads.
   */
  public SolrMigrateSentryPrivilegesCommand(ServiceDataProvider sdp) {
    super(sdp);

    // The previous Sentry version for CDH6 services.
    sentry2VersionMap.put(Constants.SERVICE_CDH6_VERSION_RANGE, "1.4");
  }

  /**
   * A one-off process step on a single role, identified by role id; its fields are mapped through
   * the JsonProperty names in the constructor.
   */
  static class SolrSentryMigrationCmdWork extends OneOffRoleProcCmdWork {
    /**
     * Passed as the last argument to solr.sh.
     */
    private String previousSentryRelease;

    protected SolrSentryMigrationCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("previousSentryRelease") String previousSentryRelease) {
      super(roleId);
      this.previousSentryRelease = previousSentryRelease;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbRole role) {
      // The process is set up to run as the role, then its program and arguments are set.
      ctx.getServiceDataProvider().getProcessHelper()
        .runAsRole(proc, role);
      proc.setProgram("solr/solr.sh");

      // With "1.4" mapped for the release, the arguments become "upgrade migrate-sentry-privileges
      // 1.4".
      final List<String> args = ImmutableList.of(
        "upgrade",
        "migrate-sentry-privileges",
        previousSentryRelease);
      proc.setArguments(args);
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
      return null;
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
      return null;
    }

    @Override
    public String getProcessName() {
      return COMMAND_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // Produces the key "message.command.service.solr.migrateSentryPrivileges.help".
      return MessageWithArgs.of(
        String.format("message.command.%s.help", MSG_KEY_INFIX));
    }

    public static SolrSentryMigrationCmdWork of(DbRole role,
      String previousSentryRelease) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      // A null or whitespace-only version fails here with IllegalStateException.
      Preconditions.checkState(StringUtils.isNotBlank(previousSentryRelease));

      return new SolrSentryMigrationCmdWork(role.getId(),
        previousSentryRelease);
    }
  }

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /** Solr is not stopped. */
    UNAVAILABLE_IF_SOLR_NOT_STOPPED(0),
    /** Sentry is not running or does not exist. */
    UNAVAILABLE_IF_SENTRY_NOT_RUNNING(0);

    /**
     * Number of message arguments; both keys take none.
     */
    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, UNAVAILABLE_IF_SOLR_NOT_STOPPED maps to
      // "message.command.service.solr.migrateSentryPrivileges.unavailable_if_solr_not_stopped".
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }
}
