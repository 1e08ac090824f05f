/*
 * Builds the workflow that turns on Kerberos for a cluster, and decides whether that workflow may
 * be offered. constructWork queues steps in a fixed order and runs them in sequence: an optional
 * cluster stop, a stop of the management service if it does not need credentials, client config
 * deployment, service configuration, a global wait followed by credential generation, an optional
 * client config redeploy, and the matching restarts. checkAvailabilityImpl first requires the KDC
 * admin user, password and host to be set, unless the caller has global authority. It then reports
 * the command unavailable if Kerberos already looks enabled, judged by the first root security
 * service found, else by a NIFI service's flag, else by the cluster itself.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.cluster.ConfigureForKerberosCmdArgs;
import com.wellerix.cmf.cluster.EnableKerberosCmdArgs;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.csd.components.ThirdPartyCsdServiceTypes;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The Enable Kerberos command.
 * 
 */
public class EnableKerberosCommand extends AbstractClusterCmdWorkCommand<EnableKerberosCmdArgs> {

  /**
   * Message keys for step names and availability messages; every constant uses the one-argument
   * constructor, so each reports zero message arguments.
   */
  public static enum I18nKeys implements I18nKey {
    STOP_CLUSTER("message.command.cluster.enableKerberos.stopCluster.name"),
    STOP_MGMT("message.command.cluster.enableKerberos.stopMgmt.name"),
    DEPLOY_KRB5_CONF("message.command.cluster.enableKerberos.deployKrb5Conf.name"),
    CONFIGURE_SERVICES("message.command.cluster.enableKerberos.configureServices.name"),
    WAIT_FOR_GENERATE_CREDENTIALS("message.command.cluster.enableKerberos.waitForGenerateCredentials.name"),
    DEPLOY_CC("message.command.cluster.enableKerberos.deployCC.name"),
    START_MGMT("message.command.cluster.enableKerberos.startMgmt.name"),
    START_CLUSTER("message.command.cluster.enableKerberos.startCluster.name"),
    UNAVAILABLE("message.command.cluster.enableKerberos.unavailable.name"),
    SPARK_STANDALONE_KERBEROS("message.command.cluster.enableKerberos.spark_standalone_kerberos");

    private final String key;

    private final int argc;

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public static final String COMMAND_NAME = "EnableKerberos";

  /**
   * Command names passed to the cluster and service commands that stop and start them.
   */
  private static final String STOP = "Stop";

  /** Constant for the start command name. */
  private static final String START = "Start";

  public EnableKerberosCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_KERBEROS_ENABLED;
  }

