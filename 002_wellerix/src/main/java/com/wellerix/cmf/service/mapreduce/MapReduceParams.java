/*
 * Declares the MapReduce service's configuration parameter specs as static final fields. Each spec
 * is built once at class initialization, either through a builder chain or through a
 * CommonParamSpecs or MonitoringParams factory. At the end the specs are gathered into five
 * immutable sets: service-wide, JobTracker, TaskTracker, failover controller and client. Most
 * gateway-scoped CLIENT_ specs have a CLIENT_OVERRIDE_ twin that names the same Hadoop property
 * but is emitted to TaskTrackers with finalConfig(true). The nested TasksConsumption estimates
 * slot memory from the gateway's child heap, and because static initializers run in textual order,
 * any field that reads another non-constant field must stay below it.
 */
package com.wellerix.cmf.service.mapreduce;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ParamSpecNameProxy;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanClientOverrideParamSpec;
import com.wellerix.cmf.service.config.BooleanClientOverrideValues;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.UserParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Static configuration parameter specifications for the MapReduce service:
 * service dependencies, directories, safety valves, client configuration
 * and JobTracker settings.
 */
@SuppressWarnings("PublicStaticCollectionField")
public class MapReduceParams {

  /**
   * Computed by a method call during class initialization, so unlike the plain string literals
   * around it this is not a compile-time constant. MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE reads
   * it as its label, so that spec must stay declared below this line or it would receive null. The
   * other safety-valve factories in this class pass the literal "MapReduce" instead of this value.
   */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("MAPREDUCE");

  /**
   * Holds the same text as the literal displayGroupKey passed to every compression spec further
   * down, such as CLIENT_MAPRED_OUTPUT_COMPRESS and its override. Those builders repeat the
   * literal rather than reading this field, so editing the key here does not move them; change
   * both places together.
   */
  public static final String COMPRESSSION_DISPLAY_GROUP = "config.mapreduce.compression.display_group";
  
  // GROUP: jobs
  static final String JOBS_DISPLAY_GROUP = "config.mapreduce.jobs.display_group";
  /**
   * Holds the same text as the literal display group key of MAPRED_JOBTRACKER_TASKSCHEDULER,
   * TASKTRACKER_INSTRUMENTATION and HADOOP_RPC_SOCKET_FACTORY_CLASS_JOB_SUBMISSION_PROTOCOL. Each
   * of those spells the key out instead of referring to this field.
   */
  static final String CLASSES_DISPLAY_GROUP = "config.mapreduce.classes.display_group";
  
  /**
   * Equals the third entry in the valid values of MAPRED_JOBTRACKER_TASKSCHEDULER. That enum spec
   * lists the scheduler class names as literals, so these constants and that valid-value set have
   * to be edited together to stay in step.
   */
  public static final String CAPACITY_SCHEDULER = "org.apache.hadoop.mapred.CapacityTaskScheduler";
  /**
   * Same class name that TASKTRACKER_INSTRUMENTATION accepts as a valid value and uses as its
   * description argument. TASK_TRACKER_JETTY_HOST and TASK_TRACKER_JETTY_PORT also pass it as a
   * description argument, each spelled out as literals.
   */
  public static final String CMON_INST_CLASS = "org.apache.hadoop.mapred.TaskTrackerCmonInst";
  /**
   * Equals the default value of TASKTRACKER_INSTRUMENTATION, the other of that enum's two valid
   * values.
   */
  public static final String DEFAULT_TT_INST_CLASS = "org.apache.hadoop.mapred.TaskTrackerMetricsInst";
  /**
   * Equals the default of MAPRED_JOBTRACKER_TASKSCHEDULER. A JobTracker whose scheduler setting is
   * untouched is therefore configured with this class.
   */
  public static final String FAIR_SCHEDULER = "org.apache.hadoop.mapred.FairScheduler";
  /**
   * The remaining valid value of MAPRED_JOBTRACKER_TASKSCHEDULER besides the fair and capacity
   * scheduler classes.
   */
  public static final String TASK_SCHEDULER = "org.apache.hadoop.mapred.JobQueueTaskScheduler";
  
  private static final String DEFAULT_FAIR_SCHEDULER_ALLOCATION =
          "<?xml version=\"1.0\"?>\n" +
          "<allocations>\n" +
          "</allocations>";

  private static final String DEFAULT_CAPACITY_SCHEDULER_CONFIGURATION =
"<?xml version=\"1.0\"?>\n" +
"\n" +
"<!-- This is the configuration file for the resource manager in Hadoop. -->\n" +
"<!-- You can configure various scheduling parameters related to queues. -->\n" +
"<!-- The properties for a queue follow a naming convention,such as, -->\n" +
"<!-- mapred.capacity-scheduler.queue.<queue-name>.property-name. -->\n" +
"\n" +
"<configuration>\n" +
"\n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.queue.default.capacity</name>\n" +
"    <value>100</value>\n" +
"    <description>Percentage of the number of slots in the cluster that are\n" +
"      to be available for jobs in this queue.\n" +
"    </description>    \n" +
"  </property>\n" +
"  \n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.queue.default.maximum-capacity</name>\n" +
"    <value>-1</value>\n" +
"    <description>\n" +
"        maximum-capacity defines a limit beyond which a queue cannot use the capacity of the cluster.\n" +
"        This provides a means to limit how much excess capacity a queue can use. By default, there is no limit.\n" +
"        The maximum-capacity of a queue can only be greater than or equal to its minimum capacity.\n" +
"        Default value of -1 implies a queue can use complete capacity of the cluster.\n" +
"\n" +
"        This property could be to curtail certain jobs which are long running in nature from occupying more than a \n" +
"        certain percentage of the cluster, which in the absence of pre-emption, could lead to capacity guarantees of \n" +
"        other queues being affected.\n" +
"        \n" +
"        One important thing to note is that maximum-capacity is a percentage , so based on the cluster's capacity\n" +
"        the max capacity would change. So if large no of nodes or racks get added to the cluster , max Capacity in \n" +
"        absolute terms would increase accordingly.\n" +
"    </description>    \n" +
"  </property>\n" +
"  \n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.queue.default.supports-priority</name>\n" +
"    <value>false</value>\n" +
"    <description>If true, priorities of jobs will be taken into \n" +
"      account in scheduling decisions.\n" +
"    </description>\n" +
"  </property>\n" +
"\n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.queue.default.minimum-user-limit-percent</name>\n" +
"    <value>100</value>\n" +
"    <description> Each queue enforces a limit on the percentage of resources \n" +
"    allocated to a user at any given time, if there is competition for them. \n" +
"    This user limit can vary between a minimum and maximum value. The former\n" +
"    depends on the number of users who have submitted jobs, and the latter is\n" +
"    set to this property value. For example, suppose the value of this \n" +
"    property is 25. If two users have submitted jobs to a queue, no single \n" +
"    user can use more than 50% of the queue resources. If a third user submits\n" +
"    a job, no single user can use more than 33% of the queue resources. With 4 \n" +
"    or more users, no user can use more than 25% of the queue's resources. A \n" +
"    value of 100 implies no user limits are imposed. \n" +
"    </description>\n" +
"  </property>\n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.queue.default.maximum-initialized-jobs-per-user</name>\n" +
"    <value>2</value>\n" +
"    <description>The maximum number of jobs to be pre-initialized for a user\n" +
"    of the job queue.\n" +
"    </description>\n" +
"  </property>\n" +
"\n" +
"  <!-- The default configuration settings for the capacity task scheduler -->\n" +
"  <!-- The default values would be applied to all the queues which don't have -->\n" +
"  <!-- the appropriate property for the particular queue -->\n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.default-supports-priority</name>\n" +
"    <value>false</value>\n" +
"    <description>If true, priorities of jobs will be taken into \n" +
"      account in scheduling decisions by default in a job queue.\n" +
"    </description>\n" +
"  </property>\n" +
"  \n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.default-minimum-user-limit-percent</name>\n" +
"    <value>100</value>\n" +
"    <description>The percentage of the resources limited to a particular user\n" +
"      for the job queue at any given point of time by default.\n" +
"    </description>\n" +
"  </property>\n" +
"\n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.default-maximum-initialized-jobs-per-user</name>\n" +
"    <value>2</value>\n" +
"    <description>The maximum number of jobs to be pre-initialized for a user\n" +
"    of the job queue.\n" +
"    </description>\n" +
"  </property>\n" +
"\n" +
"\n" +
"  <!-- Capacity scheduler Job Initialization configuration parameters -->\n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.init-poll-interval</name>\n" +
"    <value>5000</value>\n" +
"    <description>The amount of time in miliseconds which is used to poll \n" +
"    the job queues for jobs to initialize.\n" +
"    </description>\n" +
"  </property>\n" +
"  <property>\n" +
"    <name>mapred.capacity-scheduler.init-worker-threads</name>\n" +
"    <value>5</value>\n" +
"    <description>Number of worker threads which would be used by\n" +
"    Initialization poller to initialize jobs in a set of queue.\n" +
"    If number mentioned in property is equal to number of job queues\n" +
"    then a single thread would initialize jobs in a queue. If lesser\n" +
"    then a thread would get a set of queues assigned. If the number\n" +
"    is greater then number of threads would be equal to number of \n" +
"    job queues.\n" +
"    </description>\n" +
"  </property>\n" +
"\n" +
"</configuration>\n";
  private static final String CDH_LOG_DIR = "/var/log/hadoop-0.20-mapreduce";
  /**
   * Passed to CommonParamSpecs.processUserHomeDir for MAPREDUCE_PROCESS_USER_HOME_DIR. As a static
   * final String initialized from a literal it is a constant variable, so its position in the
   * declaration order does not matter.
   */
  private static final String CDH_USER_HOME_DIR = "/var/lib/hadoop-mapreduce";
  
  public static final String MR_SERVICE_ENV_SAFETY_VALVE_TEMPLATE_NAME =
      "mapreduce_service_env_safety_valve";

  // config properties
  public static final RangeMap<Release, String> MR_JT_PROPERTY_NAMES = ImmutableRangeMap.of(
          Constants.SERVICE_ALL_VERSIONS_RANGE, "mapred.job.tracker");
  /**
   * Same property name that HA_JOB_TRACKER_PORT passes as a literal to supportedVersions. That
   * spec does not read this field.
   */
  public static final String MR_HA_JT_PROPERTY_NAMES = "mapred.ha.job.tracker";
  /**
   * Same property name that MAPRED_JOB_TRACKER_HTTP_PORT lists in supportedVersions, where it is
   * repeated as a literal instead of taken from this field.
   */
  public static final String JT_HTTP_ADDR_PROPERTY_NAMES = "mapred.job.tracker.http.address";
  /**
   * Same property name that TASK_TRACKER_HTTP_PORT supports, also written there as a literal.
   */
  public static final String TT_HTTP_ADDR_PROPERTY_NAMES = "mapred.task.tracker.http.address";

  // Constants that should be re-used when writing to mapred-site.xml
  public static final String MAPRED_SITE_XML = "mapred-site.xml";

  // "special" param specs
  /**
   * HDFS service dependency spec.
   */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR =
          ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .templateName("hdfs_service")
          .displayNameArguments("HDFS")
          .descriptionArguments("HDFS",
          "MapReduce")
          .addServiceConnectorType(DfsConnector.TYPE)
          .required(true)
          .build();
  
  /**
   * Optional ZooKeeper service dependency spec.
   */
  public static final ServiceTypeParamSpec ZOOKEEPER =
          ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .templateName("zookeeper_service")
          .displayNameArguments("ZooKeeper")
          .descriptionArguments("ZooKeeper",
          "MapReduce")
          .addServiceType("ZOOKEEPER")
          .required(false)
          .build();
  
  // GROUP: Ports
  public static final StringListParamSpec MAPRED_HOSTS_DECOMMISSION =
          StringListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_hosts_decommission")
          .templateName("mapred_hosts_decommission")
          .defaultValue(Lists.<String>newArrayList())
          .maxLen(1024 * 8)
          .separator("\n")
          .changesIncreaseConfigGeneration(false)
          .displayGroupKey("config.common.ports.display_group")
          .hidden(true)
          .build();

