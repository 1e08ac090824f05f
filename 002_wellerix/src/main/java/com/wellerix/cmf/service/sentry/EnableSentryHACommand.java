/*
 * Builds the work that adds a second Sentry server to an existing Sentry service and then restarts
 * its cluster. constructWork resolves the ZooKeeper service, validates the arguments and target
 * host through validateArgs, and then queues its steps in a fixed order. It may first point Sentry
 * at ZooKeeper, then creates the new SENTRY_SERVER role, may wait for credential generation, and
 * ends with a cluster restart. checkAvailabilityImpl decides whether the command may be offered at
 * all, and I18nKeys supplies every message the steps and checks report.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.cluster.ClusterRollingRestartHelpers;
import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.EnableSentryHaCmdArgs;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class EnableSentryHACommand extends
    AbstractServiceCmdWorkCommand<EnableSentryHaCmdArgs> {

  /**
   * Message keys for this command, each tied to the number of arguments its text expects.
   */
  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * The number in each constant is its argument count; for example, NOT_A_SENTRY_SERVICE(1) is
     * built below with the service name as its single argument.
     */
    ADDING_A_SENTRY_SERVER(0),
    BAD_ZOOKEEPER_DEPENDENCY(0),
    COMMAND_VALIDATION_FAILED(1),
    NEW_SENTRY_HOST_ID_NOT_FOUND(1),
    NO_SENTRY_SERVER_PRESENT(0),
    NOT_A_SENTRY_SERVICE(1),
    RESTART_CLUSTER(1),
    REVISION_MESSAGE(0),
    ROLLING_RESTART_CLUSTER(1),
    SENTRY_ALREADY_HA(0),
    SET_ZOOKEEPER_DEPENDENCY(0),
    WAIT_FOR_GENERATE_CREDENTIALS(0);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    /**
     * Prefixes the lowercased constant name, so SENTRY_ALREADY_HA becomes
     * "message.command.service.sentry.enableHA.sentry_already_ha".
     */
    @Override
    public String getKey() {
      return String.format("message.command.service.sentry.enableHA.%s",
          name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Shared revision message attached to the ZooKeeper config change made in constructWork.
   */
  private static final MessageWithArgs REV_MSG =
      MessageWithArgs.of(I18nKeys.REVISION_MESSAGE);

  public static final String COMMAND_NAME = "EnableSentryHA";

  private final SentryServiceHandler sh;

  protected EnableSentryHACommand(SentryServiceHandler sh,
                                  ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  /**
   * Returning true marks the command as internal to the framework.
   */
  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Resolves and checks the host for the new Sentry server and returns it. It rejects the request
   * through CmdWorkCreationException, and it converts any IllegalArgumentException raised by the
   * HaUtils checks into COMMAND_VALIDATION_FAILED, carrying the original message.
   */
  private DbHost validateArgs(CmfEntityManager em, DbService service,
      DbCluster cluster, DbService zkService, EnableSentryHaCmdArgs args) {
    try {
      if (args == null) {
        throw new CmdWorkCreationException(MessageWithArgs.of("message.command.badNumberOfArgs",
            getDisplayName()));
      }

      // newSentryHostId is looked up first as a host ID and then as a host name, so either form is
      // accepted.
      DbHost targetHost = em.findHostByHostId(args.newSentryHostId);
      if (targetHost == null) {
        targetHost = em.findHostByHostName(args.newSentryHostId);
      }

      if (targetHost == null) {
        throw new CmdWorkCreationException(MessageWithArgs.of(
            I18nKeys.NEW_SENTRY_HOST_ID_NOT_FOUND,
            args.newSentryHostId));
      }

      // The host check runs before the service-type check, so a host problem is reported even when
      // the service is not SENTRY.
      HaUtils.validateHost(targetHost.getHostId(), service,
          SentryServiceHandler.RoleNames.SENTRY_SERVER.name());

      if (!service.getServiceType().equals("SENTRY")) {
        throw new CmdWorkCreationException(
            MessageWithArgs.of(I18nKeys.NOT_A_SENTRY_SERVICE,
                service.getName()));
      }

      // zkService here is either the one already configured on Sentry or the one chosen through
      // args.zkServiceId.
      HaUtils.validateZk(sdp, zkService, service);

      return targetHost;
    } catch (IllegalArgumentException e) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.COMMAND_VALIDATION_FAILED,
              e.getMessage()));
    }
  }

  @Override
  public CmdWork constructWork(DbService sentry, EnableSentryHaCmdArgs args)
      throws CmdNoopException {

    // Uses the entity manager bound to the current context for every lookup below.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    DbService zkService;
    boolean zkServiceMissing;
    try {
      // Reads the ZooKeeper dependency from Sentry's own service config. A null result means no
      // dependency is set yet, while a parse failure aborts command creation with
      // BAD_ZOOKEEPER_DEPENDENCY.
      zkService = SentryParams.ZOOKEEPER.extractFromStringMap(
          sentry.getServiceConfigsMap(), sentry.getServiceVersion());
      zkServiceMissing = (zkService == null);
    } catch (ParamParseException e) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          EnableSentryHACommand.I18nKeys.BAD_ZOOKEEPER_DEPENDENCY));
    }
    // Only when no dependency is configured does the caller-supplied zkServiceId pick the
    // ZooKeeper service, and only then is a config step queued to record it.
    boolean needZkStep = zkServiceMissing;
    if (needZkStep) {
      Long zkServiceId = args.zkServiceId;
      zkService = em.findService(zkServiceId);
    }

    final DbCluster cluster = sentry.getCluster();
    final DbHost targetHost =
        validateArgs(em, sentry, cluster, zkService, args);

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // Steps run in list order. The ZooKeeper config must be set before the new role is created,
    // and the restart comes last so it picks up both changes.
    List<CmdStep> steps = Lists.newLinkedList();

    if (needZkStep) {
      steps.add(CmdStep.of(SetConfigCmdWork.forService(sentry,
                  SentryParams.ZOOKEEPER, zkService, REV_MSG),
                  MessageWithArgs.of(I18nKeys.SET_ZOOKEEPER_DEPENDENCY)));
    }

    steps.add(CmdStep.of(CreateRoleCmdWork.of(sentry, targetHost,
            SentryServiceHandler.RoleNames.SENTRY_SERVER.name(),
            args.newSentryRoleName), MessageWithArgs.of(
            I18nKeys.ADDING_A_SENTRY_SERVER)));

    // The wait on credential generation is queued only when the handler reports that this Sentry
    // service needs credentials, and it is placed between role creation and the restart.
    if (sh.requiresCredentials(em, sentry)) {
      ExecGlobalCmdWork waitForCredentials = ExecGlobalCmdWork.of("GlobalWait",
          BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(waitForCredentials,
          MessageWithArgs.of(I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }
    List<DbService> hdfsList = em
        .findServicesInClusterByType(cluster, "HDFS");

    // Guava's getOnlyElement throws when the cluster has no HDFS service or more than one. This
    // happens outside validateArgs, so the exception is not converted into a validation message.
    DbService hdfs = Iterables.getOnlyElement(hdfsList);

    HdfsServiceHandler hdfsSh = (HdfsServiceHandler) shr.get(hdfs);

    final boolean WIZARD_FIXED_FOR_RR = false;

    // The rolling restart branch is disabled; a full cluster restart is used.
    if (WIZARD_FIXED_FOR_RR && hdfsSh.isHA(hdfs)) {
      RollingRestartClusterCmdArgs rrClusterArgs =
          ClusterRollingRestartHelpers.makeDefaultRRArgs(em, shr, cluster);
      if (args.rrcArgs != null) {
        SimpleRollingRestartClusterCmdArgs simpleRRClusterArgs = args.rrcArgs;
        rrClusterArgs.setSlaveBatchSize(simpleRRClusterArgs.slaveBatchSize);
        rrClusterArgs.setSleepSeconds(simpleRRClusterArgs.sleepSeconds);
        rrClusterArgs.setSlaveFailCountThreshold(
                simpleRRClusterArgs.slaveFailCountThreshold);
      }

      rrClusterArgs.setRedeployClientConfigs(true);
      rrClusterArgs.setRolesToInclude(
          RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES);

      steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster,
          "RollingRestart", rrClusterArgs),
          MessageWithArgs.of(I18nKeys.ROLLING_RESTART_CLUSTER,
          cluster.getName())));
    } else {
      // The restart targets every service in the cluster by name, not only Sentry.
      final List<String> serviceNames = Lists.newArrayList(Util.toServiceNames(
          em.findServicesInCluster(cluster)));
      final RestartClusterCmdArgs rClusterArgs =
          RestartClusterCmdArgs.of(false, true, serviceNames);
      steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster,
              "Restart", rClusterArgs),
              MessageWithArgs.of(I18nKeys.RESTART_CLUSTER, cluster.getName())));
    }

    return SeqCmdWork.of(steps);
  }

  /**
   * Returns null when the command can run, otherwise the first reason it cannot. ZooKeeper must be
   * running in the cluster, Sentry must not already be HA, and at least one Sentry server must
   * exist.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    MessageWithArgs zkAvailMsg = HaUtils.checkServiceRunningInCluster(
        service.getCluster(), sdp, "ZOOKEEPER");
    if (zkAvailMsg != null) {
      return zkAvailMsg;
    }
    if (sh.isSentryHa(service)) {
      return MessageWithArgs.of(I18nKeys.SENTRY_ALREADY_HA);
    }
    if (CollectionUtils.isEmpty(sh.getSentryServers(service))) {
      return MessageWithArgs.of(I18nKeys.NO_SENTRY_SERVER_PRESENT);
    }
    return null;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.sentry.enableHA";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SENTRY_ENABLE_HA;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SENTRY_ENABLE_HA;
  }
}