  @Override
  public CmdWork constructWork(DbCluster target, EnableKerberosCmdArgs args)
      throws CmdNoopException {
    // Steps are appended in execution order, and the sequence built at the end runs them in that
    // same order.
    List<CmdStep> steps = Lists.newLinkedList();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> mgmts = em.findServicesByType("MGMT");
    // The lookup is by type alone, not limited to the target cluster; two or more management
    // services fail here with IllegalStateException.
    Preconditions.checkState(mgmts.size() < 2);
    // there may be no management service
    DbService mgmt = mgmts.isEmpty() ? null : Iterables.getOnlyElement(mgmts);

    // Kerberos is not supported with Spark standalone
    if (!em.findServicesInClusterByType(target, "SPARK")
        .isEmpty()) {
      // Any SPARK service in the target cluster stops work creation before any step is queued.
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.SPARK_STANDALONE_KERBEROS));
    }

    if (args.getStopClusterBefore()) {
      // Queued first, before any configuration step, only when the caller asks for the cluster to
      // be stopped beforehand.
      steps.add(CmdStep.of(
          ExecClusterCmdWork.of(target, STOP, BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.STOP_CLUSTER.key), true));
    }

    // Stop management services that don't require Kerberos credentials before
    // any configuration has changed; start them after the credentials have
    // been generated.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Stays false when there is no management service, in which case both the stop below and the
    // matching start later are skipped.
    boolean isMgmtKerberized = false;
    if (mgmt != null) {
      isMgmtKerberized = shr.get(mgmt).requiresCredentials(em, mgmt);
    }
    // A management service that itself requires credentials is left running: it is neither stopped
    // here nor started again later.
    if (mgmt != null && !isMgmtKerberized) {
      steps.add(CmdStep.of(
          ExecSvcCmdWork.of(mgmt, STOP, SvcCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.STOP_MGMT.key), true));
    }

    // The client config deployment, labelled as deploying the krb5 configuration, is queued only
    // if that cluster command reports itself available for the target.
    boolean deployClientConfig = shr
        .get(target)
        .getClusterCommand("DeployClientConfigsOfCluster")
        .isAvailable(target);
    if (deployClientConfig) {
      steps.add(CmdStep.of(
          ExecClusterCmdWork.of(target,
              "DeployClientConfigsOfCluster", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.DEPLOY_KRB5_CONF.key)));
    }

    // configure services for Kerberos
    ConfigureForKerberosCmdArgs cskArgs = new ConfigureForKerberosCmdArgs();
    // Only the two DataNode ports are copied from the caller's arguments into the arguments of the
    // configure step.
    cskArgs.setDatanodeTransceiverPort(args.getDatanodeTranceiverPort());
    cskArgs.setDatanodeWebPort(args.getDatanodeWebPort());
    steps.add(CmdStep.of(ExecClusterCmdWork.of(target,
        "ConfigureForKerberos", cskArgs),
        MessageWithArgs.of(I18nKeys.CONFIGURE_SERVICES.key)));

    // Wait globally, then generate credentials.
    steps.add(CmdStep.of(
        SeqCmdWork.of(
            ExecGlobalCmdWork.of("GlobalWait",
                BasicCmdArgs.of("GenerateCredentials")),
            ExecGlobalCmdWork.of("GenerateCredentials",
                BasicCmdArgs.of())),
        MessageWithArgs.of(I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS.key)));

    // redeploy client configuration with client credentials
    if (args.getDeployClusterCC()) {
      steps.add(CmdStep.of(
          ExecClusterCmdWork.of(target,
              "DeployClusterClientConfig", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.DEPLOY_CC.key)));
    }

    // bring back up the management service
    if (mgmt != null && !isMgmtKerberized) {
      steps.add(CmdStep.of(
          ExecSvcCmdWork.of(mgmt, START, SvcCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.START_MGMT.key)));
    }

    // optionally bring up the cluster
    if (args.getStartClusterAfter()) {
      steps.add(CmdStep.of(
          ExecClusterCmdWork.of(target, START, BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.START_CLUSTER.key)));
    }

    // The configure step and the credential step are always added, so the sequence is never empty.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.enableKerberos";
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbCluster cluster) {
    // The KDC settings check runs only for users without global authority over this command, and
    // is also skipped when no settings store is present.
    if (!CurrentUser.hasGlobalAuthority(getAuthority())) {
      ScmParamTrackerStore scmParamTrackerStore = sdp.getScmParamTrackerStore();
      if (scmParamTrackerStore != null) {
        String kdcAdmin = scmParamTrackerStore
            .get(ScmParams.KDC_ADMIN_USER);
        String kdcPassword = scmParamTrackerStore
            .get(ScmParams.KDC_ADMIN_PASSWORD);
        String kdcHost = scmParamTrackerStore
            .get(ScmParams.KDC_HOST);
        // If any one of the three settings is blank (null, empty or whitespace only), the command
        // is unavailable.
        if (StringUtils.isBlank(kdcAdmin)
            || StringUtils.isBlank(kdcPassword)
            || StringUtils.isBlank(kdcHost)) {
          return MessageWithArgs.of(I18nKeys.UNAVAILABLE.key);
        }
      }
    }

    // Only the first service of these types returned for the cluster is checked, so the entity
    // manager's ordering decides which one is used.
    ImmutableSet<String> kerberosRootSvcs = ImmutableSet.of("HDFS", "CORE_SETTINGS", "SPECTRUMSCALE");
    DbService service = CmfEntityManager.currentCmfEntityManager().
        findServicesInCluster(cluster).
        stream().
        filter(s -> kerberosRootSvcs.contains(s.getServiceType())).
        findFirst().orElse(null);

    if (service != null) {
      // When a root service is present, its Kerberos state alone decides, and the NIFI and
      // cluster-level checks below are never reached.
      if(ClusterUtils.isKerberosEnabled(service, sdp.getServiceHandlerRegistry())) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE.key);
      }
      return null;
    }

    // Reached only when the cluster has none of the root services; the first NIFI service found
    // then decides.
    DbService nifi = CmfEntityManager.currentCmfEntityManager()
        .findServicesInClusterByType(cluster, "NIFI").stream().findFirst().orElse(null);

    if (nifi != null) {
      BooleanParamSpec param = sdp.getServiceHandlerRegistry().
        get(nifi).getConfigSpec().
        getParam(ThirdPartyCsdServiceTypes.NIFI_KERBEROS_ENABLED);
      try {
        // A missing parameter spec counts as not enabled; a value that cannot be parsed is
        // rethrown as an unchecked exception.
        if (param != null && param.extract(nifi)) {
          return MessageWithArgs.of(I18nKeys.UNAVAILABLE.key);
        }
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }

      return null;
    }

    // Fallback when the cluster has neither a root service nor NIFI: the cluster as a whole is
    // asked whether Kerberos is enabled.
    if (ClusterUtils.isKerberosEnabled(cluster, sdp.getServiceHandlerRegistry())) {
      return MessageWithArgs.of(I18nKeys.UNAVAILABLE.key);
    }
    return null;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.ENABLE_KERBEROS;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retry is handed to the superclass's advanced retry handling, with the dry-run flag passed
    // through unchanged.
    return advancedRetry(cmd, dryRun);
  }
}
