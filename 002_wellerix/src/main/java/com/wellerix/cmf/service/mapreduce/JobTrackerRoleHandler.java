/*
 * Configures the JobTracker role of a MapReduce service: it registers the role's commands, allows
 * one or two instances, and builds the validators, process arguments, environment, directories,
 * status links and generated config files the role needs. Several results depend on the service
 * version. Version 4 and above adds the RPC wait command, a staging-dir federation validator and a
 * true flag to the Java opts builder, and version 5 and above adds the MR1 SSL server file.
 * Whether the service handler reports JobTracker HA picks the start argument, and the configured
 * task scheduler class adds either a capacity-scheduler environment flag or a fair-scheduler
 * status link. Creating a role records its id in the JOB_TRACKER_ID config.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.HdfsDependentDirValidators;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MapreduceConfigFileDefinitions;
import com.wellerix.cmf.service.config.MinRecommendationValidation;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JobTrackerRoleHandler class.
 */
public class JobTrackerRoleHandler extends BaseMapReduceRoleHandler {
  /**
   * The hosts allow property name.
   */
  public static final String MAPRED_HOSTS_NAME = "mapred.hosts";
  /**
   * The hosts allow path inside the config root.
   */
  public static final String MAPRED_HOSTS_PATH =
      "{{CMF_CONF_DIR}}/mapred_hosts_allow.txt";

  /**
   * The hosts exclude property name.
   */
  public static final String MAPRED_HOSTS_EXCLUDE_NAME =
      "mapred.hosts.exclude";
  /**
   * The hosts exclude path inside the config root.
   */
  public static final String MAPRED_HOSTS_EXCLUDE_PATH =
      "{{CMF_CONF_DIR}}/mapred_hosts_exclude.txt";

  /**
   * Recommends a handler count that grows with the logarithm of the number
   * of TaskTrackers, but never below the default.
   */
  public static class JobTrackerHandlerCountRecommendation extends
    MinRecommendationValidation<Long> {
    public JobTrackerHandlerCountRecommendation() {
      super(MapReduceParams.MAPRED_JOB_TRACKER_HANDLER_COUNT,
          "4% of the number of TaskTrackers");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context) {
      DbService service = context.getService();
      int taskTrackerNodes = service.getRolesWithType(
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name()).size();
      Release serviceVersion = service.getServiceVersion();
      // Example: 100 TaskTrackers give round(ln 100 × 20) = round(92.1) = 92, and the result is
      // the larger of that and the version's default. With 0 TaskTrackers Math.log returns
      // negative infinity, Math.round turns it into Long.MIN_VALUE, and the default wins.
      return Math.max(MapReduceParams.MAPRED_JOB_TRACKER_HANDLER_COUNT.getDefaultValue(serviceVersion),
        Math.round(Math.log(taskTrackerNodes) * 20));
    }
  }

