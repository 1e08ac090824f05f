/*
 * Manages the MapReduce service by tying together its JobTracker, TaskTracker, failover-controller
 * and gateway role handlers, its service commands and its rolling-restart plan. The constructor
 * builds the role handlers and registers every command, and only after the client config handler
 * exists does it call initialize() and attach the config update listeners. The class is its own
 * RollingRestartProvider: TaskTrackers are the batch-restarted slaves, stopped by the decommission
 * command and brought back by recommission plus Start. JobTrackers are restarted before the
 * slaves, either with the generic restart or, under HA, as ordered JobTracker/failover-controller
 * pairs. Static helpers build job web UI URLs, and the start sequence gains ZNode and
 * jobstatus-directory steps when failover controllers exist.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DecommissionCommand;
import com.wellerix.cmf.service.DecommissionMetadata;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HadoopSSLValidator;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HdfsDependentDirValidators;
import com.wellerix.cmf.service.RecommissionCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ScatterRoleWaitCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.ShortCircuitReadValidator;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SecureWebUIConfigUpdateListener;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service handler for the MapReduce service.
 */
public class MapReduceServiceHandler extends AbstractServiceHandler
    implements DecommissionableServiceHandler,
        RollingRestartProvider {
  private static final Logger LOG =
          LoggerFactory.getLogger(MapReduceServiceHandler.class);
  /**
   * Shares LOG but uses a 30-minute window, so the error in getDerivedConfigsForDescriptor, which
   * can repeat on every descriptor build, is throttled rather than logged each time.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  public static final String CONF_DIR_PREFIX = "hadoop-conf";
  /**
   * Both URL parts end in "jobid=", so getJobUrl appends the job ID directly after them with no
   * separator.
   */
  private static final String JOB_DETAILS_URL_PART = "jobdetails.jsp?jobid=";
  private static final String JOB_CONF_URL_PART = "jobconf.jsp?jobid=";

  private static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.mapreduce.desc";

  /*
   * The handler is registered with the deprecated description so that the
   * service is presented as deprecated.
   */
  private static final String SERVICE_DEPRECATED_DESCRIPTION_RESOURCE_ID =
      "message.mapreduce.desc.deprecated";

  /**
   * Serves as the handler's service type, the key for RoleNames config locators and the service
   * type used to find failover controllers on a JobTracker's host.
   */
  public static final String SERVICE_TYPE = "MAPREDUCE";
  /**
   * These command names are the lookup keys passed to getServiceCommand and ExecSvcCmdWork, so
   * they must match the names given to the commands registered in the constructor.
   */
  public static final String DECOMMISSION_COMMAND_NAME =
      "MapReduceDecommission";
  public static final String RECOMMISSION_COMMAND_NAME =
      "MapReduceRecommission";
  /**
   * Registered with the flag true, unlike RECOMMISSION_COMMAND_NAME, which passes false.
   */
  public static final String RECOMMISSION_WITH_START_COMMAND_NAME =
          "MapReduceRecommissionWithStart";

  /**
   * Holder class: DM is built by the JVM's class initialization on the first
   * getDecommissionMetadata call and then shared by every later call.
   */
  private static class DecommissionMetadataLazyInitializer {
    private static final DecommissionMetadata DM = new DecommissionMetadata()
    {
      {
        // JobTrackers are the masters and TaskTrackers the slaves that decommission and
        // recommission act on; refreshCommandName names the role command run on the master, and
        // the exclusion list lives in MAPRED_HOSTS_DECOMMISSION.
        masterRoleType = RoleNames.JOBTRACKER;
        slaveRoleType = RoleNames.TASKTRACKER;
        refreshCommandName = "Refresh";
        hostExcludeParam = MapReduceParams.MAPRED_HOSTS_DECOMMISSION;
      }
    };
  }

  /**
   * The constant names double as role type strings throughout the class, via name(), for role
   * lookups, map removals and rolling-restart role types.
   */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    JOBTRACKER,
    TASKTRACKER,
    FAILOVERCONTROLLER,
    GATEWAY;

    @Override
    public ConfigLocator getConfigLocator() {
      // Locator keyed by the MapReduce service type and this constant's name, e.g. MAPREDUCE and
      // JOBTRACKER.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  /**
   * Built once in the constructor from all four role handlers; getRoleHandlerMap returns it as is
   * and the wizard method copies it before filtering.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;
  private final JobTrackerRoleHandler jobTrackerRoleHandler;
  private final TaskTrackerRoleHandler taskTrackerRoleHandler;
  private final GatewayRoleHandler gatewayRoleHandler;
  private final FailoverControllerRoleHandler fcRoleHandler;
  private final ClientConfigHandler clientConfigHandler;

  /**
   * Every final field is assigned before initialize() runs, so overridden getters such as
   * getRoleHandlerMap and getClientConfigHandler return non-null values if initialize reaches
   * them.
   */
  public MapReduceServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE,
          SERVICE_DEPRECATED_DESCRIPTION_RESOURCE_ID);
    taskTrackerRoleHandler = new TaskTrackerRoleHandler(this, serviceProvider);
    jobTrackerRoleHandler =  new JobTrackerRoleHandler(this, serviceProvider);
    gatewayRoleHandler = new GatewayRoleHandler(this, serviceProvider);
    // The failover controller handler is appended after the list is built; all four handlers end
    // up in the map.
    List<RoleHandler> rhs = Lists.newArrayList(taskTrackerRoleHandler,
                 jobTrackerRoleHandler, gatewayRoleHandler);
    fcRoleHandler = new FailoverControllerRoleHandler(this, serviceProvider);
    rhs.add(fcRoleHandler);
    roleHandlers = HandlerUtil.makeRoleHandlerMap(rhs);
    // Registers decommission and recommission under the public name constants, which the
    // rolling-restart methods below look up by name.
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new GenericRollingRestartCommand(this, serviceProvider),
        new DeployServiceClientConfigsCommand(serviceProvider),
        new ScatterRoleWaitCommand(this, serviceProvider),
        new DecommissionCommand(this,
            serviceProvider, DECOMMISSION_COMMAND_NAME),
        new RecommissionCommand(this,
            serviceProvider, RECOMMISSION_COMMAND_NAME, false),
        new RecommissionCommand(this,
            serviceProvider, RECOMMISSION_WITH_START_COMMAND_NAME, true),
        new JTCreatePersistJobstatusDirCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
                serviceProvider));
    // Commands related to JTHA support
    addServiceCommands(
      new EnableJTHACommand(this, serviceProvider),
      new DisableJTHACommand(this, serviceProvider));

    // Created before initialize() so getClientConfigHandler already has a value during
    // initialization.
    clientConfigHandler = new MapReduceClientConfigHandler(this, serviceProvider);

    initialize();

    // Listeners are attached last, after the handler is fully constructed and initialized.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new DependencySecurityConfigUpdateListener(serviceProvider,
            this));
    // Listener for secure web UI configuration updates
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new SecureWebUIConfigUpdateListener(serviceProvider));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Extends the list from the superclass in place, so that list must be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new HdfsDependentDirValidators.DependentDirFederationValidator(
        MapReduceParams.MAPRED_SYSTEM_DIR));
    // Also checks HDFS-dependent directory federation for MAPRED_SYSTEM_DIR, short-circuit reads
    // for the TaskTracker setting, JobTracker HA failover-controller layout, Hadoop SSL and the
    // secure web UI.
    validators.add(new ShortCircuitReadValidator(
        MapReduceParams.TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT));
    validators.add(new JTHAFailoverControllerValidator(getServiceDataProvider()));
    validators.add(new HadoopSSLValidator());
    validators.add(SecurityUtils.getSecureWebUIValidator(getServiceDataProvider()));
    return validators;
  }

  @Override
  public int getMaxInstanceCount() {
    // At most one MapReduce service instance.
    return 1;
  }

  @Override
  public void onCreate(CmfEntityManager em, DbService service) {
    // Generates the failover-controller authorization secret only when none is set; a parse
    // failure is logged and service creation continues without it.
    try {
      HadoopCommonHelpers.generateSecretKeyIfNull(
          em, getServiceDataProvider().getOperationsManager(), service,
          MapReduceParams.FC_AUTHORIZATION_SECRET_KEY);
    } catch (ParamParseException e) {
      LOG.warn("Unexpected error in parsing config: ", e);
    }
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    // Copies into a LinkedHashMap so removal leaves the shared immutable map untouched and keeps
    // its order; the wizard then offers only JobTracker and TaskTracker handlers.
    Map<String, RoleHandler> wizardRoleHandlers = Maps.newLinkedHashMap(roleHandlers);
    wizardRoleHandlers.remove(RoleNames.GATEWAY.name());
    wizardRoleHandlers.remove(RoleNames.FAILOVERCONTROLLER.name());
    return wizardRoleHandlers.values();
  }

  public Set<DbRole> getJobTrackers(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.JOBTRACKER.name());
  }

  /**
   * HA means two or more JobTrackers; zero or one gives false.
   */
  public boolean isJobTrackerHA(DbService service) {
    return getJobTrackers(service).size() > 1;
  }

  Set<DbRole> getTaskTrackers(DbService service) {
    checkArgument(service);
    return service.getRolesWithType(RoleNames.TASKTRACKER.name());
  }

  JobTrackerRoleHandler getJobTrackerRoleHandler() {
    return jobTrackerRoleHandler;
  }

  TaskTrackerRoleHandler getTaskTrackerRoleHandler() {
    return taskTrackerRoleHandler;
  }

  GatewayRoleHandler getGatewayRoleHandler() {
    return gatewayRoleHandler;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    // Credentials are needed only when the service reached through DFS_CONNECTOR needs them.
    return DependencyUtils.dependencyRequiresCredentials(service, this, MapReduceParams.DFS_CONNECTOR, cmfEM);
  }

  /**
   * Returns the URL to see the web UI for the specified job. Note that this
   * value is only resolvable from the context of the MapReduce cluster, meaning
   * that a security-conscience user should not expose the link to anyone but
   * an admin, who is much more likely to have access to a machine in the
   * MapReduce cluster.
   *
   * @param jobtrackerBaseUrl The value of the {@code mapred.job.tracker.http.address}
   * config value. If this value is incorrect or accessed from a context
   * outside of the inner network, the URL may be incorrect or unresolvable.
   * @param jobId The job ID for the job whose info page is being retrieved.
   * @return The URL to the job info page.
   * @throws NullPointerException if any of the args are null.
   */
  public static String getJobDetailsUrl(String jobtrackerBaseUrl,
      String jobId) {
    return getJobUrl(jobtrackerBaseUrl, jobId, JOB_DETAILS_URL_PART);
  }

  /**
   * Returns the URL to see the web UI to view the configuration of a specific
   * job. The same caveats apply as in the getJobDetailsUrl above.
   *
   * @param jobtrackerBaseUrl {@see #getJobDetailsUrl(String, String)}
   * @param jobId {@see #getJobDetailsUrl(String, String)}
   * @return The URL to the job's configuration page.
   * @throws NullPointerException if any of the args are null.
   */
  public static String getJobConfigurationUrl(String jobtrackerBaseUrl,
      String jobId) {
    return getJobUrl(jobtrackerBaseUrl, jobId, JOB_CONF_URL_PART);
  }

  /**
   * Gets the URL for the specified job in the MapReduce web UI.
   *
   * @param jobtrackerBaseUrl The base URL where the MapReduce web UI can be
   * accessed
   * @param jobId The ID of the job whose URL is being returned
   * @param urlPart The URL part that identifies what type of link
   * @return The formatted job URL to retrieve
   */
  private static String getJobUrl(String jobtrackerBaseUrl, String jobId,
      String urlPart) {
    // All three arguments must be non-null, otherwise NullPointerException is thrown before any
    // formatting.
    Preconditions.checkNotNull(jobtrackerBaseUrl);
    Preconditions.checkNotNull(jobId);
    Preconditions.checkNotNull(urlPart);
    if (jobtrackerBaseUrl.endsWith("/")) {
      return String.format("%s%s%s", jobtrackerBaseUrl, urlPart, jobId);
    }
    return String.format("%s/%s%s", jobtrackerBaseUrl, urlPart, jobId);
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  @Override
  public DecommissionMetadata getDecommissionMetadata() {
    return DecommissionMetadataLazyInitializer.DM;
  }

  @Override
  public String getRootLoggerEnvName() {
    return "HADOOP_ROOT_LOGGER";
  }

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    // This handler itself implements the rolling-restart callbacks below.
    return this;
  }

  @Override
  public String getRoleTypeForBatchRestart() {
    // TaskTrackers are the role type restarted in batches; all other roles count as non-slaves.
    return RoleNames.TASKTRACKER.name();
  }

  @Override
  public CmdStep getPostCommand(
      DbService service,
      Collection<DbRole> nonSlaveRoles,
      Collection<DbRole> slaveRoles) {
    // With no slaves to restart there is nothing to recommission, so no cleanup step is returned.
    if (slaveRoles.isEmpty()) {
      return null;
    }
    // Recommissions exactly the restarted slaves, undoing the decommission that
    // getSlaveStopCommands makes the stop command.
    return CmdStep.of(
        ExecSvcCmdWork.of(
            service,
            MapReduceServiceHandler.RECOMMISSION_COMMAND_NAME,
            SvcCmdArgs.of(slaveRoles)),
        MessageWithArgs.of(
            "message.command.rollingRestart.step.cleanup"));
  }

  @Override
  public List<CmdStep> getCommandsBeforeSlaveRestarts(
      DbService service,
      Collection<DbRole> nonSlaveRoles,
      Collection<DbRole> slaveRoles,
      UpgradeRange upgradeRange) {
    List<CmdStep> cs;
    // Without HA the JobTracker roles in nonSlaveRoles get the generic restart steps; with HA each
    // JobTracker is restarted together with its host's failover controller.
    if (!isJobTrackerHA(service)) {
      cs = GenericRollingRestartCommand.makeRestartSteps(
          nonSlaveRoles, ImmutableList.of(RoleNames.JOBTRACKER.name()));
    } else {
      List<CmdStep> jtHaSteps = Lists.newArrayList();
      for (DbRole jt : getJobTrackers(service)) {
        // getOnlyElement throws unless the JobTracker's host carries exactly one MapReduce
        // failover controller, so HA restarts need one per JobTracker host.
        DbRole fc = Iterables.getOnlyElement(
            jt.getHost().getRolesOfType(MapReduceServiceHandler.SERVICE_TYPE,
                                        RoleNames.FAILOVERCONTROLLER.name()));
        List<CmdStep> jtFcSteps = getRestartStepsForJtFcPair(jt, fc, nonSlaveRoles);
        // A pair with neither role among the roles to restart yields no steps and is skipped
        // instead of adding an empty sequence.
        if (!jtFcSteps.isEmpty()) {
          jtHaSteps.add(CmdStep.of(SeqCmdWork.of(jtFcSteps),
              MessageWithArgs.of(
                  "message.command.rollingRestart.step.mapreduce.jtFcRestart",
                  jt.getHost().getDisplayName())));
        }
      }
      cs = jtHaSteps;
    }
    return cs;
  }

  private List<CmdStep> getRestartStepsForJtFcPair(
      DbRole jt,
      DbRole fc,
      Collection<DbRole> rolesToBeStarted) {
    // Steps run in sequence: stop FC, restart JT, wait for its RPC port, start FC. The stop is
    // added only when the FC is configured RUNNING, but the start is added whenever the FC is
    // listed, so a listed FC configured as stopped ends up started.
    List<CmdStep> steps = Lists.newArrayList();
    // Step #0: Stop the JobTracker's Failover Controller if it is running.
    if (rolesToBeStarted.contains(fc) &&
        fc.getConfiguredStatusEnum() == RoleState.RUNNING) {
      steps.add(CmdStep.of(ExecRoleCmdWork.of(
          fc, "Stop", BasicCmdArgs.of())));
    }
    // Step #1: Restart the JobTracker role instance.
    if (rolesToBeStarted.contains(jt)) {
      // The RPC wait follows the restart so the FC is started only once the JobTracker accepts
      // connections.
      steps.add(GenericRollingRestartCommand.makeRestartStep(jt));
      // Step #2: Ensure the JobTracker is accepting connections on its
      // IPC RPC port.
      steps.add(CmdStep.of(ExecRoleCmdWork.of(
        jt, "JobTrackerRpcWait",
        BasicCmdArgs.of())));
    }
    // Step #3: Make sure the JT's Failover Controller is running
    if (rolesToBeStarted.contains(fc)) {
      steps.add(CmdStep.of(ExecRoleCmdWork.of(fc, "Start",
          BasicCmdArgs.of())));
    }
    return steps;
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(
      DbService service) {
    // Stopping slaves during a rolling restart means decommissioning them, not a plain stop.
    return ImmutableList.of(getServiceCommand(DECOMMISSION_COMMAND_NAME));
  }

  @Override
  public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(
      DbService service,
      UpgradeRange upgradeRange) {
    // Order matters: slaves are recommissioned first, then started.
    return ImmutableList.of(getServiceCommand(RECOMMISSION_COMMAND_NAME),
                            getServiceCommand("Start"));
  }

  @Override
  public boolean isAvailableForRoles(DbService service,
      Collection<DbRole> roles) {
    // Rolling restart is offered only while a JobTracker role is running; the result depends on
    // the service alone.
    return GenericRollingRestartCommand.checkRoleTypeRunning(service, RoleNames.JOBTRACKER.name());
  }

  @Override
  protected
  Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // Only JobTracker roles supply the service's primary status links.
    return service.getRolesWithType(RoleNames.JOBTRACKER.name());
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns a live view of both sets, not a copy.
    Set<ParamSpec<?>> params = Sets.union(MapReduceParams.SERVICE_PARAMS, proposed);
    return params;
  }

  @Override
  protected ImmutableSet<CmdStepOrderInfo.CmdStepLocator> getServiceDependencyStartCmdStepLocators(DbService service) {
    // Keeps every inherited dependency start step and additionally waits for HDFS's /tmp directory
    // creation step.
    return ImmutableSet.<CmdStepOrderInfo.CmdStepLocator>builder()
        .addAll(super.getServiceDependencyStartCmdStepLocators(service))
        // MapReduce also waits for the HDFS /tmp dir creation step.
        .add(HdfsServiceHandler.CREATE_TMP_DIR_STEP_LOC)
        .build();
  }

  @Override
  public List<CmdStep> getSimpleStepsBeforeStart(DbService mr) {
    // Copies the inherited steps so the HA steps can be appended after them.
    LinkedList<CmdStep> result = Lists.newLinkedList(super.getSimpleStepsBeforeStart(mr));
    // Check for JT HA.
    Set<DbRole> jtSet = mr.getRolesWithType(RoleNames.FAILOVERCONTROLLER.name());
    if (jtSet.isEmpty()) {
      return result;
    }

    // Add a step to initialize znode
    result.add(CmdStep.of(new EnableJTHACommand.InitializeZNode(mr.getId(),
        true),
        MessageWithArgs.of(EnableJTHACommand.I18nKeys.INITIALIZE_ZNODE)));

    // Runs the JTCreatePersistJobstatusDir service command with an empty role list.
    ExecSvcCmdWork createJobstatusDir =
        ExecSvcCmdWork.of(mr, "JTCreatePersistJobstatusDir",
        SvcCmdArgs.of(Collections.<DbRole>emptyList()));
    result.add(CmdStep.of(createJobstatusDir,
            MessageWithArgs.of(EnableJTHACommand.I18nKeys.CREATE_JOBSTATUS_DIR)));
    return result;
  }

  /**
   * Returns true if JobTracker is configured to recover
   * @param mr the MapReduce service
   * @return true if there is not exactly one JobTracker, otherwise whether
   * that JobTracker is configured for job recovery
   */
  public boolean isConfiguredForJobRecovery(DbService mr) throws ParamParseException {
    // Example: with zero or two JobTrackers the method returns true without reading any config;
    // with exactly one, the answer comes from that role's configuration.
    checkArgument(mr);

    Set<DbRole> jtSet = mr.getRolesWithType(RoleNames.JOBTRACKER.name());
    if (jtSet.size() != 1) {
      // anything but a single JT counts as configured for recovery
      return true;
    } else {
      DbRole jt = Iterables.getOnlyElement(jtSet);
      return jobTrackerRoleHandler.isConfiguredForJobRecovery(jt);
    }
  }

  @Override
  public String getCaveatMessage(DbService service, Set<String> roleTypes) {
    // A caveat is given only when JobTrackers are among the restarted role types, and its wording
    // depends on job recovery; a config parse error yields null, i.e. no caveat.
    if (roleTypes.contains(RoleNames.JOBTRACKER.name())) {
      try {
        return isConfiguredForJobRecovery(service) ?
            I18n.t("message.rollingRestart.mr1WithJTRecoverCaveatMessage") :
            I18n.t("message.rollingRestart.mr1WithoutJTRecoverCaveatMessage");
      } catch (ParamParseException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public List<String> getUntrackedServiceDependencies() {
    // HBASE is reported as a dependency that the service's own dependency tracking does not cover.
    return ImmutableList.of("HBASE");
  }

  /**
   * Returns the logical name of the JobTracker
   */
  public String getLogicalJTName(DbService mr) {
    // Requires HA (more than one JobTracker), otherwise IllegalArgumentException; the name is read
    // from the first JobTracker's configs, and a parse failure becomes an unchecked
    // RuntimeException.
    Preconditions.checkArgument(isJobTrackerHA(mr));
    DbRole jt = Iterables.getFirst(getJobTrackers(mr), null);
    try {
      return MapReduceParams.JOB_TRACKER_NAME.extractFromStringMap(
          jt.getConfigsMap(), mr.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "mapreduce-plugin");
  }

  @Override
  public String getPrimaryComponentName() {
    return "hadoop-0.20-mapreduce";
  }

  @Override
  public boolean hasReports() {
    return true;
  }
  @Override
  public boolean mgmtServiceRequiresHTTPS(DbService service, CmfEntityManager cmfEM) {
    // HTTPS for the management service follows whether Hadoop SSL is enabled for this service,
    // resolved through the service handler registry.
    ServiceHandlerRegistry shr = getServiceDataProvider().getServiceHandlerRegistry();
    return DependencyUtils.hadoopSSLEnabledForService(service, this, shr, cmfEM);
  }

  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(DbService service, CmfEntityManager cmfEM) {
    // Adds the impersonation user under its template name only when one is set; on a parse error
    // the failure is logged via the throttled logger and the inherited configs are still returned.
    Map<String, String> derivedConfigs = super.getDerivedConfigsForDescriptor(service, cmfEM);
    try {
      String userToImpersonate = getUserToImpersonate(service, MapReduceParams.MAPREDUCE_USER_TO_IMPERSONATE);
      if (null != userToImpersonate) {
        derivedConfigs.put(MapReduceParams.MAPREDUCE_USER_TO_IMPERSONATE.getTemplateName(), userToImpersonate);
      }
    } catch (ParamParseException e) {
      THROTTLED_LOG.error("Error getting MAPREDUCE derivedConfigs", e);
    }
    return derivedConfigs;
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    // Template name of the environment safety valve for this service.
    return "mapreduce_service_env_safety_valve";
  }

  /**
   * Factory for the service type: each createHandlerImpl call builds a new handler for the given
   * release and data provider.
   */
  public static final ServiceType TYPE =
      new ServiceType(SERVICE_TYPE, null, CdhReleases.CDH6_0_0) {
      @Override
      public ServiceHandler createHandlerImpl(Release release,
          ServiceDataProvider sdp) {
        return new MapReduceServiceHandler(sdp, release);
      }
    };
}
