/*
 * Builds the ordered list of evaluators that produce the key/value entries of a daemon role's
 * monitoring properties file, and wraps that list in an INI-style generator for
 * cloudera-monitor.properties. getMonitorPropertiesGenerator is the entry point: it calls
 * getMonitorProperties and passes the result, a default section name and the file name to
 * INIConfigFileGenerator. getMonitorProperties first adds one large block of evaluators covering
 * many service roles, each tied to the role types named in its arguments. It then appends entries
 * that depend on the given role handler: a heap-dump directory entry for JVM-based roles, and
 * extra port, SSL and principal or host entries for the roles named SOLR_SERVER and HUE_SERVER. No
 * state is kept between calls, and each call builds a new list.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ConditionalEvaluator.paramEvaluatesToValue;
import static com.wellerix.cmf.service.config.ConfigEvaluatorHelpers.makeHardcodedConfigEvaluator;
import static com.wellerix.cmf.service.config.ConfigEvaluatorHelpers.makeNameOverrideEvaluator;

import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MetricsSampleFileLocationEvaluator;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.flume.FlumeParams;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.llap.HiveLlapParams;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmon.MetricSchema;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * {@link ConfigFileGenerator} definitions for cloudera-monitor.properties
 */
public class MonitoringConfigFileDefinitions {

