package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

// Configuration parameter specifications for the job tracker, job history,
// scheduler and queue settings.
public class MapReduceParams {

  // JOBTRACKER PORT
  public static final RangeMap<Release, String> MR_JT_PROPERTY_NAMES = ImmutableRangeMap.of(
      Constants.SERVICE_ALL_VERSIONS_RANGE, "mapred.job.tracker");
  /**
   * Client-facing job tracker RPC port. It is written as "mapred.job.tracker" for every service
   * version via MR_JT_PROPERTY_NAMES. clientConfig(true) also puts it in client configuration.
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
   * RPC port used when the job tracker runs in high-availability mode. It is kept separate from
   * JOB_TRACKER_PORT, so the two default ports, 8021 and 8023, must not collide.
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
   * HTTP port of the job tracker web UI. It is emitted for gateways as well as the job tracker, so
   * clients get the address too. Zero is accepted, unlike the other ports here, which do not call
   * allowZero.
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
   * Local directory for job history, not monitored for free space. The default path is a fixed
   * local log location.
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
   * Whether the job tracker recovers running jobs after a restart. It is off by default and
   * emitted only for the job tracker.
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
   * Queue names, emitted only for the job tracker. The default is the single queue "default",
   * which both the queue ACL and capacity scheduler defaults refer to. Entries are limited to 64
   * characters each by maxLen.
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
   * Queue ACL file used as the default for MAPRED_QUEUE_ACLS. It lets anyone submit jobs to the
   * "default" queue ("*"). The administer-jobs value is a single space, not an empty string, so it
   * is a distinct value in the emitted XML. If queues are renamed in MAPRED_QUEUE_NAMES_LIST,
   * these property names, which embed the queue name "default", no longer match any queue.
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
   * Free-form XML paragraph holding queue ACLs, defaulting to the text above. It is marked
   * refreshable, so a change is meant to be applied without a full restart. The description key
   * with the ".free" suffix replaces the key derived from the i18n prefix.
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
   * Fair scheduler allocation XML, defaulting to an empty allocations element, which defines no
   * pools. Edits to it do not increase the config generation, so changing it does not mark roles
   * as having stale configuration. It is flagged as a safety valve, so its text is passed through
   * as entered rather than built from other parameters.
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
   * Capacity scheduler configuration, emitted only for the job tracker. The default defines the
   * "default" queue at 100 percent capacity, with maximum-capacity -1 meaning no cap, and sets the
   * scheduler-wide defaults. The queue name inside the property names must match an entry of
   * MAPRED_QUEUE_NAMES_LIST. Like the queue ACLs it is refreshable, and like the allocation file
   * it is a safety valve.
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
}
