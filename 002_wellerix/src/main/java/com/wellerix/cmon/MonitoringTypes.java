/*
 * Registers the built-in monitoring vocabulary as the class loads: time series attributes, subject
 * types for health monitoring, and time series entity types. Java runs the static initializers in
 * the order they are written, and that order matters here. The subject types and the category
 * entity types are registered first. A static block then derives a service or role entity type for
 * each built-in subject type. The constants that look those types up come after that block,
 * followed by the categories that hang under services. The last block marks both registries as
 * initialized. The public builder helpers return builders that are not yet registered, so callers
 * can add more types.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.TimeSeriesEntityType.Cardinality;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Set;

/**
 * The built-in monitoring types: the time series attributes, the subject types of health
 * monitoring (hosts, the built-in service types and their role types) and the time series entity
 * types. Loading this class registers them; {@link #touch()} makes sure that it is loaded.
 */
public class MonitoringTypes {

  /** The built-in attributes, in a class of their own so that entity types can use them early. */
  static class Attributes {
    /**
     * Each attr call registers its attribute when Attributes is first initialized. The flag sets
     * whether values compare case-sensitively: ids and names are true, while category, hostname
     * and the two state attributes are false.
     */
    static final TimeSeriesAttribute CATEGORY = attr("category", false);
    static final TimeSeriesAttribute ENTITY_NAME = attr("entityName", true);
    static final TimeSeriesAttribute CLUSTER_ID = attr("clusterId", true);
    static final TimeSeriesAttribute CLUSTER_NAME = attr("clusterName", true);
    static final TimeSeriesAttribute RACK_ID = attr("rackId", true);
    static final TimeSeriesAttribute HOST_ID = attr("hostId", true);
    static final TimeSeriesAttribute HOSTNAME = attr("hostname", false);
    static final TimeSeriesAttribute SERVICE_NAME = attr("serviceName", true);
    static final TimeSeriesAttribute SERVICE_TYPE = attr("serviceType", true);
    /**
     * SERVICE_STATE and ROLE_STATE become the mutable attributes of every service and role entity
     * type built by the helpers below.
     */
    static final TimeSeriesAttribute SERVICE_STATE = attr("serviceState", false);
    static final TimeSeriesAttribute ROLE_NAME = attr("roleName", true);
    static final TimeSeriesAttribute ROLE_TYPE = attr("roleType", true);
    static final TimeSeriesAttribute ROLE_STATE = attr("roleState", false);
    static final TimeSeriesAttribute DEVICE = attr("device", true);
    static final TimeSeriesAttribute INTERFACE = attr("iface", true);
    static final TimeSeriesAttribute MOUNTPOINT = attr("mountpoint", true);
    static final TimeSeriesAttribute PATH = attr("path", true);
    static final TimeSeriesAttribute FLUME_COMPONENT = attr("flumeComponent", true);
    static final TimeSeriesAttribute USER_NAME = attr("userName", true);
    static final TimeSeriesAttribute POOL_NAME = attr("poolName", true);
    /**
     * The field name and the registered attribute name differ here ("namespaceName");
     * HNAMESPACE_ENTITY_TYPE uses it both as its immutable attribute and in its name format.
     */
    static final TimeSeriesAttribute HNAMESPACE_NAME = attr("namespaceName", true);
    static final TimeSeriesAttribute HTABLE_NAME = attr("htableName", true);
    static final TimeSeriesAttribute HREGION_NAME = attr("hregionName", true);
    static final TimeSeriesAttribute HBASE_REPLICATION_PEER_ID =
        attr("hbaseReplicationPeerId", true);
    static final TimeSeriesAttribute SOLR_COLLECTION_NAME = attr("solrCollectionName", true);
    static final TimeSeriesAttribute CACHE_DIRECTIVE_ID = attr("cacheDirectiveId", true);
    static final TimeSeriesAttribute QUERY_ID = attr("queryId", true);
    static final TimeSeriesAttribute TABLE_NAME = attr("tableName", true);

    /**
     * The five host attributes are an immutable set, and the matching mutable set is empty.
     */
    static final Set<TimeSeriesAttribute> HOST_ATTRIBUTES =
        ImmutableSet.of(HOST_ID, HOSTNAME, RACK_ID, CLUSTER_ID, CLUSTER_NAME);
    static final Set<TimeSeriesAttribute> HOST_MUTABLE_ATTRIBUTES = ImmutableSet.of();

    /**
     * Every attribute built here is marked built-in and is registered as it is built, so just
     * loading Attributes fills the attribute registry.
     */
    private static TimeSeriesAttribute attr(String name, boolean valueCaseSensitive) {
      return new TimeSeriesAttribute.Builder()
          .setAttributeName(name)
          .setValueCaseSensitive(valueCaseSensitive)
          .setBuiltIn(true)
          .buildAndRegister();
    }
  }

