/*
 * Builds the command that turns a MapReduce service with a JobTracker into a JobTracker pair with
 * automatic failover. checkAvailabilityImpl allows the command only when ZooKeeper and HDFS are
 * running, HA is not already enabled and at least one JobTracker exists. constructWork asks
 * getEnableHASteps for an ordered step list, which SeqCmdWork runs in sequence. The steps stop
 * running dependents, add the standby JobTracker and its configs, add failover controller roles,
 * wait for credentials if needed, initialize the ZNode, create the job status directory, restart
 * the dependents and deploy client config. The custom steps are JSON-creatable work objects
 * holding ids, names and plain values, and they reload entities from the current entity manager
 * when they run.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.EnableJtHaCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.HaUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The command is run when there is a single JT role and user wants to enable the automatic
 * failover to another JT.
 */
public class EnableJTHACommand extends
    AbstractServiceCmdWorkCommand<EnableJtHaCmdArgs> {
  public static final String COMMAND_NAME = "EnableJTHA";

  /**
   * Used only by the availability checks, to test whether JobTracker HA is already on and whether
   * any JobTracker exists.
   */
  private final MapReduceServiceHandler sh;

  /**
   * Step labels for the sequence; the second value is the number of message arguments, so
   * DEPLOY_CLIENT_CONFIG takes the cluster display name and START_SERVICES and STOP_SERVICES take
   * the service name.
   */
  public enum I18nKeys implements I18nKey {
    ADD_STANDBY_JT ("message.command.service.mapreduce.jobTracker.enableHA.addStandbyJt.name", 0),
    ADD_FAILOVER_CONTROLLERS("message.command.service.mapreduce.jobTracker.enableHA.addFailoverController.name", 0),
    WAIT_FOR_GENERATE_CREDENTIALS("message.command.service.mapreduce.jobTracker.enableHA.waitForGenerateCredentials.name", 0),
    INITIALIZE_ZNODE("message.command.service.mapreduce.jobTracker.enableHA.initializeZNode.name", 0),
    CREATE_JOBSTATUS_DIR("message.command.service.mapreduce.jtCreatePersistJobstatusDir.name", 0),
    DEPLOY_CLIENT_CONFIG("message.command.service.mapreduce.jobTracker.enableHA.deployClientConfig.name", 1),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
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

  EnableJTHACommand(MapReduceServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
      this.sh = sh;
  }

  /**
   * Creates a role, using the given role name if one was provided.
   */
  private static void createRole(OperationsManager om, CmfEntityManager em, String roleName, String serviceName, String hostId,
      String hostname, String roleType, boolean skipDefaultGroup) {
    // A null name leaves naming to the operations manager; a given name takes the named-role path,
    // which also needs the hostname.
    if (roleName == null) {
      om.createRole(em, serviceName, hostId, roleType, skipDefaultGroup);
    } else {
      om.createNamedRole(em, roleName, serviceName, hostId, hostname,
          roleType, skipDefaultGroup);
    }
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Checks run in order and the first failure message is returned; null means the command is
    // available.
    MessageWithArgs zkAvailMsg =
        HaUtils.checkServiceRunningInCluster(service.getCluster(), sdp, "ZOOKEEPER");
    if (zkAvailMsg != null) {
      return zkAvailMsg;
    }
    MessageWithArgs hdfsAvailMsg =
        HaUtils.checkDependencyRunning(service, sdp, DfsConnector.TYPE);
    if (hdfsAvailMsg != null) {
      return hdfsAvailMsg;
    }
    // Stops the command from running twice on a service that already has HA.
    if (sh.isJobTrackerHA(service)) {
      return MessageWithArgs.of(
        "message.command.enableJtHA.jtAlreadyHA");
    }
    if (CollectionUtils.isEmpty(sh.getJobTrackers(service))) {
      return MessageWithArgs.of(
        "message.command.enableJtHA.noJtPresent");
    }
    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.MAPRED_ENABLE_JT_HA;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_MR_ENABLE_JT_HA;
  }

  @VisibleForTesting
  public List<CmdStep> getEnableHASteps(DbService mrService, EnableJtHaCmdArgs cmdArgs) {
    Long serviceId = mrService.getId();
    String serviceName = mrService.getName();
    Long zkServiceId = cmdArgs.getZkIdForAutoFailover();
    Boolean removeZNode = cmdArgs.getForceInitZNode();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbService zkService = em.findService(zkServiceId);
    // Runs before any step is built, so invalid arguments throw here and no work is created.
    validateArgs(mrService, zkService, cmdArgs);
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // The same list drives the stop step and the start step, so exactly the services that were
    // stopped are restarted.
    List<DbService> services =
        HaUtils.getRunningDependents(mrService, em, shr, false);
    List<CmdStep> steps = Lists.newLinkedList();
    // Stops all dependent running services in parallel.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStopWork(mrService.getCluster(), services),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, serviceName)));
    }
    // Add a second JT to the MR service.
    steps.add(CmdStep.of(new AddStandbyJTCommandWork(
            cmdArgs.getNewJtHostId(),
            cmdArgs.getLogicalName(),
            serviceId,
            cmdArgs.getNewJtRoleName(),
            cmdArgs.getRoleProperties()),
        MessageWithArgs.of(I18nKeys.ADD_STANDBY_JT)));
    // Add two failover controllers to the MR service.
    steps.add(CmdStep.of(
        new AddFailoverControllerWork(
            serviceId,
            zkServiceId,
            cmdArgs.getFc1RoleName(),
            cmdArgs.getFc2RoleName(),
            cmdArgs.getNewJtHostId()),
        MessageWithArgs.of(I18nKeys.ADD_FAILOVER_CONTROLLERS)));
    // The credentials wait is added only when the handler says the service needs credentials, and
    // it comes before the ZNode step.
    if (sdp.getServiceHandlerRegistry().get(mrService).requiresCredentials(em, mrService)) {
      ExecGlobalCmdWork waitForCredentials = ExecGlobalCmdWork.of("GlobalWait", BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(
            waitForCredentials,
            MessageWithArgs.of(I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }
    // Placed after the failover controller step because InitializeZNode runs its command on one of
    // the failover controller roles that step creates.
    steps.add(CmdStep.of(
            new InitializeZNode(serviceId, removeZNode),
            MessageWithArgs.of(I18nKeys.INITIALIZE_ZNODE)));
    // An empty role list is passed, so the service command is given no specific roles.
    ExecSvcCmdWork createJobstatusDir = ExecSvcCmdWork.of(
        mrService, "JTCreatePersistJobstatusDir", SvcCmdArgs.of(Collections.<DbRole>emptyList()));
    steps.add(CmdStep.of(createJobstatusDir, MessageWithArgs.of(I18nKeys.CREATE_JOBSTATUS_DIR)));
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
        CommandHelpers.createParallelServicesStartWork(mrService.getCluster(), services),
        MessageWithArgs.of(I18nKeys.START_SERVICES, serviceName)));
    }
    // Client configuration is deployed to the whole cluster as the last step, after dependents are
    // running again.
    steps.add(CmdStep.of(
        ExecClusterCmdWork.of(
            mrService.getCluster(),
            "DeployClusterClientConfig",
            BasicCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG, mrService.getCluster().getDisplayName())));
    return steps;
  }

  /**
   * Validates the ZooKeeper service, the host for the standby JT and the logical name.
   *
   * @param mrService
   * @param zkService
   * @param addStandbyJtArgs
   */
  private void validateArgs(DbService mrService, DbService zkService, EnableJtHaCmdArgs addStandbyJtArgs) {
    // ZooKeeper is checked against the MR service first, then the standby host, then the logical
    // name; the first failure throws.
    HaUtils.validateZk(sdp, zkService, mrService);
    // Validate that host passed in host param for standby JT is not the current JT's host
    HaUtils.validateHost(addStandbyJtArgs.getNewJtHostId(), mrService,
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    // The logical name is written as the JobTracker name config by AddStandbyJTCommandWork, so it
    // is required here.
    if (addStandbyJtArgs.getLogicalName() == null) {
      throw new IllegalArgumentException("Logical name for the JobTracker pair must be provided.");
    }
  }

  /**
   * This command will set up a stand-by JobTracker for this cluster.
   */
  @VisibleForTesting
  static class AddStandbyJTCommandWork extends AbstractCmdWork {
    private String hostIdForSBJT;
    private String logicalName;
    private long serviceId;
    private String roleName;
    private List<String> roleProperties;

    /**
     * Jackson rebuilds the step from these properties, so each field must stay a plain
     * serializable value.
     */
    @JsonCreator
    @VisibleForTesting
    AddStandbyJTCommandWork(
        @JsonProperty("hostIdForSBJT") String hostIdForSBJT,
      @JsonProperty("logicalName") String logicalName,
      @JsonProperty("serviceId") long serviceId,
      @JsonProperty("roleName") String roleName,
      @JsonProperty("roleProperties") List<String> roleProperties) {
      this.hostIdForSBJT = hostIdForSBJT;
      this.logicalName = logicalName;
      this.serviceId = serviceId;
      this.roleName = roleName;
      this.roleProperties = roleProperties;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.ADD_STANDBY_JT);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // The service and host are reloaded by id because the step holds only ids and must run in
      // the current persistence context.
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      DbService mrService = cmfEM.findService(serviceId);
      DbHost host = cmfEM.findHostByHostId(hostIdForSBJT);
      String roleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
      ServiceDataProvider sdp = ctx.getServiceDataProvider();
      OperationsManager om = sdp.getOperationsManager();

      // Add the new role
      om.beginConfigWork(cmfEM, "Added standby JT role to enable JT HA", false);
      // The role is created on the standby host with the JobTracker role type and the default
      // group (skipDefaultGroup is false).
      createRole(om, cmfEM, this.roleName, mrService.getName(), host.getHostId(), host.getName(), roleType, false);

      // Add the service configs
      om.beginConfigWork(cmfEM, "Configured to enable JT HA", false);
      // The logical name goes on the base JobTracker role config group, so every JobTracker in
      // that group gets the same name.
      DbRoleConfigGroup rcg = mrService.getBaseRoleConfigGroup(roleType);
      om.setConfig(cmfEM, MapReduceParams.JOB_TRACKER_NAME, logicalName, mrService, null, rcg, null, null);
      setJobStatusHours(cmfEM, mrService, om, rcg);

      // Add any role specific config provided by the user.
      RoleHandler jtRoleHandler = sdp.getServiceHandlerRegistry().get(mrService).getRoleHandler(roleType);
      // roleProperties is a flat list read in triples of role name, property name and value; for
      // example ["jt2", "p", "v"] gives one setConfigUnsafe call, and a trailing group of fewer
      // than three makes Iterables.get throw.
      for (List<String> props: Iterables.partition(roleProperties, 3)) {
        String roleName = Iterables.get(props, 0);
        String propertyName = Iterables.get(props, 1);
        String value = Iterables.get(props, 2);
        // The role is looked up by name in the whole service, so a triple may target any role in
        // it, and the parameter spec comes from the JobTracker role handler.
        DbRole role = mrService.getRoleWithName(roleName);
        ParamSpec<?> param = jtRoleHandler.getConfigSpec().getParam(propertyName);
        om.setConfigUnsafe(cmfEM, param, value, mrService, role, null, null, null);
      }

      return WorkOutputs.success(I18nKeys.ADD_STANDBY_JT.key);
    }

    /**
     * Sets persisted job status hours to 1 when the value is unset or parses (via Long.valueOf) to
     * the default for the service version; a user-chosen non-default value is kept.
     */
    private void setJobStatusHours(CmfEntityManager cmfEM, DbService mrService, OperationsManager om, DbRoleConfigGroup rcg) {
      ParamSpec<Long> jobstatusPS = MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS;
      DbConfig jobstatusHours = om.getConfig(cmfEM, jobstatusPS, mrService, null, rcg, null, null);
      if (jobstatusHours == null||
          Long.valueOf(jobstatusHours.getValue()).equals(jobstatusPS.getDefaultValue(mrService.getServiceVersion()))) {
        om.setConfig(cmfEM, jobstatusPS, 1L, mrService, null, rcg, null, null);
      }
    }

    @Override
    public AddStandbyJTCommandWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Retry returns this same instance, so a retry runs doWork again with the same arguments.
      return this;
    }
  }

  /**
   * This command will add a FailoverController role on the primary and standby JT hosts.
   */
  @VisibleForTesting
  static class AddFailoverControllerWork extends AbstractCmdWork {
    private final long serviceId;
    private final long zkServiceId;
    private final String fc1RoleName;
    private final String fc2RoleName;
    private final String newJtHostId;

    @JsonCreator
    @VisibleForTesting
    AddFailoverControllerWork(
        @JsonProperty("serviceId") long serviceId,
        @JsonProperty("zkServiceId") long zkServiceId,
        @JsonProperty("fc1RoleName") String fc1RoleName,
        @JsonProperty("fc2RoleName") String fc2RoleName,
        @JsonProperty("newJtHostId") String newJtHostId) {
      this.serviceId = serviceId;
      this.zkServiceId = zkServiceId;
      this.fc1RoleName = fc1RoleName;
      this.fc2RoleName = fc2RoleName;
      this.newJtHostId = newJtHostId;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.ADD_FAILOVER_CONTROLLERS);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      DbService mrService = cmfEM.findService(serviceId);

      OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();

      // Add the ZK service config, if necessary
      DbService zkService = null;
      try {
        // Reads any existing ZooKeeper dependency from the service configs; a parse failure is
        // rethrown unchecked and fails the step.
        zkService = MapReduceParams.ZOOKEEPER.extractFromStringMap(
            mrService.getServiceConfigsMap(), mrService.getServiceVersion());
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
      // The ZooKeeper dependency is set only when none is configured, so an existing dependency is
      // kept even if it differs from zkServiceId.
      if (zkService == null) {
        zkService = cmfEM.findService(zkServiceId);
        om.beginConfigWork(cmfEM, "Setting ZK dependency to " + zkService.getName(), false);
        om.setConfig(cmfEM, MapReduceParams.ZOOKEEPER, zkService, mrService, null, null, null,
            null);
      }

      String jtRoleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
      String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();

      // Add the FC roles
      om.beginConfigWork(cmfEM, "Adding FailoverController roles for automatic failover", false);
      String fcRoleName = null;
      // This set includes the standby added by the previous step; checkState fails if there are
      // more than two JobTrackers.
      Set<DbRole> jts = mrService.getRolesWithType(jtRoleType);
      Preconditions.checkState(jts.size() <= 2);
      for (DbRole jt : jts) {
        // The controller on the new JobTracker host gets fc2RoleName and any other gets
        // fc1RoleName, so two JobTrackers on different hosts get one of each.
        if (jt.getHost().getHostId().equals(newJtHostId)) {
          fcRoleName = fc2RoleName;
        } else {
          fcRoleName = fc1RoleName;
        }
        createRole(om, cmfEM, fcRoleName, mrService.getName(), jt.getHost().getHostId(),
            jt.getHost().getName(), fcRoleType, false);
      }

      return WorkOutputs.success(I18nKeys.ADD_FAILOVER_CONTROLLERS.key);
    }

    @Override
    public AddFailoverControllerWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return this;
    }
  }

  /**
   * Runs the ZNode initialization command on a failover controller role and waits for it to
   * finish.
   */
  static class InitializeZNode extends AbstractCmdWork {
    private final long serviceId;
    private final boolean removeZNode;

    @JsonCreator
    InitializeZNode(@JsonProperty("serviceId") long serviceId,
        @JsonProperty("removeZNode") boolean removeZNode) {
      this.serviceId = serviceId;
      this.removeZNode = removeZNode;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      DbService mrService = cmfEM.findService(serviceId);
      // Get the last FC from the roles list
      DbRole role = Iterables.getLast(mrService.getRolesWithType(fcRoleType));

      // The flag goes as a single string argument, "true" or "false", which the role command turns
      // into the -force option.
      DbCommand cmd = ctx.execRoleCmd(
          role,
          FailoverControllerInitializeZNodeCommand.COMMAND_NAME,
          BasicCmdArgs.of(String.valueOf(removeZNode)));
      // Makes this step wait for the role command, so later steps start only after it ends.
      return WorkOutputs.waitFor(ctx, cmd);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.INITIALIZE_ZNODE);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    @Override
    public InitializeZNode retry(CmdWorkCtx ctx, boolean dryRun) {
      return this;
    }
  }

  @Override
  public CmdWork constructWork(DbService target, EnableJtHaCmdArgs args)
      throws CmdNoopException {
    // A null new JobTracker host id throws NullPointerException before any steps are built or
    // validated.
    Preconditions.checkNotNull(args.getNewJtHostId());
    return SeqCmdWork.of(getEnableHASteps(target, args));
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.mapreduce.jobTracker.enableHA";
  }
}