  // GROUP: Paths
  /* HDFS directories used by MapReduce. */
  public static final PathParamSpec MAPRED_SYSTEM_DIR =
          PathParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.service.mapred_system_dir")
          .templateName("mapred_system_dir")
          .roleTypesToEmitFor(
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("mapred.system.dir")
          .defaultValue("/tmp/mapred/system")
          .fileSystemType(PathParamSpec.FileSystemType.HDFS)
          .displayGroupKey("config.common.paths.display_group")
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .build();

  /**
   * HDFS path for mapreduce.jobtracker.staging.root.dir with default "/user", typed
   * SERVICE_SPECIFIC and emitted only to the JobTracker. It sits among the service-level path
   * specs here, but it is collected into JOBTRACKER_PARAMS rather than SERVICE_PARAMS.
   */
  public static final PathParamSpec MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR =
          PathParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapreduce_jobtracker_staging_root_dir")
          .templateName("mapreduce_jobtracker_staging_root_dir")
          .roleTypesToEmitFor(
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapreduce.jobtracker.staging.root.dir")
          .defaultValue("/user")
          .displayGroupKey("config.common.paths.display_group")
          .fileSystemType(PathParamSpec.FileSystemType.HDFS)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .build();

  // GROUP: Performance    
  /* MapReduce task expects this number of bytes for its I/O buffers. */
  public static final ParamSpec<Long> IO_FILE_BUFFER_SIZE =
          NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.service.io_file_buffer_size")
          .templateName("io_file_buffer_size")
          .supportedVersions("io.file.buffer.size")
          .roleTypesToEmitFor(
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          MapReduceServiceHandler.RoleNames.TASKTRACKER,
          MapReduceServiceHandler.RoleNames.GATEWAY))
          .defaultValue(65536L)
          .min(65536L)
          .max(256L * 1024L)
          .units(ParamUnits.BYTES)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Kerberos principal spec from the shared factory with "mapred" as its argument. It is listed in
   * SERVICE_PARAMS together with the three process identity specs that follow.
   */
  public static final StringParamSpec MAPREDUCE_KERBEROS_PRINC = CommonParamSpecs.serviceKerberosPrincipal("mapred");
  /**
   * Process user name spec built with "mapred". The same name appears in the default of
   * TASKTRACKER_TASKCONTROLLER_GROUP and in the default banned list of TASKTRACKER_BANNED_USERS,
   * as separate literals.
   */
  public static final StringParamSpec MAPREDUCE_PROCESS_USER_NAME = CommonParamSpecs.processUserName("mapred");
  /**
   * Process group spec built with "hadoop"; service-wide through SERVICE_PARAMS.
   */
  public static final StringParamSpec MAPREDUCE_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("hadoop");
  /**
   * Home directory spec seeded from CDH_USER_HOME_DIR, so its argument is
   * "/var/lib/hadoop-mapreduce".
   */
  public static final PathParamSpec MAPREDUCE_PROCESS_USER_HOME_DIR = CommonParamSpecs.processUserHomeDir(CDH_USER_HOME_DIR);

  // GROUP: Security
  public static final PasswordParamSpec FC_AUTHORIZATION_SECRET_KEY =
          PasswordParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.service.fc_authorization_secret_key")
          .displayGroupKey("config.common.security.display_group")
          .templateName("fc_authorization_secret_key")
          .roleTypesToEmitFor(
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER))
          .hidden(true)
          .build();

  // Config Generation  
  public static final ParamSpec<String> MAPREDUCE_SERVICE_CONFIG_SAFETY_VALVE =
          CommonParamSpecs.serviceSafetyValve(
          "MapReduce",
          "mapreduce_service_config_safety_valve", MAPRED_SITE_XML,
          ParamSpecUtils.collectRoleTypes(
          ImmutableSet.of(
          MapReduceServiceHandler.RoleNames.GATEWAY),
          MapReduceServiceHandler.RoleNames.values()));

  /**
   * Replication safety valve whose text goes into mapred-site.xml, labelled "HDFS". For role types
   * it passes the gateway set combined with every RoleNames value through
   * ParamSpecUtils.collectRoleTypes, the same role argument as the service-wide mapred-site.xml
   * safety valve just above.
   */
  public static final ParamSpec<String> MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.replicationSafetyValve(
      "HDFS",
      "mapreduce_service_replication_config_safety_valve", MAPRED_SITE_XML,
      ParamSpecUtils.collectRoleTypes(
      ImmutableSet.of(
      MapReduceServiceHandler.RoleNames.GATEWAY),
      MapReduceServiceHandler.RoleNames.values()));

  /**
   * Safety valve for core-site.xml. Unlike the other service safety valves here, it passes null
   * where they pass a collected role-type set.
   */
  public static final ParamSpec<String> MAPREDUCE_SERVICE_CORE_SITE_SAFETY_VALVE =
          CommonParamSpecs.serviceSafetyValve("MapReduce",
          "mapreduce_core_site_safety_valve", "core-site.xml", null);
  /**
   * Safety valve for hadoop-policy.xml. It hands collectRoleTypes an empty extra set with all
   * RoleNames values, whereas the mapred-site.xml valve adds the gateway set as well.
   */
  public static final ParamSpec<String> MAPREDUCE_HADOOP_POLICY_SAFETY_VALVE =
          CommonParamSpecs.serviceSafetyValve("MapReduce",
          "mapreduce_hadoop_policy_config_safety_valve", "hadoop-policy.xml",
          ParamSpecUtils.collectRoleTypes(ImmutableSet.<MapReduceServiceHandler.RoleNames>of(),
          MapReduceServiceHandler.RoleNames.values()));

  // GROUP: Advanced
  // Client config specific params
  public static final NumericParamSpec MAPREDUCE_CLIENT_CONFIG_PRIORITY =
          CommonParamSpecs.clientConfigPriority(91L);

  /**
   * Root directory "/etc/hadoop" for deployed client configuration. It goes into CLIENT_PARAMS
   * together with the client config priority spec above, which is built with 91.
   */
  public static final PathParamSpec MAPREDUCE_CLIENT_CONFIG_ROOT =
          CommonParamSpecs.clientConfigRoot("/etc/hadoop");

