/*
 * Declares, as static immutable data, how each configuration file for a MapReduce service is
 * assembled from ordered lists of config evaluators: core-site.xml, hdfs-site.xml,
 * mapred-site.xml, hadoop-env.sh, the scheduler and queue files, the host allow and exclude lists,
 * taskcontroller.cfg and log4j properties. Each evaluator turns one parameter, a fixed value or a
 * host lookup into output entries. ConditionalEvaluator instances choose between groups of
 * evaluators from cluster state such as Kerberos, an HDFS connector, JobTracker HA or a
 * parameter's value. Only core-site and hdfs-site are wrapped in XMLConfigFileGenerator here; the
 * other lists and evaluators are exposed raw for callers to pair with a file name. Several lists
 * end with safety-valve evaluators carrying the user's extra text.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

/**
 * Holds only static final fields and no instance state, so every list and map is built once,
 * during class initialization. Java runs those initializers in textual order, so a field has to be
 * declared above any field that reads it: CORE_SITE before CORE_SITE_XML, HDFS_SITE before
 * HDFS_SITE_XML, and ADDITIONAL_LOG4J_PROPERTIES and JOBTRACKER_AUDIT_LOGGER before the log4j
 * lists that use them. Moving a field below its user would hand that user a null while the class
 * loads. Each Guava immutable collection also keeps its insertion order, so evaluators are
 * consulted in the order they are written.
 */
public class MapreduceConfigFileDefinitions {