  JobTrackerRoleHandler(MapReduceServiceHandler mapReduceServiceHandler,
      ServiceDataProvider serviceProvider) {
    super(mapReduceServiceHandler, serviceProvider);
    // The refresh command is registered for every service version, the RPC wait command below only
    // from version 4.
    addRoleCommands(new JobTrackerRefreshCommand(this, serviceProvider));

    if (mapReduceServiceHandler.getServiceVersion() >= 4L) {
      addRoleCommands(new JobTrackerRPCWaitCommand(this, serviceProvider));
    }

    minInstanceCount = 1; // To support 1 or 2 jobtrackers
    maxInstanceCount = 2;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The list from the superclass is added to in place, so it must be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new JobTrackerHandlerCountRecommendation());
    if (getServiceHandler().getServiceVersion() >= 4L) {

      // Applies the HDFS federation directory check to the staging root directory only on version
      // 4 and above.
      validators.add(new HdfsDependentDirValidators.DependentDirFederationValidator(
          MapReduceParams.MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR));
    }
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MapReduceServiceHandler.RoleNames.JOBTRACKER;
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    DbService svc = role.getService();
    boolean jobTrackerHA = getServiceHandler().isJobTrackerHA(svc);
    // The process gets a single argument: jobtrackerha when HA is reported for the role's service,
    // jobtracker otherwise.
    return Lists.newArrayList(jobTrackerHA ? "jobtrackerha" : "jobtracker");
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // The Java opts combine heap size, extra opts, the catch-events parameter and the heap dump
    // file; the boolean argument is true from version 4.
    env.put("HADOOP_JOBTRACKER_OPTS",
        HadoopCommonHelpers.makeJavaOpts(
        MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE,
        MapReduceParams.JOBTRACKER_JAVA_OPTS,
        MapReduceParams.MAPRED_CATCH_EVENTS,
        getServiceHandler().getServiceVersion() >= 4L,
        getHeapDumpFile(role), configData, this, role, role.getService(),
        serviceProvider));
    // Kerberos and log settings go into the same environment map that is returned below.
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    HadoopCommonHelpers.addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env,
        role, MapReduceParams.JOBTRACKER_LOG_DIR, configData);
    // Check if we're using the Capacity Scheduler, and if so, enable
    // it.
    if ("org.apache.hadoop.mapred.CapacityTaskScheduler".equals(MapReduceParams.MAPRED_JOBTRACKER_TASKSCHEDULER.extract(configData))) {
      // Only an exact match of the capacity scheduler class name sets the flag; any other
      // scheduler leaves ADD_CAPACITY_SCHEDULER absent.
      env.put("ADD_CAPACITY_SCHEDULER", "true");
    }

    return env;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // Starts from the superclass resources and appends to that list. It adds one directory per
    // configured JobTracker local dir, owned by the process user and group with that parameter's
    // mode; an empty list adds none. The job history directory is added last in every case.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    List<String> paths = MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST.extract(configData);
    for (String path : paths) {
      resources.add(ResourcesUtil.newDirectoryResource(path,
          getProcessUser(configData),
          getProcessGroup(configData),
          MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST.getMode()));
    }
    // Create the local job history directory.
    resources.add(ResourcesUtil.newDirectoryResource(
        MapReduceParams.HADOOP_JOB_HISTORY_DIR.extract(configData),
        getProcessUser(configData),
        getProcessGroup(configData),
        MapReduceParams.HADOOP_JOB_HISTORY_DIR.getMode()));
    return resources;
  }

  @Override
  public Map<String, String> getStatusLinks(DbRole role) {
    Map<String, String> links = super.getStatusLinks(role);
    String scheduler;
    // Add fair scheduler status URL if we are using it
    try {
      // Reads the scheduler from the role's config; a ParamParseException is rethrown as an
      // unchecked RuntimeException because this method declares no checked exceptions.
      scheduler = MapReduceParams.MAPRED_JOBTRACKER_TASKSCHEDULER.extract(role);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    if ("org.apache.hadoop.mapred.FairScheduler".equals(scheduler)) {
      // The fair scheduler link is the status link with scheduler appended directly, with no
      // separator added.
      links.put("fairscheduler", links.get("status") + "scheduler");
    }
    return links;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // The extra refreshable names match files produced by getConfigFileGenerators: the scheduler
    // files, the queue ACLs, both host lists and the topology map.
    return ImmutableList.<String>builder().
        addAll(super.getRefreshableConfigFiles()).
        add("fair-scheduler.xml").
        add("capacity-scheduler.xml").
        add("mapred-queue-acls.xml").
        add("mapred_hosts_allow.txt").
        add("mapred_hosts_exclude.txt").
        add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName()).
        build();
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns a view combining the JobTracker parameter set with the proposed one; an
    // element present in both appears once.
    return Sets.union(MapReduceParams.JOBTRACKER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Builds a fresh set on each call; the proposed generators are unioned in at the end, so they
    // are kept alongside these.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(MapreduceConfigFileDefinitions.MAPRED_SITE, "mapred-site.xml"));
    cfgs.add(new TextConfigFileGenerator(MapreduceConfigFileDefinitions.HOSTS_ALLOW_EVALUATORS, "mapred_hosts_allow.txt"));
    cfgs.add(new TextConfigFileGenerator(MapreduceConfigFileDefinitions.HOSTS_EXCLUDE_EVALUATORS, "mapred_hosts_exclude.txt"));
    cfgs.add(new TextConfigFileGenerator(MapreduceConfigFileDefinitions.MAPRED_FAIRSCHEDULER_EVALUATOR, "fair-scheduler.xml"));
    cfgs.add(new TextConfigFileGenerator(MapreduceConfigFileDefinitions.CAPACITY_SCHEDULER_EVALUATOR, "capacity-scheduler.xml"));
    cfgs.add(new TextConfigFileGenerator(MapreduceConfigFileDefinitions.MAPRED_QUEUE_ACLS_EVALUATOR, "mapred-queue-acls.xml"));
    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG);
    cfgs.add(CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG);
    cfgs.add(new PropertiesConfigFileGenerator(MapreduceConfigFileDefinitions.JOBTRACKER_LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.HADOOP_METRICS, "hadoop-metrics.properties"));
    cfgs.add(new TextConfigFileGenerator(MapreduceConfigFileDefinitions.JOBTRACKER_LOG_WHITELIST_EVALUATOR, "event-filter-rules.json"));
    cfgs.add(new KerberosKeytabGenerator("mapred.keytab"));
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);
    // The MR1 SSL server file is generated only for service version 5 and above.
    if (serviceHandler.getServiceVersion() >= 5) {
      cfgs.add(HadoopSSLConfigFileDefinitions.MR1_SSL_SERVER_XML);
    }
    return Sets.union(cfgs, proposed);
  }

  public boolean isConfiguredForJobRecovery(DbRole jt) throws ParamParseException {
    // Throws IllegalArgumentException if the role is not of this handler's role type.
    Preconditions.checkArgument(jt.getRoleType().equals(getRoleName()));
    // The restart-recover flag is parsed from the role's raw config string map using its service's
    // version, then unboxed to a primitive.
    return MapReduceParams.MAPRED_JOBTRACKER_RESTART_RECOVER.extractFromStringMap(
      jt.getConfigsMap(), jt.getService().getServiceVersion()).booleanValue();
  }

  @Override
  public boolean isSingletonForWizards() {
    return true;
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Adds servlet to the inherited stack collection methods; the matching URL evaluator below
    // targets the stacks path on the JobTracker HTTP port.
    return ImmutableSet.<String>builder().
      addAll(super.getSupportedStacksCollectionMethods()).
      add("servlet").
      build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    return getStacksServletURLConfigEvaluator("stacks", MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT);
  }

  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    // On role creation the role's id is stored as JOB_TRACKER_ID for its service and role, marked
    // as an automatic configuration update.
    serviceProvider.getOperationsManager().setConfig(cmfEM,
        MapReduceParams.JOB_TRACKER_ID, role.getId().toString(), role.getService(), role,
        null, null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
  }
}