  /**
   * The range is open above and covers every release from the lowest supported CDH release on, so
   * any later release passes.
   */
  private static final Range<Release> CDH_RANGE =
      Range.atLeast(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
  /**
   * A singleton range: MGMT subject types apply to exactly one release.
   */
  private static final Range<Release> MGMT_RANGE = Range.singleton(CmReleases.MGMT);
  /** MapReduce (MR1) ships before CDH 6 only, as its service handler says. */
  private static final Range<Release> MAPREDUCE_RANGE =
      Range.closedOpen(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, CdhReleases.CDH6_0_0);

  /**
   * The same empty set is passed as both the additional immutable and the additional mutable
   * attributes of every built-in role entity type in the static block.
   */
  public static final Set<TimeSeriesAttribute> NO_ADDITIONAL_ATTRIBUTES = ImmutableSet.of();

  // Attributes.
  public static final TimeSeriesAttribute CATEGORY_ATTRIBUTE = Attributes.CATEGORY;
  /**
   * Each public constant is the same object as its Attributes field. Reading the first one forces
   * Attributes to initialize and register all its attributes before any entity type below names
   * them.
   */
  public static final TimeSeriesAttribute ENTITY_NAME_ATTRIBUTE = Attributes.ENTITY_NAME;
  public static final TimeSeriesAttribute CLUSTER_ID_ATTRIBUTE = Attributes.CLUSTER_ID;
  public static final TimeSeriesAttribute HOST_ID_ATTRIBUTE = Attributes.HOST_ID;
  public static final TimeSeriesAttribute HOSTNAME_ATTRIBUTE = Attributes.HOSTNAME;
  public static final TimeSeriesAttribute SERVICE_NAME_ATTRIBUTE = Attributes.SERVICE_NAME;
  public static final TimeSeriesAttribute SERVICE_TYPE_ATTRIBUTE = Attributes.SERVICE_TYPE;
  public static final TimeSeriesAttribute SERVICE_STATE_ATTRIBUTE = Attributes.SERVICE_STATE;
  public static final TimeSeriesAttribute ROLE_NAME_ATTRIBUTE = Attributes.ROLE_NAME;
  public static final TimeSeriesAttribute ROLE_TYPE_ATTRIBUTE = Attributes.ROLE_TYPE;
  public static final TimeSeriesAttribute ROLE_STATE_ATTRIBUTE = Attributes.ROLE_STATE;
  public static final TimeSeriesAttribute DEVICE_ATTRIBUTE = Attributes.DEVICE;
  public static final TimeSeriesAttribute INTERFACE_ATTRIBUTE = Attributes.INTERFACE;
  public static final TimeSeriesAttribute MOUNTPOINT_ATTRIBUTE = Attributes.MOUNTPOINT;
  public static final TimeSeriesAttribute PATH_ATTRIBUTE = Attributes.PATH;
  public static final TimeSeriesAttribute USER_NAME_ATTRIBUTE = Attributes.USER_NAME;
  public static final TimeSeriesAttribute POOL_NAME_ATTRIBUTE = Attributes.POOL_NAME;
  public static final TimeSeriesAttribute HTABLE_NAME_ATTRIBUTE = Attributes.HTABLE_NAME;
  public static final TimeSeriesAttribute HBASE_REPLICATION_PEER_ID_ATTRIBUTE =
      Attributes.HBASE_REPLICATION_PEER_ID;
  public static final TimeSeriesAttribute SOLR_COLLECTION_NAME_ATTRIBUTE =
      Attributes.SOLR_COLLECTION_NAME;

  // Monitoring parameters of singleton roles and role directories.
  public static final SingletonRoleMonitorParams MGMT_SERVICEMONITOR_MONITOR_PARAMS =
      singleton("SERVICEMONITOR", "mgmt_servicemonitor_health_enabled", MGMT_RANGE);
  /**
   * These private MGMT singleton params are gathered into the monitored singleton roles of
   * MGMT_SUBJECT_TYPE. Each one pairs a role type with its health-enabled parameter and
   * MGMT_RANGE.
   */
  private static final SingletonRoleMonitorParams MGMT_HOSTMONITOR_MONITOR_PARAMS =
      singleton("HOSTMONITOR", "mgmt_hostmonitor_health_enabled", MGMT_RANGE);
  private static final SingletonRoleMonitorParams MGMT_ACTIVITYMONITOR_MONITOR_PARAMS =
      singleton("ACTIVITYMONITOR", "mgmt_activitymonitor_health_enabled", MGMT_RANGE);
  private static final SingletonRoleMonitorParams MGMT_EVENTSERVER_MONITOR_PARAMS =
      singleton("EVENTSERVER", "mgmt_eventserver_health_enabled", MGMT_RANGE);
  private static final SingletonRoleMonitorParams MGMT_ALERTPUBLISHER_MONITOR_PARAMS =
      singleton("ALERTPUBLISHER", "mgmt_alertpublisher_health_enabled", MGMT_RANGE);
  private static final SingletonRoleMonitorParams MGMT_REPORTSMANAGER_MONITOR_PARAMS =
      singleton("REPORTSMANAGER", "mgmt_reportsmanager_health_enabled", MGMT_RANGE);
  private static final SingletonRoleMonitorParams MGMT_NAVIGATOR_MONITOR_PARAMS =
      singleton("NAVIGATOR", "mgmt_navigator_health_enabled", MGMT_RANGE);
  private static final SingletonRoleMonitorParams MGMT_NAVIGATORMETASERVER_MONITOR_PARAMS =
      singleton("NAVIGATORMETASERVER", "mgmt_navigatormetaserver_health_enabled", MGMT_RANGE);
  /**
   * Unlike the MGMT singletons, this one uses CDH_RANGE. It is referenced by YARN_SUBJECT_TYPE as
   * its monitored singleton role.
   */
  public static final SingletonRoleMonitorParams YARN_JOBHISTORY_MONITOR_PARAMS =
      singleton("JOBHISTORY", "yarn_jobhistory_health_enabled", CDH_RANGE);

  /**
   * The full i18n key is written out here, but it has the same shape dir() builds:
   * "config.yarn.nodemanager." followed by the template name.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams
      NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("yarn_nodemanager_local_dirs",
          "config.yarn.nodemanager.yarn_nodemanager_local_dirs");
  public static final RoleDirectoryFreeSpaceMonitorParams
      NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("yarn_nodemanager_log_dirs",
          "config.yarn.nodemanager.yarn_nodemanager_log_dirs");
  public static final RoleDirectoryFreeSpaceMonitorParams
      NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("yarn_nodemanager_recovery_dir",
          "config.yarn.nodemanager.yarn_nodemanager_recovery_dir");
  /**
   * The TaskTracker's local directory list; TASKTRACKER_SUBJECT_TYPE uses it as its only directory
   * check.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams
      TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("tasktracker_mapred_local_dir_list",
          "config.mapreduce.tasktracker.tasktracker_mapred_local_dir_list");
  /**
   * Shared by the three HiveServer2 subject types (HIVE, HIVE_ON_TEZ, HIVE_LLAP). dir() gives keys
   * such as "config.hive.hiveserver2_downloaded_resources_dir".
   */
  private static final Set<RoleDirectoryFreeSpaceMonitorParams> HIVESERVER2_DIRECTORIES =
      ImmutableSet.of(dir("hiveserver2_downloaded_resources_dir", "config.hive"),
          dir("hiveserver2_exec_local_scratch_dir", "config.hive"),
          dir("hiveserver2_operations_log_dir", "config.hive"));

  // Subject types: the host.
  // Hosts are monitored whatever the releases of their services.
  public static final SubjectType HOST_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.HOST)
      .setApplicableVersions(Range.<Release>all())
      .setHealthTestPrefix("HOST")
      .buildAndRegister();