  /**
   * The core-site.xml for MapReduce daemons. It has some extra settings for MR, like rack awareness
   * and some extra SSL settings.
   */
  private static final List<? extends GenericConfigEvaluator> CORE_SITE = ImmutableList.of(
      new TopologyScriptEvaluator(),
      new ParamSpecEvaluator(MapReduceParams.IO_FILE_BUFFER_SIZE),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_IO_COMPRESSION_CODECS),
      new ParamSpecEvaluator(MapReduceParams.WEBINTERFACE_PRIVATE_ACTIONS),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.hasConnector(HdfsConnector.TYPE))
          .evaluators(new ParamSpecEvaluator(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED)).build(),
      new HueKrbShortNameEvaluator(MapReduceParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME),
      CoreConfigFileDefinitions.HADOOP_SSL_EVALUATOR, new SecureWebUIEvaluator(),
      ConditionalEvaluator
          .builder()
          .checkCondition(DfsConfigEvaluationPredicates.DFS_IS_HDFS)
          .evaluators(
              new ZKFCAuthEvaluator(HdfsParams.FC_AUTHORIZATION_SECRET_KEY, "HDFS",
                  "ha.zookeeper.auth", "ha.zookeeper.acl", "hdfs-fcs"))
          .alternateEvaluators(
              new ZKFCAuthEvaluator(MapReduceParams.FC_AUTHORIZATION_SECRET_KEY, "MAPREDUCE",
                  "ha.zookeeper.auth", "ha.zookeeper.acl", "hdfs-fcs")).build(),
      new XMLSafetyValveEvaluator(MapReduceParams.MAPREDUCE_SERVICE_CORE_SITE_SAFETY_VALVE));

  /**
   * Binds the CORE_SITE evaluators to the name core-site.xml. In that list the SSL-enabled flag is
   * emitted only when the service has an HDFS connector. The ZooKeeper failover auth block always
   * writes the same two keys, ha.zookeeper.auth and ha.zookeeper.acl, with the tag hdfs-fcs. Its
   * source is chosen by DFS_IS_HDFS: the HDFS service's secret-key parameter when the condition
   * holds, and MapReduce's own secret-key parameter under the label MAPREDUCE otherwise. The
   * core-site safety valve is the last entry of the list, after every generated setting.
   */
  public static final ConfigFileGenerator CORE_SITE_XML = new XMLConfigFileGenerator(CORE_SITE,
      "core-site.xml");

  /**
   * The hdfs-site.xml for MapReduce daemons, with the JobTracker's DFS Thrift settings and the
   * TaskTracker's short-circuit read setting.
   */
  private static final List<? extends GenericConfigEvaluator> HDFS_SITE = ImmutableList.of(
      new ParamSpecEvaluator(MapReduceParams.JOBTRACKER_DFS_THRIFT_THREADS_MAX),
      new ParamSpecEvaluator(MapReduceParams.JOBTRACKER_DFS_THRIFT_THREADS_MIN),
      new ParamSpecEvaluator(MapReduceParams.JOBTRACKER_DFS_THRIFT_TIMEOUT),
      new NumericModifierEvaluator("dfs.thrift.socket.timeout",
          MapReduceParams.JOBTRACKER_DFS_THRIFT_TIMEOUT, NumericModifierEvaluator.Operation.MULTIPLY,
          1000L),
      ConditionalEvaluator.builder().checkCondition(DfsConfigEvaluationPredicates.SHORT_CIRCUIT_READ)
          .evaluators(new ParamSpecEvaluator(MapReduceParams.TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT))
          .build());

  /**
   * Binds the HDFS_SITE evaluators to hdfs-site.xml. The JobTracker Thrift timeout parameter is
   * read twice. It is emitted once as itself, and once through NumericModifierEvaluator, which
   * multiplies it by 1000L and writes the product under dfs.thrift.socket.timeout. For example, a
   * timeout of 60 yields 60000 for the socket key. Changing the multiplier therefore changes only
   * the socket key, not the parameter's own entry. The TaskTracker short-circuit read setting is
   * added only when the SHORT_CIRCUIT_READ predicate holds; otherwise that key is absent from the
   * file.
   */
  public static final ConfigFileGenerator HDFS_SITE_XML = new XMLConfigFileGenerator(HDFS_SITE,
      "hdfs-site.xml");

  /**
   * No generator for mapred-site is built here, unlike core-site and hdfs-site. The MAPRED_SITE
   * list and this file name are published as separate constants, so a caller has to combine them
   * itself.
   */
  public static final String MAPRED_SITE_FILENAME = "mapred-site.xml";

  /**
   * Ordered evaluators for mapred-site.xml. The JTHACondition block chooses between two sets. With
   * HA, JTHAConfigsEvaluator runs, restart-recover and persist-jobstatus are forced to "true",
   * automatic failover is forced on with the fencing method shell(/bin/true), and the client
   * failover retry parameters are emitted. Without HA, the JobTracker address is built with
   * "%s:%s", so host h1 and port 9000 give "h1:9000", and the user's recover and persist values
   * are emitted instead. Each CLIENT_OVERRIDE block writes its override only when the value
   * differs from NO_OVERRIDE. Kerberos principals, keytabs, LinuxTaskController and group mapred
   * appear only under Kerberos. The four safety valves come last.
   */
  public static final List<ConfigEvaluator> MAPRED_SITE = ImmutableList.of(
      new HardcodedConfigEvaluator("mapred.hosts", "{{CMF_CONF_DIR}}/mapred_hosts_allow.txt",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER)),
      new HardcodedConfigEvaluator("mapred.hosts.exclude",
          "{{CMF_CONF_DIR}}/mapred_hosts_exclude.txt",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER)),
      ConditionalEvaluator.builder()
          .roleTypesToEmitFor(MapReduceParams.JOB_TRACKER_NAME.getRoleTypesToEmitFor())
          .versionToPropertyName(MapReduceParams.JOB_TRACKER_NAME.getPropertyNameMap())
          .checkCondition(new JTHACondition())
          .alternateEvaluators(
              // Without JobTracker HA, publish the JobTracker address as the hostname:port of the
              // single JobTracker instance, along with its HTTP address and recovery settings.
              new CombinedEvaluator(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
                  MapReduceServiceHandler.RoleNames.TASKTRACKER,
                  MapReduceServiceHandler.RoleNames.GATEWAY),
                  MapReduceParams.MR_JT_PROPERTY_NAMES, "%s:%s", new ConfigEvaluator[] {
                      new HostNameEvaluator("MAPREDUCE",
                          MapReduceServiceHandler.RoleNames.JOBTRACKER,
                          MapReduceParams.JOB_TRACKER_BIND_WILDCARD),
                      new ParamSpecEvaluator(MapReduceParams.JOB_TRACKER_PORT)
                  }),
      new CombinedEvaluator(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          MapReduceServiceHandler.RoleNames.GATEWAY), "mapred.job.tracker.http.address", "%s:%s",
          new ConfigEvaluator[] {
              new ParamSpecEvaluator(MapReduceParams.MAPRED_JOB_TRACKER_HTTP_HOST),
              new ParamSpecEvaluator(MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT)
          }),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBTRACKER_RESTART_RECOVER),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_ACTIVE))
          .evaluators(
              new JTHAConfigsEvaluator(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
                  MapReduceServiceHandler.RoleNames.TASKTRACKER,
                  MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER,
                  MapReduceServiceHandler.RoleNames.GATEWAY)),
              new HardcodedConfigEvaluator(
                  MapReduceParams.MAPRED_JOBTRACKER_RESTART_RECOVER.getPropertyNameMap(),
                  Boolean.TRUE.toString(), null),
              new HardcodedConfigEvaluator(
                  MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_ACTIVE.getPropertyNameMap(),
                  Boolean.TRUE.toString(), null),
              new HardcodedConfigEvaluator("mapred.ha.automatic-failover.enabled",
                  Boolean.TRUE.toString(), null),
              new HardcodedConfigEvaluator("mapred.ha.fencing.methods", "shell(/bin/true)", null),
              new ParamSpecEvaluator(MapReduceParams.FAILOVER_CONTROLLER_PORT),
              new ParamSpecEvaluator(MapReduceParams.MAPRED_CLIENT_FAILOVER_MAX_ATTEMPTS),
              new ParamSpecEvaluator(MapReduceParams.MAPRED_CLIENT_FAILOVER_SLEEP_BASE),
              new ParamSpecEvaluator(MapReduceParams.MAPRED_CLIENT_FAILOVER_SLEEP_MAX),
              new ParamSpecEvaluator(MapReduceParams.MAPRED_CLIENT_FAILOVER_CONNECTION_RETRIES),
              new ParamSpecEvaluator(MapReduceParams.
                  MAPRED_CLIENT_FAILOVER_CONNECTION_RETIRES_ON_TIMEOUT)).build(),
      new CombinedEvaluator(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER),
          "mapred.task.tracker.http.address", "%s:%s", new ConfigEvaluator[] {
              new ParamSpecEvaluator(MapReduceParams.TASK_TRACKER_HTTP_ADDRESS),
              new ParamSpecEvaluator(MapReduceParams.TASK_TRACKER_HTTP_PORT)
          }),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_SYSTEM_DIR),
      new ParamSpecEvaluator(MapReduceParams.MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_ACLS_ENABLED),
      new ParamSpecEvaluator(MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST),
      // hadoop.job.history.location is emitted as a local file URI rather than through
      // DefaultFsEvaluator
      new CombinedEvaluator(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER),
          "hadoop.job.history.location", "file:///%s",
          new ConfigEvaluator[] { new ParamSpecEvaluator(MapReduceParams.HADOOP_JOB_HISTORY_DIR) }),
      new CombinedEvaluator(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER),
          "mapred.job.tracker.history.completed.location", "%s/%s", false, new ConfigEvaluator[] {
            new DefaultFsEvaluator(),
            new ParamSpecEvaluator(MapReduceParams.MAPRED_JOB_TRACKER_HISTORY_COMPLETED_DIR)
          }),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBTRACKER_MAXTASKS_PER_JOB),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBTRACKER_TASKSCHEDULER),
      // TODO: only for fair scheduler
      new HardcodedConfigEvaluator("mapred.fairscheduler.allocation.file",
          "fair-scheduler.xml",
          ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER)),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_FAIRSCHEDULER_POOLNAMEPROPERTY),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_FAIRSCHEDULER_WEIGHTADJUSTER),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_FAIRSCHEDULER_ASSIGNMULTIPLE),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_FAIRSCHEDULER_ALLOW_UNDECLARED_POOLS),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_FAIRSCHEDULER_PREEMPTION),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOB_TRACKER_HANDLER_COUNT),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_USER_JOBCONF_LIMIT),
      new ParamSpecEvaluator(MapReduceParams.MAPREDUCE_JOB_COUNTERS_LIMIT),
      new ParamSpecEvaluator(MapReduceParams.MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBTRACKER_RETIREJOB_INTERVAL),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBTRACKER_COMPLETEUSERJOBS_MAXIMUM),
      new ParamSpecEvaluator(MapReduceParams.HADOOP_RPC_SOCKET_FACTORY_CLASS_JOB_SUBMISSION_PROTOCOL),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_HEALTHCHECKER_SCRIPT_PATH),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_HEALTHCHECKER_SCRIPT_ARGS),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBHISTORY_MAXAGE_MS),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBHISTORY_CLEANER_INTERVAL),
      new ConditionalAddToListEvaluator(MapReduceParams.HUE_JOBTRACKER_PLUGIN,
          Boolean.valueOf(true), MapReduceParams.MAPRED_JOBTRACKER_PLUGINS_LIST,
         "org.apache.hadoop.thriftfs.ThriftJobTrackerPlugin"),
      new ParamSpecEvaluator(MapReduceParams.MAPRED_QUEUE_NAMES_LIST),
      new CombinedEvaluator(ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER),
          "jobtracker.thrift.address", "%s:%s", new ConfigEvaluator[] {
              new HostNameEvaluator("MAPREDUCE", MapReduceServiceHandler.RoleNames.JOBTRACKER,
                  MapReduceParams.JOB_TRACKER_BIND_WILDCARD),
              new ParamSpecEvaluator(MapReduceParams.MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT)
          }),

      new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_OUTPUT_COMPRESS),
      ConditionalEvaluator
      .builder()
      .expectedValue(MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS,
          BooleanClientOverrideValues.NO_OVERRIDE)
          .alternateEvaluators(
              new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS)).build(),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_TYPE),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_CODEC),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_COMPRESS_MAP_OUTPUT),
      new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL),
      ConditionalEvaluator
          .builder()
          .expectedValue(MapReduceParams.CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT,
              BooleanClientOverrideValues.NO_OVERRIDE)
              .alternateEvaluators(
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT))
                  .build(),
                  new ParamSpecEvaluator(MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST),
                  new MRTTInstrumentationEvaluator(),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_IO_SORT_FACTOR),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_FACTOR),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_IO_SORT_RECORD_PERCENT),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_RECORD_PERCENT),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_IO_SORT_SPILL_PERCENT),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_SPILL_PERCENT),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_REDUCE_PARALLEL_COPIES),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_PARALLEL_COPIES),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_TASK_TIMEOUT),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_SUBMIT_REPLICATION),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_SUBMIT_REPLICATION),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_REDUCE_TASKS),
                  new ParamSpecEvaluator(MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM),
                  new ParamSpecEvaluator(MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM),
                  new ParamSpecEvaluator(MapReduceParams.TASKTRACKER_HTTP_THREADS),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_USERLOG_RETAIN_HOURS),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_USERLOG_RETAIN_HOURS),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_IO_SORT_MB),
                  new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_MB),
                  new MRTTChildJavaOptsEvaluator(MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE,
                      MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP),
                      new MRTTChildJavaOptsEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_BASE,
                          MapReduceParams.CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP),
                          new MRTTChildJavaOptsEvaluator(MapReduceParams.CLIENT_MAPRED_MAP_TASK_JAVA_OPTS,
                              MapReduceParams.CLIENT_MAPRED_MAP_TASK_MAX_HEAP),
                              new MRTTChildJavaOptsEvaluator(
                                  MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASK_JAVA_OPTS,
                                  MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASK_MAX_HEAP),
                                  new MRTTChildJavaOptsEvaluator(MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS,
                                      MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP),
                                      new MRTTChildJavaOptsEvaluator(
                                          MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_JAVA_OPTS,
                                          MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_MAX_HEAP),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_CHILD_ULIMIT),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_CHILD_ULIMIT),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_MAP_TASK_ULIMIT),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASK_ULIMIT),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_ULIMIT),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_ULIMIT),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_JOB_REUSE_JVM_NUM_TASKS),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_OVERRIDE_MAPRED_JOB_REUSE_JVM_NUM_TASKS),
                                          new ParamSpecEvaluator(MapReduceParams.CLIENT_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION),
                                          ConditionalEvaluator
                                          .builder()
                                          .expectedValue(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION,
                                              BooleanClientOverrideValues.NO_OVERRIDE)
                                              .alternateEvaluators(
                                                  new ParamSpecEvaluator(
                                                      MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION))
                                                      .build(),
                                                      new ParamSpecEvaluator(
                                                          MapReduceParams.CLIENT_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION),
                                                          ConditionalEvaluator
                                                          .builder()
                                                          .expectedValue(
                                                              MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION,
                                                              BooleanClientOverrideValues.NO_OVERRIDE)
                                                              .alternateEvaluators(
                                                                  new ParamSpecEvaluator(
                                                                      MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION))
                                                                      .build(),
                                                                      new ParamSpecEvaluator(
                                                                          MapReduceParams.CLIENT_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS),
                                                                          new ParamSpecEvaluator(
                                                                              MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS),


                                                                              ConditionalEvaluator
                                                                              .builder()
                                                                              .checkCondition(ConditionalEvaluator.kerberos())
                                                                              .evaluators(
                                                                                  new KerberosPrincEvaluator(
                                                                                      ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
                                                                                          MapReduceServiceHandler.RoleNames.TASKTRACKER,
                                                                                          MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER,
                                                                                          MapReduceServiceHandler.RoleNames.GATEWAY),
                                                                                      "MAPREDUCE",
                                                                                      MapReduceServiceHandler.RoleNames.JOBTRACKER,
                                                                                      ImmutableMap
                                                                                      .of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                                                                                          "mapreduce.jobtracker.kerberos.principal",
                                                                                          KerberosAuthentication.KERBEROS_HOST_PRINCIPAL,
                                                                                          "mapreduce.jobtracker.kerberos.https.principal"),
                                                                                          "_HOST"),
                                                                                          new KerberosPrincEvaluator(
                                                                                              ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER),
                                                                                              "MAPREDUCE",
                                                                                              MapReduceServiceHandler.RoleNames.TASKTRACKER,
                                                                                              ImmutableMap
                                                                                              .of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                                                                                                  "mapreduce.tasktracker.kerberos.principal",
                                                                                                  KerberosAuthentication.KERBEROS_HOST_PRINCIPAL,
                                                                                                  "mapreduce.tasktracker.kerberos.https.principal"),
                                                                                                  "_HOST"),
                                                                                                  new HardcodedConfigEvaluator("mapreduce.jobtracker.keytab.file",
                                                                                                      "mapred.keytab", ImmutableSet.of(
                                                                                                          MapReduceServiceHandler.RoleNames.JOBTRACKER,
                                                                                                          MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER)),
                                                                                                          new HardcodedConfigEvaluator("mapreduce.tasktracker.keytab.file",
                                                                                                              "mapred.keytab", ImmutableSet
                                                                                                              .of(MapReduceServiceHandler.RoleNames.TASKTRACKER)),
                                                                                                              new HardcodedConfigEvaluator("mapred.task.tracker.task-controller",
                                                                                                                  "org.apache.hadoop.mapred.LinuxTaskController", ImmutableSet
                                                                                                                  .of(MapReduceServiceHandler.RoleNames.TASKTRACKER)),
                                                                                                                  new HardcodedConfigEvaluator("mapreduce.tasktracker.group",
                                                                                                                      "mapred", ImmutableSet
                                                                                                                      .of(MapReduceServiceHandler.RoleNames.TASKTRACKER)))
                                                                                                                      .build(),

                                                                                                                      new HardcodedConfigEvaluator("hadoop.skip.worker.version.check", "true",
                                                                                                                          ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER,
                                                                                                                              MapReduceServiceHandler.RoleNames.JOBTRACKER)),

                                                                                                                              // HistoryServer properties for MapReduce copied to mapred-site.xml
                                                                                                                              ConfigEvaluatorHelpers.makeHostPortEvaluator(
                                                                                                                                  MR2Params.JOBHISTORY_PORT,
                                                                                                                                  "YARN",
                                                                                                                                  YarnServiceHandler.RoleNames.JOBHISTORY,
                                                                                                                                  MR2Params.JOBHISTORY_BIND_WILDCARD),
                                                                                                                                  ConfigEvaluatorHelpers.makeHostPortEvaluator(
                                                                                                                                      MR2Params.JOBHISTORY_WEBAPP_HTTP_PORT,
                                                                                                                                      "YARN",
                                                                                                                                      YarnServiceHandler.RoleNames.JOBHISTORY,
                                                                                                                                      MR2Params.JOBHISTORY_BIND_WILDCARD),
                                                                                                                                      ConfigEvaluatorHelpers.makeHostPortEvaluator(
                                                                                                                                          MR2Params.JOBHISTORY_WEBAPP_HTTPS_PORT,
                                                                                                                                          "YARN",
                                                                                                                                          YarnServiceHandler.RoleNames.JOBHISTORY,
                                                                                                                                          MR2Params.JOBHISTORY_BIND_WILDCARD),
                                                                                                                                          ConfigEvaluatorHelpers.makeHostPortEvaluator(
                                                                                                                                              MR2Params.JOBHISTORY_ADMIN_PORT,
                                                                                                                                              "YARN",
                                                                                                                                              YarnServiceHandler.RoleNames.JOBHISTORY,
                                                                                                                                              MR2Params.JOBHISTORY_BIND_WILDCARD),
                                                                                                                                              new HardcodedConfigEvaluator(ImmutableRangeMap.of(
                                                                                                                                                  Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1,
                                                                                                                                                  "mapreduce.jobhistory.webapp.cross-origin.enabled"),
                                                                                                                                                  "true", ImmutableSet.of(YarnServiceHandler.RoleNames.JOBHISTORY)),

                                                                                                                                                  ConditionalEvaluator
                                                                                                                                                  .builder()
                                                                                                                                                  .checkCondition(ConditionalEvaluator.kerberos())
                                                                                                                                                  .evaluators(
                                                                                                                                                      new KerberosPrincEvaluator(
                                                                                                                                                          ImmutableSet.of(YarnServiceHandler.RoleNames.JOBHISTORY,
                                                                                                                                                              YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                                                                                                                                                              YarnServiceHandler.RoleNames.GATEWAY),
                                                                                                                                                          "YARN",
                                                                                                                                                          YarnServiceHandler.RoleNames.JOBHISTORY,
                                                                                                                                                          ImmutableMap
                                                                                                                                                          .of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                                                                                                                                                              "mapreduce.jobhistory.principal"),
                                                                                                                                                              "_HOST"),
                                                                                                                                                              new KerberosPrincEvaluator(ImmutableSet
                                                                                                                                                                  .of(YarnServiceHandler.RoleNames.JOBHISTORY),

                                                                                                                                                                  "YARN",
                                                                                                                                                                  YarnServiceHandler.RoleNames.JOBHISTORY,
                                                                                                                                                                  ImmutableMap
                                                                                                                                                                  .of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                                                                                                                                                                      "mapreduce.jobhistory.webapp.spnego-principal"),
                                                                                                                                                                      "_HOST"),
                                                                                                                                                                      new HardcodedConfigEvaluator("mapreduce.jobhistory.keytab",
                                                                                                                                                                          "mapred.keytab",
                                                                                                                                                                          ImmutableSet.of(YarnServiceHandler.RoleNames.JOBHISTORY)),
                                                                                                                                                                          new HardcodedConfigEvaluator(
                                                                                                                                                                              "mapreduce.jobhistory.webapp.spnego-keytab-file",
                                                                                                                                                                              "mapred.keytab", ImmutableSet
                                                                                                                                                                              .of(YarnServiceHandler.RoleNames.JOBHISTORY)))
                                                                                                                                                                              .build(),
                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.JOBHISTORY_MAXAGE_MS),
                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.JOBHISTORY_CLEANER_INTERVAL),

                                                                                                                                                                              // Keys for MRv2
                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.FRAMEWORK_NAME),
                                                                                                                                                                              new PathParamSpecEvaluator(MR2Params.AM_STAGING_DIR),
                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.MR_AM_MAX_ATTEMPTS),
                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.AM_RESOURCE_MB),
                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.AM_RESOURCE_CPU_VCORES),

                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.MAPREDUCE_JOB_UBERTASK_ENABLED),

                                                                                                                                                                              ConditionalEvaluator.builder()
                                                                                                                                                                              .expectedValue(MR2Params.MAPREDUCE_JOB_UBERTASK_ENABLED, Boolean.valueOf(true))
                                                                                                                                                                              .evaluators(
                                                                                                                                                                                  new ParamSpecEvaluator(MR2Params.MAPREDUCE_JOB_UBERTASK_MAXMAPS),
                                                                                                                                                                                  new ParamSpecEvaluator(
                                                                                                                                                                                      MR2Params.MAPREDUCE_JOB_UBERTASK_MAXREDUCES),
                                                                                                                                                                                      new ParamSpecEvaluator(MR2Params.MAPREDUCE_JOB_UBERTASK_MAXBYTES))
                                                                                                                                                                                      .build(),

                                                                                                                                                                                      ConditionalEvaluator
                                                                                                                                                                                      .builder()
                                                                                                                                                                                      .expectedValue(
                                                                                                                                                                                          MR2Params.MAPREDUCE_ENABLE_NATIVE_MAP_OUTPUT_COLLECTOR,
                                                                                                                                                                                          Boolean.valueOf(true))
                                                                                                                                                                                          .evaluators(new HardcodedConfigEvaluator(
                                                                                                                                                                                              "mapreduce.job.map.output.collector.class",
                                                                                                                                                                                              "org.apache.hadoop.mapred.nativetask.NativeMapOutputCollectorDelegator,"
                                                                                                                                                                                                  + "org.apache.hadoop.mapred.MapTask$MapOutputBuffer"))
                                                                                                                                                                                                  .build(),

                                                                                                                                                                                                  new MRTTChildJavaOptsEvaluator(MR2Params.AM_JAVA_OPTS,
                                                                                                                                                                                                      MR2Params.AM_MAX_HEAP),
                                                                                                                                                                                                      new MRTTChildJavaOptsEvaluator(MR2Params.CLIENT_MAPRED_MAP_TASK_JAVA_OPTS,
                                                                                                                                                                                                          MR2Params.CLIENT_MAPRED_MAP_TASK_MAX_HEAP),
                                                                                                                                                                                                          new MRTTChildJavaOptsEvaluator(MR2Params.CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS,
                                                                                                                                                                                                              MR2Params.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP),
                                                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.AM_ADMIN_USER_ENV),

                                                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.MAP_MEMORY_MB),
                                                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.MAP_CPU_VCORES),
                                                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.REDUCE_MEMORY_MB),
                                                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.REDUCE_CPU_VCORES),
                                                                                                                                                                                                              new ParamSpecEvaluator(MR2Params.MAPRED_JOB_HEAP_MEMORY_MB_RATIO),

                                                                                                                                                                                                              new XMLSafetyValveEvaluator(
                                                                                                                                                                                                                  MapReduceParams.MAPREDUCE_SERVICE_CONFIG_SAFETY_VALVE),
                                                                                                                                                                                                                  new XMLSafetyValveEvaluator(MapReduceParams.JOBTRACKER_CONFIG_SAFETY_VALVE),
                                                                                                                                                                                                                  new XMLSafetyValveEvaluator(MapReduceParams.TASKTRACKER_CONFIG_SAFETY_VALVE),
                                                                                                                                                                                                                  new XMLSafetyValveEvaluator(
                                                                                                                                                                                                                      MapReduceParams.MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE));

  /**
   * The hadoop-env.sh evaluators for MapReduce client configs.
   */
  public static final List<ConfigEvaluator> HADOOP_ENV = ImmutableList.of(
      CoreConfigFileDefinitions.HADOOP_ENV_EVALUATOR,
      CoreConfigFileDefinitions.HADOOP_CLASSPATH_ENV_EVALUATOR,
      new HardcodedConfigEvaluator("export HADOOP_MAPRED_HOME",
          "$( ([[ ! '{{CDH_MR1_HOME}}' =~ CDH_MR1_HOME ]] && echo {{CDH_MR1_HOME}} ) || echo ${CDH_MR1_HOME:-/usr/lib/hadoop-0.20-mapreduce/} )"),
      new EnvironmentParamSpecEvaluator(
          MapReduceParams.MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
          "HADOOP_CLIENT_OPTS",
          MapReduceParams.MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE,
          MapReduceParams.MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS));


  /**
   * The capacity-scheduler.xml contains configuration properties for the CapacityScheduler.
   */
  public static final ConfigEvaluator CAPACITY_SCHEDULER_EVALUATOR =
      new ParamSpecEvaluator<>(MapReduceParams.MAPRED_CAPACITY_SCHEDULER_CONFIG);

  /**
   * The fair-scheduler.xml contains configuration properties for the FairScheduler.
   */
  public static final ConfigEvaluator MAPRED_FAIRSCHEDULER_EVALUATOR =
      new ParamSpecEvaluator<>(MapReduceParams.MAPRED_FAIRSCHEDULER_ALLOCATION);

  /**
   * Emits the MAPRED_QUEUE_ACLS parameter as one standalone evaluator, outside any of the file
   * lists above. The content of the queue ACL file is therefore exactly what that single parameter
   * evaluates to, with nothing generated around it.
   */
  public static final ConfigEvaluator MAPRED_QUEUE_ACLS_EVALUATOR =
      new ParamSpecEvaluator<>(MapReduceParams.MAPRED_QUEUE_ACLS);

  /**
   * The log4j-whitelist configuration file.
   */
  public static final ConfigEvaluator JOBTRACKER_LOG_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(MapReduceParams.JOBTRACKER_LOG_WHITELIST);

  /**
   * The mapred_hosts_allow.txt file contains JT host configuration.
   */
  public static final List<ConfigEvaluator> HOSTS_ALLOW_EVALUATORS = ImmutableList.of(
      new HostsAllowConfigEvaluator(),
      new ParamSpecEvaluator(MapReduceParams.JOBTRACKER_HOSTS_ALLOW_SAFETY_VALVE));

  /**
   * The mapred_hosts_exclude.txt file contains JT host configuration.
   */
  public static final List<ConfigEvaluator> HOSTS_EXCLUDE_EVALUATORS = ImmutableList.of(
      new ParamSpecEvaluator(MapReduceParams.MAPRED_HOSTS_DECOMMISSION),
      new ParamSpecEvaluator(MapReduceParams.JOBTRACKER_HOSTS_EXCLUDE_SAFETY_VALVE));

  /**
   * The tt-log-whitelist configuration file.
   */
  public static final ConfigEvaluator TASKTRACKER_LOG_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(MapReduceParams.TASKTRACKER_LOG_WHITELIST);


  /**
   * The taskcontroller.cfg file contains configuration for the task-controller when kerberos is
   * enabled.
   */
  public static final List<ConfigEvaluator> TASKCONTROLLER_PROPERTIES = ImmutableList.of(
      ConditionalEvaluator.<ConfigEvaluator>builder().checkCondition(ConditionalEvaluator.kerberos())
      .evaluators(
          new ParamSpecEvaluator(MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST),
          new ParamSpecEvaluator(MapReduceParams.TASK_TRACKER_LOG_DIR),
          new ParamSpecEvaluator(MapReduceParams.TASKTRACKER_TASKCONTROLLER_GROUP),
          new ParamSpecEvaluator(MapReduceParams.TASKTRACKER_BANNED_USERS),
          new ParamSpecEvaluator(MapReduceParams.TASKTRACKER_MIN_USER_ID)
          ).build(),
          new RawPropertiesEvaluator(MapReduceParams.TASKCONTROLLER_CONFIG_SAFETY_VALVE));


  /**
   * Extra log4j entries shared by both LOG4J_PROPERTIES and JOBTRACKER_LOG4J_PROPERTIES. The TLA
   * appender's fields are "${...}" references to the hadoop.tasklog.* keys defined just above,
   * which log4j resolves on load. For example, log4j.appender.TLA.totalLogFileSize resolves to
   * "100" and TLA.taskId resolves to "null", so changing a hadoop.tasklog default also changes the
   * appender. The RestS3Service logger is held at ERROR. The HADOOP_SECURITY_PROPERTIES entries
   * are appended last. Guava's ImmutableMap.Builder.build() throws IllegalArgumentException on a
   * repeated key, so any overlap between those entries and these keys makes class initialization
   * fail.
   */
  public static final Map<String, String> ADDITIONAL_LOG4J_PROPERTIES =
      ImmutableMap
      .<String, String> builder()
      .put("hadoop.tasklog.taskid", "null")
      .put("hadoop.tasklog.iscleanup", "false")
      .put("hadoop.tasklog.noKeepSplits", "4")
      .put("hadoop.tasklog.totalLogFileSize", "100")
      .put("hadoop.tasklog.purgeLogSplits", "true")
      .put("hadoop.tasklog.logsRetainHours", "12")
      .put("log4j.appender.NullAppender", "org.apache.log4j.varia.NullAppender")
      .put("log4j.appender.TLA", "org.apache.hadoop.mapred.TaskLogAppender")
      .put("log4j.appender.TLA.taskId", "${hadoop.tasklog.taskid}")
      .put("log4j.appender.TLA.isCleanup", "${hadoop.tasklog.iscleanup}")
      .put("log4j.appender.TLA.totalLogFileSize", "${hadoop.tasklog.totalLogFileSize}")
      .put("log4j.appender.TLA.layout",         "org.apache.log4j.PatternLayout")
      .put("log4j.appender.TLA.layout.ConversionPattern",  "%d{ISO8601} %p %c: %m%n")
      .put("log4j.logger.org.jets3t.service.impl.rest.httpclient.RestS3Service", "ERROR")
      .putAll(Log4JEvaluator.HADOOP_SECURITY_PROPERTIES)
      .build();

  /**
   * Audit-log defaults that JOBTRACKER_LOG4J_PROPERTIES passes as defaultAuditConfigs.
   * mapred.audit.logger sets the AuditLogger's level from ${log.threshold} and sends its output to
   * RFAAUDIT. Additivity "false" keeps those audit events out of the parent loggers' appenders.
   * RFAAUDIT is a RollingFileAppender writing ${log.dir}/mapred-audit.log, and its size and backup
   * count come from the two mapred.audit.log.* keys at the top of the map. With 256MB per file and
   * 20 backups, it keeps up to 21 files, about 5376MB of audit log. Editing those two keys is the
   * single place to change the rotation.
   */
  public static final Map<String, String> JOBTRACKER_AUDIT_LOGGER = ImmutableMap
      .<String, String> builder().put("mapred.audit.logger", "${log.threshold},RFAAUDIT")
      .put("mapred.audit.log.maxfilesize", "256MB")
      .put("mapred.audit.log.maxbackupindex", "20")
      .put("log4j.logger.org.apache.hadoop.mapred.AuditLogger", "${mapred.audit.logger}")
      .put("log4j.additivity.org.apache.hadoop.mapred.AuditLogger", "false")
      .put("log4j.appender.RFAAUDIT", "org.apache.log4j.RollingFileAppender")
      .put("log4j.appender.RFAAUDIT.File", "${log.dir}/mapred-audit.log")
      .put("log4j.appender.RFAAUDIT.layout", "org.apache.log4j.PatternLayout")
      .put("log4j.appender.RFAAUDIT.layout.ConversionPattern", "%d{ISO8601} %p %c{2}: %m%n")
      .put("log4j.appender.RFAAUDIT.MaxFileSize", "${mapred.audit.log.maxfilesize}")
      .put("log4j.appender.RFAAUDIT.MaxBackupIndex", "${mapred.audit.log.maxbackupindex}")
      .build();

  /**
   * Emits the failover controller's log whitelist from its own parameter as a single evaluator, in
   * the same form as the JobTracker and TaskTracker whitelist evaluators above. It has no
   * condition, so it does not depend on whether JobTracker HA is configured.
   */
  public static final ConfigEvaluator FAILOVER_CONTROLLER_LOG_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(MapReduceParams.FAILOVER_CONTROLLER_LOG_WHITELIST);

  /**
   * General log4j output for MapReduce roles. It takes the shared ADDITIONAL_LOG4J_PROPERTIES and
   * names hadoop.root.logger as the root-logger property, but passes no audit configs. That
   * absence is the only difference from the JobTracker variant below.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(
      Log4JEvaluator.builder().addConfigs(ADDITIONAL_LOG4J_PROPERTIES)
      .rootLoggerPropertyName("hadoop.root.logger").build());

  /**
   * JobTracker log4j output. It matches LOG4J_PROPERTIES except for
   * defaultAuditConfigs(JOBTRACKER_AUDIT_LOGGER), which supplies the RFAAUDIT appender and the
   * AuditLogger settings. Both lists reuse the same ADDITIONAL_LOG4J_PROPERTIES map, so an edit to
   * that map changes the two outputs together.
   */
  public static final List<ConfigEvaluator> JOBTRACKER_LOG4J_PROPERTIES = ImmutableList.of(
      Log4JEvaluator.builder().addConfigs(ADDITIONAL_LOG4J_PROPERTIES)
      .defaultAuditConfigs(JOBTRACKER_AUDIT_LOGGER).rootLoggerPropertyName("hadoop.root.logger")
      .build());
}