  /**
   * Environment safety valve aimed at hadoop-env.sh on gateway roles. Its label is
   * HUMANIZED_SERVICE_NAME, which is why that field is declared at the top of the class.
   */
  public static final EnvironmentParamSpec MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE =
          CommonParamSpecs.clientEnvSafetyValve(HUMANIZED_SERVICE_NAME,
          "hadoop-env.sh",
          "mapreduce_client_env_safety_valve",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));

  /**
   * Client JVM heap default of 256L * 1024L * 1024L = 268,435,456 bytes (256 MiB), scoped to
   * gateway roles only. The failover controller heap default below works out to the same byte
   * count.
   */
  public static final NumericParamSpec MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE =
          CommonParamSpecs.clientJavaHeapSizeParamSpec("mapreduce_client_java_heapsize",
          256L * 1024L * 1024L,
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));

  /**
   * Extra client JVM options defaulting to "-Djava.net.preferIPv4Stack=true". This is the same
   * string CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE uses as its default for task JVMs, held as two
   * separate literals.
   */
  public static final StringParamSpec MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS =
          CommonParamSpecs.clientJavaAdditionalOptions("mapreduce_client_java_opts",
          "-Djava.net.preferIPv4Stack=true",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));
  
  /**
   * Client-side mapred-site.xml safety valve emitted only to gateways.
   * MAPREDUCE_SERVICE_CONFIG_SAFETY_VALVE targets the same file name but covers the server role
   * types as well.
   */
  public static final ParamSpec<String> MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE =
          CommonParamSpecs.clientSafetyValve("MapReduce",
          "mapreduce_client_config_safety_valve", MAPRED_SITE_XML,
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));

  // JobTracker
  public static final NumericParamSpec JOBTRACKER_JAVA_HEAPSIZE =
          CommonParamSpecs.javaHeapSizeParamSpec("Jobtracker",
          "jobtracker_java_heapsize", 1024L * 1024L * 1024L);

  /**
   * Default options vary by release through a Guava range map. Releases in [CDH4_0_0, CDH6_3_0)
   * get the four CMS collector flags, releases in SERVICE_VERSIONS_SINCE_CDH6_3_0 get the
   * {{JAVA_GC_ARGS}} template token, and the map holds no entry for releases before CDH4_0_0.
   * Range.closedOpen keeps CDH6_3_0 itself out of the first range; if the two ranges overlapped,
   * ImmutableRangeMap's builder would throw and class initialization would fail.
   */
  public static final StringParamSpec JOBTRACKER_JAVA_OPTS =
          CommonParamSpecs.javaAdditionalOptions("JobTracker", "jobtracker_java_opts",
                  ImmutableRangeMap.<Release, String>builder()
                  .put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0),
                          "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}")
                  .build());

  /**
   * The result of logDirBuilder(...).defaultValue(...) is cast to PathParamSpec.Builder so that
   * mode(509) can be chained after it. If that call ever returned a different builder type, the
   * cast would throw ClassCastException while this class initializes. The default
   * "/var/log/hadoop-0.20-mapreduce" is reused by TASK_TRACKER_LOG_DIR and
   * FAILOVER_CONTROLLER_LOG_DIR with the same cast pattern.
   */
  public static final PathParamSpec JOBTRACKER_LOG_DIR =
      ((PathParamSpec.Builder) CommonParamSpecs.logDirBuilder("JobTracker", "jobtracker_log_dir")
          .defaultValue("/var/log/hadoop-0.20-mapreduce")).mode(509)
          .build();

  /**
   * mapred.local.dir for the JobTracker only: required, with minLen 1 and maxLen 128, typed
   * LOCAL_DATA_DIR with isMonitoredDirectory(false), and offered by the add-service and express
   * wizards. TASKTRACKER_MAPRED_LOCAL_DIR_LIST maps the same property for TaskTrackers, so each
   * role type keeps its own list and editing one leaves the other alone.
   */
  public static final PathListParamSpec JOBTRACKER_MAPRED_LOCAL_DIR_LIST =
          PathListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.jobtracker_mapred_local_dir_list")
          .templateName("jobtracker_mapred_local_dir_list")
          .roleTypesToEmitFor(
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapred.local.dir")
          .required(true)
          .minLen(1)
          .maxLen(128)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .isMonitoredDirectory(false)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  // Startup params
  public static final BooleanParamSpec JOB_TRACKER_BIND_WILDCARD =
      CommonParamSpecs.enableWildcard(MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), "job_tracker_bind_wildcard");

  // other
  public static final StringParamSpec JOB_TRACKER_ID =
          StringParamSpec.builder()
          .templateName("job_tracker_id")
          .i18nKeyPrefix("config.mapreduce.job_tracker_id")
          .required(true)
          .hidden(true)
          .build();

  /**
   * Logical JobTracker name, default "logicaljt", constrained by the pattern [a-zA-Z0-9-]+.
   * Letters, digits and hyphens are inside the class, so "logicaljt" and "jt-1" fit, while "jt_1"
   * and "jt.1" contain characters outside it. The name is emitted to the JobTracker, TaskTracker,
   * failover controller and gateway roles and to the Hue server, so a rename reaches every one of
   * them.
   */
  public static final StringParamSpec JOB_TRACKER_NAME =
          StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.job_tracker_name")
          .templateName("job_tracker_name")
          .autoConfigWizard(AutoConfigWizard.SERVICE_SPECIFIC)
          .defaultValue("logicaljt")
          .conformRegex("[a-zA-Z0-9-]+")
          .roleTypesToEmitFor(
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          MapReduceServiceHandler.RoleNames.TASKTRACKER,
          MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER,
          MapReduceServiceHandler.RoleNames.GATEWAY,
          HueServiceHandler.RoleNames.HUE_SERVER))
          .build();
  /**
   * JobTracker RPC port, default 8021. supportedVersions takes MR_JT_PROPERTY_NAMES, a one-entry
   * range map from SERVICE_ALL_VERSIONS_RANGE to "mapred.job.tracker", so the property name is
   * resolved by release. That map is a non-constant static field and must stay initialized above
   * this line. The spec is also flagged clientConfig(true).
   */
  public static final PortNumberParamSpec JOB_TRACKER_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .i18nKeyPrefix(
          "config.mapreduce.jobtracker.job_tracker_port")
      .templateName("job_tracker_port")
      .supportedVersions(MR_JT_PROPERTY_NAMES)
      .defaultValue(8021L)
      .clientConfig(true)
      .displayGroupKey("config.common.ports.display_group")
      .build();

  /**
   * Separate port for mapred.ha.job.tracker, default 8023, next to the 8021 RPC port and the 8018
   * failover controller port. No roleTypesToEmitFor is set on it, and it belongs to
   * JOBTRACKER_PARAMS.
   */
  public static final PortNumberParamSpec HA_JOB_TRACKER_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .i18nKeyPrefix(
          "config.mapreduce.jobtracker.ha_job_tracker_port")
      .templateName("ha_job_tracker_port")
      .supportedVersions("mapred.ha.job.tracker")
      .defaultValue(8023L)
      .displayGroupKey("config.common.ports.display_group")
      .build();

  // JobTracker address and port
  public static final ParamSpec<String> MAPRED_JOB_TRACKER_HTTP_HOST =
      StringParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_job_tracker_http_host")
          .templateName("mapred_job_tracker_http_host")
          .defaultValue("0.0.0.0")
          .displayGroupKey(
              "config.common.ports.display_group").build();

  /**
   * JobTracker web UI port, default 50030, emitted to JobTracker and gateway roles. It is the only
   * port spec in this class built with allowZero(true); every other PortNumberParamSpec here omits
   * that call.
   */
  public static final PortNumberParamSpec MAPRED_JOB_TRACKER_HTTP_PORT =
      PortNumberParamSpec
          .builderForInboundPort()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_job_tracker_http_port")
          .templateName("mapred_job_tracker_http_port")
          .roleTypesToEmitFor(
              ImmutableSet
                  .of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
                      MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.job.tracker.http.address")
          .defaultValue(50030L)
          .allowZero(true)
          .displayGroupKey("config.common.ports.display_group")
          .build();

  /**
   * Local job history directory, default "/var/log/hadoop-0.20-mapreduce/history", a history
   * subdirectory under the default JobTracker log directory. It is typed LOCAL_DATA_DIR, is
   * excluded from directory monitoring, and sets no role types to emit for.
   */
  public static final PathParamSpec HADOOP_JOB_HISTORY_DIR =
      PathParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.hadoop_job_history_dir")
          .templateName("hadoop_job_history_dir")
          .defaultValue("/var/log/hadoop-0.20-mapreduce/history")
          .displayGroupKey(
              "config.common.paths.display_group")
          .supportedVersions("hadoop.job.history.location")
          .isMonitoredDirectory(false)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR).build();
  // Location of the history files of completed jobs
  public static final PathParamSpec MAPRED_JOB_TRACKER_HISTORY_COMPLETED_DIR =
      PathParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_job_tracker_history_completed_dir")
          .templateName("mapred_job_tracker_history_completed_dir")
          .displayGroupKey("config.common.paths.display_group")
          .supportedVersions("mapred.job.tracker.history.completed.location")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .isMonitoredDirectory(false)
          .build();

  // The number of milliseconds before a job in the history will be cleaned up.
  public static final NumericParamSpec MAPRED_JOBHISTORY_MAXAGE_MS =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("mapreduce.jobhistory.max-age-ms")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .defaultValue(TimeUnit.DAYS.toMillis(7))
          .min(0)
          .max(TimeUnit.DAYS.toMillis(3650))
          .units(ParamUnits.MILLISECONDS)
          .build();

  // The interval at which the job history cleaner runs (in milliseconds).
  public static final NumericParamSpec MAPRED_JOBHISTORY_CLEANER_INTERVAL =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames("mapreduce.jobhistory.cleaner.interval")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .defaultValue(TimeUnit.DAYS.toMillis(1))
          .min(0)
          .max(TimeUnit.DAYS.toMillis(3650))
          .units(ParamUnits.MILLISECONDS)
          .build();

  // Maximum number of tasks per job; zero is not allowed.
  public static final ParamSpec<Long> MAPRED_JOBTRACKER_MAXTASKS_PER_JOB =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_jobtracker_maxtasks_per_job")
          .templateName("mapred_jobtracker_maxtasks_per_job")
          .roleTypesToEmitFor(
              ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapred.jobtracker.maxtasks.per.job")
          .min(-1L).max(10000000L).invalid(Collections.singleton(0L))
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Boolean for mapred.jobtracker.restart.recover, off by default and JobTracker only. Its display
   * group is the jobs group, given as a literal key.
   */
  public static final ParamSpec<Boolean> MAPRED_JOBTRACKER_RESTART_RECOVER =
      BooleanParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_jobtracker_restart_recover")
          .templateName("mapred_jobtracker_restart_recover")
          .roleTypesToEmitFor(
              ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapred.jobtracker.restart.recover")
          .defaultValue(false)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();
  // Task scheduler class.
  public static final ParamSpec<String> MAPRED_JOBTRACKER_TASKSCHEDULER =
      StringEnumParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_jobtracker_taskScheduler")
          .templateName("mapred_jobtracker_taskScheduler")
          .roleTypesToEmitFor(
              ImmutableSet
                  .of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapred.jobtracker.taskScheduler")
          .defaultValue("org.apache.hadoop.mapred.FairScheduler")
          .validValues(
              ImmutableSet.of(
                  "org.apache.hadoop.mapred.FairScheduler",
                  "org.apache.hadoop.mapred.JobQueueTaskScheduler",
                  "org.apache.hadoop.mapred.CapacityTaskScheduler"))
          .displayGroupKey(
              "config.mapreduce.classes.display_group").build();
  // Private jobtracker actions in the web interface
  public static final ParamSpec<Boolean> WEBINTERFACE_PRIVATE_ACTIONS =
      BooleanParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.webinterface_private_actions")
          .templateName("webinterface_private_actions")
          .supportedVersions("webinterface.private.actions")
          .roleTypesToEmitFor(
              ImmutableSet
                  .of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .defaultValue(false)
          .displayGroupKey(
              "config.common.security.display_group").build();

  // Map-Reduce ACLs to enable job-level authorization.
  public static final BooleanParamSpec MAPRED_ACLS_ENABLED =
      BooleanParamSpec
          .builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_acls_enabled")
          .templateName("mapred_acls_enabled")
          .roleTypesToEmitFor(
              ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapred.acls.enabled")
          .defaultValue(false)
          .displayGroupKey("config.common.security.display_group")
          .build();
  /**
   * Default queue list holds one name, "default", with maxLen 64. That same queue name is
   * hard-coded in the default texts of MAPRED_QUEUE_ACLS (mapred.queue.default.*) and
   * MAPRED_CAPACITY_SCHEDULER_CONFIG (mapred.capacity-scheduler.queue.default.*). Adding or
   * renaming queues here therefore leaves those two defaults describing only the "default" queue
   * until they are edited as well.
   */
  public static final StringListParamSpec MAPRED_QUEUE_NAMES_LIST =
      StringListParamSpec
          .builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_queue_names_list")
          .templateName("mapred_queue_names_list")
          .roleTypesToEmitFor(
              ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapred.queue.names")
          .defaultValue(Lists.newArrayList("default"))
          .maxLen(64)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();
  /**
   * Default body for MAPRED_QUEUE_ACLS: an XML configuration with two properties for the "default"
   * queue. acl-submit-job is set to "*", and acl-administer-jobs is set to a single space
   * character rather than being left out.
   */
  private static final String DEFAULT_MANUAL_MAPRED_QUEUE_ACLS =
      "<?xml version=\"1.0\"?>\n" +
          "<?xml-stylesheet type=\"text/xsl\" href=\"configuration.xsl\"?>\n" +
          "<configuration>\n" +
          "  <property>\n" +
          "    <name>mapred.queue.default.acl-submit-job</name>\n" +
          "    <value>*</value>\n" +
          "  </property>\n" +
          "  <property>\n" +
          "    <name>mapred.queue.default.acl-administer-jobs</name>\n" +
          "    <value> </value>\n" +
          "  </property>\n" +
          "</configuration>";
  /**
   * Free-text paragraph spec whose default is the XML above, with a description key ending in
   * ".description.free". It is flagged refreshableConfig(), sets no roleTypesToEmitFor, and is
   * listed in JOBTRACKER_PARAMS next to MAPRED_ACLS_ENABLED.
   */
  public static final ParagraphParamSpec MAPRED_QUEUE_ACLS =
      ParagraphParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_queue_acls")
          .templateName("mapred_queue_acls")
          .descriptionKey("config.mapreduce.jobtracker.mapred_queue_acls.description.free")
          .defaultValue(DEFAULT_MANUAL_MAPRED_QUEUE_ACLS)
          .displayGroupKey("config.common.security.display_group")
          .refreshableConfig()
          .build();
  /**
   * XML allocation spec whose default is an empty allocations element, the only content of the
   * text. It is marked safetyValve(true) and changesIncreaseConfigGeneration(false), sets no role
   * types, and is placed in JOBTRACKER_PARAMS next to the fair scheduler settings.
   */
  public static final XmlParagraphParamSpec MAPRED_FAIRSCHEDULER_ALLOCATION =
      XmlParagraphParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_fairscheduler_allocation")
          .templateName("mapred_fairscheduler_allocation")
          .defaultValue(
              "<?xml version=\"1.0\"?>\n<allocations>\n</allocations>")
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .changesIncreaseConfigGeneration(false)
          .safetyValve(true)
          .build();
  /**
   * JobTracker-only XML safety valve. Its default text sets up the "default" queue (capacity 100,
   * maximum-capacity -1, minimum-user-limit-percent 100, two pre-initialized jobs per user),
   * scheduler-wide defaults, an init-poll-interval of 5000 and 5 init worker threads. Like
   * MAPRED_QUEUE_ACLS it is refreshableConfig(). The text is one Java string built by
   * concatenation, so each line needs its own "\n" to keep the XML line structure.
   */
  public static final XmlParagraphParamSpec MAPRED_CAPACITY_SCHEDULER_CONFIG =
      XmlParagraphParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_capacity_scheduler_configuration")
          .templateName("mapred_capacity_scheduler_configuration")
          .roleTypesToEmitFor(
              ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .defaultValue(
              "<?xml version=\"1.0\"?>\n" +
                  "\n" +
                  "<!-- This is the configuration file for the resource manager in Hadoop. -->\n" +
                  "<!-- You can configure various scheduling parameters related to queues. -->\n" +
                  "<!-- The properties for a queue follow a naming convention,such as, -->\n" +
                  "<!-- mapred.capacity-scheduler.queue.<queue-name>.property-name. -->\n" +
                  "\n" +
                  "<configuration>\n" +
                  "\n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.queue.default.capacity</name>\n" +
                  "    <value>100</value>\n" +
                  "    <description>Percentage of the number of slots in the cluster that are\n" +
                  "      to be available for jobs in this queue.\n" +
                  "    </description>    \n" +
                  "  </property>\n" +
                  "  \n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.queue.default.maximum-capacity</name>\n" +
                  "    <value>-1</value>\n" +
                  "    <description>\n" +
                  "        maximum-capacity defines a limit beyond which a queue cannot use the capacity of the cluster.\n" +
                  "        This provides a means to limit how much excess capacity a queue can use. By default, there is no limit.\n" +
                  "        The maximum-capacity of a queue can only be greater than or equal to its minimum capacity.\n" +
                  "        Default value of -1 implies a queue can use complete capacity of the cluster.\n" +
                  "\n" +
                  "        This property could be to curtail certain jobs which are long running in nature from occupying more than a \n" +
                  "        certain percentage of the cluster, which in the absence of pre-emption, could lead to capacity guarantees of \n" +
                  "        other queues being affected.\n" +
                  "        \n" +
                  "        One important thing to note is that maximum-capacity is a percentage , so based on the cluster's capacity\n" +
                  "        the max capacity would change. So if large no of nodes or racks get added to the cluster , max Capacity in \n" +
                  "        absolute terms would increase accordingly.\n" +
                  "    </description>    \n" +
                  "  </property>\n" +
                  "  \n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.queue.default.supports-priority</name>\n" +
                  "    <value>false</value>\n" +
                  "    <description>If true, priorities of jobs will be taken into \n" +
                  "      account in scheduling decisions.\n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "\n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.queue.default.minimum-user-limit-percent</name>\n" +
                  "    <value>100</value>\n" +
                  "    <description> Each queue enforces a limit on the percentage of resources \n" +
                  "    allocated to a user at any given time, if there is competition for them. \n" +
                  "    This user limit can vary between a minimum and maximum value. The former\n" +
                  "    depends on the number of users who have submitted jobs, and the latter is\n" +
                  "    set to this property value. For example, suppose the value of this \n" +
                  "    property is 25. If two users have submitted jobs to a queue, no single \n" +
                  "    user can use more than 50% of the queue resources. If a third user submits\n" +
                  "    a job, no single user can use more than 33% of the queue resources. With 4 \n" +
                  "    or more users, no user can use more than 25% of the queue's resources. A \n" +
                  "    value of 100 implies no user limits are imposed. \n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.queue.default.maximum-initialized-jobs-per-user</name>\n" +
                  "    <value>2</value>\n" +
                  "    <description>The maximum number of jobs to be pre-initialized for a user\n" +
                  "    of the job queue.\n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "\n" +
                  "  <!-- The default configuration settings for the capacity task scheduler -->\n" +
                  "  <!-- The default values would be applied to all the queues which don't have -->\n" +
                  "  <!-- the appropriate property for the particular queue -->\n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.default-supports-priority</name>\n" +
                  "    <value>false</value>\n" +
                  "    <description>If true, priorities of jobs will be taken into \n" +
                  "      account in scheduling decisions by default in a job queue.\n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "  \n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.default-minimum-user-limit-percent</name>\n" +
                  "    <value>100</value>\n" +
                  "    <description>The percentage of the resources limited to a particular user\n" +
                  "      for the job queue at any given point of time by default.\n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "\n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.default-maximum-initialized-jobs-per-user</name>\n" +
                  "    <value>2</value>\n" +
                  "    <description>The maximum number of jobs to be pre-initialized for a user\n" +
                  "    of the job queue.\n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "\n" +
                  "\n" +
                  "  <!-- Capacity scheduler Job Initialization configuration parameters -->\n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.init-poll-interval</name>\n" +
                  "    <value>5000</value>\n" +
                  "    <description>The amount of time in miliseconds which is used to poll \n" +
                  "    the job queues for jobs to initialize.\n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "  <property>\n" +
                  "    <name>mapred.capacity-scheduler.init-worker-threads</name>\n" +
                  "    <value>5</value>\n" +
                  "    <description>Number of worker threads which would be used by\n" +
                  "    Initialization poller to initialize jobs in a set of queue.\n" +
                  "    If number mentioned in property is equal to number of job queues\n" +
                  "    then a single thread would initialize jobs in a queue. If lesser\n" +
                  "    then a thread would get a set of queues assigned. If the number\n" +
                  "    is greater then number of threads would be equal to number of \n" +
                  "    job queues.\n" +
                  "    </description>\n" +
                  "  </property>\n" +
                  "\n" +
                  "</configuration>\n")
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .refreshableConfig()
          .safetyValve(true)
          .build();
  // Fair scheduler properties.
  public static final StringParamSpec MAPRED_FAIRSCHEDULER_POOLNAMEPROPERTY =
      StringParamSpec
          .builder()
          .i18nKeyPrefix(
              "config.mapreduce.jobtracker.mapred_fairscheduler_poolnameproperty")
          .templateName("mapred_fairscheduler_poolnameproperty")
          .roleTypesToEmitFor(
              ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
          .supportedVersions("mapred.fairscheduler.poolnameproperty")
          .defaultValue("user.name")
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();


    /** Property for Hadoop fair scheduler weight adjuster */
    public static final ParamSpec<String> MAPRED_FAIRSCHEDULER_WEIGHTADJUSTER = StringEnumParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_weight_adjuster")
            .templateName("mapred_fairscheduler_weight_adjuster")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.weight.adjuster")
            .defaultValue("")
            .validValues(ImmutableSet.of(
                    "",
                    "org.apache.hadoop.mapred.NewJobWeightBooster"))
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Property for Hadoop fair scheduler assign multiple */
    public static final BooleanParamSpec MAPRED_FAIRSCHEDULER_ASSIGNMULTIPLE = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_assignmultiple")
            .templateName("mapred_fairscheduler_assignmultiple")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.assignmultiple")
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .defaultValue(true)
            .build();

    /** Property for Hadoop fair scheduler allow undeclared pools */
    public static final BooleanParamSpec MAPRED_FAIRSCHEDULER_ALLOW_UNDECLARED_POOLS = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_allow_undeclared_pools")
            .templateName("mapred_fairscheduler_allow_undeclared_pools")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.allow.undeclared.pools")
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .defaultValue(true)
            .build();

    /** Property for Hadoop fair scheduler preemption */
    public static final BooleanParamSpec MAPRED_FAIRSCHEDULER_PREEMPTION = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_fairscheduler_preemption")
            .templateName("mapred_fairscheduler_preemption")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.fairscheduler.preemption")
            .defaultValue(false)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Property for mapred.job.tracker.handler.count. */
    public static final NumericParamSpec MAPRED_JOB_TRACKER_HANDLER_COUNT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_handler_count")
            .templateName("mapred_job_tracker_handler_count")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.handler.count")
            .defaultValue(10L)
            .min(10L)
            .max(200L)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Property for the list of JobTracker plugins. */
    public static final ParamSpec<List<String>>  MAPRED_JOBTRACKER_PLUGINS_LIST = StringListParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_jobtracker_plugins_list")
            .templateName("mapred_jobtracker_plugins_list")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.jobtracker.plugins")
            .descriptionKey("config.mapreduce.jobtracker.mapred_jobtracker_plugins_list.description.free")
            .defaultValue(Collections.<String>emptyList())
            .maxLen(64)
            .displayGroupKey("config.common.plugins.display_group")
            .build();

    /** The class name of the Hue Thrift plugin for the JobTracker. */
    public static final String HUE_JOBTRACKER_PLUGIN_CLASS = "org.apache.hadoop.thriftfs.ThriftJobTrackerPlugin";

    /** The property for enabling the hue jobtracker plugin. */
    public static final BooleanParamSpec HUE_JOBTRACKER_PLUGIN = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.hue_jobtracker_plugin")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .templateName("hue_jobtracker_plugin")
            .descriptionArguments(HUE_JOBTRACKER_PLUGIN_CLASS)
            .defaultValue(true)
            .displayGroupKey("config.common.plugins.display_group")
            .build();

    /** Port used for the Thrift plugin in the JobTracker. */
    public static final PortNumberParamSpec MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT = PortNumberParamSpec.builderForInboundPort()
            .i18nKeyPrefix("config.mapreduce.service.mapreduce_jobtracker_hue_thrift_plugin_port")
            .templateName("mapred_jobtracker_hue_thrift_plugin_port")
            .supportedVersions("jobtracker.thrift.address")
            .defaultValue(9290L)
            .displayGroupKey("config.common.ports.display_group")
            .build();

    /** Retirejob interval (in milliseconds). */
    public static final ParamSpec<Long> MAPRED_JOBTRACKER_RETIREJOB_INTERVAL = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_jobtracker_retirejob_interval")
            .templateName("mapred_jobtracker_retirejob_interval")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.jobtracker.retirejob.interval")
            .defaultValue(TimeUnit.DAYS.toMillis(1))
            .min(0L)
            .max(TimeUnit.DAYS.toMillis(365))
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Whether jobtracker persists job information in HDFS (active) */
    public static final ParamSpec<Boolean> MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_ACTIVE = BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_persist_jobstatus_active")
            .templateName("mapred_job_tracker_persist_jobstatus_active")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.persist.jobstatus.active")
            .defaultValue(false)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Number of hours of job information persistence */
    public static final ParamSpec<Long> MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_persist_jobstatus_hours")
            .templateName("mapred_job_tracker_persist_jobstatus_hours")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.persist.jobstatus.hours")
            .defaultValue(0L)
            .min(0L)
            .max(TimeUnit.DAYS.toHours(4 * 365))
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** HDFS directory for job information persistence */
    public static final PathParamSpec MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR = PathParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_job_tracker_persist_jobstatus_dir")
            .templateName("mapred_job_tracker_persist_jobstatus_dir")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.job.tracker.persist.jobstatus.dir")
            .defaultValue("/jobtracker/jobsInfo")
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .fileSystemType(PathParamSpec.FileSystemType.HDFS)
            .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
            .build();

    /**
     * Client failover attempt count, default 15 and at least 1, with no maximum set. This spec and
     * the four failover specs after it set no role types, use the advanced display group, and are
     * all collected in JOBTRACKER_PARAMS.
     */
    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_MAX_ATTEMPTS = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_max_attempts")
            .templateName("mapred_client_failover_max_attempts")
            .supportedVersions("mapred.client.failover.max.attempts")
            .defaultValue(15L)
            .min(1L)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    /**
     * Base failover sleep of 500 ms with a minimum of 0, in MILLISECONDS units, for
     * mapred.client.failover.sleep.base.millis.
     */
    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_SLEEP_BASE = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_sleep_base_millis")
            .templateName("mapred_client_failover_sleep_base_millis")
            .supportedVersions("mapred.client.failover.sleep.base.millis")
            .defaultValue(500L)
            .min(0L)
            .units(ParamUnits.MILLISECONDS)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    /**
     * Maximum failover sleep of 1500 ms, three times the 500 ms base default. Each of the two
     * sleep specs is bounded only by its own min of 0, so nothing in these builders ties the base
     * to the maximum.
     */
    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_SLEEP_MAX = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_sleep_max_millis")
            .templateName("mapred_client_failover_sleep_max_millis")
            .supportedVersions("mapred.client.failover.sleep.max.millis")
            .defaultValue(1500L)
            .min(0L)
            .units(ParamUnits.MILLISECONDS)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    /**
     * Connection retry count for failover, default 0, min 0, with no maximum set.
     */
    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_CONNECTION_RETRIES = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_connection_retries")
            .templateName("mapred_client_failover_connection_retries")
            .supportedVersions("mapred.client.failover.connection.retries")
            .defaultValue(0L)
            .min(0L)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    /**
     * Retry count on timeouts, default 0 and at least 0, written to
     * mapred.client.failover.connection.retries.on.timeouts.
     */
    public static final NumericParamSpec MAPRED_CLIENT_FAILOVER_CONNECTION_RETIRES_ON_TIMEOUT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_client_failover_connection_retries_on_timeouts")
            .templateName("mapred_client_failover_connection_retries_on_timeouts")
            .supportedVersions("mapred.client.failover.connection.retries.on.timeouts")
            .defaultValue(0L)
            .min(0L)
            .displayGroupKey("config.common.advanced.display_group")
            .build();

    /** Property for mapred.jobtracker.completeuserjobs.maximum. */
    public static final ParamSpec<Long> MAPRED_JOBTRACKER_COMPLETEUSERJOBS_MAXIMUM = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_jobtracker_completeuserjobs_maximum")
            .templateName("mapred_jobtracker_completeuserjobs_maximum")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.jobtracker.completeuserjobs.maximum")
            .defaultValue(5L)
            .min(0L)
            .max(10000L)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .build();

    /** Property for mapreduce.jobtracker.split.metainfo.maxsize. */
    public static final ParamSpec<Long> MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.split.metainfo.maxsize")
            .templateName("mapreduce_jobtracker_split_metainfo_maxsize")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapreduce.jobtracker.split.metainfo.maxsize")
            .defaultValue(10000000L)
            .min(-1L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Maximum size of a user's job configuration, in bytes. */
    public static final NumericParamSpec MAPRED_USER_JOBCONF_LIMIT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_user_jobconf_limit")
            .templateName("mapred_user_jobconf_limit")
            .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER))
            .supportedVersions("mapred.user.jobconf.limit")
            .defaultValue(5 * 1024 * 1024L)
            .units(ParamUnits.BYTES)
            .min(0L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Property for mapreduce.job.counters.max. */
    public static final NumericParamSpec MAPREDUCE_JOB_COUNTERS_LIMIT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.service.mapreduce_job_counters_limit")
            .templateName("mapreduce_job_counters_limit")
            .roleTypesToEmitFor(ImmutableSet.of(
                    MapReduceServiceHandler.RoleNames.JOBTRACKER,
                    MapReduceServiceHandler.RoleNames.TASKTRACKER,
                    MapReduceServiceHandler.RoleNames.GATEWAY
            ))
            .supportedVersions( "mapreduce.job.counters.max")
            .defaultValue(120L)
            .min(0L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();

    /** Property for mapreduce.job.counters.groups.max. */
    public static final NumericParamSpec MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT = NumericParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.service.mapreduce_job_counter_groups_limit")
            .templateName("mapreduce_job_counter_groups_limit")
            .roleTypesToEmitFor(ImmutableSet.of(
                    MapReduceServiceHandler.RoleNames.JOBTRACKER,
                    MapReduceServiceHandler.RoleNames.TASKTRACKER,
                    MapReduceServiceHandler.RoleNames.GATEWAY
            ))
            .supportedVersions( "mapreduce.job.counters.groups.max")
            .defaultValue(50L)
            .min(0L)
            .max(Long.MAX_VALUE)
            .displayGroupKey("config.common.performance.display_group")
            .build();


  // ========== JOBTRACKER CONFIGS ==========

  public static final ParamSpec<String> HADOOP_RPC_SOCKET_FACTORY_CLASS_JOB_SUBMISSION_PROTOCOL =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.hadoop_rpc_socket_factory_class_job_submission_protocol")
          .templateName("hadoop_rpc_socket_factory_class_job_submission_protocol")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOBTRACKER))
          .supportedVersions("hadoop.rpc.socket.factory.class.JobSubmissionProtocol")
          .defaultValue("")
          .displayGroupKey("config.mapreduce.classes.display_group")
          .build();

  /**
   * JobTracker-scoped safety valve for mapred-site.xml. The file name is passed as a literal equal
   * to MAPRED_SITE_XML rather than through that constant.
   */
  public static final ParamSpec<String> JOBTRACKER_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.JOBTRACKER, "jobtracker_config_safety_valve", "mapred-site.xml");

  /**
   * Role safety valve whose text goes into mapred_hosts_allow.txt for the JobTracker. It is
   * collected in JOBTRACKER_PARAMS with the exclude valve below.
   */
  public static final
  ParamSpec<String> JOBTRACKER_HOSTS_ALLOW_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          "jobtracker_hosts_allow_safety_valve",
          "mapred_hosts_allow.txt");

  /**
   * Companion valve for mapred_hosts_exclude.txt. The hidden, newline-separated
   * MAPRED_HOSTS_DECOMMISSION list is also in JOBTRACKER_PARAMS, so the JobTracker carries both an
   * exclude valve and a decommission list.
   */
  public static final
  ParamSpec<String> JOBTRACKER_HOSTS_EXCLUDE_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          "jobtracker_hosts_exclude_safety_valve",
          "mapred_hosts_exclude.txt");

  /**
   * Heap default 1 * 1024 * 1024 * 1024L. The first two products stay int (1,048,576) and the
   * trailing L widens the last multiply, giving 1,073,741,824 bytes (1 GiB), the same value
   * JOBTRACKER_JAVA_HEAPSIZE writes as 1024L * 1024L * 1024L. Moving the L off the last literal
   * onto none would overflow int at larger multipliers.
   */
  public static final NumericParamSpec TASK_TRACKER_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec("TaskTracker", "task_tracker_java_heapsize", 1 * 1024 * 1024 * 1024L);

  /**
   * Same release split as JOBTRACKER_JAVA_OPTS. The CMS flag string is split over two literals,
   * the second starting with a space, so the joined text matches the JobTracker's flags character
   * for character. Releases from SERVICE_VERSIONS_SINCE_CDH6_3_0 get the {{JAVA_GC_ARGS}} token
   * instead.
   */
  public static final StringParamSpec TASKTRACKER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("TaskTracker", "tasktracker_java_opts", ImmutableRangeMap.
              <Release, String>builder()
              .put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70" +
                      " -XX:+CMSParallelRemarkEnabled")
              .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}")
              .build());
  /**
   * Same cast-then-mode(509) pattern and default directory as JOBTRACKER_LOG_DIR. The cast fails
   * at class initialization if the builder type ever changes.
   */
  public static final PathParamSpec TASK_TRACKER_LOG_DIR = ((PathParamSpec.Builder) CommonParamSpecs.logDirBuilder("TaskTracker", "tasktracker_log_dir")
      .defaultValue("/var/log/hadoop-0.20-mapreduce")).mode(509)
      .build();

  /**
   * TaskTracker copy of mapred.local.dir: required, with minLen 1 and maxLen 128, typed
   * LOCAL_DATA_DIR and wizard-configured. Unlike the JobTracker list, it does not call
   * isMonitoredDirectory, so it keeps whatever the builder's default is.
   */
  public static final PathListParamSpec TASKTRACKER_MAPRED_LOCAL_DIR_LIST =
      PathListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.tasktracker_mapred_local_dir_list")
          .templateName("tasktracker_mapred_local_dir_list")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.local.dir")
          .required(true)
          .minLen(1)
          .maxLen(128)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Group name for mapreduce.tasktracker.group, default "mapred". Like the two specs after it, it
   * is tied to the KERBEROS feature and shown in the security display group.
   */
  public static final StringParamSpec TASKTRACKER_TASKCONTROLLER_GROUP =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.taskcontroller_group")
          .templateName("taskcontroller_group")
          .supportedVersions("mapreduce.tasktracker.group")
          .defaultValue("mapred")
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();

  /**
   * Banned users list for banned.users, defaulting to mapred, hdfs and bin, with maxLen 8 * 1024 =
   * 8192. It is tied to the KERBEROS feature.
   */
  public static final StringListParamSpec TASKTRACKER_BANNED_USERS =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.taskcontroller_banned_users")
          .templateName("taskcontroller_banned_users")
          .supportedVersions("banned.users")
          .defaultValue(ImmutableList.of("mapred", "hdfs", "bin"))
          .maxLen(8 * 1024)
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();

  /**
   * Minimum user id for min.user.id, default 1000, accepted range 0 to 65535. It is tied to the
   * KERBEROS feature.
   */
  public static final NumericParamSpec TASKTRACKER_MIN_USER_ID =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.taskcontroller_min_user_id")
          .templateName("taskcontroller_min_user_id")
          .supportedVersions("min.user.id")
          .defaultValue(1000L)
          .min(0L)
          .max(65535L)
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();


  /**
   * Safety valve for taskcontroller.cfg on TaskTrackers. It is tied to the KERBEROS feature and
   * passes "AUTH_SERVICE_CONFIG" as an extra argument. It sits in TASK_TRACKER_PARAMS with the
   * three task-controller specs above.
   */
  public static final ParamSpec<String> TASKCONTROLLER_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.TASKTRACKER, "taskcontroller_config_safety_valve", "taskcontroller.cfg",
      ProductState.Feature.KERBEROS, "AUTH_SERVICE_CONFIG");

  /**
   * Enum of two instrumentation classes for mapred.tasktracker.instrumentation, defaulting to
   * TaskTrackerMetricsInst. The other valid value, TaskTrackerCmonInst, is passed as the
   * description argument. The two jetty specs below point back at this spec through
   * ParamSpecNameProxy.
   */
  public static final ParamSpec<String> TASKTRACKER_INSTRUMENTATION =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation")
          .templateName("mapred_tasktracker_instrumentation")
          .supportedVersions("mapred.tasktracker.instrumentation")
          .descriptionKey("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation.description")
          .descriptionArguments("org.apache.hadoop.mapred.TaskTrackerCmonInst")
          .defaultValue("org.apache.hadoop.mapred.TaskTrackerMetricsInst")
          .validValues(ImmutableSet.of(
              "org.apache.hadoop.mapred.TaskTrackerCmonInst",
              "org.apache.hadoop.mapred.TaskTrackerMetricsInst"))
          .displayGroupKey("config.mapreduce.classes.display_group")
          .build();

  /**
   * Jetty host for the Cmon instrumentation, default 127.0.0.1. Its description argument wraps
   * TASKTRACKER_INSTRUMENTATION in a ParamSpecNameProxy, so this field must stay declared below
   * that spec or the proxy would wrap null. The class name is built from three literals that
   * concatenate to "org.apache.hadoop.mapred.TaskTrackerCmonInst", the same text as
   * CMON_INST_CLASS.
   */
  public static final ParamSpec<String> TASK_TRACKER_JETTY_HOST =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation_cmon_jettyhost")
          .templateName("mapred_tasktracker_instrumentation_cmon_jettyhost")
          .supportedVersions("mapred.tasktracker.instrumentation.cmon.jettyhost")
          .descriptionArguments(new ParamSpecNameProxy(TASKTRACKER_INSTRUMENTATION), "org.apache.hadoop" +
              ".mapred" +
              ".TaskTrackerCmonInst")
          .defaultValue("127.0.0.1")
          .displayGroupKey("config.common.ports.display_group")
          .build();

  /**
   * Jetty port, default 4867. It uses the same proxy and class-name description arguments as the
   * jetty host, so it has the same ordering requirement relative to TASKTRACKER_INSTRUMENTATION.
   */
  public static final PortNumberParamSpec TASK_TRACKER_JETTY_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_instrumentation_cmon_jettyport")
          .templateName("mapred_tasktracker_instrumentation_cmon_jettyport")
          .supportedVersions("mapred.tasktracker.instrumentation.cmon.jettyport")
          .descriptionArguments(new ParamSpecNameProxy(TASKTRACKER_INSTRUMENTATION),
              "org.apache.hadoop.mapred.TaskTrackerCmonInst")
          .defaultValue(4867L)
          .displayGroupKey("config.common.ports.display_group")
          .build();

  public static final StringParamSpec TASK_TRACKER_HTTP_ADDRESS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.task_tracker_http_address")
          .templateName("task_tracker_http_address")
          .defaultValue("0.0.0.0")
          .displayGroupKey("config.common.ports.display_group")
          .build();

  /**
   * TaskTracker web port, default 50060, paired with TASK_TRACKER_HTTP_ADDRESS. The JobTracker
   * uses the same host-and-port split with MAPRED_JOB_TRACKER_HTTP_HOST and its 50030 port.
   */
  public static final PortNumberParamSpec TASK_TRACKER_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.mapreduce.tasktracker.task_tracker_http_port")
          .templateName("task_tracker_http_port")
          .supportedVersions("mapred.task.tracker.http.address")
          .defaultValue(50060L)
          .displayGroupKey("config.common.ports.display_group")
          .build();

  /**
   * Consumption function shared by MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM and
   * MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM, each holding its own instance. The spec being
   * evaluated is passed in as ps, so the slot count read is the one that spec owns. The per-slot
   * heap always comes from the gateway's base group. The class keeps no fields, so its result
   * depends only on the arguments and stored configuration.
   */
  private static class TasksConsumption implements MemoryParamSpec.ConsumptionFunction {
    /**
     * Returns the memory a TaskTracker's slots of one kind use. The slot count comes from the
     * role's own configs and is multiplied by the child heap from the gateway base group;
     * HostResources.convertJavaHeapToRam then turns that heap into a RAM figure. A
     * ParamParseException from either lookup propagates to the caller. For example, 2 slots and
     * the 1,073,741,824-byte default heap give 2,147,483,648 bytes of heap before conversion.
     */
    @Override
    public Long getConsumption(MemoryParamSpec ps, DbRole role)
        throws ParamParseException {
      // Memory of the task slots: number of slots times the gateway's
      // child task heap, converted from Java heap to RAM.

      DbService mr = role.getService();
      // One release value is used for both lookups, so the slot count and the heap are parsed
      // under the same service version.
      Release version = mr.getServiceVersion();
      // Looks up the gateway's base role config group by role name. Only that group's settings are
      // consulted for the heap, whatever the evaluated TaskTracker role's own group holds.
      DbRoleConfigGroup gwGroup =
          mr.getBaseRoleConfigGroup(MapReduceServiceHandler.RoleNames.GATEWAY.name());
      // Reads the slot value through ps from the TaskTracker role's own config map. For the map
      // spec this is the value under mapred_tasktracker_map_tasks_maximum; for the reduce spec,
      // the reduce template name.
      long numSlots =
          ps.extractFromStringMap(role.getConfigsMap(), version);
      // CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP is declared further down the class. A method body
      // may name a later static field because the reference is resolved when the method runs, not
      // while the field initializers above execute.
      long mrChildHeap =
          CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.extractFromStringMap(
              mr.getServiceConfigsMap(gwGroup), version);

      // The product stays within a long inside the specs' bounds. At most 64 slots times the 100
      // GiB heap ceiling is 6,871,947,673,600 bytes, far below Long.MAX_VALUE.
      return HostResources.convertJavaHeapToRam(numSlots * mrChildHeap);
    }
  }

  /**
   * Short-circuit read flag for the TaskTracker, built by the shared HDFS factory with false as
   * its argument. It is listed in SERVICE_PARAMS, not in TASK_TRACKER_PARAMS.
   */
  public static final BooleanParamSpec TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT =
      CommonParamSpecs.hdfsShortCircuit(MapReduceServiceHandler.RoleNames.TASKTRACKER, false);

  /**
   * Path to a health-check script on TaskTrackers for mapred.healthChecker.script.path, typed
   * LOCAL_DATA_FILE and excluded from directory monitoring. Its arguments are the next spec.
   */
  public static final PathParamSpec MAPRED_HEALTHCHECKER_SCRIPT_PATH =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_healthchecker_script_path")
          .templateName("mapred_healthchecker_script_path")
          .defaultValue("")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.healthChecker.script.path")
          .displayGroupKey("config.common.advanced.display_group")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .isMonitoredDirectory(false)
          .build();

  /**
   * Argument list for the health-check script, default empty list, maxLen 8 * 1024 = 8192,
   * TaskTracker only.
   */
  public static final StringListParamSpec MAPRED_HEALTHCHECKER_SCRIPT_ARGS =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_healthchecker_script_args")
          .templateName("mapred_healthchecker_script_args")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.healthChecker.script.args")
          .displayGroupKey("config.common.advanced.display_group")
          .defaultValue(ImmutableList.<String>of())
          .maxLen(8 * 1024)
          .build();

  // Configuration parameters for http service of mapreduce
  public static final ParamSpec<Long> TASKTRACKER_HTTP_THREADS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.tasktracker_http_threads")
          .templateName("tasktracker_http_threads")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("tasktracker.http.threads")
          .defaultValue(80L)
          .min(1L)
          .max(1024L)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  // ========================= ---------------- ===========================
  // ---------------- MapReduce service-level configuration params  -----------------------------
  // ========================= ---------------- ===========================

  // ========== KERBEROS CONFIGS ==========

  public static final StringParamSpec HUE_KERBEROS_PRINCIPAL_SHORT_NAME =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.service.hue_kerberos_principal_shortname")
          .templateName("hue_kerberos_principal_shortname")
          .supportedVersions("hue.kerberos.principal.shortname")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.JOBTRACKER))
          .feature(ProductState.Feature.KERBEROS)
          .displayGroupKey("config.common.security.display_group")
          .build();

  // The user that MapReduce impersonates
  public static final UserParamSpec MAPREDUCE_USER_TO_IMPERSONATE =
      UserParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.service.security.mr_user_to_impersonate")
          .templateName("mr_user_to_impersonate")
          .hidden(true)
          .displayGroupKey("config.common.security.display_group")
          .build();

  /**
   * TaskTracker mapred-site.xml safety valve, the counterpart of JOBTRACKER_CONFIG_SAFETY_VALVE.
   * Each role type gets its own text for the same file name.
   */
  public static final ParamSpec<String> TASKTRACKER_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.TASKTRACKER, "tasktracker_config_safety_valve", "mapred-site.xml");

  /**
   * Maximum DFS Thrift thread count for the JobTracker. This spec and the next two pass the label
   * "the Jobtracker" and the service type "MAPREDUCE", and all three go into JOBTRACKER_PARAMS.
   */
  public static final
  NumericParamSpec JOBTRACKER_DFS_THRIFT_THREADS_MAX =
      CommonParamSpecs.dfsThriftThreadsMax("the Jobtracker",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER), "MAPREDUCE");
  /**
   * Minimum DFS Thrift thread count, built from the same label, role set and service type as the
   * maximum.
   */
  public static final NumericParamSpec JOBTRACKER_DFS_THRIFT_THREADS_MIN =
      CommonParamSpecs.dfsThriftThreadsMin("the Jobtracker", ImmutableSet.of(RoleNames.JOBTRACKER), "MAPREDUCE");
  /**
   * DFS Thrift timeout for the JobTracker, built from the same factory arguments as the two
   * thread-count specs.
   */
  public static final NumericParamSpec JOBTRACKER_DFS_THRIFT_TIMEOUT =
      CommonParamSpecs.dfsThriftTimeout("the Jobtracker", ImmutableSet.of(RoleNames.JOBTRACKER), "MAPREDUCE");

  /**
   * Event-capture switch taken from MonitoringParams and listed service-wide in SERVICE_PARAMS.
   */
  public static final BooleanParamSpec MAPRED_CATCH_EVENTS = MonitoringParams.enableEventCaptureParamSpec();


  /**
   * Log event whitelist seeded from the JobTracker defaults in LogEventWhitelistDefaults.
   */
  public static final LogEventWhitelistParamSpec JOBTRACKER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.JOBTRACKER_DEFAULT);

  /**
   * Log event whitelist seeded from the TaskTracker defaults instead.
   */
  public static final LogEventWhitelistParamSpec TASKTRACKER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(
          LogEventWhitelistDefaults.TASKTRACKER_DEFAULT);

  /**
   * Event retry frequency from MonitoringParams, listed service-wide.
   */
  public static final NumericParamSpec MAPRED_EVENT_RETRY_FREQUENCY =
          MonitoringParams.logEventRetryFrequency();

  /**
   * Gateway-side value for mapred.output.compress, default false, with clientConfig(true) and
   * changesIncreaseConfigGeneration(false). It is paired with the override below, which names the
   * same property for TaskTrackers.
   */
  public static final BooleanParamSpec CLIENT_MAPRED_OUTPUT_COMPRESS =
        BooleanParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compress")
            .templateName("mapred_output_compress")
            .roleTypesToEmitFor(ImmutableSet
                .of(MapReduceServiceHandler.RoleNames.GATEWAY))
            .supportedVersions("mapred.output.compress")
            .defaultValue(false)
            .changesIncreaseConfigGeneration(false)
            .clientConfig(true)
            .displayGroupKey("config.mapreduce.compression.display_group")
            .build();

  /**
   * TaskTracker override of the output-compress flag, emitted with finalConfig(true). Its default
   * NO_OVERRIDE comes from BooleanClientOverrideValues rather than being true or false.
   */
  public static final BooleanClientOverrideParamSpec
      CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS =
      BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compress.override")
        .templateName("override_mapred_output_compress")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.output.compress")
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * Output compression type enum, default BLOCK, one of NONE, BLOCK or RECORD, gateway only.
   */
  public static final StringEnumParamSpec CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_type")
          .templateName("mapred_output_compression_type")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.output.compression.type")
          .defaultValue("BLOCK")
          .validValues(ImmutableSet.of("NONE", "BLOCK", "RECORD"))
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  /**
   * TaskTracker override of the compression type. It sets no default, and its valid values list
   * NONE, BLOCK and RECORD plus one extra entry not in the client spec.
   */
  public static final StringEnumParamSpec
      CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_TYPE =
      StringEnumParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_type.override")
        .templateName("override_mapred_output_compression_type")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(
            MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.output.compression.type")
        .validValues(ImmutableSet.of("", "NONE", "BLOCK", "RECORD"))
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * Output codec class name, default org.apache.hadoop.io.compress.DefaultCodec. It is free text
   * rather than an enum, so any class name passes the spec.
   */
  public static final StringParamSpec CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_codec")
          .templateName("mapred_output_compression_codec")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.output.compression.codec")
          .defaultValue("org.apache.hadoop.io.compress.DefaultCodec")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  /**
   * Override of the output codec with no default and no valid-value list.
   */
  public static final StringParamSpec CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_output_compression_codec.override")
        .templateName("override_mapred_output_compression_codec")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet
            .of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.output.compression.codec")
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * Map output compression, on by default, whereas final output compression is off by default.
   */
  public static final BooleanParamSpec CLIENT_MAPRED_COMPRESS_MAP_OUTPUT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_compress_map_output")
          .templateName("mapred_compress_map_output")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.compress.map.output")
          .defaultValue(true)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  /**
   * Override of map output compression. It has the same NO_OVERRIDE default as the output-compress
   * override.
   */
  public static final BooleanClientOverrideParamSpec
      CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT =
      BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_compress_map_output.override")
        .templateName("override_mapred_compress_map_output")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.compress.map.output")
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * Map output codec defaulting to SnappyCodec. Its greyList names the LzopCodec class, and the
   * override below carries the same greylist.
   */
  public static final StringParamSpec CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_output_compression_codec")
          .templateName("mapred_map_output_compression_codec")
          .roleTypesToEmitFor(ImmutableSet
              .of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.map.output.compression.codec")
          .defaultValue("org.apache.hadoop.io.compress.SnappyCodec")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .greyList(ImmutableSet.of("com.hadoop.compression.lzo.LzopCodec"))
          .displayGroupKey("config.mapreduce.compression.display_group")
          .build();

  /**
   * Override of the map output codec with no default. It uses the same greyList as the client
   * codec, so both levels treat LzopCodec alike.
   */
  public static final StringParamSpec
      CLIENT_OVERRIDE_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC =
      StringParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_output_compression_codec.override")
        .templateName("override_mapred_map_output_compression_codec")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.map.output.compression.codec")
        .greyList(ImmutableSet.of("com.hadoop.compression.lzo.LzopCodec"))
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * zlib compression level enum with four names, default DEFAULT_COMPRESSION. It passes the
   * gateway role directly to roleTypesToEmitFor, and this class declares no TaskTracker override
   * for it.
   */
  public static final StringEnumParamSpec CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.zlib_compress_level")
          .templateName("zlib_compress_level").roleTypesToEmitFor(
              MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("zlib.compress.level")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.compression.display_group")
          .validValues(ImmutableSet.of("DEFAULT_COMPRESSION", "NO_COMPRESSION",
              "BEST_COMPRESSION", "BEST_SPEED"))
          .defaultValue("DEFAULT_COMPRESSION")
          .build();

  /**
   * Reduce task count, default 1 and at least 1, tuned by the RM wizard. No override twin is
   * declared for it.
   */
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_TASKS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_reduce_tasks")
          .templateName("mapred_reduce_tasks")
          .roleTypesToEmitFor(ImmutableSet.of(
              MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.reduce.tasks")
          .defaultValue(1L)
          .min(1L)
          .max(Long.MAX_VALUE)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .autoConfigWizard(AutoConfigWizard.RM)
          .build();

  /**
   * Base Java options.
   */
  public static final StringParamSpec CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_base")
          .templateName("mapred_child_java_opts_base")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.child.java.opts")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .defaultValue("-Djava.net.preferIPv4Stack=true")
          .build();

  /**
   * Tasktracker override of {@link #CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE}.
   */
  public static final StringParamSpec
      CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_BASE =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_base.override")
          .templateName("override_mapred_child_java_opts_base")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.child.java.opts")
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Per-task heap ceiling. The default 1L * 1024 * 1024 * 1024 = 1,073,741,824 bytes, the min 32L
   * * 1024 * 1024 = 33,554,432, and the max 100L * 1024 * 1024 * 1024 = 107,374,182,400. It sets
   * no supportedVersions. TasksConsumption reads this spec from the gateway base group to size
   * slot memory, so changing its default also changes the memory estimate of both TaskTracker slot
   * specs.
   */
  public static final NumericParamSpec CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_max_heap")
          .templateName("mapred_child_java_opts_max_heap")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .defaultValue(1L * 1024 * 1024 * 1024)
          .min(32L * 1024 * 1024)
          .max(100L * 1024 * 1024 * 1024)
          .units(ParamUnits.BYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Map slots per TaskTracker, default 2, range 0 to 64, units NONE. scaleFactor 1.3 and a
   * TasksConsumption instance are handed to MemoryParamSpec for memory accounting. With both
   * defaults the consumption function reports 2 × 1,073,741,824 bytes of heap before RAM
   * conversion; with 0 slots it reports 0 heap.
   */
  public static final MemoryParamSpec MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM =
      MemoryParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_map_tasks_maximum")
          .templateName("mapred_tasktracker_map_tasks_maximum")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.tasktracker.map.tasks.maximum")
          .defaultValue(2L)
          .min(0L)
          .max(64L)
          .displayGroupKey("config.common.rm.display_group")
          .scaleFactor(1.3)
          .consumptionFunction(new TasksConsumption())
          .autoConfigWizard(AutoConfigWizard.RM)
          .units(ParamUnits.NONE)
          .build();

  /**
   * Reduce twin of the map slot spec, with the same default, range, scale factor and consumption
   * function. Because it passes itself as ps, its own reduce slot count is read, not the map
   * count.
   */
  public static final MemoryParamSpec MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM =
      MemoryParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_tasktracker_reduce_tasks_maximum")
          .templateName("mapred_tasktracker_reduce_tasks_maximum")
          .roleTypesToEmitFor(ImmutableSet.of(RoleNames.TASKTRACKER))
          .supportedVersions("mapred.tasktracker.reduce.tasks.maximum")
          .defaultValue(2L)
          .min(0L)
          .max(64L)
          .displayGroupKey("config.common.rm.display_group")
          .scaleFactor(1.3)
          .consumptionFunction(new TasksConsumption())
          .autoConfigWizard(AutoConfigWizard.RM)
          .units(ParamUnits.NONE)
          .build();
  /**
   * Tasktracker override of {@link #CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP}.
   */
  public static final NumericParamSpec
      CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_java_opts_max_heap.override")
          .templateName("override_mapred_child_java_opts_max_heap")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .min(32L * 1024 * 1024)
          .max(100L * 1024 * 1024 * 1024)
          .units(ParamUnits.BYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Child ulimit in KILOBYTES with no default, range 0 to 1024L * 1024 * 1024 = 1,073,741,824 KB.
   * That is the same number the map and reduce ulimit specs write as 1L << 30.
   */
  public static final NumericParamSpec CLIENT_MAPRED_CHILD_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_ulimit")
          .templateName("mapred_child_ulimit")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.child.ulimit")
          .min(0L)
          .max(1024L * 1024 * 1024)
          .units(ParamUnits.KILOBYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * TaskTracker override of the child ulimit with the same kilobyte range and no default.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_CHILD_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_child_ulimit.override")
          .templateName("override_mapred_child_ulimit")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("mapred.child.ulimit")
          .min(0L)
          .max(1024L * 1024 * 1024)
          .units(ParamUnits.KILOBYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Map task JVM options for mapred.map.child.java.opts, gateway only, with no default.
   */
  public static final StringParamSpec CLIENT_MAPRED_MAP_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_java_opts")
          .templateName("mapred_map_task_java_opts")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.map.child.java.opts")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * TaskTracker override of the map task options, also without a default.
   */
  public static final StringParamSpec CLIENT_OVERRIDE_MAPRED_MAP_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_java_opts.override")
          .templateName("override_mapred_map_task_java_opts")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .displayGroupKey("config.common.performance.display_group")
          .supportedVersions("mapred.map.child.java.opts")
          .build();


  // Map Task child JVM 最大内存配置参数
  public static final NumericParamSpec CLIENT_MAPRED_MAP_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_max_heap")
          .templateName("mapred_map_task_max_heap")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .min(1024L << 15)       // 32 MB
          .max(100L << 30)      // 100 GB
          .units(ParamUnits.BYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Override of the map task heap. 1024L << 15 = 33,554,432 bytes and 100L << 30 = 107,374,182,400
   * bytes, the same bounds CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP writes with multiplication. Like
   * its client twin it sets no supportedVersions.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_MAP_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_map_task_max_heap.override")
          .templateName("override_mapred_map_task_max_heap")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .min(1024L << 15)       // 32 MB
          .max(100L << 30)      // 100 GB
          .units(ParamUnits.BYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  // Map Task child JVM child 进程最大内存配置
  public static final NumericParamSpec CLIENT_MAPRED_MAP_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_ulimit")
          .templateName("mapred_map_task_ulimit")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.map.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Override of the map ulimit, with the same 0 to 1,073,741,824 KB range as
   * CLIENT_MAPRED_MAP_TASK_ULIMIT.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_MAP_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_map_task_ulimit.override")
          .templateName("override_mapred_map_task_ulimit")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.map.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  //Reduce Task child JVM 启动参数配置
  public static final StringParamSpec CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_task_java_opts")
          .templateName("mapred_reduce_task_java_opts")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.reduce.child.java.opts")
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of mapred.reduce.child.java.opts for TaskTrackers, with no default.
   */
  public static final StringParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_JAVA_OPTS =
      StringParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_reduce_task_java_opts.override")
          .templateName("override_mapred_reduce_task_java_opts")
          .finalConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.reduce.child.java.opts")
          .build();

  //Reduce Task child JVM 最大内存配置
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_task_max_heap")
          .templateName("mapred_reduce_task_max_heap")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .min(1024L << 15) // 32 MB
          .max(100L << 30)  // 100 GB
          .units(ParamUnits.BYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Reduce heap override with the same 33,554,432 to 107,374,182,400 byte bounds as the map heap
   * override, and no supportedVersions.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_MAX_HEAP =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_reduce_task_max_heap.override")
          .templateName("override_mapred_reduce_task_max_heap")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .min(1024L << 15) // 32 MB
          .max(100L << 30)  // 100 GB
          .units(ParamUnits.BYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();
  //Reduce Task child JVM child 进程最大内存配置
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_task_ulimit")
          .templateName("mapred_reduce_task_ulimit")
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
          .supportedVersions("mapred.reduce.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  /**
   * Reduce ulimit override, 0 to 1,073,741,824 KB, mirroring the map ulimit override.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_ULIMIT =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_reduce_task_ulimit.override")
          .templateName("override_mapred_reduce_task_ulimit")
          .finalConfig(true)
          .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
          .supportedVersions("mapred.reduce.child.ulimit")
          .min(0L)
          .max(1L << 30)     // 1 TB
          .units(ParamUnits.KILOBYTES)
          .displayGroupKey("config.common.rm.display_group")
          .build();

  //单个JVM 最多执行的最大map/reduce的任务数
  public static final NumericParamSpec CLIENT_MAPRED_JOB_REUSE_JVM_NUM_TASKS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_job_reuse_jvm_num_tasks")
          .templateName("mapred_job_reuse_jvm_num_tasks")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.job.reuse.jvm.num.tasks")
          .defaultValue(1L)
          .min(-1L)
          .max(100L)
          .invalid(ImmutableList.of(0L))
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();

  /**
   * Override of the JVM reuse count. Allowed values are -1 and 1 through 100, since 0 sits in the
   * invalid list. The client twin also rejects 0 and defaults to 1.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_JOB_REUSE_JVM_NUM_TASKS =
      NumericParamSpec.builder()
          .i18nKeyPrefix(
              "config.mapreduce.tasktracker.mapred_job_reuse_jvm_num_tasks.override")
          .templateName("override_mapred_job_reuse_jvm_num_tasks")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("mapred.job.reuse.jvm.num.tasks")
          .min(-1L)
          .max(100L)
          .invalid(ImmutableList.of(0L))
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();

  //Map Task 外部排序过程中用以减少访问磁盘次数的流合并的最大路数
  public static final NumericParamSpec CLIENT_IO_SORT_FACTOR =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_factor")
          .templateName("io_sort_factor")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.factor")
          .defaultValue(64L)
          .min(1L)
          .softMax(100L)
          .max(Long.MAX_VALUE)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();
  /**
   * Override of io.sort.factor with min 1, softMax 100 and max Long.MAX_VALUE. The client twin
   * defaults to 64, inside the soft bound.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_IO_SORT_FACTOR =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_factor.override")
          .templateName("override_io_sort_factor")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.factor")
          .min(1L)
          .softMax(100L)
          .max(Long.MAX_VALUE)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  //Map Task 用以排序map输出的内存上限
  public static final NumericParamSpec CLIENT_IO_SORT_MB =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_mb")
          .templateName("io_sort_mb")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.mb")
          .defaultValue(256L)
          .min(16L)
          .max(2047L)
          .units(ParamUnits.MEGABYTES)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of io.sort.mb, 16 to 2047 in MEGABYTES. The client twin defaults to 256.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_IO_SORT_MB =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_mb.override")
          .templateName("override_io_sort_mb")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.mb")
          .min(16L)
          .max(2047L)
          .units(ParamUnits.MEGABYTES)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  //Map Task io.sort.mb * x%的空间用于保存map输出的metadata
  public static final DoubleParamSpec CLIENT_IO_SORT_RECORD_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_record_percent")
          .templateName("io_sort_record_percent")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.record.percent")
          .defaultValue(0.05)
          .min(0.0)
          .max(1.0)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of io.sort.record.percent as a double in 0.0 to 1.0. The client twin defaults to
   * 0.05.
   */
  public static final DoubleParamSpec CLIENT_OVERRIDE_IO_SORT_RECORD_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_record_percent.override")
          .templateName("override_io_sort_record_percent")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.record.percent")
          .min(0.0)
          .max(1.0)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  //Map Task map output 占用 io.sort.mb 内存的比例阈值
  public static final DoubleParamSpec CLIENT_IO_SORT_SPILL_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_spill_percent")
          .templateName("io_sort_spill_percent")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("io.sort.spill.percent")
          .defaultValue(0.8)
          .min(0.0)
          .max(1.0)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of io.sort.spill.percent in 0.0 to 1.0. The client twin defaults to 0.8.
   */
  public static final DoubleParamSpec CLIENT_OVERRIDE_IO_SORT_SPILL_PERCENT =
      DoubleParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.io_sort_spill_percent.override")
          .templateName("override_io_sort_spill_percent")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("io.sort.spill.percent")
          .min(0.0)
          .max(1.0)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  // Number of parallel threads the reducers use to shuffle data.
  public static final NumericParamSpec CLIENT_MAPRED_REDUCE_PARALLEL_COPIES =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_parallel_copies")
          .templateName("mapred_reduce_parallel_copies")
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("mapred.reduce.parallel.copies")
          .defaultValue(10L)
          .min(1L)
          .max(1024L)
          .changesIncreaseConfigGeneration(false)
          .clientConfig(true)
          .displayGroupKey("config.common.performance.display_group")
          .build();

  /**
   * Override of mapred.reduce.parallel.copies, 1 to 1024. The client twin defaults to 10.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_REDUCE_PARALLEL_COPIES =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_reduce_parallel_copies.override")
        .templateName("override_mapred_reduce_parallel_copies")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.reduce.parallel.copies")
        .min(1L)
        .max(1024L)
        .displayGroupKey("config.common.performance.display_group")
        .build();

  /**
   * TaskTracker-only codec list for io.compression.codecs, maxLen 8192. This class declares no
   * gateway spec for that property, so this override is its only spec here.
   */
  public static final StringListParamSpec CLIENT_OVERRIDE_IO_COMPRESSION_CODECS =
    StringListParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.tasktracker.io_compression_codecs.override")
        .templateName("override_io_compression_codecs")
        .finalConfig(true)
        .supportedVersions("io.compression.codecs")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .maxLen(8192)
        .displayGroupKey("config.mapreduce.compression.display_group")
        .build();

  /**
   * Map speculative execution for gateways, off by default, with clientConfig(true).
   */
  public static final ParamSpec<Boolean> CLIENT_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION =
      BooleanParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.client.mapred_map_tasks_speculative_execution")
        .templateName("mapred_map_tasks_speculative_execution")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.map.tasks.speculative.execution")
        .defaultValue(false)
        .clientConfig(true)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .build();

  /**
   * Override for map speculative execution with the NO_OVERRIDE default, emitted to TaskTrackers
   * with finalConfig(true).
   */
  public static final BooleanClientOverrideParamSpec
    CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION =
    BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix(
        "config.mapreduce.client.mapred_map_tasks_speculative_execution.override")
        .templateName("override_mapred_map_tasks_speculative_execution")
        .finalConfig(true)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.map.tasks.speculative.execution")
        .build();
  /**
   * Reduce speculative execution for gateways, off by default.
   */
  public static final ParamSpec<Boolean> CLIENT_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION =
      BooleanParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.client.mapred_reduce_tasks_speculative_execution")
        .templateName("mapred_reduce_tasks_speculative_execution")
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.reduce.tasks.speculative.execution")
        .defaultValue(false)
        .clientConfig(true)
        .build();

  /**
   * Override for reduce speculative execution with the NO_OVERRIDE default.
   */
  public static final BooleanClientOverrideParamSpec
    CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION =
    BooleanClientOverrideParamSpec.builder()
        .defaultValue(BooleanClientOverrideValues.NO_OVERRIDE)
        .i18nKeyPrefix(
        "config.mapreduce.client.mapred_reduce_tasks_speculative_execution.override")
        .templateName("override_mapred_reduce_tasks_speculative_execution")
        .finalConfig(true)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.reduce.tasks.speculative.execution")
        .build();

  /**
   * Double for mapred.reduce.slowstart.completed.maps in 0.0 to 1.0, default 0.8, gateway only.
   * The gateway role is passed directly rather than wrapped in a set.
   */
  public static final ParamSpec<Double> CLIENT_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS =
      DoubleParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.client.mapred_reduce_slowstart_completed_maps")
        .templateName("mapred_reduce_slowstart_completed_maps")
        .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .supportedVersions("mapred.reduce.slowstart.completed.maps")
        .defaultValue(0.8).min(0.0).max(1.0).clientConfig(true)
        .build();

  /**
   * Override with the same 0.0 to 1.0 range and no default, TaskTracker only.
   */
  public static final ParamSpec<Double>
          CLIENT_OVERRIDE_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS =
          DoubleParamSpec.builder()
            .i18nKeyPrefix("config.mapreduce.client.mapred_reduce_slowstart_completed_maps.override")
            .templateName("override_mapred_reduce_slowstart_completed_maps")
            .finalConfig(true)
            .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.TASKTRACKER)
            .displayGroupKey("config.mapreduce.jobs.display_group")
            .supportedVersions("mapred.reduce.slowstart.completed.maps")
            .min(0.0)
            .max(1.0)
            .build();
  /**
   * Task timeout, TimeUnit.MINUTES.toMillis(10) = 600,000 ms, min 0 and no max. No display group
   * key is set and no override twin is declared.
   */
  public static final NumericParamSpec CLIENT_MAPRED_TASK_TIMEOUT =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.client.mapred_task_timeout")
        .templateName("mapred_task_timeout")
        .roleTypesToEmitFor(MapReduceServiceHandler.RoleNames.GATEWAY)
        .supportedVersions("mapred.task.timeout")
        .defaultValue(TimeUnit.MINUTES.toMillis(10)).min(0L).units(ParamUnits.MILLISECONDS)
        .clientConfig(true)
        .build();

  /**
   * Submit replication, default 10, range 1 to 512, units NONE, gateway only.
   */
  public static final NumericParamSpec CLIENT_MAPRED_SUBMIT_REPLICATION =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.client.mapred_submit_replication")
        .templateName("mapred_submit_replication")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.submit.replication")
        .defaultValue(10L).min(1L).max(512L).units(ParamUnits.NONE).clientConfig(true)
        .build();

  /**
   * Override of submit replication with range 0 to 512 and no default.
   */
  public static final NumericParamSpec CLIENT_OVERRIDE_MAPRED_SUBMIT_REPLICATION =
    NumericParamSpec.builder()
        .i18nKeyPrefix("config.mapreduce.client.mapred_submit_replication.override")
        .templateName("override_mapred_submit_replication")
        .finalConfig(true)
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
        .supportedVersions("mapred.submit.replication")
        .min(0L)
        .max(512L)
        .units(ParamUnits.NONE)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .build();


  /**
   * Task user log retention for mapred.userlog.retain.hours, default 24, min 0, in HOURS units,
   * gateway only.
   */
  public static final ParamSpec<Long> CLIENT_MAPRED_USERLOG_RETAIN_HOURS =
      NumericParamSpec.builder()
        .i18nKeyPrefix(
          "config.mapreduce.tasktracker.mapred_userlog_retain_hours")
        .templateName("mapred_userlog_retain_hours")
        .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY))
        .supportedVersions("mapred.userlog.retain.hours")
        .defaultValue(24L).min(0L).units(ParamUnits.HOURS)
        .displayGroupKey("config.mapreduce.jobs.display_group")
        .build();

  /**
   * Override of log retention with min 0 hours and no default.
   */
  public static final ParamSpec<Long> CLIENT_OVERRIDE_MAPRED_USERLOG_RETAIN_HOURS =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.mapreduce.tasktracker.mapred_userlog_retain_hours.override")
          .templateName("override_mapred_userlog_retain_hours")
          .finalConfig(true)
          .roleTypesToEmitFor(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER))
          .supportedVersions("mapred.userlog.retain.hours")
          .min(0L)
          .units(ParamUnits.HOURS)
          .displayGroupKey("config.mapreduce.jobs.display_group")
          .build();

  /**
   * Failover controller port for mapred.ha.zkfc.port, default 8018.
   */
  public static final PortNumberParamSpec FAILOVER_CONTROLLER_PORT = PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.mapreduce.jobtracker.mapred_ha_zkfc_port")
          .templateName("mapred_ha_zkfc_port")
          .supportedVersions("mapred.ha.zkfc.port")
          .defaultValue(8018L)
          .displayGroupKey("config.common.ports.display_group").build();

  /**
   * Heap default 256 * 1024 * 1024L. 256 * 1024 is 262,144 in int, then the final L widens the
   * product to 268,435,456 bytes (256 MiB), the same as the client heap default.
   */
  public static final NumericParamSpec FAILOVER_CONTROLLER_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec("Failover Controller", "failover_controller_java_heapsize", 256 * 1024 * 1024L);

  /**
   * Uses the two-argument factory, so unlike the JobTracker and TaskTracker options no release
   * range map is supplied.
   */
  public static final StringParamSpec FAILOVER_CONTROLLER_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "Failover Controller",
      "failover_controller_java_opts");

  /**
   * Same cast-then-mode(509) log directory pattern and default as the JobTracker and TaskTracker
   * log dirs.
   */
  public static final PathParamSpec FAILOVER_CONTROLLER_LOG_DIR =
      ((PathParamSpec.Builder) CommonParamSpecs.logDirBuilder("Failover Controller", "failover_controller_log_dir")
          .defaultValue("/var/log/hadoop-0.20-mapreduce")).mode(509)
          .build();

  /**
   * Failover controller safety valve for mapred-site.xml, keyed by
   * HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.
   */
  public static final ParamSpec<String> FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE =
    CommonParamSpecs.roleTypeSafetyValve(HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER,
        "fc_config_safety_valve", "mapred-site.xml");

  /**
   * Log event whitelist seeded from the failover controller defaults.
   */
  public static final LogEventWhitelistParamSpec FAILOVER_CONTROLLER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.FAILOVER_CONTROLLER_DEFAULT);

  /**
   * Service-wide specs: the HDFS and ZooKeeper dependencies, shared paths and identities, service
   * safety valves, counter limits, and security, SSL and monitoring specs owned by other classes.
   * Guava's ImmutableSet keeps the listed order, ignores duplicates, and throws
   * NullPointerException on a null element. Every field named here must therefore already be
   * initialized above this line.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS =
    ImmutableSet.of(MapReduceParams.DFS_CONNECTOR
        , MapReduceParams.ZOOKEEPER
        , MapReduceParams.FC_AUTHORIZATION_SECRET_KEY
        , MapReduceParams.MAPRED_SYSTEM_DIR
        , MapReduceParams.IO_FILE_BUFFER_SIZE
        , MapReduceParams.MAPREDUCE_KERBEROS_PRINC
        , MapReduceParams.MAPREDUCE_PROCESS_USER_NAME
        , MapReduceParams.MAPREDUCE_PROCESS_GROUP_NAME
        , MapReduceParams.MAPREDUCE_PROCESS_USER_HOME_DIR
        , MapReduceParams.TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT
        , MapReduceParams.MAPREDUCE_SERVICE_CONFIG_SAFETY_VALVE
        , MapReduceParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE
        , MapReduceParams.MAPREDUCE_SERVICE_CORE_SITE_SAFETY_VALVE
        , MapReduceParams.MAPREDUCE_HADOOP_POLICY_SAFETY_VALVE
        , MapReduceParams.MAPRED_CATCH_EVENTS
        , MapReduceParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME
        , MapReduceParams.MAPREDUCE_USER_TO_IMPERSONATE
        , SecurityParams.SECURE_WEB_UI
        , HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION
        , HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD
        , HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD
        , HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION
        , HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD
        , HadoopSSLParams.MR1_SSL_SERVER_SAFETY_VALVE
        , HadoopSSLParams.MR1_SSL_CLIENT_SAFETY_VALVE
        , MapReduceParams.MAPRED_EVENT_RETRY_FREQUENCY
        , MapReduceParams.MAPREDUCE_JOB_COUNTERS_LIMIT
        , MapReduceParams.MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT
        , MonitoringParams.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED
        , MonitoringParams.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED
        , MonitoringParams.MAPREDUCE_ACTIVE_JOBTRACKER_DETECTION_WINDOW
        , MonitoringParams.MAPREDUCE_JOBTRACKER_ACTIVATION_STARTUP_TOLERANCE_SECONDS
        , MonitoringParams.ACTIVITYMONITOR_ACTIVITY_DURATION_RULES
        , MonitoringParams.ACTIVITYMONITOR_ACTIVITY_FAILURE_ALERT
        , MonitoringParams.ACTIVITYMONITOR_ACTIVITY_SLOW_ALERT
    );

  /**
   * JobTracker specs in listed order, including the HDFS staging dir, the five client failover
   * specs and the five CommonParamSpecs.hadoopMetrics* results. Those factory calls run here and
   * again for TASK_TRACKER_PARAMS. The builder rejects null, so each referenced field must stay
   * declared above this set.
   */
  public static final Set<ParamSpec<?>> JOBTRACKER_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(JOB_TRACKER_BIND_WILDCARD,
          JOB_TRACKER_ID,
          JOB_TRACKER_NAME,
          JOB_TRACKER_PORT,
          HA_JOB_TRACKER_PORT,
          JOBTRACKER_MAPRED_LOCAL_DIR_LIST,
          HADOOP_JOB_HISTORY_DIR,
          MAPRED_JOB_TRACKER_HISTORY_COMPLETED_DIR,
          MAPRED_JOBTRACKER_MAXTASKS_PER_JOB,
          MAPRED_JOBTRACKER_RESTART_RECOVER,
          MAPRED_JOBTRACKER_TASKSCHEDULER,
          MAPRED_FAIRSCHEDULER_ALLOCATION,
          MAPRED_FAIRSCHEDULER_POOLNAMEPROPERTY,
          MAPRED_FAIRSCHEDULER_WEIGHTADJUSTER,
          MAPRED_FAIRSCHEDULER_ASSIGNMULTIPLE,
          MAPRED_FAIRSCHEDULER_ALLOW_UNDECLARED_POOLS,
          MAPRED_FAIRSCHEDULER_PREEMPTION,
          MAPRED_CAPACITY_SCHEDULER_CONFIG,
          MAPRED_JOB_TRACKER_HANDLER_COUNT,
          MAPRED_ACLS_ENABLED,
          MAPRED_QUEUE_ACLS,
          MAPRED_QUEUE_NAMES_LIST,
          MAPRED_JOBTRACKER_PLUGINS_LIST,
          MAPRED_JOBHISTORY_MAXAGE_MS,
          MAPRED_JOBHISTORY_CLEANER_INTERVAL,
          MAPRED_CLIENT_FAILOVER_MAX_ATTEMPTS,
          MAPRED_CLIENT_FAILOVER_SLEEP_BASE,
          MAPRED_CLIENT_FAILOVER_SLEEP_MAX,
          MAPRED_CLIENT_FAILOVER_CONNECTION_RETRIES,
          MAPRED_CLIENT_FAILOVER_CONNECTION_RETIRES_ON_TIMEOUT,
          HUE_JOBTRACKER_PLUGIN,
          JOBTRACKER_DFS_THRIFT_THREADS_MAX,
          JOBTRACKER_DFS_THRIFT_THREADS_MIN,
          JOBTRACKER_DFS_THRIFT_TIMEOUT,
          MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT,
          MAPRED_JOBTRACKER_RETIREJOB_INTERVAL,
          MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR,
          MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_ACTIVE,
          MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS,
          MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR,
          MAPRED_JOBTRACKER_COMPLETEUSERJOBS_MAXIMUM,
          MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE,
          MAPRED_USER_JOBCONF_LIMIT,
          MAPRED_JOB_TRACKER_HTTP_HOST,
          MAPRED_JOB_TRACKER_HTTP_PORT,
          JOBTRACKER_JAVA_HEAPSIZE,
          JOBTRACKER_JAVA_OPTS,
          JOBTRACKER_LOG_DIR,
          JOBTRACKER_HOSTS_ALLOW_SAFETY_VALVE,
          JOBTRACKER_HOSTS_EXCLUDE_SAFETY_VALVE,
          HADOOP_RPC_SOCKET_FACTORY_CLASS_JOB_SUBMISSION_PROTOCOL,
          CommonParamSpecs.hadoopMetricsClass(),
          CommonParamSpecs.hadoopMetricsDir(),
          CommonParamSpecs.hadoopMetricsGangliaServers(),
          CommonParamSpecs.hadoopMetricsPeriod(),
          CommonParamSpecs.hadoopMetricsSafetyValve(),
          MAPRED_HOSTS_DECOMMISSION,
          JOBTRACKER_CONFIG_SAFETY_VALVE,
          JOBTRACKER_LOG_WHITELIST,
          WEBINTERFACE_PRIVATE_ACTIONS,
          MonitoringParams.JOBTRACKER_STARTUP_TOLERANCE
      )
      .build();

  /**
   * TaskTracker specs: local dirs, instrumentation, web and jetty endpoints, slot counts,
   * task-controller settings, health check, metrics, and every CLIENT_OVERRIDE_ spec in this
   * class. Adding a new override without listing it here leaves it outside this role's set.
   */
  public static final Set<ParamSpec<?>> TASK_TRACKER_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(TASKTRACKER_MAPRED_LOCAL_DIR_LIST,
          TASKTRACKER_INSTRUMENTATION,
          TASK_TRACKER_JETTY_HOST,
          TASK_TRACKER_JETTY_PORT,
          TASK_TRACKER_HTTP_ADDRESS,
          TASK_TRACKER_HTTP_PORT,
          CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_BASE,
          CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP,
          CLIENT_OVERRIDE_MAPRED_CHILD_ULIMIT,
          CLIENT_OVERRIDE_MAPRED_MAP_TASK_JAVA_OPTS,
          CLIENT_OVERRIDE_MAPRED_MAP_TASK_MAX_HEAP,
          CLIENT_OVERRIDE_MAPRED_MAP_TASK_ULIMIT,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_JAVA_OPTS,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_MAX_HEAP,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_ULIMIT,
          CLIENT_OVERRIDE_MAPRED_JOB_REUSE_JVM_NUM_TASKS,
          CLIENT_OVERRIDE_IO_SORT_FACTOR,
          CLIENT_OVERRIDE_IO_SORT_MB,
          CLIENT_OVERRIDE_IO_SORT_RECORD_PERCENT,
          CLIENT_OVERRIDE_IO_SORT_SPILL_PERCENT,
          CLIENT_OVERRIDE_MAPRED_REDUCE_PARALLEL_COPIES,
          CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS,
          CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_CODEC,
          CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_TYPE,
          CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT,
          CLIENT_OVERRIDE_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC,
          CLIENT_OVERRIDE_IO_COMPRESSION_CODECS,
          CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_OVERRIDE_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS,
          CLIENT_OVERRIDE_MAPRED_SUBMIT_REPLICATION,
          CLIENT_OVERRIDE_MAPRED_USERLOG_RETAIN_HOURS,
          MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM,
          MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM,
          TASKTRACKER_HTTP_THREADS,
          TASK_TRACKER_JAVA_HEAPSIZE,
          TASKTRACKER_JAVA_OPTS,
          TASK_TRACKER_LOG_DIR,
          TASKTRACKER_TASKCONTROLLER_GROUP,
          TASKTRACKER_BANNED_USERS,
          TASKTRACKER_MIN_USER_ID,
          MAPRED_HEALTHCHECKER_SCRIPT_PATH,
          MAPRED_HEALTHCHECKER_SCRIPT_ARGS,
          TASKCONTROLLER_CONFIG_SAFETY_VALVE,
          CommonParamSpecs.hadoopMetricsClass(),
          CommonParamSpecs.hadoopMetricsDir(),
          CommonParamSpecs.hadoopMetricsGangliaServers(),
          CommonParamSpecs.hadoopMetricsPeriod(),
          CommonParamSpecs.hadoopMetricsSafetyValve(),
          TASKTRACKER_CONFIG_SAFETY_VALVE,
          TASKTRACKER_LOG_WHITELIST,
          MonitoringParams.TASKTRACKER_BLACKLISTED_HEALTH_ENABLED,
          MonitoringParams.TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED,
          MonitoringParams.TASKTRACKER_CONNECTIVITY_TOLERANCE
      )
      .build();

  /**
   * Failover controller specs: port, heap, options, log dir, whitelist and safety valve, in that
   * order.
   */
  public static final Set<ParamSpec<?>> FAILOVER_CONTROLLER_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(FAILOVER_CONTROLLER_PORT,
          FAILOVER_CONTROLLER_HEAPSIZE,
          FAILOVER_CONTROLLER_JAVA_OPTS,
          FAILOVER_CONTROLLER_LOG_DIR,
          FAILOVER_CONTROLLER_LOG_WHITELIST,
          FAILOVER_CONTROLLER_CONFIG_SAFETY_VALVE
      )
      .build();

  /**
   * Client set holding every gateway-scoped CLIENT_ spec of this class. It also holds the client
   * config priority, root, heap, JVM options, env safety valve and mapred-site.xml safety valve.
   * It is built last, after all fields it names, for the same null-rejection reason as the other
   * sets.
   */
  public static final Set<ParamSpec<?>> CLIENT_PARAMS = new ImmutableSet.Builder<ParamSpec<?>>()
      .add(CLIENT_MAPRED_TASK_TIMEOUT,
          CLIENT_MAPRED_SUBMIT_REPLICATION,
          CLIENT_MAPRED_REDUCE_TASKS,
          CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE,
          CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP,
          CLIENT_MAPRED_CHILD_ULIMIT,
          CLIENT_MAPRED_MAP_TASK_JAVA_OPTS,
          CLIENT_MAPRED_MAP_TASK_MAX_HEAP,
          CLIENT_MAPRED_MAP_TASK_ULIMIT,
          CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS,
          CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP,
          CLIENT_MAPRED_REDUCE_TASK_ULIMIT,
          CLIENT_MAPRED_JOB_REUSE_JVM_NUM_TASKS,
          CLIENT_IO_SORT_FACTOR,
          CLIENT_IO_SORT_MB,
          CLIENT_IO_SORT_RECORD_PERCENT,
          CLIENT_IO_SORT_SPILL_PERCENT,
          CLIENT_MAPRED_REDUCE_PARALLEL_COPIES,
          CLIENT_MAPRED_OUTPUT_COMPRESS,
          CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC,
          CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE,
          CLIENT_MAPRED_COMPRESS_MAP_OUTPUT,
          CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC,
          CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL,
          CLIENT_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION,
          CLIENT_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS,
          CLIENT_MAPRED_USERLOG_RETAIN_HOURS,
          MAPREDUCE_CLIENT_CONFIG_PRIORITY,
          MAPREDUCE_CLIENT_CONFIG_ROOT,
          MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE,
          MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS,
          MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
          MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE
      )
      .build();
}