  // Subject types: services.
  public static final SubjectType HDFS_SUBJECT_TYPE = service("HDFS")
      .setMgmtUsingClientConfigs(true)
      .setProvidesDfs(true)
      .setSupportsFailoverControllersHealthCheck(true)
      .setMonitoredRoleTypes(ImmutableSet.of(roleTypeParams("DATANODE", "HDFS_DATA_NODES_HEALTHY")))
      .buildAndRegister();
  /**
   * service("MAPREDUCE") picks MAPREDUCE_RANGE through versions(), so this service applies from
   * the lowest supported release up to but excluding CDH 6.0.0.
   */
  public static final SubjectType MAPREDUCE_SUBJECT_TYPE = service("MAPREDUCE")
      .setMgmtUsingClientConfigs(true)
      .setSupportsFailoverControllersHealthCheck(true)
      .setMonitoredRoleTypes(ImmutableSet.of(
          roleTypeParams("TASKTRACKER", "MAPREDUCE_TASK_TRACKERS_HEALTHY")))
      .buildAndRegister();
  /**
   * JOBHISTORY is both a monitored singleton role, through YARN_JOBHISTORY_MONITOR_PARAMS, and a
   * tracked role type. NODEMANAGER is monitored by the share of its healthy roles.
   */
  public static final SubjectType YARN_SUBJECT_TYPE = service("YARN")
      .setMgmtUsingClientConfigs(true)
      .setMonitoredRoleTypes(ImmutableSet.of(
          roleTypeParams("NODEMANAGER", "YARN_NODE_MANAGERS_HEALTHY")))
      .setMonitoredSingletonRoles(ImmutableSet.of(YARN_JOBHISTORY_MONITOR_PARAMS))
      .setTrackedRoleTypes(ImmutableSet.of("JOBHISTORY"))
      .buildAndRegister();
  public static final SubjectType HBASE_SUBJECT_TYPE = service("HBASE")
      .setMgmtUsingClientConfigs(true)
      .setMonitoredRoleTypes(ImmutableSet.of(
          roleTypeParams("REGIONSERVER", "HBASE_REGION_SERVERS_HEALTHY")))
      .buildAndRegister();
  /**
   * HIVE and HUE keep only the defaults from service(): CDH_RANGE, the service type as health test
   * prefix, and alerting on health changes.
   */
  public static final SubjectType HIVE_SUBJECT_TYPE = service("HIVE").buildAndRegister();
  public static final SubjectType HUE_SUBJECT_TYPE = service("HUE").buildAndRegister();
  /**
   * The role-type check reads "impala_impalads_healthy_thresholds", with the same 95.0/90.0
   * defaults as every roleTypeParams call.
   */
  public static final SubjectType IMPALA_SUBJECT_TYPE = service("IMPALA")
      .setMonitoredRoleTypes(ImmutableSet.of(roleTypeParams("IMPALAD", "IMPALA_IMPALADS_HEALTHY")))
      .buildAndRegister();
  public static final SubjectType OOZIE_SUBJECT_TYPE = service("OOZIE").buildAndRegister();
  public static final SubjectType SOLR_SUBJECT_TYPE = service("SOLR")
      .setMonitoredRoleTypes(ImmutableSet.of(
          roleTypeParams("SOLR_SERVER", "SOLR_SOLR_SERVERS_HEALTHY")))
      .buildAndRegister();
  /**
   * ZooKeeper's role type is plain "SERVER". Its role entity type is named after that role type,
   * unless another type already has that name when the static block reaches it.
   */
  public static final SubjectType ZOOKEEPER_SUBJECT_TYPE = service("ZOOKEEPER")
      .setMonitoredRoleTypes(ImmutableSet.of(roleTypeParams("SERVER", "ZOOKEEPER_SERVERS_HEALTHY")))
      .buildAndRegister();
  public static final SubjectType FLUME_SUBJECT_TYPE = service("FLUME")
      .setMonitoredRoleTypes(ImmutableSet.of(roleTypeParams("AGENT", "FLUME_AGENTS_HEALTHY")))
      .buildAndRegister();
  /**
   * The tracked role types name the same eight role types whose singleton params are listed just
   * above them.
   */
  public static final SubjectType MGMT_SUBJECT_TYPE = service("MGMT")
      .setApplicableVersions(MGMT_RANGE)
      .setMonitoredSingletonRoles(ImmutableSet.of(MGMT_SERVICEMONITOR_MONITOR_PARAMS,
          MGMT_HOSTMONITOR_MONITOR_PARAMS, MGMT_ACTIVITYMONITOR_MONITOR_PARAMS,
          MGMT_EVENTSERVER_MONITOR_PARAMS, MGMT_ALERTPUBLISHER_MONITOR_PARAMS,
          MGMT_REPORTSMANAGER_MONITOR_PARAMS, MGMT_NAVIGATOR_MONITOR_PARAMS,
          MGMT_NAVIGATORMETASERVER_MONITOR_PARAMS))
      .setTrackedRoleTypes(ImmutableSet.of("SERVICEMONITOR", "HOSTMONITOR", "ACTIVITYMONITOR",
          "EVENTSERVER", "ALERTPUBLISHER", "REPORTSMANAGER", "NAVIGATOR",
          "NAVIGATORMETASERVER"))
      .buildAndRegister();
  /**
   * These subject types are private, but buildAndRegister still runs. The first loop of the static
   * block therefore gives them service entity types, which their roles (e.g. the HIVE_ON_TEZ
   * HiveServer2) need as parents.
   */
  private static final SubjectType KS_INDEXER_SUBJECT_TYPE = service("KS_INDEXER")
      .buildAndRegister();
  private static final SubjectType HIVE_ON_TEZ_SUBJECT_TYPE = service("HIVE_ON_TEZ")
      .buildAndRegister();
  private static final SubjectType HIVE_LLAP_SUBJECT_TYPE = service("HIVE_LLAP")
      .buildAndRegister();