  /**
   * Returns the evaluators in a fixed order: the shared block, then the heap-dump entry, then the
   * Solr or Hue extras. roleHandler is dereferenced directly, so it must be non-null, and it is
   * read only after the shared block is built. ConditionalEvaluator is used in three shapes below.
   * The first is checkCondition plus evaluators, for the Hadoop, Navigator metadata server and
   * Solr SSL flags. The second is an expected value of null plus only alternate evaluators, for
   * optional parameters such as the NameNode service RPC port, Impala scratch dirs and webserver
   * credentials or certificates. The third, used for Hue, is an expected value of true with both
   * branches.
   */
  public static List<GenericConfigEvaluator> getMonitorProperties(
      final AbstractDaemonRoleHandler roleHandler) {
    // A Guava builder lets role-specific entries be appended conditionally after the shared block.
    // ImmutableList.of and the builder's add methods throw NullPointerException on a null element.
    // Every evaluator passed in must therefore be non-null, including static evaluators taken from
    // other definition classes and the parameter specs supplied by roleHandler. The built list
    // keeps insertion order, and that is the order the generator receives.
    ImmutableList.Builder<GenericConfigEvaluator> b = ImmutableList.builder();
    b.addAll(
        ImmutableList.<GenericConfigEvaluator>of(
            new BaseMonitorConfigsEvaluator(),
            new MetricFilterEvaluator(
                new MetricFilterSetProviderImpl(), MetricSchema::getCurrentSchema),

            // MapReduce parameters
            makeNameOverrideEvaluator(
                MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT,
                MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT.getTemplateName(),
                MapReduceServiceHandler.RoleNames.JOBTRACKER),
            new CombinedEvaluator(
                ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER),
                "tasktracker_instrumentation_url",
                "http://%s:%s",
                new ParamSpecEvaluator(MapReduceParams.TASK_TRACKER_JETTY_HOST),
                new ParamSpecEvaluator(MapReduceParams.TASK_TRACKER_JETTY_PORT)
                ),
            makeNameOverrideEvaluator(
                MapReduceParams.TASK_TRACKER_HTTP_ADDRESS,
                MapReduceParams.TASK_TRACKER_HTTP_ADDRESS.getTemplateName(),
                MapReduceServiceHandler.RoleNames.TASKTRACKER),
            makeNameOverrideEvaluator(
                MapReduceParams.TASK_TRACKER_HTTP_PORT,
                MapReduceParams.TASK_TRACKER_HTTP_PORT.getTemplateName(),
                MapReduceServiceHandler.RoleNames.TASKTRACKER),
            makeNameOverrideEvaluator(
                MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST,
                "task_tracker_mapred_local_dir",
                MapReduceServiceHandler.RoleNames.TASKTRACKER),

            // HBase parameters
            makeNameOverrideEvaluator(
                HbaseParams.HBASE_MASTER_INFO_PORT,
                "hbase_master_info_port",
                HbaseServiceHandler.RoleNames.MASTER),
            makeNameOverrideEvaluator(
                HbaseParams.HBASE_REGIONSERVER_INFO_PORT,
                "hbase_regionserver_info_port",
                HbaseServiceHandler.RoleNames.REGIONSERVER),

            // HDFS parameters
            makeNameOverrideEvaluator(
                HdfsParams.NAMENODE_WEB_UI_PORT,
                HdfsParams.NAMENODE_WEB_UI_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.NAMENODE),
            makeNameOverrideEvaluator(
                HdfsParams.DFS_HTTPS_PORT,
                HdfsParams.DFS_HTTPS_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.NAMENODE),
            makeNameOverrideEvaluator(
                HdfsParams.NAMENODE_HDFS_PORT,
                HdfsParams.NAMENODE_HDFS_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.NAMENODE),
            ConditionalEvaluator.builder()
                .roleTypesToEmitFor(HdfsServiceHandler.RoleNames.NAMENODE)
                .expectedValue(HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT, null)
                .alternateEvaluators(makeNameOverrideEvaluator(
                    HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT,
                    HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getTemplateName(),
                    HdfsServiceHandler.RoleNames.NAMENODE))
                .build(),
            makeNameOverrideEvaluator(
                HdfsParams.DFS_NAME_DIR_LIST,
                "dfs_name_dirs",
                HdfsServiceHandler.RoleNames.NAMENODE),
            makeNameOverrideEvaluator(
                HdfsParams.SECONDARY_NAMENODE_WEB_PORT,
                HdfsParams.SECONDARY_NAMENODE_WEB_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.SECONDARYNAMENODE),
            makeNameOverrideEvaluator(
                HdfsParams.SECONDARY_NAMENODE_HTTPS_PORT,
                HdfsParams.SECONDARY_NAMENODE_HTTPS_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.SECONDARYNAMENODE),
            makeNameOverrideEvaluator(
                HdfsParams.FS_CHECKPOINT_DIR_LIST,
                "fs_checkpoint_dir_list",
                HdfsServiceHandler.RoleNames.SECONDARYNAMENODE),
            makeNameOverrideEvaluator(
                HdfsParams.DATANODE_WEB_PORT,
                HdfsParams.DATANODE_WEB_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.DATANODE),
            makeNameOverrideEvaluator(
                HdfsParams.DATANODE_HTTPS_PORT,
                HdfsParams.DATANODE_HTTPS_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.DATANODE),
            makeNameOverrideEvaluator(
                new PathListEvaluators.PrefixedPathListPathOnlyEvaluator(
                    HdfsParams.DFS_DATA_DIR_LIST),
                "dfs_data_dirs",
                ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE)),

            // YARN parameters
            makeNameOverrideEvaluator(
                YarnParams.RM_WEBAPP_HTTP_PORT,
                YarnParams.RM_WEBAPP_HTTP_PORT.getTemplateName(),
                YarnServiceHandler.RoleNames.RESOURCEMANAGER),
            makeNameOverrideEvaluator(
                YarnParams.RM_WEBAPP_HTTPS_PORT,
                YarnParams.RM_WEBAPP_HTTPS_PORT.getTemplateName(),
                YarnServiceHandler.RoleNames.RESOURCEMANAGER),
            makeNameOverrideEvaluator(
                YarnParams.NM_WEBAPP_HTTP_PORT,
                YarnParams.NM_WEBAPP_HTTP_PORT.getTemplateName(),
                YarnServiceHandler.RoleNames.NODEMANAGER),
            makeNameOverrideEvaluator(
                YarnParams.NM_WEBAPP_HTTPS_PORT,
                YarnParams.NM_WEBAPP_HTTPS_PORT.getTemplateName(),
                YarnServiceHandler.RoleNames.NODEMANAGER),
            makeNameOverrideEvaluator(
                MR2Params.JOBHISTORY_WEBAPP_HTTP_PORT,
                MR2Params.JOBHISTORY_WEBAPP_HTTP_PORT.getTemplateName(),
                YarnServiceHandler.RoleNames.JOBHISTORY),
            makeNameOverrideEvaluator(
                MR2Params.JOBHISTORY_WEBAPP_HTTPS_PORT,
                MR2Params.JOBHISTORY_WEBAPP_HTTPS_PORT.getTemplateName(),
                YarnServiceHandler.RoleNames.JOBHISTORY),

            // flume parameters
            makeNameOverrideEvaluator(
                FlumeParams.AGENT_HTTP_PORT,
                "flume_http_port",
                FlumeServiceHandler.RoleNames.AGENT),
            makeNameOverrideEvaluator(
                FlumeParams.AGENT_NAME,
                FlumeParams.AGENT_NAME.getTemplateName(),
                FlumeServiceHandler.RoleNames.AGENT),

            // cloudera management service parameters

            makeNameOverrideEvaluator(
                HeadlampParams.HEADLAMP_DEBUG_PORT.getParamSpec(),
                HeadlampParams.HEADLAMP_DEBUG_PORT.getParamSpec().getTemplateName(),
                MgmtServiceHandler.RoleNames.REPORTSMANAGER),
            makeNameOverrideEvaluator(
                MgmtParams.EVENTSERVER_DEBUG_PORT,
                MgmtParams.EVENTSERVER_DEBUG_PORT.getTemplateName(),
                MgmtServiceHandler.RoleNames.EVENTSERVER),
            makeNameOverrideEvaluator(
                MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DEBUG_PORT,
                MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DEBUG_PORT.getTemplateName(),
                MgmtServiceHandler.RoleNames.ACTIVITYMONITOR),
            makeNameOverrideEvaluator(
                MgmtParams.FIREHOSE_SERVICE_MONITOR_DEBUG_PORT,
                MgmtParams.FIREHOSE_SERVICE_MONITOR_DEBUG_PORT.getTemplateName(),
                MgmtServiceHandler.RoleNames.SERVICEMONITOR),
            makeNameOverrideEvaluator(
                MgmtParams.FIREHOSE_SERVICE_MONITOR_STORAGE_DIR,
                "ldb_dir",
                MgmtServiceHandler.RoleNames.SERVICEMONITOR),
            makeNameOverrideEvaluator(
                MgmtParams.FIREHOSE_HOST_MONITOR_DEBUG_PORT,
                MgmtParams.FIREHOSE_HOST_MONITOR_DEBUG_PORT.getTemplateName(),
                MgmtServiceHandler.RoleNames.HOSTMONITOR),
            makeNameOverrideEvaluator(
                MgmtParams.FIREHOSE_HOST_MONITOR_STORAGE_DIR,
                "ldb_dir",
                MgmtServiceHandler.RoleNames.HOSTMONITOR),
            makeNameOverrideEvaluator(
                MgmtParams.NAVIGATOR_DEBUG_PORT,
                MgmtParams.NAVIGATOR_DEBUG_PORT.getTemplateName(),
                MgmtServiceHandler.RoleNames.NAVIGATOR),
            makeNameOverrideEvaluator(
                NavMetaServerParams.SERVER_PORT,
                NavMetaServerParams.SERVER_PORT.getTemplateName(),
                MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER),
            ConditionalEvaluator.builder()
                .roleTypesToEmitFor(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER)
                .checkCondition(paramEvaluatesToValue(NavMetaServerParams.SSL_ENABLED, true))
                .evaluators(makeHardcodedConfigEvaluator("use_ssl",
                    "true",
                    MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER))
                .build(),
            makeNameOverrideEvaluator(
                MgmtParams.TELEMETRYPUBLISHER_DEBUG_PORT,
                MgmtParams.TELEMETRYPUBLISHER_DEBUG_PORT.getTemplateName(),
                MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER),

            // externalized headlamp directories.
            makeNameOverrideEvaluator(
                HeadlampParams.HEADLAMP_SCRATCH_DIR.getParamSpec(),
                "scratch_dir",
                MgmtServiceHandler.RoleNames.REPORTSMANAGER),

            // event server
            makeNameOverrideEvaluator(
                MgmtParams.EVENTSERVER_INDEX_DIR,
                "index_dir",
                MgmtServiceHandler.RoleNames.EVENTSERVER),


            // Zookeeper parameters
            makeNameOverrideEvaluator(
                ZooKeeperParams.DATA_DIR,
                "data_dir",
                ZooKeeperServiceHandler.RoleNames.SERVER),
            makeNameOverrideEvaluator(
                ZooKeeperParams.DATA_LOG_DIR,
                "data_log_dir",
                ZooKeeperServiceHandler.RoleNames.SERVER),

            // Impala parameters
            makeNameOverrideEvaluator(
                ImpalaParams.IMPALAD_HTTP_PORT,
                ImpalaParams.IMPALAD_HTTP_PORT.getTemplateName(),
                ImpalaServiceHandler.RoleNames.IMPALAD),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
              .expectedValue(ImpalaParams.IMPALAD_SCRATCH_DIRS, null)
              .alternateEvaluators(makeNameOverrideEvaluator(
                  ImpalaParams.IMPALAD_SCRATCH_DIRS,
                  "scratch_dirs",
                  ImpalaServiceHandler.RoleNames.IMPALAD))
              .build(),
            makeNameOverrideEvaluator(
                ImpalaParams.STATESTORE_HTTP_PORT,
                ImpalaParams.STATESTORE_HTTP_PORT.getTemplateName(),
                ImpalaServiceHandler.RoleNames.STATESTORE),
            makeNameOverrideEvaluator(
                ImpalaParams.CATALOGSERVER_HTTP_PORT,
                ImpalaParams.CATALOGSERVER_HTTP_PORT.getTemplateName(),
                ImpalaServiceHandler.RoleNames.CATALOGSERVER),
            makeNameOverrideEvaluator(
                HdfsParams.DFS_JOURNALNODE_EDITS_DIR,
                HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName(),
                HdfsServiceHandler.RoleNames.JOURNALNODE),
            makeNameOverrideEvaluator(
                HdfsParams.DFS_JOURNALNODE_HTTP_PORT,
                HdfsParams.DFS_JOURNALNODE_HTTP_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.JOURNALNODE),
            makeNameOverrideEvaluator(
                HdfsParams.DFS_JOURNALNODE_HTTPS_PORT,
                HdfsParams.DFS_JOURNALNODE_HTTPS_PORT.getTemplateName(),
                HdfsServiceHandler.RoleNames.JOURNALNODE),

            // Advanced Query Tracking Parameters
            makeNameOverrideEvaluator(
                MonitoringParams.IMPALAD_EXECUTING_QUERIES_TIMEOUT,
                "executing_queries_timeout_seconds",
                ImpalaServiceHandler.RoleNames.IMPALAD),
            makeNameOverrideEvaluator(
                MonitoringParams.IMPALAD_QUERY_MONITORING_PERIOD,
                "query_monitoring_period_seconds",
                ImpalaServiceHandler.RoleNames.IMPALAD),
            makeNameOverrideEvaluator(
                MonitoringParams.IMPALAD_QUERY_MONITORING_FULL_SYNC_PERIOD,
                "query_monitoring_full_sync_period_minutes",
                ImpalaServiceHandler.RoleNames.IMPALAD),

            // Webserver parameters
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
              .expectedValue(ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_PASSWD, null)
              .alternateEvaluators(makeNameOverrideEvaluator(
                  ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_USER,
                  "webserver_username",
                  ImpalaServiceHandler.RoleNames.IMPALAD))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
              .expectedValue(ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_PASSWD, null)
              .alternateEvaluators(makeNameOverrideEvaluator(
                  ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_PASSWD,
                  "webserver_password",
                  ImpalaServiceHandler.RoleNames.IMPALAD))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
              .expectedValue(ImpalaParams.IMPALAD_WEBSERVER_SSL_CERT, null)
              .alternateEvaluators(makeHardcodedConfigEvaluator(
                  "use_ssl",
                  "true",
                  ImpalaServiceHandler.RoleNames.IMPALAD))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
              .expectedValue(ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_USER, null)
              .alternateEvaluators(makeNameOverrideEvaluator(
                  ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_USER,
                  "webserver_username",
                  ImpalaServiceHandler.RoleNames.STATESTORE))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
              .expectedValue(ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_PASSWD, null)
              .alternateEvaluators(makeNameOverrideEvaluator(
                  ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_PASSWD,
                  "webserver_password",
                  ImpalaServiceHandler.RoleNames.STATESTORE))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
              .expectedValue(ImpalaParams.STATESTORE_WEBSERVER_SSL_CERT, null)
              .alternateEvaluators(makeHardcodedConfigEvaluator(
                  "use_ssl",
                  "true",
                  ImpalaServiceHandler.RoleNames.STATESTORE))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
              .expectedValue(ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_USER, null)
              .alternateEvaluators(makeNameOverrideEvaluator(
                  ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_USER,
                  "webserver_username",
                  ImpalaServiceHandler.RoleNames.CATALOGSERVER))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
              .expectedValue(ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_PASSWD, null)
              .alternateEvaluators(makeNameOverrideEvaluator(
                  ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_PASSWD,
                  "webserver_password",
                  ImpalaServiceHandler.RoleNames.CATALOGSERVER))
              .build(),
            ConditionalEvaluator.builder()
              .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
              .expectedValue(ImpalaParams.CATALOGSERVER_WEBSERVER_SSL_CERT, null)
              .alternateEvaluators(makeHardcodedConfigEvaluator(
                  "use_ssl",
                  "true",
                  ImpalaServiceHandler.RoleNames.CATALOGSERVER))
              .build(),



            ConditionalEvaluator.builder()
                .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
                .evaluators(makeHardcodedConfigEvaluator(
                    "use_ssl",
                    "true",
                    HadoopSSLParams.ALL_HADOOP_SSL_ROLES))
                .roleTypesToEmitFor(HadoopSSLParams.ALL_HADOOP_SSL_ROLES)
                .build(),
            new MetricsSampleFileLocationEvaluator(
                HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION),
            new MetricsSampleFileLocationEvaluator(
              HiveParams.HS2_METRICS_SAMPLE_FILE_LOCATION),
            new MetricsSampleFileLocationEvaluator(
              HiveLlapParams.HS2_METRICS_SAMPLE_FILE_LOCATION,
              "%s/metrics-%s-llap/metrics.log"),
            new MetricsSampleFileLocationEvaluator(
              HiveLlapParams.LLAP_METRICS_SAMPLE_FILE_LOCATION),
            new MetricsSampleFileLocationEvaluator(
              HiveOnTezParams.HS2_METRICS_SAMPLE_FILE_LOCATION,
              "%s/metrics-%s-hiveontez/metrics.log")
            )
        );
    // Only roles whose handler reports isJVMBased get this entry. The handler supplies both
    // parameter specs, so the same code serves any JVM role. The directory parameter is emitted
    // through the evaluators branch, which is tied to the OOM heap-dump parameter having the
    // expected value true. Non-JVM roles add nothing here, and their list ends with the shared
    // block plus any Solr or Hue entries.
    if (roleHandler.isJVMBased()) {
      // No roleTypesToEmitFor call is made here, unlike most conditional entries above. Scoping
      // therefore comes only from the surrounding isJVMBased check and from the handler-specific
      // parameter specs passed in.
      b.add(ConditionalEvaluator.builder()
          .expectedValue(roleHandler.getOomHeapDumpEnabledParam(), true)
          .evaluators(new ParamSpecEvaluator(roleHandler.getOomHeapDumpDirectoryParam()))
          .build());
    }
    // The role is selected by exact, case-sensitive string equality with the literal SOLR_SERVER.
    // Any other role name skips all four Solr entries. The checks for Solr and Hue are independent
    // if statements, so a role name matching neither adds nothing more.
    if (roleHandler.getRoleName().equals("SOLR_SERVER")) {
      // Both Solr ports are emitted through plain ParamSpecEvaluator under their own parameter
      // names, with no renaming. use_ssl is written as true only when the Solr SSL condition
      // holds, and it is scoped to SOLR_SERVER. The Kerberos principal evaluator is a shared
      // static instance, so the same object appears in every list built for a Solr server.
      b.add(new ParamSpecEvaluator(SolrParams.SOLR_HTTPS_PORT),
            new ParamSpecEvaluator(SolrParams.SOLR_HTTP_PORT),
            ConditionalEvaluator.builder()
                .checkCondition(SolrConfigFileDefintions.solrSSLEnabled())
                .evaluators(makeHardcodedConfigEvaluator("use_ssl", "true", SolrServiceHandler.RoleNames.SOLR_SERVER))
                .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
                .build(),
            SolrConfigFileDefintions.SOLR_KERBEROS_PRINCIPAL_EVALUATOR);
    }
    // The role is matched by exact string equality with the literal HUE_SERVER. Only that role
    // gets the host, port, sample-file and SSL entries.
    if (roleHandler.getRoleName().equals("HUE_SERVER")) {
      // The SSL entry has both branches. When HUE_SSL_ENABLE has the expected value true, its own
      // template name is written with "true". Otherwise the alternate branch writes "false" under
      // the same key, so a HUE_SERVER role gets that key in either case. The sample-file evaluator
      // here uses the one-argument constructor, like the Hive metastore entry.
      b.add(HueConfigFileDefinitions.HUE_HTTP_HOST_EVALUATOR,
            new ParamSpecEvaluator(HueParams.HUE_HTTP_PORT),
            new MetricsSampleFileLocationEvaluator(
                HueParams.HUE_SERVER_SAMPLE_FILE_LOCATION),
          ConditionalEvaluator.builder()
            .expectedValue(HueParams.HUE_SSL_ENABLE, true)
            .evaluators(makeHardcodedConfigEvaluator(
              HueParams.HUE_SSL_ENABLE.getTemplateName(),
              "true",
              HueServiceHandler.RoleNames.HUE_SERVER))
            .alternateEvaluators(makeHardcodedConfigEvaluator(
              HueParams.HUE_SSL_ENABLE.getTemplateName(),
              "false",
              HueServiceHandler.RoleNames.HUE_SERVER))
            .roleTypesToEmitFor(HueServiceHandler.RoleNames.HUE_SERVER)
            .build());
    }
    // Builds the immutable result. Callers cannot add or remove evaluators afterwards. To change
    // what a role's file contains, edit the shared block or the role-specific branches above.
    return b.build();
  }





  /**
   * defaultSection is passed through unchanged as the generator's default section. The evaluator
   * list is built anew on every call, so any change to the role handler's settings is seen the
   * next time a generator is requested.
   */
  public static ConfigFileGenerator getMonitorPropertiesGenerator(
      AbstractDaemonRoleHandler roleHandler, String defaultSection) {
    // The file name is fixed to cloudera-monitor.properties for every role. Only the evaluators
    // and the default section vary between calls.
    return new INIConfigFileGenerator(
        getMonitorProperties(roleHandler),
        defaultSection,
        "cloudera-monitor.properties");

  }

}
