/*
 * Builds the command work that reduces a Sentry service from several servers to the one chosen as
 * active. constructWork first validates the arguments and resolves the active role, then assembles
 * ordered steps. Those steps stop running dependents, delete every other Sentry server role in one
 * scattered step, and renew the active server's credentials when needed. A final step restarts the
 * whole cluster, and the steps run as one sequence. checkAvailabilityImpl offers the command only
 * while the handler reports Sentry as HA. The nested I18nKeys enum supplies each step's message
 * key and argument count.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.cluster.ClusterRollingRestartHelpers;
import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.DisableSentryHaCmdArgs;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Command to switch Sentry from HA to non-HA mode.
 */
public class DisableSentryHACommand extends
    AbstractServiceCmdWorkCommand<DisableSentryHaCmdArgs> {
  /**
   * The command name.
   */
  public static final String COMMAND_NAME = "DisableSentryHA";

  /**
   * Enum type consisting of the keys for the i18n messages used by this class.
   */
  @VisibleForTesting
  static enum I18nKeys implements I18nKey {

    /**
     * Each number is how many message arguments that key takes, and every use below passes that
     * many. For example, STOP_SERVICES and RESTART_CLUSTER each get one name.
     */
    BAD_ACTIVE_SERVER(0), DELETE_KEYTAB(1), GENERATE_CREDENTIALS(0), NOT_A_SENTRY_SERVICE(
        1), RESTART_CLUSTER(1), REMOVE_EXTRA_SENTRY_SERVERS(0), ROLLING_RESTART_CLUSTER(
        1), SENTRY_ALREADY_NON_HA(0), STOP_SERVICES(1);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The key is the prefix plus the lower-cased constant name; DELETE_KEYTAB gives
      // "message.command.service.sentry.disableHA.delete_keytab".
      return String
          .format("message.command.service.sentry.disableHA.%s",
              name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * The role type string used to select the Sentry server roles considered for deletion.
   */
  private static final String SENTRY_SERVER_ROLE_TYPE =
      SentryServiceHandler.RoleNames.SENTRY_SERVER.name();

  /**
   * The service handler is consulted for whether credentials are required and whether the service
   * is in HA mode.
   */
  private final SentryServiceHandler sh;

  protected DisableSentryHACommand(SentryServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Perform all the argument validation done while building the command and
   * return the active Sentry server for convenience.
   */
  private DbRole validateArgs(CmfEntityManager em, DbService sentry,
      DisableSentryHaCmdArgs args) {
    // The checks run in order and each throws on failure. A null service throws
    // NullPointerException first. Then null args, a non-SENTRY type, a missing active role id, and
    // an unknown role each throw CmdWorkCreationException.
    Preconditions.checkNotNull(sentry);
    if (args == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.command.badNumberOfArgs", getDisplayName()));
    }
    if (!sentry.getServiceType().equals("SENTRY")) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          DisableSentryHACommand.I18nKeys.NOT_A_SENTRY_SERVICE,
          sentry.getName()));
    }
    if (args.getActiveSentryRoleId() == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          DisableSentryHACommand.I18nKeys.BAD_ACTIVE_SERVER));
    }
    DbRole activeSentry = em.findRole(args.getActiveSentryRoleId());
    // A role from a different service would match no id in the delete loop, so every server of
    // this service would be deleted; this check stops that.
    if (activeSentry == null || !sentry.equals(activeSentry.getService())) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          DisableSentryHACommand.I18nKeys.BAD_ACTIVE_SERVER));
    }
    return activeSentry;
  }

  @Override
  public CmdWork constructWork(DbService sentry, DisableSentryHaCmdArgs args)
      throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbCluster cluster = sentry.getCluster();

    // First make sure the arguments are fine,
    DbRole activeSentry = validateArgs(em, sentry, args);

    // Stop all services which depend on this service.
    List<DbService> services =
        HaUtils.getRunningDependents(sentry, em, shr, false);
    // Steps are added in the order they must run: dependents stop before roles are removed, and
    // credentials are renewed before the restart that propagates them.
    List<CmdStep> steps = Lists.newLinkedList();
    // The stop step is added only when a dependent is running. The remove step below is always
    // added, even when it holds no deletions.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers.createParallelServicesStopWork(
          sentry.getCluster(), services), MessageWithArgs.of(
          DisableSentryHACommand.I18nKeys.STOP_SERVICES, sentry.getName())));
    }

    // Remove all Sentry roles except for the active role.
    Set<DbRole> sentryRoles = sentry.getRolesWithType(SENTRY_SERVER_ROLE_TYPE);
    List<CmdWork> deleteRoleWorks = Lists.newArrayList();
    for (DbRole role : sentryRoles) {
      // The null-safe id comparison means exactly the active role is skipped and every other
      // server role is queued for deletion.
      if (!Objects.equal(role.getId(), activeSentry.getId())) {
        deleteRoleWorks.add(DeleteRoleCmdWork.of(role));
      }
    }
    // All deletions go into a single step; if the active server is the only one, the scattered
    // work list is empty.
    steps.add(CmdStep.of(ScatterCmdWork.of(deleteRoleWorks),
        MessageWithArgs
            .of(DisableSentryHACommand.I18nKeys.REMOVE_EXTRA_SENTRY_SERVERS)));

    // Regenerate credentials for the Sentry role.
    if (sh.requiresCredentials(em, sentry)) {
      // The active server's keytab is deleted first, so the following global GenerateCredentials
      // step produces fresh credentials for it.
      steps.add(CmdStep.of(DeleteKeytabCmdWork.of(activeSentry), MessageWithArgs
          .of(DisableSentryHACommand.I18nKeys.DELETE_KEYTAB,
              activeSentry.getDisplayName())));
      steps.add(CmdStep.of(ExecGlobalCmdWork.of(
          "GenerateCredentials", BasicCmdArgs.of()),
          MessageWithArgs.of(
              DisableSentryHACommand.I18nKeys.GENERATE_CREDENTIALS)));
    }

    // Restart the cluster so that the new credentials and new single role
    // configuration are propagated to affected services. The rolling restart
    // path is currently disabled.
    List<DbService> hdfsList =
        em.findServicesInClusterByType(cluster, "HDFS");
    // Only a single HDFS in a cluster is supported, check that it is the case.
    DbService hdfs = Iterables.getOnlyElement(hdfsList);
    // The getOnlyElement call above throws if the cluster has no HDFS service or more than one,
    // which aborts work creation. The cast expects the registry to return an HDFS handler for that
    // service.
    HdfsServiceHandler hdfsSh = (HdfsServiceHandler) shr.get(hdfs);
    boolean WIZARD_FIXED_FOR_RR = false;
    if (WIZARD_FIXED_FOR_RR && hdfsSh.isHA(hdfs)) {
      RollingRestartClusterCmdArgs rrClusterArgs =
          ClusterRollingRestartHelpers.makeDefaultRRArgs(em, shr, cluster);
      // When the caller supplied rolling-restart settings, batch size, sleep seconds and failure
      // threshold replace the defaults from makeDefaultRRArgs.
      if (args.rrcArgs != null) {
        SimpleRollingRestartClusterCmdArgs simpleRRClusterArgs = args.rrcArgs;
        rrClusterArgs.setSlaveBatchSize(simpleRRClusterArgs.slaveBatchSize);
        rrClusterArgs.setSleepSeconds(simpleRRClusterArgs.sleepSeconds);
        rrClusterArgs
            .setSlaveFailCountThreshold(simpleRRClusterArgs.slaveFailCountThreshold);
      }
      rrClusterArgs.setRedeployClientConfigs(true);
      rrClusterArgs
          .setRolesToInclude(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES);
      steps.add(CmdStep
          .of(ExecClusterCmdWork.of(cluster,
              "RollingRestart", rrClusterArgs), MessageWithArgs
              .of(DisableSentryHACommand.I18nKeys.ROLLING_RESTART_CLUSTER,
                  cluster.getName())));
    } else {
      // The restart list names every service in the cluster, not just Sentry's dependents, so all
      // of them pick up the single-server configuration.
      List<String> serviceNames =
          Lists.newArrayList(Util.toServiceNames(em.findServicesInCluster(cluster)));
      RestartClusterCmdArgs rClusterArgs =
          RestartClusterCmdArgs.of(false, true, serviceNames);
      steps.add(CmdStep
          .of(ExecClusterCmdWork.of(cluster,
              "Restart", rClusterArgs),
              MessageWithArgs.of(DisableSentryHACommand.I18nKeys.RESTART_CLUSTER,
                  cluster.getName())));
    }
    // The ordered steps are returned wrapped as one sequential work.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService sentry) {
    // A null return marks the command available; otherwise the message reports that Sentry is
    // already non-HA.
    return sh.isSentryHa(sentry) ? null : MessageWithArgs.of(
        DisableSentryHACommand.I18nKeys.SENTRY_ALREADY_NON_HA);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.sentry.disableHA";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SENTRY_DISABLE_HA;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SENTRY_DISABLE_HA;
  }
}