  // Subject types: roles.
  public static final SubjectType NAMENODE_SUBJECT_TYPE = javaRole("HDFS", "NAMENODE")
      .setHealthTestPrefix("NAME_NODE")
      .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
          dir("dfs_name_dir_list", "config.hdfs.namenode"),
          dir("dfs_namenode_edits_dir", "config.hdfs"),
          dir("dfs_namenode_shared_edits_dir", "config.hdfs"),
          dir("ranger_audit_hdfs_spool_dir", "config.common.ranger_plugin", "audit_hdfs_spool_dir"),
          dir("ranger_audit_solr_spool_dir", "config.common.ranger_plugin", "audit_solr_spool_dir"),
          dir("ranger_plugin_policy_cache_directory", "config.common.ranger_plugin",
              "policy_cache_directory")))
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  /**
   * The secondary NameNode checks free space in its one checkpoint directory parameter, under key
   * "config.hdfs.fs_checkpoint_dir_list".
   */
  public static final SubjectType SECONDARYNAMENODE_SUBJECT_TYPE =
      javaRole("HDFS", "SECONDARYNAMENODE").setHealthTestPrefix("SECONDARY_NAME_NODE")
      .setRoleDirectoryFreeSpaceMonitorParams(
          ImmutableSet.of(dir("fs_checkpoint_dir_list", "config.hdfs")))
      .setSupportsWebMetricsCollectionCheck(true)
          .buildAndRegister();
  /**
   * The static block derives the "DATANODE" role entity type from this subject type, with
   * aggregate name "datanodes" when no type of that name exists yet.
   */
  public static final SubjectType DATANODE_SUBJECT_TYPE = javaRole("HDFS", "DATANODE")
      .setHealthTestPrefix("DATA_NODE")
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  public static final SubjectType JOURNALNODE_SUBJECT_TYPE = javaRole("HDFS", "JOURNALNODE")
      .setHealthTestPrefix("JOURNAL_NODE")
      .setRoleDirectoryFreeSpaceMonitorParams(
          ImmutableSet.of(dir("dfs_journalnode_edits_dir", "config.hdfs")))
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  /**
   * FAILOVERCONTROLLER is a role type of both HDFS and MAPREDUCE. Whichever the static block meets
   * second finds the name taken, and is registered as "<SERVICE>_FAILOVERCONTROLLER" with
   * aggregate name "<service>_failovercontrollers".
   */
  public static final SubjectType HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE =
      javaRole("HDFS", "FAILOVERCONTROLLER")
      .setHealthTestPrefix("FAILOVERCONTROLLER").buildAndRegister();
  /**
   * role("MAPREDUCE", ...) gives the JobTracker MAPREDUCE_RANGE, like the MapReduce service
   * itself.
   */
  public static final SubjectType JOBTRACKER_SUBJECT_TYPE = javaRole("MAPREDUCE", "JOBTRACKER")
      .setHealthTestPrefix("JOB_TRACKER")
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  /**
   * Collects descendant process metrics, as the NodeManager does, and checks free space in its
   * local data directories.
   */
  public static final SubjectType TASKTRACKER_SUBJECT_TYPE = javaRole("MAPREDUCE", "TASKTRACKER")
      .setHealthTestPrefix("TASK_TRACKER")
      .setSupportsWebMetricsCollectionCheck(true)
      .setRoleDirectoryFreeSpaceMonitorParams(
          ImmutableSet.of(TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS))
      .setCollectDescendantProcessMetrics(true)
      .buildAndRegister();
  public static final SubjectType MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE =
      javaRole("MAPREDUCE", "FAILOVERCONTROLLER")
      .setHealthTestPrefix("MAPREDUCE_FAILOVERCONTROLLER").buildAndRegister();
  /**
   * The ResourceManager gets a health test prefix and the web metrics collection check, but no
   * directory checks.
   */
  public static final SubjectType RESOURCEMANAGER_SUBJECT_TYPE =
      javaRole("YARN", "RESOURCEMANAGER").setHealthTestPrefix("RESOURCE_MANAGER")
      .setSupportsWebMetricsCollectionCheck(true)
          .buildAndRegister();
  /**
   * Monitors three directory parameters: local data, logs and recovery.
   */
  public static final SubjectType NODEMANAGER_SUBJECT_TYPE = javaRole("YARN", "NODEMANAGER")
      .setHealthTestPrefix("NODE_MANAGER")
      .setSupportsWebMetricsCollectionCheck(true)
      .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
          NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS,
          NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE_PARAMS,
          NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS))
      .setCollectDescendantProcessMetrics(true)
      .buildAndRegister();
  /**
   * The same role type also has singleton monitor params (YARN_JOBHISTORY_MONITOR_PARAMS) on
   * YARN_SUBJECT_TYPE.
   */
  public static final SubjectType JOBHISTORY_SUBJECT_TYPE = javaRole("YARN", "JOBHISTORY")
      .setHealthTestPrefix("JOB_HISTORY_SERVER")
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  public static final SubjectType MASTER_SUBJECT_TYPE = javaRole("HBASE", "MASTER")
      .setHealthTestPrefix("MASTER")
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  public static final SubjectType REGIONSERVER_SUBJECT_TYPE = javaRole("HBASE", "REGIONSERVER")
      .setHealthTestPrefix("REGION_SERVER")
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  /**
   * Only the health test prefix is set beyond the javaRole defaults.
   */
  public static final SubjectType HIVEMETASTORE_SUBJECT_TYPE =
      javaRole("HIVE", "HIVEMETASTORE").setHealthTestPrefix("HIVEMETASTORE").buildAndRegister();
  /**
   * HIVE's HiveServer2 shares the directory set with the Tez and LLAP variants below.
   */
  public static final SubjectType HIVESERVER2_SUBJECT_TYPE =
      javaRole("HIVE", "HIVESERVER2").setHealthTestPrefix("HIVESERVER2")
          .setRoleDirectoryFreeSpaceMonitorParams(HIVESERVER2_DIRECTORIES).buildAndRegister();
  /**
   * No health test prefix is set here. Its entity type takes a service-qualified name whenever
   * "HIVESERVER2" is already registered, e.g. "HIVE_ON_TEZ_HIVESERVER2".
   */
  public static final SubjectType HIVE_ON_TEZ_HS2_SUBJECT_TYPE =
      javaRole("HIVE_ON_TEZ", "HIVESERVER2")
          .setRoleDirectoryFreeSpaceMonitorParams(HIVESERVER2_DIRECTORIES).buildAndRegister();
  /**
   * Same as the Tez variant, but under HIVE_LLAP.
   */
  public static final SubjectType HIVE_LLAP_HS2_SUBJECT_TYPE =
      javaRole("HIVE_LLAP", "HIVESERVER2")
          .setRoleDirectoryFreeSpaceMonitorParams(HIVESERVER2_DIRECTORIES).buildAndRegister();
  /**
   * LLAPPROXY only has what javaRole provides: the HIVE_LLAP version range, the Java role flag and
   * the log directory parameter.
   */
  public static final SubjectType HIVE_LLAP_LLAPPROXY_SUBJECT_TYPE =
      javaRole("HIVE_LLAP", "LLAPPROXY").buildAndRegister();
  /**
   * Built with role(), not javaRole(), so the Java role flag is not set. It still collects
   * descendant process metrics.
   */
  public static final SubjectType HUE_SERVER_SUBJECT_TYPE = role("HUE", "HUE_SERVER")
      .setHealthTestPrefix("HUE_SERVER")
      .setCollectDescendantProcessMetrics(true).buildAndRegister();
  /**
   * Not a Java role. Three dump and library directory parameters are checked under
   * "config.impala".
   */
  public static final SubjectType IMPALAD_SUBJECT_TYPE = role("IMPALA", "IMPALAD")
      .setHealthTestPrefix("IMPALAD")
      .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
          dir("impalad_breakpad_dump_dir", "config.impala"),
          dir("impalad_core_dump_dir", "config.impala"),
          dir("impalad_local_library_dir", "config.impala")))
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  /**
   * The statestore has the same shape as the catalog server: breakpad and core dump directories
   * under "config.impala".
   */
  public static final SubjectType STATESTORE_SUBJECT_TYPE = role("IMPALA", "STATESTORE")
      .setHealthTestPrefix("STATESTORE")
      .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
          dir("statestore_breakpad_dump_dir", "config.impala"),
          dir("statestore_core_dump_dir", "config.impala")))
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  /**
   * The catalog server checks its breakpad and core dump directories.
   */
  public static final SubjectType CATALOGSERVER_SUBJECT_TYPE = role("IMPALA", "CATALOGSERVER")
      .setHealthTestPrefix("CATALOGSERVER")
      .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
          dir("catalogserver_breakpad_dump_dir", "config.impala"),
          dir("catalogserver_core_dump_dir", "config.impala")))
      .setSupportsWebMetricsCollectionCheck(true).buildAndRegister();
  /**
   * Two directories are checked, with keys "config.oozie.oozie_data_dir" and
   * "config.oozie.oozie_jsp_tmp_dir".
   */
  public static final SubjectType OOZIE_SERVER_SUBJECT_TYPE =
      javaRole("OOZIE", "OOZIE_SERVER").setHealthTestPrefix("OOZIE_SERVER")
          .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
              dir("oozie_data_dir", "config.oozie"), dir("oozie_jsp_tmp_dir", "config.oozie")))
          .buildAndRegister();
  /**
   * The Solr server sets only a health test prefix beyond the javaRole defaults.
   */
  public static final SubjectType SOLR_SERVER_SUBJECT_TYPE =
      javaRole("SOLR", "SOLR_SERVER").setHealthTestPrefix("SOLR_SERVER").buildAndRegister();
  /**
   * The ZooKeeper server's keys come out as "config.zookeeper.server.dataDir" and
   * "config.zookeeper.server.dataLogDir".
   */
  public static final SubjectType SERVER_SUBJECT_TYPE =
      javaRole("ZOOKEEPER", "SERVER").setHealthTestPrefix("ZOOKEEPER_SERVER")
          .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
              dir("dataDir", "config.zookeeper.server"),
              dir("dataLogDir", "config.zookeeper.server")))
          .buildAndRegister();
  /**
   * The Flume agent checks free space in its home directory only.
   */
  public static final SubjectType AGENT_SUBJECT_TYPE =
      javaRole("FLUME", "AGENT").setHealthTestPrefix("FLUME_AGENT")
          .setRoleDirectoryFreeSpaceMonitorParams(
              ImmutableSet.of(dir("agent_home_dir", "config.flume.agent")))
          .buildAndRegister();
  /**
   * Role type HBASE_INDEXER under service KS_INDEXER, which is registered privately above.
   */
  public static final SubjectType KEYSTORE_INDEXER_SUBJECT_TYPE =
      javaRole("KS_INDEXER", "HBASE_INDEXER").buildAndRegister();
  /**
   * mgmtRole registers at once and returns the SubjectType itself, not a builder. These MGMT roles
   * all get MGMT_RANGE through versions("MGMT").
   */
  public static final SubjectType SERVICEMONITOR_SUBJECT_TYPE =
      mgmtRole("SERVICEMONITOR", "SERVICE_MONITOR", dir("firehose_storage_dir", "config.mgmt"));
  public static final SubjectType HOSTMONITOR_SUBJECT_TYPE =
      mgmtRole("HOSTMONITOR", "HOST_MONITOR", dir("firehose_storage_dir", "config.mgmt"));
  /**
   * No directories are passed, so the varargs array is empty and the directory set is empty.
   */
  public static final SubjectType ACTIVITYMONITOR_SUBJECT_TYPE =
      mgmtRole("ACTIVITYMONITOR", "ACTIVITY_MONITOR");
  public static final SubjectType EVENTSERVER_SUBJECT_TYPE =
      mgmtRole("EVENTSERVER", "EVENT_SERVER", dir("eventserver_index_dir", "config.mgmt"));
  public static final SubjectType ALERTPUBLISHER_SUBJECT_TYPE =
      mgmtRole("ALERTPUBLISHER", "ALERT_PUBLISHER");
  public static final SubjectType REPORTSMANAGER_SUBJECT_TYPE =
      mgmtRole("REPORTSMANAGER", "REPORTS_MANAGER", dir("headlamp_scratch_dir", "config.mgmt"));
  public static final SubjectType NAVIGATOR_SUBJECT_TYPE =
      mgmtRole("NAVIGATOR", "NAVIGATOR");
  public static final SubjectType NAVIGATORMETASERVER_SUBJECT_TYPE =
      mgmtRole("NAVIGATORMETASERVER", "NAVIGATOR_METASERVER", dir("data_dir", "config.navms"));
  // Role types that the health tests name but the code does not.
  private static final SubjectType HTTPFS_SUBJECT_TYPE = javaRole("HDFS", "HTTPFS")
      .setHealthTestPrefix("HTTPFS").buildAndRegister();
  /**
   * This private role type under HBASE is registered for its health test prefix.
   */
  private static final SubjectType HBASERESTSERVER_SUBJECT_TYPE =
      javaRole("HBASE", "HBASERESTSERVER").setHealthTestPrefix("HBASE_REST_SERVER")
          .buildAndRegister();
  private static final SubjectType HBASETHRIFTSERVER_SUBJECT_TYPE =
      javaRole("HBASE", "HBASETHRIFTSERVER").setHealthTestPrefix("HBASE_THRIFT_SERVER")
          .buildAndRegister();
  /**
   * LLAPD is built with role(), so it is not marked as a Java role.
   */
  private static final SubjectType HIVE_LLAP_LLAPD_SUBJECT_TYPE =
      role("HIVE_LLAP", "LLAPD").setHealthTestPrefix("LLAPD").buildAndRegister();
  /**
   * TELEMETRYPUBLISHER is not among the singleton params or the tracked role types of
   * MGMT_SUBJECT_TYPE.
   */
  public static final SubjectType TELEMETRY_PUBLISHER_SUBJECT_TYPE =
      mgmtRole("TELEMETRYPUBLISHER", "TELEMETRY_PUBLISHER",
          dir("telemetrypublisher_data_dir", "config.mgmt"));

  // Entity types: categories.
  public static final TimeSeriesEntityType CLUSTER_ENTITY_TYPE = category("CLUSTER",
      Cardinality.SMALL, ImmutableSet.of(Attributes.CLUSTER_ID, Attributes.CLUSTER_NAME),
      Attributes.CLUSTER_ID).setWorkAggregationTarget(true).buildAndRegister();
  /**
   * category() uses one string for both name and category. The parent is given by name, so CLUSTER
   * must already be registered above.
   */
  public static final TimeSeriesEntityType RACK_ENTITY_TYPE = category("RACK",
      Cardinality.MEDIUM, ImmutableSet.of(Attributes.RACK_ID), Attributes.RACK_ID)
      .setParents("CLUSTER").buildAndRegister();
  /**
   * These constants are defined by TimeSeriesEntityType itself and are only re-exported here.
   */
  public static final TimeSeriesEntityType HOST_ENTITY_TYPE = TimeSeriesEntityType.HOST;
  public static final TimeSeriesEntityType DISK_ENTITY_TYPE = TimeSeriesEntityType.DISK;
  public static final TimeSeriesEntityType NETWORK_INTERFACE_ENTITY_TYPE =
      TimeSeriesEntityType.NETWORK_INTERFACE;
  public static final TimeSeriesEntityType FILESYSTEM_ENTITY_TYPE =
      TimeSeriesEntityType.FILESYSTEM;
  public static final TimeSeriesEntityType DIRECTORY_ENTITY_TYPE =
      TimeSeriesEntityType.DIRECTORY;
  public static final TimeSeriesEntityType FLUME_SOURCE_ENTITY_TYPE =
      TimeSeriesEntityType.FLUME_SOURCE;
  public static final TimeSeriesEntityType FLUME_CHANNEL_ENTITY_TYPE =
      TimeSeriesEntityType.FLUME_CHANNEL;
  public static final TimeSeriesEntityType FLUME_SINK_ENTITY_TYPE =
      TimeSeriesEntityType.FLUME_SINK;
  /**
   * The category name comes from TimeSeriesEntityType.SERVICE_CATEGORY, the same constant that
   * serviceTimeSeriesEntityTypeBuilder uses as the category of each service entity type.
   */
  public static final TimeSeriesEntityType SERVICE_ENTITY_TYPE = category(
      TimeSeriesEntityType.SERVICE_CATEGORY, Cardinality.MEDIUM,
      ImmutableSet.of(Attributes.SERVICE_NAME, Attributes.SERVICE_TYPE),
      Attributes.SERVICE_NAME).setParents("CLUSTER").buildAndRegister();
  /**
   * ROLE sits under SERVICE and includes HOST_ID among its immutable attributes, but its name
   * comes from ROLE_NAME alone.
   */
  public static final TimeSeriesEntityType ROLE_ENTITY_TYPE = category(
      TimeSeriesEntityType.ROLE_CATEGORY, Cardinality.LARGE,
      ImmutableSet.of(Attributes.ROLE_NAME, Attributes.ROLE_TYPE, Attributes.HOST_ID),
      Attributes.ROLE_NAME).setParents(TimeSeriesEntityType.SERVICE_CATEGORY)
      .buildAndRegister();
  /**
   * The name format has two attributes, cluster id then user name, so the user name alone does not
   * form the name.
   */
  public static final TimeSeriesEntityType USER_ENTITY_TYPE = category("USER",
      Cardinality.LARGE, ImmutableSet.of(Attributes.USER_NAME), Attributes.CLUSTER_ID,
      Attributes.USER_NAME).setParents("CLUSTER").setWorkAggregationTarget(true)
      .buildAndRegister();
  /**
   * No immutable attributes and an empty name format.
   */
  public static final TimeSeriesEntityType CMSERVER_ENTITY_TYPE = category("CMSERVER",
      Cardinality.SMALL, ImmutableSet.<TimeSeriesAttribute>of()).buildAndRegister();
  public static final TimeSeriesEntityType AUTH_ENTITY_TYPE = category("AUTH",
      Cardinality.SMALL, ImmutableSet.<TimeSeriesAttribute>of()).buildAndRegister();

  // Entity types: services and roles, one for each subject type.
  static {
    // The first pass registers service entity types, and it must finish before the role pass,
    // which looks up each role's service entity type. Example: "YARN" gets aggregate name "yarns".
    for (SubjectType t : SubjectType.getAllTypes()) {
      // A service type that already has an entity type is skipped, so this pass does not register
      // a second type for it.
      if (t.isServiceSubjectType() && t.isBuiltIn()
          && TimeSeriesEntityType.fromServiceType(t.getAssociatedServiceType()) == null) {
        // setBuiltIn(true) overrides the false that the public builder sets, and the service name
        // for CSD is null for built-ins.
        serviceTimeSeriesEntityTypeBuilder(t, t.getAssociatedServiceType().toLowerCase() + "s",
            null).setBuiltIn(true).buildAndRegister();
      }
    }
    // The aggregates across the roles of a type are named after the role entity type, e.g.
    // "datanodes"; the name is unique because the entity type's is.
    for (SubjectType t : SubjectType.getAllTypes()) {
      // This pass does not skip role types that already have an entity type, unlike the service
      // pass.
      if (t.isRoleSubjectType() && t.isBuiltIn()) {
        // The entity name follows the same rule as roleTimeSeriesEntityTypeBuilder, and both call
        // fromString before the type is registered. The aggregate name and the type name therefore
        // agree: "FAILOVERCONTROLLER" taken gives "MAPREDUCE_FAILOVERCONTROLLER" and
        // "mapreduce_failovercontrollers".
        String roleType = t.getAssociatedRoleType();
        String entityName = TimeSeriesEntityType.fromString(roleType) == null ? roleType
            : t.getAssociatedServiceType() + "_" + roleType;
        // If the service pass registered no entity type for this role's service, the builder's
        // checkNotNull fails and class initialization fails.
        roleTimeSeriesEntityTypeBuilder(t,
            TimeSeriesEntityType.fromServiceType(t.getAssociatedServiceType()),
            entityName.toLowerCase() + "s",
            NO_ADDITIONAL_ATTRIBUTES, NO_ADDITIONAL_ATTRIBUTES, null)
            .setBuiltIn(true).buildAndRegister();
      }
    }
  }

  /**
   * These lookups must come after the static block; written earlier, they would run before the
   * service and role entity types exist.
   */
  public static final TimeSeriesEntityType HDFS_ENTITY_TYPE = entityTypeFromSubjectType(
      HDFS_SUBJECT_TYPE);
  public static final TimeSeriesEntityType YARN_ENTITY_TYPE = entityTypeFromSubjectType(
      YARN_SUBJECT_TYPE);
  public static final TimeSeriesEntityType IMPALA_ENTITY_TYPE = entityTypeFromSubjectType(
      IMPALA_SUBJECT_TYPE);
  /**
   * Found by service and role type through fromRoleType, so it works whichever name the static
   * block chose.
   */
  public static final TimeSeriesEntityType DATANODE_ENTITY_TYPE = entityTypeFromSubjectType(
      DATANODE_SUBJECT_TYPE);
  public static final TimeSeriesEntityType NODEMANAGER_ENTITY_TYPE = entityTypeFromSubjectType(
      NODEMANAGER_SUBJECT_TYPE);
  /**
   * Used below as the parent of TIME_SERIES_TABLE_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType SERVICEMONITOR_ENTITY_TYPE =
      entityTypeFromSubjectType(SERVICEMONITOR_SUBJECT_TYPE);

  // Entity types: parts of services.
  public static final TimeSeriesEntityType YARN_POOL_ENTITY_TYPE = category("YARN_POOL",
      Cardinality.MEDIUM, ImmutableSet.of(Attributes.POOL_NAME), Attributes.SERVICE_NAME,
      Attributes.POOL_NAME).setParents(YARN_ENTITY_TYPE.toString())
      .setWorkAggregationTarget(true).buildAndRegister();
  /**
   * The parent is named "YARN_POOL", registered just above; each pool-user name is built from
   * service, pool and user.
   */
  public static final TimeSeriesEntityType YARN_POOL_USER_ENTITY_TYPE = category(
      "YARN_POOL_USER", Cardinality.LARGE, ImmutableSet.of(Attributes.USER_NAME),
      Attributes.SERVICE_NAME, Attributes.POOL_NAME, Attributes.USER_NAME)
      .setParents("YARN_POOL").setWorkAggregationTarget(true).buildAndRegister();
  /**
   * Impala pools mirror the YARN pool pair: pool under the service, pool user under the pool, and
   * both are work aggregation targets.
   */
  public static final TimeSeriesEntityType IMPALA_POOL_ENTITY_TYPE = category("IMPALA_POOL",
      Cardinality.MEDIUM, ImmutableSet.of(Attributes.POOL_NAME), Attributes.SERVICE_NAME,
      Attributes.POOL_NAME).setParents(IMPALA_ENTITY_TYPE.toString())
      .setWorkAggregationTarget(true).buildAndRegister();
  public static final TimeSeriesEntityType IMPALA_POOL_USER_ENTITY_TYPE = category(
      "IMPALA_POOL_USER", Cardinality.LARGE, ImmutableSet.of(Attributes.USER_NAME),
      Attributes.SERVICE_NAME, Attributes.POOL_NAME, Attributes.USER_NAME)
      .setParents("IMPALA_POOL").setWorkAggregationTarget(true).buildAndRegister();
  /**
   * VERY_LARGE and not long-lived, unlike every other category built here.
   */
  public static final TimeSeriesEntityType IMPALA_QUERY_ENTITY_TYPE = category("IMPALA_QUERY",
      Cardinality.VERY_LARGE, ImmutableSet.of(Attributes.QUERY_ID), Attributes.SERVICE_NAME,
      Attributes.QUERY_ID).setParents(IMPALA_ENTITY_TYPE.toString()).setLongLived(false)
      .buildAndRegister();
  /**
   * Starts a chain of parents by name: HNAMESPACE, then HTABLE, then HREGION, each registered
   * before its child.
   */
  public static final TimeSeriesEntityType HNAMESPACE_ENTITY_TYPE = category("HNAMESPACE",
      Cardinality.MEDIUM, ImmutableSet.of(Attributes.HNAMESPACE_NAME), Attributes.SERVICE_NAME,
      Attributes.HNAMESPACE_NAME).setParents(HBASE_SUBJECT_TYPE.toString()).buildAndRegister();
  public static final TimeSeriesEntityType HTABLE_ENTITY_TYPE = category("HTABLE",
      Cardinality.LARGE, ImmutableSet.of(Attributes.HTABLE_NAME), Attributes.SERVICE_NAME,
      Attributes.HTABLE_NAME).setParents("HNAMESPACE").buildAndRegister();
  public static final TimeSeriesEntityType HREGION_ENTITY_TYPE = category("HREGION",
      Cardinality.VERY_LARGE, ImmutableSet.of(Attributes.HREGION_NAME), Attributes.SERVICE_NAME,
      Attributes.HREGION_NAME).setParents("HTABLE").buildAndRegister();
  /**
   * Replication peers hang under HBASE. The per-region-server peer type below needs this type's
   * name as one of its two parents.
   */
  public static final TimeSeriesEntityType HBASE_REPLICATION_PEER_ENTITY_TYPE = category(
      "HBASE_REPLICATION_PEER", Cardinality.SMALL,
      ImmutableSet.of(Attributes.HBASE_REPLICATION_PEER_ID), Attributes.SERVICE_NAME,
      Attributes.HBASE_REPLICATION_PEER_ID).setParents(HBASE_SUBJECT_TYPE.toString())
      .buildAndRegister();
  /**
   * This type has two parents: the region server role entity type and HBASE_REPLICATION_PEER. It
   * has no immutable attributes of its own and is named from role name and peer id.
   */
  public static final TimeSeriesEntityType HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE =
      category("HBASE_REGIONSERVER_REPLICATION_PEER", Cardinality.LARGE,
          ImmutableSet.<TimeSeriesAttribute>of(), Attributes.ROLE_NAME,
          Attributes.HBASE_REPLICATION_PEER_ID)
          .setParents(entityTypeFromSubjectType(REGIONSERVER_SUBJECT_TYPE).toString(),
              "HBASE_REPLICATION_PEER")
          .buildAndRegister();
  /**
   * Solr collections are named from service name and collection name.
   */
  public static final TimeSeriesEntityType SOLR_COLLECTION_ENTITY_TYPE = category(
      "SOLR_COLLECTION", Cardinality.MEDIUM, ImmutableSet.of(Attributes.SOLR_COLLECTION_NAME),
      Attributes.SERVICE_NAME, Attributes.SOLR_COLLECTION_NAME)
      .setParents(SOLR_SUBJECT_TYPE.toString()).buildAndRegister();
  /**
   * Cache pools reuse POOL_NAME, the attribute that YARN and Impala pools also use, under the HDFS
   * entity type.
   */
  public static final TimeSeriesEntityType HDFS_CACHE_POOL_ENTITY_TYPE = category(
      "HDFS_CACHE_POOL", Cardinality.MEDIUM, ImmutableSet.of(Attributes.POOL_NAME),
      Attributes.SERVICE_NAME, Attributes.POOL_NAME).setParents(HDFS_ENTITY_TYPE.toString())
      .buildAndRegister();
  /**
   * Cache directives hang under "HDFS_CACHE_POOL" by name.
   */
  public static final TimeSeriesEntityType HDFS_CACHE_DIRECTIVE_ENTITY_TYPE = category(
      "HDFS_CACHE_DIRECTIVE", Cardinality.LARGE, ImmutableSet.of(Attributes.CACHE_DIRECTIVE_ID),
      Attributes.SERVICE_NAME, Attributes.CACHE_DIRECTIVE_ID).setParents("HDFS_CACHE_POOL")
      .buildAndRegister();
  /**
   * Tables hang under the service monitor's role entity type and are named from role name and
   * table name.
   */
  public static final TimeSeriesEntityType TIME_SERIES_TABLE_ENTITY_TYPE = category(
      "TIME_SERIES_TABLE", Cardinality.MEDIUM, ImmutableSet.of(Attributes.TABLE_NAME),
      Attributes.ROLE_NAME, Attributes.TABLE_NAME)
      .setParents(SERVICEMONITOR_ENTITY_TYPE.toString()).buildAndRegister();

  static {
    // The built-in types are complete.
    SubjectType.setInitialized(true);
    // This block comes last in the class, so both flags are set only after every built-in
    // registration above has run.
    TimeSeriesEntityType.setInitialized(true);
  }

  /**
   * Only static members; no instances.
   */
  private MonitoringTypes() {
  }

  /** Makes sure that the built-in types are registered. */
  public static void touch() {
    // Reading the static field forces class initialization. If this is called on the same thread
    // while this class is still initializing, before HOST_SUBJECT_TYPE is assigned, the check
    // throws IllegalStateException.
    Preconditions.checkState(HOST_SUBJECT_TYPE != null);
  }

  /** The entity type of a subject type: its service or role entity type, or HOST. */
  public static TimeSeriesEntityType entityTypeFromSubjectType(SubjectType subjectType) {
    // A null subject type throws NullPointerException.
    Preconditions.checkNotNull(subjectType);
    if (subjectType.isServiceSubjectType()) {
      // The service and role lookups go through the registry, so they find a type only once the
      // static block has registered it.
      return TimeSeriesEntityType.fromServiceType(subjectType.getAssociatedServiceType());
    } else if (subjectType.isRoleSubjectType()) {
      return TimeSeriesEntityType.fromRoleType(subjectType.getAssociatedServiceType(),
          subjectType.getAssociatedRoleType());
    }
    // Host subject types, and any subject type that is neither a service nor a role, map to HOST.
    return HOST_ENTITY_TYPE;
  }

  /**
   * A builder for the entity type of a service subject type, named as the service type, in
   * category SERVICE, under the cluster.
   */
  public static TimeSeriesEntityType.Builder serviceTimeSeriesEntityTypeBuilder(
      SubjectType serviceSubjectType, String nameForAggregateMetrics, String csdServiceName) {
    // A subject type that is not a service throws IllegalArgumentException.
    Preconditions.checkArgument(serviceSubjectType.isServiceSubjectType());
    String serviceType = serviceSubjectType.getAssociatedServiceType();
    // The builder is returned unregistered; the caller sets anything else and calls
    // buildAndRegister. builtIn is false unless the caller overrides it, as the static block does.
    return new TimeSeriesEntityType.Builder()
        .setName(serviceType)
        .setCategory(TimeSeriesEntityType.SERVICE_CATEGORY)
        .setAssociatedServiceType(serviceType)
        .setNameForAggregateMetrics(nameForAggregateMetrics)
        .setImmutableAttributes(ImmutableSet.of(Attributes.SERVICE_NAME,
            Attributes.SERVICE_TYPE))
        .setMutableAttributes(ImmutableSet.of(Attributes.SERVICE_STATE))
        .setNameFormat(Attributes.SERVICE_NAME)
        .setEntityDisplayNameFormat("$serviceDisplayName")
        .setParents(CLUSTER_ENTITY_TYPE.toString())
        .setLongLived(true)
        .setLinkableInCMUI(true)
        .setWorstExpectedCardinality(Cardinality.MEDIUM)
        .setCsdServiceName(csdServiceName)
        .setBuiltIn(false);
  }

  /**
   * A builder for the entity type of a role subject type, in category ROLE, under its service
   * and its host. It is named as the role type, or "SERVICE_ROLE" where another type already has
   * the role type's name.
   */
  public static TimeSeriesEntityType.Builder roleTimeSeriesEntityTypeBuilder(
      SubjectType roleSubjectType, TimeSeriesEntityType serviceEntityType,
      String nameForAggregateMetrics, Set<TimeSeriesAttribute> additionalImmutableAttributes,
      Set<TimeSeriesAttribute> additionalMutableAttributes, String csdServiceName) {
    // Throws IllegalArgumentException for a non-role subject type and NullPointerException when
    // the service entity type is missing.
    Preconditions.checkArgument(roleSubjectType.isRoleSubjectType());
    Preconditions.checkNotNull(serviceEntityType);
    String serviceType = roleSubjectType.getAssociatedServiceType();
    String roleType = roleSubjectType.getAssociatedRoleType();
    // The name depends on what is registered at call time. HIVESERVER2 under HIVE_LLAP, with
    // "HIVESERVER2" taken, becomes "HIVE_LLAP_HIVESERVER2".
    String name = TimeSeriesEntityType.fromString(roleType) == null ? roleType :
        serviceType + "_" + roleType;
    // Each role entity type has two parents, its service entity type and HOST. The display name is
    // filled from $roleName and $hostname.
    return new TimeSeriesEntityType.Builder()
        .setName(name)
        .setCategory(TimeSeriesEntityType.ROLE_CATEGORY)
        .setAssociatedServiceType(serviceType)
        .setAssociatedRoleType(roleType)
        .setNameForAggregateMetrics(nameForAggregateMetrics)
        .setImmutableAttributes(ImmutableSet.<TimeSeriesAttribute>builder()
            .add(Attributes.ROLE_NAME, Attributes.ROLE_TYPE)
            .addAll(additionalImmutableAttributes).build())
        .setMutableAttributes(ImmutableSet.<TimeSeriesAttribute>builder()
            .add(Attributes.ROLE_STATE)
            .addAll(additionalMutableAttributes).build())
        .setNameFormat(Attributes.ROLE_NAME)
        .setEntityDisplayNameFormat("$roleName ($hostname)")
        .setParents(serviceEntityType.toString(), HOST_ENTITY_TYPE.toString())
        .setLongLived(true)
        .setLinkableInCMUI(true)
        .setWorstExpectedCardinality(Cardinality.LARGE)
        .setCsdServiceName(csdServiceName)
        .setBuiltIn(false);
  }

  /**
   * Every singleton built here passes null and true for the two middle parameters. Only role type,
   * parameter name and range vary.
   */
  private static SingletonRoleMonitorParams singleton(String roleType, String enabledParamName,
      Range<Release> range) {
    return new SingletonRoleMonitorParams(roleType, enabledParamName, null, true, range);
  }

  /**
   * The monitoring of a role type by the share of its healthy roles, in the service health test
   * of this name (e.g. HDFS_DATA_NODES_HEALTHY), with thresholds in the parameter of the
   * lower-cased name followed by "_thresholds".
   */
  private static RoleTypeMonitorParams roleTypeParams(String roleType, String healthTestName) {
    // Example: "YARN_NODE_MANAGERS_HEALTHY" gives "yarn_node_managers_healthy_thresholds". Every
    // role type built here gets the same 95.0 and 90.0 and CDH_RANGE.
    return new RoleTypeMonitorParams(roleType, healthTestName.toLowerCase() + "_thresholds",
        healthTestName, 95.0, 90.0, CDH_RANGE);
  }

  /**
   * The returned builder is not yet registered. Callers may override the health test prefix, set
   * by default to the service type, and must call buildAndRegister.
   */
  private static SubjectType.Builder service(String serviceType) {
    // The version range comes from the service type through versions(), so MGMT and MAPREDUCE
    // services get their own ranges without further setters.
    return new SubjectType.Builder()
        .setType(SubjectType.Type.SERVICE)
        .setApplicableVersions(versions(serviceType))
        .setHealthTestPrefix(serviceType)
        .setAssociatedServiceType(serviceType)
        .setAlertOnHealthChangesByDefault(true);
  }

  /**
   * Every role gets "log_dir" as its log directory parameter name and no health test prefix unless
   * the caller sets one.
   */
  private static SubjectType.Builder role(String serviceType, String roleType) {
    return new SubjectType.Builder()
        .setType(SubjectType.Type.ROLE)
        .setApplicableVersions(versions(serviceType))
        .setAssociatedServiceType(serviceType)
        .setAssociatedRoleType(roleType)
        .setLogDirectoryName("log_dir");
  }

  /**
   * Example: role("MAPREDUCE", "TASKTRACKER") gets MAPREDUCE_RANGE, role("MGMT", ...) gets
   * MGMT_RANGE, and any other service type gets CDH_RANGE.
   */
  private static Range<Release> versions(String serviceType) {
    return "MGMT".equals(serviceType) ? MGMT_RANGE
        : "MAPREDUCE".equals(serviceType) ? MAPREDUCE_RANGE : CDH_RANGE;
  }

  /**
   * Same as role(), plus the Java role flag.
   */
  private static SubjectType.Builder javaRole(String serviceType, String roleType) {
    return role(serviceType, roleType).setJavaRole(true);
  }

  /**
   * Builds and registers in one step. The varargs are copied into an immutable set, and passing no
   * directories gives an empty set.
   */
  private static SubjectType mgmtRole(String roleType, String healthTestPrefix,
      RoleDirectoryFreeSpaceMonitorParams... directories) {
    return javaRole("MGMT", roleType).setHealthTestPrefix(healthTestPrefix)
        .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.copyOf(directories))
        .buildAndRegister();
  }

  /**
   * The free space check of a role's directory parameter, named by the parameter's i18n key
   * prefix: the given prefix followed by the key name (by default the template name).
   */
  private static RoleDirectoryFreeSpaceMonitorParams dir(String templateName, String keyPrefix) {
    // Example: dir("dataDir", "config.zookeeper.server") gives key
    // "config.zookeeper.server.dataDir".
    return dir(templateName, keyPrefix, templateName);
  }

  private static RoleDirectoryFreeSpaceMonitorParams dir(String templateName, String keyPrefix,
      String keyName) {
    // The key name can differ from the template name. For example, "ranger_audit_hdfs_spool_dir"
    // uses key "config.common.ranger_plugin.audit_hdfs_spool_dir".
    return new RoleDirectoryFreeSpaceMonitorParams(templateName, keyPrefix + "." + keyName);
  }

  /**
   * Sets one string as both name and category, marks the type built-in, long-lived and linkable,
   * and leaves parents to the caller. An empty name format varargs, as for CMSERVER and AUTH,
   * passes an empty array.
   */
  private static TimeSeriesEntityType.Builder category(String name, Cardinality cardinality,
      Set<TimeSeriesAttribute> immutableAttributes, TimeSeriesAttribute... nameFormat) {
    return new TimeSeriesEntityType.Builder()
        .setNameAndCategory(name)
        .setImmutableAttributes(immutableAttributes)
        .setNameFormat(nameFormat)
        .setLongLived(true)
        .setLinkableInCMUI(true)
        .setWorstExpectedCardinality(cardinality)
        .setBuiltIn(true);
  }
}
