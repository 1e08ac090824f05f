package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

/**
 * Static configuration parameter specifications for the MapReduce service:
 * service dependencies, directories, safety valves, client configuration
 * and JobTracker settings.
 */
public class MapReduceParams {

  /**
   * The humanizeServiceType call runs once, at class initialization. Callers see whatever it
   * returned at that point.
   */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("MAPREDUCE");

  /**
   * The extra "S" in the constant name is part of its public identifier, so renaming it would
   * break callers. The key itself is spelled correctly.
   */
  public static final String COMPRESSSION_DISPLAY_GROUP = "config.mapreduce.compression.display_group";
  
  // GROUP: jobs
  static final String JOBS_DISPLAY_GROUP = "config.mapreduce.jobs.display_group";
  static final String CLASSES_DISPLAY_GROUP = "config.mapreduce.classes.display_group";
  
  /**
   * These are fully qualified Hadoop class names. Their value is a contract with the cluster
   * runtime, so they must match classes that actually exist on the MapReduce classpath.
   */
  public static final String CAPACITY_SCHEDULER = "org.apache.hadoop.mapred.CapacityTaskScheduler";
  public static final String CMON_INST_CLASS = "org.apache.hadoop.mapred.TaskTrackerCmonInst";
  public static final String DEFAULT_TT_INST_CLASS = "org.apache.hadoop.mapred.TaskTrackerMetricsInst";
  public static final String FAIR_SCHEDULER = "org.apache.hadoop.mapred.FairScheduler";
  public static final String TASK_SCHEDULER = "org.apache.hadoop.mapred.JobQueueTaskScheduler";
  
  /**
   * This is the smallest well-formed allocation file: an XML declaration and an empty allocations
   * element, with no pools defined.
   */
  private static final String DEFAULT_FAIR_SCHEDULER_ALLOCATION =
          "<?xml version=\"1.0\"?>\n" +
          "<allocations>\n" +
          "</allocations>";

  /**
   * This is the default capacity-scheduler.xml contents. It defines a single queue, "default", at
   * 100% capacity. A maximum-capacity of -1 means that queue has no upper limit. The
   * init-poll-interval value is in milliseconds (5000 means every 5 seconds).
   */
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
  /**
   * This directory is used as the JobTracker log directory default, created with mode 0775.
   */
  private static final String CDH_LOG_DIR = "/var/log/hadoop-0.20-mapreduce";
  /**
   * This is the home directory of the MapReduce process user, referenced by
   * MAPREDUCE_PROCESS_USER_HOME_DIR.
   */
  private static final String CDH_USER_HOME_DIR = "/var/lib/hadoop-mapreduce";
  
  /**
   * This template name must stay unique among service-level environment safety valves.
   */
  public static final String MR_SERVICE_ENV_SAFETY_VALVE_TEMPLATE_NAME =
      "mapreduce_service_env_safety_valve";

  // config properties
  public static final RangeMap<Release, String> MR_JT_PROPERTY_NAMES = ImmutableRangeMap.of(
          Constants.SERVICE_ALL_VERSIONS_RANGE, "mapred.job.tracker");
  /**
   * This is a plain String, not a release-keyed RangeMap like MR_JT_PROPERTY_NAMES, so it does not
   * vary by release.
   */
  public static final String MR_HA_JT_PROPERTY_NAMES = "mapred.ha.job.tracker";
  /**
   * The constant names end in "NAMES", but each holds a single property key.
   */
  public static final String JT_HTTP_ADDR_PROPERTY_NAMES = "mapred.job.tracker.http.address";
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
   * Only the JobTracker receives this path, unlike MAPRED_SYSTEM_DIR, which also reaches
   * TaskTrackers. The default "/user" is an HDFS path, not a local one.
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
   * The principal's primary name is "mapred". It matches the process user below.
   */
  public static final StringParamSpec MAPREDUCE_KERBEROS_PRINC = CommonParamSpecs.serviceKerberosPrincipal("mapred");
  public static final StringParamSpec MAPREDUCE_PROCESS_USER_NAME = CommonParamSpecs.processUserName("mapred");
  public static final StringParamSpec MAPREDUCE_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("hadoop");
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
   * Despite the MapReduce template name, the display argument is "HDFS". The role set is every
   * MapReduce role plus GATEWAY, the same set the service safety valve uses. Both write into
   * mapred-site.xml, so they reach the same files.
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
   * Passing null as the role set, unlike the neighbouring safety valves, leaves role selection to
   * the serviceSafetyValve helper. Changing it to an explicit set would change which roles receive
   * core-site.xml.
   */
  public static final ParamSpec<String> MAPREDUCE_SERVICE_CORE_SITE_SAFETY_VALVE =
          CommonParamSpecs.serviceSafetyValve("MapReduce",
          "mapreduce_core_site_safety_valve", "core-site.xml", null);
  /**
   * Starting from an empty set means exactly the values of RoleNames are collected. This differs
   * from the mapred-site valves above, which add GATEWAY to them.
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
   * The client configuration is deployed under this root, alongside other Hadoop client configs.
   */
  public static final PathParamSpec MAPREDUCE_CLIENT_CONFIG_ROOT =
          CommonParamSpecs.clientConfigRoot("/etc/hadoop");

  public static final EnvironmentParamSpec MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE =
          CommonParamSpecs.clientEnvSafetyValve(HUMANIZED_SERVICE_NAME,
          "hadoop-env.sh",
          "mapreduce_client_env_safety_valve",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));

  /**
   * The default heap size is 256 MiB (256 × 1024 × 1024 = 268,435,456 bytes). It applies only to
   * the gateway role.
   */
  public static final NumericParamSpec MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE =
          CommonParamSpecs.clientJavaHeapSizeParamSpec("mapreduce_client_java_heapsize",
          256L * 1024L * 1024L,
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));

  /**
   * By default clients are told to prefer IPv4 network addresses.
   */
  public static final StringParamSpec MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS =
          CommonParamSpecs.clientJavaAdditionalOptions("mapreduce_client_java_opts",
          "-Djava.net.preferIPv4Stack=true",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));
  
  public static final ParamSpec<String> MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE =
          CommonParamSpecs.clientSafetyValve("MapReduce",
          "mapreduce_client_config_safety_valve", MAPRED_SITE_XML,
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));

  // JobTracker
  public static final NumericParamSpec JOBTRACKER_JAVA_HEAPSIZE =
          CommonParamSpecs.javaHeapSizeParamSpec("Jobtracker",
          "jobtracker_java_heapsize", 1024L * 1024L * 1024L);

  /**
   * Which value applies depends on the service release. Releases from CDH 4.0.0 up to, but not
   * including, 6.3.0 get the explicit ParNew/CMS collector flags. Releases from 6.3.0 onward get
   * the {{JAVA_GC_ARGS}} placeholder instead. The two ranges must not overlap, since
   * ImmutableRangeMap rejects overlapping keys when build() is called, and that would fail class
   * initialization.
   */
  public static final StringParamSpec JOBTRACKER_JAVA_OPTS =
          CommonParamSpecs.javaAdditionalOptions("JobTracker", "jobtracker_java_opts",
                  ImmutableRangeMap.<Release, String>builder()
                  .put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0),
                          "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}")
                  .build());

  /**
   * Mode 0775 lets members of the group write to the log directory.
   */
  public static final PathParamSpec JOBTRACKER_LOG_DIR =
          CommonParamSpecs.logDirBuilder("JobTracker", "jobtracker_log_dir")
          .defaultValue(CDH_LOG_DIR)
          .mode(0775)
          .build();

  /**
   * Between 1 and 128 entries are required. These are local directories on the JobTracker host,
   * and they are not registered as monitored directories. The wizard that fills them in runs for
   * add-service and express setups.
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
          CommonParamSpecs.enableWildcard(MapReduceServiceHandler.RoleNames.JOBTRACKER.name(),
          "job_tracker_bind_wildcard");

  // other
  public static final StringParamSpec JOB_TRACKER_ID =
          StringParamSpec.builder()
          .templateName("job_tracker_id")
          .i18nKeyPrefix("config.mapreduce.job_tracker_id")
          .required(true)
          .hidden(true)
          .build();

  /**
   * The value may contain only ASCII letters, digits and hyphens, and must have at least one
   * character. For example, "logicaljt" or "jt-1" conform, while "jt_1" or "jt.1" do not. It is
   * emitted to HUE_SERVER, a role of another service, as well as to the MapReduce roles, so
   * renaming it affects Hue configuration too.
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
}
