/*
 * Tests the command that imports MapReduce configuration, roles, role config groups and host
 * templates into a YARN service. Most tests build a small cluster from TestUtils.interpretCli
 * strings plus object-manager calls inside transactions, then run "ImportMrConfigs" on yarn1
 * through importMrToYarn and makeCmd. Afterwards they reload the YARN side and compare typed
 * values through checkParam. Each test pair runs one helper with the cluster version "5" and then
 * "5.5", while defaults and parsing always use VERSION. The database is wiped after every test,
 * and testRegistryCoverage uses mocks to check that every MapReduce and YARN parameter is covered
 * by an import mapping.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.RoleConfigGroupsResource;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.DisableJTHACommandTest;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests reuse fixed names such as mapreduce1, yarn1, host1 and host2, so they depend on cleanUp
 * wiping the database between runs.
 */
public class ImportMrConfigsCommandTest extends ApiBaseTest {

  /**
   * Every getDefaultValue, extractFromStringMap and mock version in this class uses this release,
   * whatever version string the cluster was created with.
   */
  private static final Release VERSION = CdhReleases.CDH5_1_0;
  /**
   * These literal service type strings are matched against ServiceHandler.getServiceType() and
   * used as report keys in testRegistryCoverage.
   */
  private static final String MAPREDUCE = "MAPREDUCE";
  private static final String YARN = "YARN";

  /**
   * shouldBePopulated treats a YARN template name ending with any of these as not imported; for
   * example yarn_nodemanager_local_dirs ends in "_dirs" and is skipped. "_dir" and "_dirs" are
   * both listed because endsWith("_dir") does not match a name ending in "_dirs".
   */
  private static final String[] NO_COPY_SUFFIX_INDICATORS = new String[] {
      "_address",
      "_port",
      "process_username",
      "process_groupname",
      "_dir",
      "_dirs",
      "kerberos_princ_name",
      "kerberos_role_princ_name",
      "_draft",
      "container_executor_group",
      "_heartbeat_interval_ms",
  };

  /**
   * shouldBePopulated treats a YARN template name containing any of these anywhere as not
   * imported, so a single entry such as "metrics" excludes every parameter whose name has that
   * text in it.
   */
  private static final String[] NO_COPY_CONTAINS_INDICATORS = new String[] {
      "_ubertask_",
      "_localizer_",
      "_am_",
      "_minimum_allocation_",
      "_increment_allocation_",
      "_maximum_allocation_",
      "role_health_suppression_",
      "role_config_suppression_",
      "service_health_suppression_",
      "service_config_suppression_",
      "metrics",
  };

  // YARN params that are not expected to be populated from MapReduce.
  private static final Set<String> NO_COPY_TEMPLATE_NAMES = ImmutableSet.of(
      YarnParams.NM_MR_AUX_SERVICE.getTemplateName(),
      YarnParams.RM_ID.getTemplateName(),
      YarnParams.NM_CGROUPS_HIERARCHY.getTemplateName(),
      YarnParams.NM_ALLOWED_SYSTEM_USERS.getTemplateName(),
      YarnParams.NM_ENV_WHITELIST.getTemplateName(),
      YarnParams.NM_ADMIN_ENV.getTemplateName(),
      YarnParams.NM_DELETE_DEBUG_DELAY_SEC.getTemplateName(),
      YarnParams.NM_DELETE_THREAD_COUNT.getTemplateName(),
      YarnParams.NM_CONTAINER_MANAGER_THREAD_COUNT.getTemplateName(),
      YarnParams.NM_REMOTE_APP_LOG_DIR_SUFFIX.getTemplateName(),
      YarnParams.NM_LOCALIZER_LOG_RETAIN.getTemplateName(),
      YarnParams.DISABLE_YARN_REMOTE_APP_DIR_CREATION.getTemplateName(),
      MR2Params.MAP_CPU_VCORES.getTemplateName(),
      MR2Params.REDUCE_CPU_VCORES.getTemplateName(),
      MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH.getTemplateName(),
      MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH.getTemplateName(),
      MR2Params.CLIENT_MAPREDUCE_ADMIN_USER_ENV.getTemplateName(),
      MR2Params.FRAMEWORK_NAME.getTemplateName(),
      YarnParams.NM_MAPRED_SHUFFLE_MAX_CONNECTIONS.getTemplateName(),
      YarnParams.RM_AM_LIVENESS_INTERVAL.getTemplateName(),
      YarnParams.RM_AM_LIVENESS_EXPIRY_INTERVAL.getTemplateName(),
      YarnParams.RM_NM_LIVENESS_INTERVAL.getTemplateName(),
      YarnParams.RM_NM_LIVENESS_EXPIRY_INTERVAL.getTemplateName(),
      YarnParams.RM_CONTAINER_LIVENESS_INTERVAL.getTemplateName(),
      YarnParams.RM_FAIR_LOCALITY_DELAY_NODE.getTemplateName(),
      YarnParams.RM_FAIR_LOCALITY_DELAY_RACK.getTemplateName(),
      YarnParams.RM_FAIR_LOCALITY_THRESHOLD_NODE.getTemplateName(),
      YarnParams.RM_FAIR_LOCALITY_THRESHOLD_RACK.getTemplateName(),
      YarnParams.RM_FAIR_ENABLE_CONTINUOUS_SCHEDULING.getTemplateName(),
      YarnParams.RM_FAIR_SIZED_BASED_WEIGHT.getTemplateName(),
      YarnParams.RM_SCHEDULER_THREAD_COUNT.getTemplateName(),
      YarnParams.RM_ZK_TIMEOUT_MS.getTemplateName(),
      YarnParams.RM_ADMIN_CLIENT_THREAD_COUNT.getTemplateName(),
      YarnParams.RM_CLIENT_THREAD_COUNT.getTemplateName(),
      YarnParams.IMPALA_LLAMA_PROXY_GROUPS.getTemplateName(),
      YarnParams.IMPALA_LLAMA_PROXY_HOSTS.getTemplateName(),
      YarnParams.YARN_ADMIN_ACL.getTemplateName(),
      YarnParams.YARN_LOG_AGGREGATION_ENABLE.getTemplateName(),
      YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX.getTemplateName(),
      YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX.getTemplateName(),
      YarnParams.YARN_LOG_AGGREGATION_COMPRESSION_TYPE.getTemplateName(),
      YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getTemplateName(),
      YarnParams.YARN_LCE_NONSECURE_LOCAL_USER.getTemplateName(),
      YarnParams.YARN_LCE_NONSECURE_LIMIT_USERS.getTemplateName(),
      YarnParams.YARN_APPLICATION_CLASSPATH.getTemplateName(),
      YarnParams.YARN_ENABLE_CGROUPS.getTemplateName(),
      YarnParams.YARN_SERVICES_ENABLED.getTemplateName(),
      YarnParams.YARN_SERVICES_FRAMEWORK_PATH.getTemplateName(),
      YarnParams.RM_FAIR_PREEMPTION_UTILIZATION_THRESHOLD.getTemplateName(),
      YarnParams.NM_DISK_HEALTHCHECKER_INTERVAL.getTemplateName(),
      YarnParams.NM_DISK_HEALTHCHECKER_MIN_HEALTHY_DISKS.getTemplateName(),
      YarnParams.NM_DISK_HEALTHCHECKER_MIN_FREE_SPACE_PER_DISK.getTemplateName(),
      YarnParams.NM_DISK_HEALTHCHECKER_MAX_DISK_UTILIZATION_PER_DISK_PERCENTAGE
          .getTemplateName(),
      YarnParams.YARN_NODE_LABELS_ENABLED.getTemplateName(),
      YarnParams.YARN_CS_PREEMPTION_ENABLED.getTemplateName(),
      MonitoringParams.YARN_AGGREGATES_CONFIG.getTemplateName(),
      MonitoringParams.YARN_ADMIN_APPLICATION_LIST_SETTING.getTemplateName(),
      MonitoringParams.YARN_NON_ADMIN_APPLICATION_LIST_SETTING.getTemplateName(),
      MonitoringParams.NODEMANAGER_HEALTH_CHECKER_HEALTH_ENABLED.getTemplateName(),
      YarnParams.RM_HOSTS_EXCLUDE.getTemplateName(),
      YarnParams.ZK_AUTHORIZATION_SECRET_KEY.getTemplateName(),
      YarnParams.YARN_RM_HA_CLUSTER_ID.getTemplateName(),
      YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS.getTemplateName(),
      YarnParams.YARN_FS_SCHEDULE_RULES.getTemplateName(),
      YarnParams.SERVICE_CONFIG_SAFETY_VALVE.getTemplateName(),
      MR2Params.JOBHISTORY_CONFIG_SAFETY_VALVE.getTemplateName(),
      MR2Params.YARN_CLIENT_CONFIG_SAFETY_VALVE.getTemplateName(),
      YarnParams.NM_CONFIG_SAFETY_VALVE.getTemplateName(),
      YarnParams.RM_CONFIG_SAFETY_VALVE.getTemplateName(),
      YarnParams.YARN_REPLICATION_CONFIG_SAFETY_VALVE.getTemplateName(),
      MonitoringParams.createRoleDirectoryFreeSpaceAbsoluteThreshold(
          MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
          MonitoringTypes.NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS)
          .getTemplateName(),
      MonitoringParams
          .createRoleDirectoryFreeSpacePercentageThreshold(
              MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
              MonitoringTypes.NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS)
          .getTemplateName(),
      MonitoringParams.createRoleDirectoryFreeSpaceAbsoluteThreshold(
          MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
          MonitoringTypes.NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS)
          .getTemplateName(),
      MonitoringParams
          .createRoleDirectoryFreeSpacePercentageThreshold(
              MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
              MonitoringTypes.NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS)
          .getTemplateName(),
      MonitoringParams.createRoleDirectoryFreeSpaceAbsoluteThreshold(
          MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
          MonitoringTypes.NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE_PARAMS)
          .getTemplateName(),
      MonitoringParams
          .createRoleDirectoryFreeSpacePercentageThreshold(
              MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
              MonitoringTypes.NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE_PARAMS)
          .getTemplateName(),
      "smon_client_config_overrides"

      );

  /**
   * Used to read the imported max log backup index from the RESOURCEMANAGER and JOBHISTORY
   * configs; the JOBTRACKER value it is compared against is set through the literal template name
   * "max_log_backup_index".
   */
  private static final ParamSpec<Long> MAX_LOG_BACKUP_INDEX = CommonParamSpecs
      .maxLogBackupIndexParamSpec("Fake Role Name");

  /**
   * Steps must run in this order because the role commands refer to the hosts and services that
   * createSimpleClusterWithoutMrRoles creates.
   */
  private static void createSimpleCluster(String version) {
    createSimpleClusterWithoutMrRoles(version);
    createSimpleMrRoles();
    createSimpleYarnRoles();
  }

  /**
   * Builds two hosts, an HDFS service with roles on both, and mapreduce1 and yarn1 with local-dir
   * configs but no MapReduce or YARN roles, then starts all hosts.
   */
  private static void createSimpleClusterWithoutMrRoles(String version) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 1.1.1.1 /default",
        "createhost host2 host2 2.2.2.2 /default",
        "createcluster cdh5 " + version,
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole dn1 hdfs1 host1 DATANODE",
        "createrole dn2 hdfs1 host2 DATANODE",
        "createrole hg1 hdfs1 host1 GATEWAY",
        "createrole hg2 hdfs1 host2 GATEWAY",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createservice mapreduce1 MAPREDUCE cdh5",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createconfig jobtracker_mapred_local_dir_list /data mapreduce1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapreduce1 TASKTRACKER",
        "createservice yarn1 YARN cdh5",
        "createconfig yarn_nodemanager_local_dirs /data2 yarn1 NODEMANAGER"));

    // Start all hosts
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Hosts are started as CDH5 hosts inside a transaction so that later commands see them
        // running.
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH5);
      }
    });
  }

  /**
   * JobTracker on host1; TaskTrackers and gateways on both hosts.
   */
  private static void createSimpleMrRoles() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole jt1 mapreduce1 host1 JOBTRACKER",
        "createrole tt1 mapreduce1 host1 TASKTRACKER",
        "createrole tt2 mapreduce1 host2 TASKTRACKER",
        "createrole mg1 mapreduce1 host1 GATEWAY",
        "createrole mg2 mapreduce1 host2 GATEWAY"));
  }

  /**
   * Adds YARN roles on host1 only, with no NodeManager on host2 and no YARN gateway, so the import
   * has to create those.
   */
  private static void createSimpleYarnRoles() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole rm1 yarn1 host1 RESOURCEMANAGER",
        "createrole jh1 yarn1 host1 JOBHISTORY",
        "createrole nm1 yarn1 host1 NODEMANAGER"));
  }

  /**
   * Reuses the JobTracker HA setup from DisableJTHACommandTest, then adds yarn1 to that cluster,
   * named jthacluster, with the NodeManager local dir set.
   */
  private static void createJtHaCluster() {
    DisableJTHACommandTest.setupJtHaCluster(5l);
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice yarn1 YARN jthacluster",
        "createconfig yarn_nodemanager_local_dirs /data2 yarn1 NODEMANAGER"));
  }

  /**
   * Reinitializes the DAO factory singleton with sdp before every test.
   */
  @Before
  public void init() {
    // Reinitialize the DAO Factory.
    ScmDAOFactory.getSingleton().initialize(sdp);
  }

  @After
  public void cleanUp() {
    // Wipes the database after every test, since each test creates the same names again.
    cleanDatabase();
  }

  /**
   * Each test method in this class delegates to a helper; this pair covers cluster version "5" and
   * "5.5".
   */
  @Test
  public void testConfigImportV5() throws Exception {
    internalTestConfigImport("5");
  }

  @Test
  public void testConfigImportV5_5() throws Exception {
    internalTestConfigImport("5.5");
  }

  /**
   * Sets MapReduce values that differ from their defaults, plus some YARN values, then checks each
   * imported YARN group: its role type, its hosts, and the values derived from the MapReduce
   * configs.
   */
  private void internalTestConfigImport(String version) throws IOException,
    ParamParseException {
    final String mrName = "mapreduce1";
    final String yarnName = "yarn1";

    createSimpleCluster(version);

    // The NodeManager port is set directly on YARN before the import and is expected to survive
    // it.
    final Long nmPort = 4242l;
    // Doubling the default keeps the imported value distinct from any default, so the check proves
    // it was copied.
    final Long ioFileBufferSize = MapReduceParams.IO_FILE_BUFFER_SIZE
        .getDefaultValue(VERSION) * 2;
    final String jtStagingRootdir = "/testvalue";
    // One above the default, so a copy to RESOURCEMANAGER and JOBHISTORY can be told apart from
    // their own default.
    final Long jtMaxLogIndex = MAX_LOG_BACKUP_INDEX.getDefaultValue(VERSION) + 1;
    final Long clientHeap = MapReduceParams.MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE
        .getDefaultValue(VERSION) * 3;
    final String clientJavaOpts = "-DcustomJavaOpts";
    final String mrScheduler = "org.apache.hadoop.mapred.CapacityTaskScheduler";
    final String yarnScheduler = "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler";

    final Long tt2HeapOverride = MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE
        .getDefaultValue(VERSION) * 4;
    final Long splitSize = 142424242l;
    final Long mapredUserlogRetainHours = 6l;
    // Loaded from a classpath resource next to this class and set as the JobTracker group's fair
    // scheduler allocation.
    final String mr1FsXml = IOUtils
        .toString(ImportMrConfigsCommandTest.class
            .getResourceAsStream("mr1-valid-fs-fixture.xml"));
    final Long mapTasksMax = 17l;
    final Long reduceTasksMax = 11l;

    final Long tt2ReduceTasksMaxOverride = 13l;
    // Exactly 997 MiB (997 × 1048576), so the memory formulas below divide without remainder.
    final Long childHeap = 1045430272l;
    // Exactly 1327 MiB (1327 × 1048576).
    final Long reduceHeap = 1391460352l;
    // These two YARN values are set before the import and expected back at their defaults
    // afterwards: the ResourceManager log dir returns to its default and YARN ACLs become true.
    final String rmLogDirToBeDeleted = "/tmp/rmlogdir";
    final Boolean yarnAclEnabledToBeDeleted = false;

    // Set MR configs
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(
            MapReduceParams.IO_FILE_BUFFER_SIZE.getTemplateName(),
            ioFileBufferSize.toString(), mrName, null),
        TestUtils.createConfigString(
            MapReduceParams.MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR
                .getTemplateName(), "/testvalue", mrName,
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        TestUtils.createConfigString("max_log_backup_index",
            jtMaxLogIndex.toString(), mrName,
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPRED_JOBTRACKER_TASKSCHEDULER.getTemplateName(),
            "org.apache.hadoop.mapred.CapacityTaskScheduler", mrName,
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE
                .getTemplateName(), clientHeap.toString(), mrName,
            MapReduceServiceHandler.RoleNames.GATEWAY.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS
                .getTemplateName(), "-DcustomJavaOpts", mrName,
            MapReduceServiceHandler.RoleNames.GATEWAY.name()),
        TestUtils.createConfigString(
            MapReduceParams.CLIENT_MAPRED_USERLOG_RETAIN_HOURS
                .getTemplateName(), mapredUserlogRetainHours.toString(), mrName,
            MapReduceServiceHandler.RoleNames.GATEWAY.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM
                .getTemplateName(), mapTasksMax.toString(), mrName,
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM
                .getTemplateName(), reduceTasksMax.toString(), mrName,
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name()),
        TestUtils.createConfigString(
            MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP
                .getTemplateName(), childHeap.toString(), mrName,
            MapReduceServiceHandler.RoleNames.GATEWAY.name()),
        TestUtils.createConfigString(
            MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP
                .getTemplateName(), reduceHeap.toString(), mrName,
            MapReduceServiceHandler.RoleNames.GATEWAY.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE
                .getTemplateName(), splitSize.toString(), mrName,
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        TestUtils.createConfigString(
            YarnParams.YARN_ACL_ENABLED.getTemplateName(),
            yarnAclEnabledToBeDeleted.toString(), yarnName, null),
        TestUtils.createConfigString(YarnParams.RM_LOG_DIR.getTemplateName(),
            rmLogDirToBeDeleted, yarnName,
            YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()),
        TestUtils.createConfigString(YarnParams.NM_PORT.getTemplateName(),
            nmPort.toString(), yarnName,
            YarnServiceHandler.RoleNames.NODEMANAGER.name())));

    // Set tt2's heap size and reduce task maximum to something custom
    // Set the jt's fair scheduler allocation to something custom
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Each transaction here that changes config calls beginConfigWork before any setConfig.
        om.beginConfigWork(cmfEM, "setting configs for test");

        DbRole tt2 = cmfEM.findRoleByName("tt2");
        DbService mr = tt2.getService();

        // The role argument is tt2 and the group is null, so these values are overrides on tt2
        // alone and not on its base group.
        om.setConfig(cmfEM, MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE,
            tt2HeapOverride, mr, tt2, null, null, null);
        om.setConfig(cmfEM,
            MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM,
            tt2ReduceTasksMaxOverride, mr, tt2, null, null, null);
        // set the mr fair scheduler allocation xml file
        DbRole jt = cmfEM.findRoleByName("jt1");
        // The role is null and jt1's group is passed, so the allocation is stored on the
        // JobTracker's group.
        om.setConfig(cmfEM,
            MapReduceParams.MAPRED_FAIRSCHEDULER_ALLOCATION,
            mr1FsXml, mr, null, jt.getRoleConfigGroup(), null, null);
      }
    });

    // Store off the service configs for validation
    DbService yarn = importMrToYarn(yarnName);
    // Service-level YARN configs as a raw string map, parsed below with extractFromStringMap.
    final Map<String, String> svcConfigs = yarn.getServiceConfigsMap();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // The YARN HDFS dependency must name hdfs1, which was mapreduce1's hdfs_service.
          assertEquals("hdfs1", YarnParams.DFS_CONNECTOR.extractFromStringMap(
              svcConfigs, VERSION).getName());
          // The imported fair scheduler allocations must differ from YARN's default, which shows
          // the fixture XML was converted rather than ignored.
          assertFalse(SchedulableAllocations.newDefaultValueForYARN().equals(
                  YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS.
                          extractFromStringMap(svcConfigs, VERSION)));
        } catch (ParamParseException e) {
          // ParamParseException is checked, so it is wrapped for the callback.
          throw new RuntimeException(e);
        }
      }
    });
    // Set to false before the import but expected true afterwards.
    assertEquals(true, YarnParams.YARN_ACL_ENABLED.extractFromStringMap(
        svcConfigs, VERSION));

    // Only the id is carried into the next transaction, where the service is loaded again.
    final long yarnId = yarn.getId();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService fetchedYarn = cmfEM.findService(yarnId);

        // Expected values
        DbHost host1 = cmfEM.findHostByHostName("host1");
        DbHost host2 = cmfEM.findHostByHostName("host2");

        // Every YARN group is checked, and the switch fails on any role type it does not expect.
        for (DbRoleConfigGroup group : fetchedYarn.getRoleConfigGroups()) {
          // All imported groups are expected to be base groups.
          assertTrue(group.isBase());
          Set<DbHost> expectedHosts = null;
          Map<String, String> configs = group.getConfigsMap();
          // valueOf throws IllegalArgumentException for a string that is not a
          // YarnServiceHandler.RoleNames constant, before the default branch is reached.
          switch (YarnServiceHandler.RoleNames.valueOf(group.getRoleType())) {
            case RESOURCEMANAGER:
              expectedHosts = ImmutableSet.of(host1);
              // The ResourceManager takes the JobTracker's max log backup index.
              checkParam(configs, jtMaxLogIndex, MAX_LOG_BACKUP_INDEX);
              // The JobTracker's CapacityTaskScheduler class is expected to map to the YARN
              // CapacityScheduler class.
              checkParam(
                  configs,
                  "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler",
                  YarnParams.RM_SCHEDULER_CLASS);
              // The custom log dir set before the import is expected back at the default.
              checkParam(configs,
                      YarnParams.RM_LOG_DIR.
                              getDefaultValue(VERSION), YarnParams.RM_LOG_DIR);
              // The ResourceManager gets 0.67 of the JobTracker's default heap and JobHistory gets
              // 0.33, each truncated toward zero by longValue().
              checkParam(
                  configs,
                  Double.valueOf(MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE
                      .getDefaultValue(VERSION)
                      * 0.67).longValue(),
                  YarnParams.RM_JAVA_HEAPSIZE);
              // No fair scheduler safety valve is expected on the ResourceManager, even though a
              // fair scheduler allocation was set on the JobTracker.
              checkParam(configs, null, YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE);
              break;
            case JOBHISTORY:
              expectedHosts = ImmutableSet.of(host1);
              // JobHistory also takes the JobTracker's max log backup index.
              checkParam(configs, jtMaxLogIndex, MAX_LOG_BACKUP_INDEX);
              checkParam(
                  configs,
                  Double.valueOf(MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE
                      .getDefaultValue(VERSION)
                      * 0.33).longValue(),
                  MR2Params.JOBHISTORY_JAVA_HEAPSIZE);
              // The JobTracker staging root dir becomes the MR2 application master staging dir.
              checkParam(configs, "/testvalue",
                  MR2Params.AM_STAGING_DIR);
              break;
            case NODEMANAGER:
              // NodeManagers are expected on both hosts, matching the TaskTrackers, although only
              // nm1 existed before the import.
              expectedHosts = ImmutableSet.of(host1, host2);
              checkParam(configs, nmPort, YarnParams.NM_PORT);
              // The expected NodeManager local dirs are these two paths, not the /data2 value set
              // on yarn1 before the import.
              checkParam(configs,
                  ImmutableList.of("/data/1/yarn/nm", "/data/2/yarn/nm"),
                  YarnParams.NM_LOCAL_DIRS);
              checkParam(configs, YarnParams.NM_BANNED_USERS.
                      getDefaultValue(VERSION), YarnParams.NM_BANNED_USERS);
              // Vcores are map slots plus reduce slots: 17 + 11 = 28.
              checkParam(configs, mapTasksMax + reduceTasksMax,
                  YarnParams.NM_CONTAINER_VCORES);
              // Memory is the summed task heaps in MiB times 1.3, truncated: 17 × 997 + 11 × 1327
              // = 31546 MiB, and 31546 × 1.3 = 41009.8, so the expected value is 41009. The MiB
              // division is integer division on a long.
              checkParam(
                  configs,
                  (long) (((mapTasksMax * childHeap) + (reduceTasksMax * reduceHeap))
                      / (1024 * 1024) * 1.3),
                  YarnParams.NM_CONTAINER_MEMORY);
              // The NodeManager heap stays at its default on the group; tt2's heap override goes
              // to its role instead.
              checkParam(configs, YarnParams.NM_JAVA_HEAPSIZE.getDefaultValue(VERSION),
                  YarnParams.NM_JAVA_HEAPSIZE);

              // Check for case were a TT role has its own configuration
              // overriding some NM properties.
              for (DbRole role : group.getRoles()) {
                Map<String, String> roleConfigs = role.getConfigsMap();
                // The host1 role took no TaskTracker overrides, so it is expected to keep the
                // default heap with the group-level vcores and memory.
                if (host1.equals(role.getHost())) {
                  checkParam(roleConfigs, YarnParams.NM_JAVA_HEAPSIZE.getDefaultValue(VERSION),
                      YarnParams.NM_JAVA_HEAPSIZE);
                  checkParam(configs, mapTasksMax + reduceTasksMax,
                      YarnParams.NM_CONTAINER_VCORES);
                  checkParam(
                      configs,
                      (long) (((mapTasksMax * childHeap) + (reduceTasksMax * reduceHeap))
                          / (1024 * 1024) * 1.3),
                      YarnParams.NM_CONTAINER_MEMORY);
                } else {
                  // Any NodeManager not on host1 must be on host2 and carry tt2's role overrides.
                  assertEquals(host2, role.getHost());
                  // tt2's custom TaskTracker heap becomes the role's NodeManager heap.
                  checkParam(roleConfigs, tt2HeapOverride,
                      YarnParams.NM_JAVA_HEAPSIZE);
                  // Uses tt2's reduce override: 17 + 13 = 30 vcores.
                  checkParam(roleConfigs, mapTasksMax + tt2ReduceTasksMaxOverride,
                      YarnParams.NM_CONTAINER_VCORES);
                  // 17 × 997 + 13 × 1327 = 34200 MiB, times 1.3 comes to about 44460 before
                  // truncation.
                  checkParam(
                      roleConfigs,
                      (long) (((mapTasksMax * childHeap) + (tt2ReduceTasksMaxOverride * reduceHeap))
                          / (1024 * 1024) * 1.3),
                      YarnParams.NM_CONTAINER_MEMORY);
                }
              }
              break;
            case GATEWAY:
              // Gateways are expected on both hosts, matching the MapReduce gateways, although
              // yarn1 had no gateway before.
              expectedHosts = ImmutableSet.of(host1, host2);
              checkParam(configs, ioFileBufferSize, MR2Params.IO_FILE_BUFFER_SIZE);
              checkParam(configs, splitSize,
                  MR2Params.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE);
              checkParam(configs, clientHeap,
                  MR2Params.MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE);
              checkParam(configs, clientJavaOpts,
                  MR2Params.MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS);
              // The imported client priority is expected to be one above MapReduce's default.
              checkParam(configs,
                  MapReduceParams.MAPREDUCE_CLIENT_CONFIG_PRIORITY.
                      getDefaultValue(VERSION) + 1,
                  MR2Params.MAPREDUCE_CLIENT_CONFIG_PRIORITY);
              // Retain hours become seconds for log aggregation: 6 hours gives 21600.
              checkParam(configs,
                  TimeUnit.HOURS.toSeconds(mapredUserlogRetainHours),
                  YarnParams.YARN_LOG_AGGREGATION_RETAIN_SECONDS);
              break;
            default:
              // Any other YARN role type in the enum fails the test.
              fail("Unsupported yarn role type: " + group.getRoleType());
              break;
          }

          // Check the expected hosts are correct
          Set<DbHost> actualHosts = Sets.newHashSet();
          // Collects each group's hosts as a set, so the comparison ignores order and counts.
          for (DbRole role : group.getRoles()) {
            actualHosts.add(role.getHost());
          }
          assertEquals("Unexpected hosts for group " + group, expectedHosts,
              actualHosts);
        }
      }
    });
  }

  /**
   * Parses the named parameter from a raw config map at VERSION and asserts it equals the expected
   * value; a null expected value means the value parsed from the map must be null. The checked
   * parse exception is rethrown unchecked, so transaction callbacks can call this without a try
   * block.
   */
  private static <T> void checkParam(Map<String, String> configs,
      T expected, ParamSpec<T> param) {
    try {
      assertEquals(expected, param.extractFromStringMap(configs, VERSION));
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void testWithExistingYarnRolesV5() throws Exception {
    internalTestWithExistingYarnRoles("5");
  }

  @Test
  public void testWithExistingYarnRolesV5_5() throws Exception {
    internalTestWithExistingYarnRoles("5.5");
  }

  /**
   * yarn1 already has a ResourceManager on host2 and nm1 on host1; the test checks where the
   * import leaves the YARN roles.
   */
  private void internalTestWithExistingYarnRoles(String version) {
    final String yarnName= "yarn1";

    createSimpleClusterWithoutMrRoles(version);
    createSimpleMrRoles();

    // rm1 is deliberately put on host2, away from the JobTracker on host1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole rm1 yarn1 host2 RESOURCEMANAGER",
        "createrole nm1 yarn1 host1 NODEMANAGER"));

    importMrToYarn("yarn1");
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        final DbService yarn = em.findServiceByName("yarn1");

        DbRole rm = Iterables
            .getOnlyElement(yarn.getRolesWithType(
                YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()));

        // After the import the only ResourceManager is on host1, the JobTracker's host;
        // getOnlyElement fails if there are none or several.
        assertEquals("host1", rm.getHost().getName());

        DbRole jh = Iterables.getOnlyElement(yarn.getRolesWithType(
            YarnServiceHandler.RoleNames.JOBHISTORY.name()));
        // The JobHistory server is created on host1.
        assertEquals("host1", jh.getHost().getName());

        // The existing nm1 on host1 keeps its name; any other NodeManager must be on host2.
        for (DbRole role : yarn.getRolesWithType(
            YarnServiceHandler.RoleNames.NODEMANAGER.name())) {
          String hostName = role.getHost().getName();
          if (hostName.equals("host1")) {
            assertEquals("nm1", role.getName());
          } else {
            assertEquals("host2", hostName);
          }
        }
      }
    });
  }

  @Test
  public void testCustomGroupsV5() throws Exception {
    internalTestCustomGroups("5");
  }

  @Test
  public void testCustomGroupsV5_5() throws Exception {
    internalTestCustomGroups("5.5");
  }

  /**
   * Checks that non-base MapReduce groups become non-base YARN groups, that pre-existing YARN
   * custom groups are dropped, and that group display names, role overrides and group-level values
   * are carried across.
   */
  private void internalTestCustomGroups(String version) {
    final String mrName = "mapreduce1";
    final String yarnName = "yarn1";

    final Long ioBufferSize = MapReduceParams.IO_FILE_BUFFER_SIZE
        .getDefaultValue(VERSION) * 2;
    final Long splitSize = 142424242l;
    final String stagingDirBase = "/base/staging/dir";
    final String stagingDirNonBase = "/nonbase/staging/dir";
    final String displaySuffix = " Custom Display Suffix";
    final Long nmPort = 4242l;
    final Long mapTasksMax = 23l;
    final Long ttReduceTasksOverride = 7l;

    createSimpleClusterWithoutMrRoles(version);

    // Add some custom roles and configs to mr
    final String jtGroupNameNonBase = "jtgroup1";
    // jt1 sits in jtgroup1 on host2, tt1 in ttgroup1, tt2 in the base group, and each gateway in
    // its own group. yarn1 already has rmgroup1 and jhgroup1, with jh1 in jhgroup1, and a gateway
    // yg1 on host1. The split size is set to splitSize on the base JobTracker group and to 666 on
    // jtgroup1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createroleconfiggroup jtgroup1 JOBTRACKER mapreduce1",
        "createconfig jobtracker_mapred_local_dir_list /data mapreduce1 jtgroup1",
        "createroleconfiggroup ttgroup1 TASKTRACKER mapreduce1",
        "createconfig tasktracker_mapred_local_dir_list /data mapreduce1 ttgroup1",
        "createroleconfiggroup mggroup1 GATEWAY mapreduce1",
        "createroleconfiggroup mggroup2 GATEWAY mapreduce1",
        "createrole jt1 mapreduce1 host2 JOBTRACKER jtgroup1",
        "createrole tt1 mapreduce1 host1 TASKTRACKER ttgroup1",
        "createrole tt2 mapreduce1 host2 TASKTRACKER",
        "createrole mg1 mapreduce1 host1 GATEWAY mggroup1",
        "createrole mg2 mapreduce1 host2 GATEWAY mggroup2",
        "createroleconfiggroup rmgroup1 RESOURCEMANAGER yarn1",
        "createroleconfiggroup jhgroup1 JOBHISTORY yarn1",
        "createrole jh1 yarn1 host2 JOBHISTORY jhgroup1",
        "createrole yg1 yarn1 host1 GATEWAY",
        TestUtils.createConfigString(
            MapReduceParams.IO_FILE_BUFFER_SIZE.getTemplateName(),
            ioBufferSize.toString(), "mapreduce1", null),
        TestUtils.createConfigString(
            MapReduceParams.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE
                .getTemplateName(), splitSize.toString(), "mapreduce1",
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE
                .getTemplateName(), "666", "mapreduce1",
            jtGroupNameNonBase),
        TestUtils.createConfigString(
            MapReduceParams.MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR
                .getTemplateName(), stagingDirBase, "mapreduce1",
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        TestUtils.createConfigString(
            MapReduceParams.MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR
                .getTemplateName(), stagingDirNonBase, "mapreduce1",
            jtGroupNameNonBase),
        TestUtils.createConfigString(
            MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM
                .getTemplateName(), mapTasksMax.toString(), "mapreduce1",
            "ttgroup1"),
        TestUtils.createConfigString(
            YarnParams.NM_PORT.getTemplateName(), nmPort.toString(),
            "yarn1", YarnServiceHandler.RoleNames.NODEMANAGER.name())));

    // Set displayName suffixes for all mr groups
    // Set configs for tt1 and tt2
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "config work for test");

        DbService mr = cmfEM.findServiceByName("mapreduce1");
        // Appends the suffix to every MapReduce group's display name, base groups included, so the
        // suffix can be checked on every YARN group afterwards.
        for (DbRoleConfigGroup grp : mr.getRoleConfigGroups()) {
          om.renameRoleConfigGroup(cmfEM, grp, grp.getDisplayName()
              + displaySuffix);
        }

        // Set configs for tt1 and tt2
        DbRole tt1 = cmfEM.findRoleByName("tt1");
        DbRole tt2 = cmfEM.findRoleByName("tt2");
        // Both TaskTrackers get the same reduce override of 7 as role-level config.
        om.setConfig(cmfEM,
            MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM,
            ttReduceTasksOverride, mr, tt1, null, null, null);

        om.setConfig(cmfEM,
            MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM,
            ttReduceTasksOverride, mr, tt2, null, null, null);
      }
    });

    importMrToYarn("yarn1");
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        final DbService yarn = em.findServiceByName("yarn1");

        DbRole rm = Iterables
            .getOnlyElement(yarn.getRolesWithType(
                YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()));
        // The ResourceManager follows jt1 to host2 and, like jt1, is in a non-base group.
        assertEquals("host2", rm.getHost().getName());
        assertFalse(rm.getRoleConfigGroup().isBase());

        DbRole jh = Iterables.getOnlyElement(yarn.getRolesWithType(
            YarnServiceHandler.RoleNames.JOBHISTORY.name()));
        // The existing jh1 keeps its name and host but is expected in the base JobHistory group
        // afterwards.
        assertEquals("jh1", jh.getName());
        assertEquals("host2", jh.getHost().getName());
        assertTrue(jh.getRoleConfigGroup().isBase());

        // The YARN groups that existed before the import are gone after it.
        assertNull(em.findRoleConfigGroupByName("rmgroup1"));
        assertNull(em.findRoleConfigGroupByName("jhgroup1"));

        // The NodeManager from tt1 on host1 (in ttgroup1) is expected in a non-base group; the one
        // from tt2 on host2 is expected in the base group.
        for (DbRole role : yarn.getRolesWithType(
            YarnServiceHandler.RoleNames.NODEMANAGER.name())) {
          String hostName = role.getHost().getName();
          if (hostName.equals("host1")) {
            assertFalse(role.getRoleConfigGroup().isBase());
          } else {
            assertEquals("host2", hostName);
            assertTrue(role.getRoleConfigGroup().isBase());
          }
        }

        // Repeats the host split while keeping both roles for the config checks that follow.
        DbRole nm1 = null;
        DbRole nm2 = null;
        for (DbRole role : yarn.getRolesWithType(
            YarnServiceHandler.RoleNames.NODEMANAGER.name())) {
          String hostName = role.getHost().getName();
          if (hostName.equals("host1")) {
            assertFalse(role.getRoleConfigGroup().isBase());
            nm1 = role;
          } else {
            assertTrue(role.getRoleConfigGroup().isBase());
            assertEquals("host2", hostName);
            nm2 = role;
          }
        }
        assertNotNull(nm1);
        assertNotNull(nm2);
        // The two NodeManagers must be in different groups.
        assertFalse(nm1.getRoleConfigGroup().getName()
            .equals(nm2.getRoleConfigGroup().getName()));

        // nm2's group has no map-slot override, so its expected count uses this default from the
        // reduce-tasks spec as the map term, plus the role's reduce override.
        Long defaultMaxTasksMax = MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM
            .getDefaultValue(VERSION);
        // nm1 takes ttgroup1's map maximum plus its role override: 23 + 7 = 30.
        checkParam(nm1.getConfigsMap(),
            mapTasksMax + ttReduceTasksOverride, YarnParams.NM_CONTAINER_VCORES);
        checkParam(nm2.getConfigsMap(),
            defaultMaxTasksMax + ttReduceTasksOverride,
            YarnParams.NM_CONTAINER_VCORES);

        // No task heaps were set here, so both the map and reduce terms of the memory formula use
        // the child-heap default.
        Long childHeapDefault = MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP
            .getDefaultValue(VERSION);
        // For nm1 this is 30 × childHeapDefault bytes, converted to MiB by integer division, times
        // 1.3, then truncated.
        checkParam(
            nm1.getConfigsMap(),
            (long) (((mapTasksMax * childHeapDefault) + (ttReduceTasksOverride * childHeapDefault))
                / (1024 * 1024) * 1.3),
            YarnParams.NM_CONTAINER_MEMORY);
        checkParam(
            nm2.getConfigsMap(),
            (long) (((defaultMaxTasksMax * childHeapDefault) + (ttReduceTasksOverride * childHeapDefault))
                / (1024 * 1024) * 1.3),
            YarnParams.NM_CONTAINER_MEMORY);

        // Both YARN gateways end up in non-base groups, one per MapReduce gateway group, and the
        // existing yg1 on host1 keeps its name.
        DbRole yg1 = null;
        DbRole yg2 = null;
        for (DbRole role : yarn.getRolesWithType(
            YarnServiceHandler.RoleNames.GATEWAY.name())) {
          String hostName = role.getHost().getName();
          assertFalse(role.getRoleConfigGroup().isBase());
          if (hostName.equals("host1")) {
            yg1 = role;
          } else {
            assertEquals("host2", hostName);
            yg2 = role;
          }
        }
        assertNotNull(yg1);
        assertNotNull(yg2);
        assertFalse(yg1.getRoleConfigGroup().getName()
            .equals(yg2.getRoleConfigGroup().getName()));
        assertEquals("yg1", yg1.getName());

        // All the groups should have the display suffix copied over
        for (DbRoleConfigGroup grp : yarn.getRoleConfigGroups()) {
          // Every YARN group, base or not, must end with the suffix added to the MapReduce group
          // display names.
          assertTrue("Missing custom display name: " + grp.getDisplayName(), grp
              .getDisplayName().endsWith(displaySuffix));
          String roleType = grp.getRoleType();
          if (YarnServiceHandler.RoleNames.GATEWAY.name().equals(roleType)) {
            Map<String, String> configs = grp.getConfigsMap();
            // Gateway groups take the split size from the base JobTracker group, splitSize, and
            // not the 666 set on jtgroup1.
            checkParam(configs, ioBufferSize, MR2Params.IO_FILE_BUFFER_SIZE);
            checkParam(configs, splitSize,
                MR2Params.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE);
          }
          if (YarnServiceHandler.RoleNames.JOBHISTORY.name().equals(roleType)) {
            Map<String, String> configs = grp.getConfigsMap();
            // JobHistory takes the staging dir from jtgroup1, the group of the only JobTracker,
            // jt1.
            checkParam(configs, stagingDirNonBase, MR2Params.AM_STAGING_DIR);
          }
          if (YarnServiceHandler.RoleNames.NODEMANAGER.name().equals(roleType)) {
            Map<String, String> configs = grp.getConfigsMap();
            // NodeManager groups keep the port set on YARN and get the same local dirs as in the
            // single-group test.
            checkParam(configs, nmPort, YarnParams.NM_PORT);
            checkParam(configs,
                ImmutableList.of("/data/1/yarn/nm", "/data/2/yarn/nm"),
                YarnParams.NM_LOCAL_DIRS);
          }
        }
      }
    });
  }

  @Test
  public void testDeleteSafetyValveWithCustomGroupV5() throws Exception {
    internalTestDeleteSafetyValveWithCustomGroup("5");
  }

  @Test
  public void testDeleteSafetyValveWithCustomGroupV5_5() throws Exception {
    internalTestDeleteSafetyValveWithCustomGroup("5.5");
  }

  /**
   * A mapred safety valve set on yarn1's base NodeManager group before the import must be empty
   * afterwards; ttgroup1 is created with no roles.
   */
  private void internalTestDeleteSafetyValveWithCustomGroup(String version) {
    final String yarnName = "yarn1";

    createSimpleCluster(version);

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createroleconfiggroup ttgroup1 TASKTRACKER mapreduce1"));

    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "setting safety valve to delete");
        DbService yarn = cmfEM.findServiceByName(yarnName);
        // Stores the XML snippet on the base NodeManager group and not on a role.
        DbRoleConfigGroup nmGroup =yarn.getBaseRoleConfigGroup(
            YarnServiceHandler.RoleNames.NODEMANAGER.name());
        String nmSafetyValveValue =
            "        <property>\n" +
            "          <description>test description</description>\n" +
            "          <name>some.mapred.property</name>\n" +
            "          <value>testvalue</value>\n" +
            "        </property>";
        om.setConfig(cmfEM, YarnParams.NM_MAPRED_SAFETY_VALVE,
            nmSafetyValveValue, yarn, null, nmGroup, null, null);
      }
    });

    importMrToYarn("yarn1");
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService yarn = cmfEM.findServiceByName("yarn1");
        DbRoleConfigGroup nmGroup = yarn.getBaseRoleConfigGroup(
            YarnServiceHandler.RoleNames.NODEMANAGER.name());
        Map<String, String> nmGroupConfigs = nmGroup.getConfigsMap();
        // The safety valve is expected to be unset after the import.
        checkParam(nmGroupConfigs, null, YarnParams.NM_MAPRED_SAFETY_VALVE);
      }
    });
  }

  /**
   * Importing from a cluster with JobTracker HA must leave yarn1 with ResourceManager HA.
   */
  @Test
  public void testJtHa() throws Exception {
    createJtHaCluster();
    String yarnName = "yarn1";

    importMrToYarn("yarn1");
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService yarn = cmfEM.findServiceByName("yarn1");
        // The handler registry returns the generic handler, which is cast to reach
        // isResourceManagerHA.
        YarnServiceHandler ysh = (YarnServiceHandler) shr.get(yarn);
        assertTrue(ysh.isResourceManagerHA(yarn));
      }
    });
  }

  @Test
  public void testValidationErrorsV5() throws Exception {
    internalTestValidationErrors("5");
  }

  @Test
  public void testValidationErrorsV5_5() throws Exception {
    internalTestValidationErrors("5.5");
  }

  /**
   * Checks which validation message keys the command reports, first for a cluster without
   * MapReduce, then for a running YARN service.
   */
  private void internalTestValidationErrors(String version) {
    // Use the ObjectManager directly to create a cluster with only a YARN
    // service, then check the ImportMrConfigs command's validation errors.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = null;
        try {
          // A checked VersionChangeException from createCluster is rethrown unchecked, so the
          // callback can propagate it.
          cluster = om.createCluster(cmfEM, "tempCluster", VERSION.major());
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        DbService yarn = om.createService(cmfEM, cluster, "tempyarn", "YARN");

        // No MR service => error
        ImportMrConfigsCommand ch = (ImportMrConfigsCommand) shr.get(yarn)
            .getServiceCommand(CommandPurpose.YARN_IMPORT_FROM_MR);
        Map<String, String[]> msgMap = getMessageKeyToArgs(ch
            .getValidationErrors(yarn, false));
        // With no MapReduce service in the cluster, NO_MR is the only key reported.
        assertEquals(Sets.newHashSet(ImportMrConfigsCommand.I18nKeys.NO_MR
            .getKey()), msgMap.keySet());
      }
    });

    // Builds the full cluster and the YARN roles; mapreduce1 exists but has no roles.
    createSimpleClusterWithoutMrRoles(version);
    createSimpleYarnRoles();
    // Variety of validation errors:
    // - not stopped
    // - bad config (from API)
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Starting yarn1 triggers the NOT_STOPPED check.
        TestUtils.startService(cmfEM, "yarn1", shr);

        DbService yarn = cmfEM.findServiceByName("yarn1");
        ImportMrConfigsCommand ch = (ImportMrConfigsCommand) shr.get(yarn)
            .getServiceCommand(CommandPurpose.YARN_IMPORT_FROM_MR);
        Map<String, String[]> msgMap = getMessageKeyToArgs(ch
            .getValidationErrors(yarn, false));

        // With false as the second argument, only NOT_STOPPED is reported.
        assertEquals(
            Sets.newHashSet(ImportMrConfigsCommand.I18nKeys.NOT_STOPPED
                .getKey()), msgMap.keySet());
        String[] msgArgs = msgMap
            .get(ImportMrConfigsCommand.I18nKeys.NOT_STOPPED.getKey());
        // Its only argument is the YARN service display name.
        assertEquals(1, msgArgs.length);
        assertTrue(msgArgs[0].equals(yarn.getDisplayName()));

        // Also check the API code path
        msgMap = getMessageKeyToArgs(ch.getValidationErrors(yarn, true));
        assertEquals(Sets.newHashSet(
            ImportMrConfigsCommand.I18nKeys.NOT_STOPPED.getKey(),
            ImportMrConfigsCommand.I18nKeys.INVALID_MR_CONFIG.getKey()),
            msgMap.keySet());
      }
    });
  }

  @Test
  public void testHostTemplateMigrationV5() {
    internalTestHostTemplateMigration("5");
  }

  @Test
  public void testHostTemplateMigrationV5_5() {
    internalTestHostTemplateMigration("5.5");
  }

  /**
   * Builds five host templates mixing HDFS, MapReduce and YARN groups, runs the import, and checks
   * which templates are copied, under what names and with which groups, then runs the import a
   * second time.
   */
  private void internalTestHostTemplateMigration(String version) {
    createSimpleClusterWithoutMrRoles(version);
    // tt1 is in ttgroup1 and tt2 is in the base group; nmgroup1 is a YARN group with no roles.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createroleconfiggroup ttgroup1 TASKTRACKER mapreduce1",
        "createconfig tasktracker_mapred_local_dir_list /data mapreduce1 ttgroup1",
        "createrole jt1 mapreduce1 host1 JOBTRACKER",
        "createrole tt1 mapreduce1 host1 TASKTRACKER ttgroup1",
        "createrole tt2 mapreduce1 host2 TASKTRACKER",
        "createroleconfiggroup nmgroup1 NODEMANAGER yarn1"));

    final String ttGroup1 = "ttgroup1";

    final String host1Template = "Host1Template";
    final String host2Template = "Host2Template";
    final String allSlavesTemplate = "AllSlavesTemplate";
    final String yarnOnlyTemplate = "YarnOnlyTemplate";
    // Occupies the name an import of Host2Template might take, so the test can check that the
    // existing name is left alone.
    final String host2ConflictTemplate = "Imported from " + host2Template;

    // Host templates:
    // - AllSlaves: HDFS DN Base, MR TT Base, YARN NM Base
    // - Host1: MR JT Base, MR ttgroup1, MR Gateway Base, HDFS DN Base, HDFS Gateway Base
    // - Host2: MR TT Base, MR Gateway Base, HDFS DN Base, HDFS Gateway Base
    // - YarnOnly: YARN RM Base, YARN nmgroup1
    // - Conflict: empty
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Creating Host Templates");

        DbCluster cluster = cmfEM.findClusterByName("cdh5");
        assertNotNull(cluster);

        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        assertNotNull(hdfs);
        final String hdfsDnBaseGroupName =
            hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.DATANODE.name()).
                getName();
        final String hdfsGatewayBaseGroupName =
            hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.GATEWAY.name()).
              getName();

        DbService mr = cmfEM.findServiceByName("mapreduce1");
        assertNotNull(mr);
        final String mrJtBaseGroupName = mr.getBaseRoleConfigGroup(
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()).getName();
        final String mrTtBaseGroupName = mr.getBaseRoleConfigGroup(
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name()).getName();
        final String mrGatewayBaseGroupName = mr.getBaseRoleConfigGroup(
              MapReduceServiceHandler.RoleNames.GATEWAY.name()).getName();

        DbService yarn = cmfEM.findServiceByName("yarn1");
        assertNotNull(yarn);
        final String yarnRmBaseGroupName = yarn.getBaseRoleConfigGroup(
            YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()).getName();
        final String yarnNmBaseGroupName = yarn.getBaseRoleConfigGroup(
            YarnServiceHandler.RoleNames.NODEMANAGER.name()).getName();

        // AllSlaves holds the HDFS DataNode, MapReduce TaskTracker and YARN NodeManager base
        // groups.
        hostTemplateManager.createHostTemplate(cmfEM, allSlavesTemplate, cluster);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            allSlavesTemplate, hdfsDnBaseGroupName);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            allSlavesTemplate, mrTtBaseGroupName);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            allSlavesTemplate, yarnNmBaseGroupName);

        hostTemplateManager.createHostTemplate(cmfEM, host1Template, cluster);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            host1Template, mrJtBaseGroupName);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            host1Template, ttGroup1);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, host1Template,
            mr.getBaseRoleConfigGroup(MapReduceServiceHandler.RoleNames.GATEWAY.name()).getName());

        hostTemplateManager.createHostTemplate(cmfEM, host2Template, cluster);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            host2Template, mrTtBaseGroupName);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            host2Template, mrGatewayBaseGroupName);

        // Both host templates also get the HDFS DataNode and gateway base groups.
        for (String templateName : ImmutableList.of(host1Template, host2Template)) {
          hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
              templateName, hdfsDnBaseGroupName);
          hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
              templateName, hdfsGatewayBaseGroupName);
        }

        // YarnOnly holds the ResourceManager base group plus the custom nmgroup1.
        hostTemplateManager.createHostTemplate(cmfEM, yarnOnlyTemplate, cluster);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            yarnOnlyTemplate, yarnRmBaseGroupName);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            yarnOnlyTemplate, "nmgroup1");

        // Name that conflicts with the template imported from Host2Template
        hostTemplateManager.createHostTemplate(cmfEM,
            host2ConflictTemplate,
            cluster);

        // Five templates exist before the import.
        assertEquals(5, cmfEM.findAllHostTemplates().size());
      }
    });

    importMrToYarn("yarn1");

    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "testing host templates after mr import");

        List<DbHostTemplate> allTemplates = cmfEM.findAllHostTemplates();
        // Eight afterwards: the five originals plus imports of AllSlaves, Host1 and Host2;
        // YarnOnly and the conflict template are not copied.
        assertEquals(8, allTemplates.size());

        // Ensure predictable ordering
        Collections.sort(allTemplates, new Comparator<DbHostTemplate>() {
          @Override
          public int compare(DbHostTemplate o1, DbHostTemplate o2) {
            return o1.getName().compareTo(o2.getName());
          }
        });
        int next = 0;

        DbHostTemplate existingSlaves = allTemplates.get(next++);
        assertEquals(allSlavesTemplate, existingSlaves.getName());
        // The original templates keep their MapReduce groups; the import adds copies rather than
        // changing them.
        assertEquals(
            Sets.newHashSet(
                "HDFS-" + HdfsServiceHandler.RoleNames.DATANODE.name(),
                "MAPREDUCE-" + MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
                "YARN-" + YarnServiceHandler.RoleNames.NODEMANAGER.name()),
            getGroupNamesOrBaseGroupSvcAndRoleType(existingSlaves));

        DbHostTemplate existing1 = allTemplates.get(next++);
        assertEquals(host1Template, existing1.getName());
        assertEquals(
            ImmutableSet.of(
                "HDFS-" + HdfsServiceHandler.RoleNames.DATANODE.name(),
                "HDFS-" + HdfsServiceHandler.RoleNames.GATEWAY.name(),
                "MAPREDUCE-" + MapReduceServiceHandler.RoleNames.JOBTRACKER.name(),
                ttGroup1,
                "MAPREDUCE-" + MapReduceServiceHandler.RoleNames.GATEWAY.name()),
            getGroupNamesOrBaseGroupSvcAndRoleType(existing1));

        DbHostTemplate existing2 = allTemplates.get(next++);
        assertEquals(host2Template, existing2.getName());
        assertEquals(
            ImmutableSet.of(
                "HDFS-" + HdfsServiceHandler.RoleNames.DATANODE.name(),
                "HDFS-" + HdfsServiceHandler.RoleNames.GATEWAY.name(),
                "MAPREDUCE-" + MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
                "MAPREDUCE-" + MapReduceServiceHandler.RoleNames.GATEWAY.name()),
            getGroupNamesOrBaseGroupSvcAndRoleType(existing2));

        // The import of AllSlaves contains its name without equalling it. The TaskTracker base and
        // NodeManager base groups both appear as YARN-NODEMANAGER, so the set has two entries.
        DbHostTemplate importedSlaves = allTemplates.get(next++);
        assertTrue(importedSlaves.getName().contains(allSlavesTemplate));
        assertFalse(importedSlaves.getName().equals(allSlavesTemplate));
        assertEquals(
            ImmutableSet.of(
                "HDFS-" + HdfsServiceHandler.RoleNames.DATANODE.name(),
                "YARN-" + YarnServiceHandler.RoleNames.NODEMANAGER.name()),
            getGroupNamesOrBaseGroupSvcAndRoleType(importedSlaves));

        DbHostTemplate imported1 = allTemplates.get(next++);
        assertTrue(imported1.getName().contains(host1Template));
        assertFalse(imported1.getName().equals(host1Template));
        // Exactly five groups, only one of them a NodeManager group; it comes from ttgroup1, and
        // its name is taken from the data instead of being hard-coded.
        Set<DbRoleConfigGroup> groups = imported1.getRoleConfigGroups();
        assertEquals(5, groups.size());
        String nmGroupFromTtGroup1 = null;
        for (DbRoleConfigGroup group : groups) {
          if (group.getRoleType().equals(YarnServiceHandler.RoleNames.NODEMANAGER.name())) {
            // Fails if a second NodeManager group is found.
            assertNull(nmGroupFromTtGroup1);
            nmGroupFromTtGroup1 = group.getName();
          }
        }
        assertNotNull(nmGroupFromTtGroup1);
        // The JobTracker maps to the ResourceManager base group and the MapReduce gateway to the
        // YARN gateway base group, while the HDFS groups are kept as they are.
        assertEquals(
            ImmutableSet.of(
                "HDFS-" + HdfsServiceHandler.RoleNames.DATANODE.name(),
                "HDFS-" + HdfsServiceHandler.RoleNames.GATEWAY.name(),
                "YARN-" + YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(),
                nmGroupFromTtGroup1,
                "YARN-" + YarnServiceHandler.RoleNames.GATEWAY.name()),
            getGroupNamesOrBaseGroupSvcAndRoleType(imported1));

        // The pre-existing template keeps its name and stays empty, so the import of Host2Template
        // got a different name, which sorts after it.
        DbHostTemplate conflict = allTemplates.get(next++);
        assertEquals(host2ConflictTemplate, conflict.getName());
        assertTrue(conflict.getRoleConfigGroups().isEmpty());

        DbHostTemplate imported2 = allTemplates.get(next++);
        assertTrue(imported2.getName().contains(host2Template));
        assertFalse(imported2.getName().equals(host2Template));
        assertEquals(
            ImmutableSet.of(
                "HDFS-" + HdfsServiceHandler.RoleNames.DATANODE.name(),
                "HDFS-" + HdfsServiceHandler.RoleNames.GATEWAY.name(),
                "YARN-" + YarnServiceHandler.RoleNames.NODEMANAGER.name(),
                "YARN-" + YarnServiceHandler.RoleNames.GATEWAY.name()),
            getGroupNamesOrBaseGroupSvcAndRoleType(imported2));

        // YarnOnly is not copied and afterwards lists only the ResourceManager base group;
        // nmgroup1 no longer appears in it.
        DbHostTemplate yarnTemplate = allTemplates.get(next++);
        assertEquals(yarnOnlyTemplate, yarnTemplate.getName());
        assertEquals(
            ImmutableSet.of("YARN-" + YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()),
            getGroupNamesOrBaseGroupSvcAndRoleType(yarnTemplate));
      }
    });

    // Run the import a second time
    importMrToYarn("yarn1");
  }

  /**
   * Fails if any MapReduce parameter is absent from every mapping's source params, or if any YARN
   * parameter that should be populated is not a mapping target, and prints a report of the gaps.
   */
  @Test
  public void testRegistryCoverage() throws ParamParseException {
    // Mocked services only answer type and version; every other unstubbed call returns Mockito's
    // defaults.
    DbService mockMr = mock(DbService.class);
    when(mockMr.getServiceType()).thenReturn(MAPREDUCE);
    when(mockMr.getServiceVersion()).thenReturn(VERSION);

    DbService mockYarn = mock(DbService.class);
    when(mockYarn.getServiceType()).thenReturn(YARN);
    when(mockYarn.getServiceVersion()).thenReturn(VERSION);

    ApiService mockMrDeployment = mock(ApiService.class);

    ServiceHandler mrSh = null;
    ServiceHandler yarnSh = null;
    // Picks the one MapReduce and one YARN handler for VERSION; a second handler of either type
    // fails the assertNull.
    for (ServiceHandler sh : shr.getAllByVersion(VERSION)) {
      if (sh.getServiceType().equals(MAPREDUCE)) {
        assertNull(mrSh);
        mrSh = sh;
      } else if (sh.getServiceType().equals(YARN)) {
        assertNull(yarnSh);
        yarnSh = sh;
      }
    }
    assertNotNull(mrSh);
    assertNotNull(yarnSh);

    ServicesResourceV6 mockServicesResource = mock(ServicesResourceV6.class);
    RoleConfigGroupsResource mockRcgResource = mock(RoleConfigGroupsResource.class);
    // Any readConfig call returns an empty config list.
    when(mockRcgResource.readConfig(any(String.class), any(DataView.class)))
        .thenReturn(new ApiConfigList());
    // Only a call with a null argument returns the group resource; other arguments get Mockito's
    // default null.
    when(mockServicesResource.getRoleConfigGroupsResource(
            (String) null)).thenReturn(mockRcgResource);
    // The single group returned is a base YARN gateway group.
    ApiRoleConfigGroup mockGroup = mock(ApiRoleConfigGroup.class);
    when(mockGroup.isBase()).thenReturn(true);
    when(mockGroup.getRoleType()).thenReturn(
        YarnServiceHandler.RoleNames.GATEWAY.name());
    when(mockRcgResource.readRoleConfigGroups()).thenReturn(
        new ApiRoleConfigGroupList(ImmutableList.of(mockGroup)));

    Set<ParamSpec<?>> registeredMrParams = Sets.newHashSet();
    Set<ParamSpec<?>> registeredYarnParams = Sets.newHashSet();

    ImportMrConfigsCommand.Registry r = new ImportMrConfigsCommand.Registry(
        shr, mockMr, mockYarn, mockMrDeployment, mockServicesResource);
    // Collects every MapReduce source param and every YARN target param across all mappings.
    for (ImportMrConfigsCommand.Mapping<?, ?> m : r.getAllMappings()) {
      registeredMrParams.addAll(m.mrParams);
      registeredYarnParams.add(m.yarnPs);
    }

    // Go through all the mr service and role config params.
    Multimap<String, ParamSpec<?>> missingMrParams = HashMultimap.create();
    // Service-level MapReduce params are filed under the "MAPREDUCE" key.
    for (ParamSpec<?> ps : mrSh.getConfigSpec().getParams()) {
      if (!registeredMrParams.contains(ps) && shouldBeRegisteredMrParam(ps)) {
        missingMrParams.put(MAPREDUCE, ps);
      }
    }

    for (RoleHandler rh : mrSh.getRoleHandlers()) {
      // FAILOVERCONTROLLER role params are not required to be mapped.
      if (MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER
          .equals(rh.getRoleTypeEnum())) {
        continue;
      }
      for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
        if (!registeredMrParams.contains(ps) && shouldBeRegisteredMrParam(ps)) {
          missingMrParams.put(rh.getRoleName(), ps);
        }
      }
    }

    // Go through all the YARN service and role config params.
    Multimap<String, ParamSpec<?>> missingYarnParams = HashMultimap.create();
    // A YARN param counts as missing only if shouldBePopulated accepts it and no mapping targets
    // it.
    for (ParamSpec<?> ps : yarnSh.getConfigSpec().getParams()) {
      if (shouldBePopulated(ps) && !registeredYarnParams.contains(ps)) {
        missingYarnParams.put(YARN, ps);
      }
    }
    for (RoleHandler rh : yarnSh.getRoleHandlers()) {
      for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
        if (shouldBePopulated(ps) && !registeredYarnParams.contains(ps)) {
          missingYarnParams.put(rh.getRoleName(), ps);
        }
      }
    }

    // Each missing param is printed as template name, service or role key, and property name at
    // VERSION, separated by tabs.
    if (!missingMrParams.isEmpty()) {
      System.out.println("\n____Missing MR Params____:");
      for (Map.Entry<String, ParamSpec<?>> entry : missingMrParams.entries()) {
        System.out.println(entry.getValue().getTemplateName() + "\t"
            + entry.getKey() + "\t" + entry.getValue().getPropertyName(VERSION));
      }
      System.out.println("\n____End Missing MR Params____");
    }
    if (!missingYarnParams.isEmpty()) {
      System.out.println("\n____Missing Yarn Params____:");
      for (Map.Entry<String, ParamSpec<?>> entry : missingYarnParams.entries()) {
        System.out.println(entry.getValue().getTemplateName() + "\t"
            + entry.getKey() + "\t" + entry.getValue().getPropertyName(VERSION));
      }
      System.out.println("\n____End Missing Yarn Params____");
    }
    // The report is printed before the asserts, so both lists are shown even when the MapReduce
    // check fails first.
    assertTrue(
        "MR params not covered in ImportMrConfigsCommand. "
            + "See console output for report.", missingMrParams.isEmpty());
    assertTrue(
        "YARN params not covered in ImportMrConfigsCommand. "
            + "See console output for report.", missingYarnParams.isEmpty());
  }

  /**
   * Exclusion is checked in three passes: an exact template name, then a suffix, then a substring.
   * The first match returns false, so only names that pass all three are expected to be imported.
   */
  private boolean shouldBePopulated(ParamSpec<?> yarnPs) {
    // Return true to populate
    // false otherwise
    String templateName = yarnPs.getTemplateName();
    if (NO_COPY_TEMPLATE_NAMES.contains(templateName)) {
      return false;
    }
    for (String indicator : NO_COPY_SUFFIX_INDICATORS) {
      if (templateName.endsWith(indicator)) {
        return false;
      }
    }
    for (String indicator : NO_COPY_CONTAINS_INDICATORS) {
      if (templateName.contains(indicator)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only health and config suppression params are exempt from being mapped; every other MapReduce
   * param must appear in some mapping.
   */
  private boolean shouldBeRegisteredMrParam(ParamSpec<?> mrPs) {
    String templateName = mrPs.getTemplateName();
    for (String indicator : ImmutableSet.of("role_health_suppression_",
                                            "role_config_suppression_",
                                            "service_health_suppression_",
                                            "service_config_suppression_")) {
      if (templateName.contains(indicator)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Maps each message id to its arguments; ImmutableMap.Builder.build throws
   * IllegalArgumentException if the same id appears twice, so a duplicated validation message
   * fails the test.
   */
  private static Map<String, String[]> getMessageKeyToArgs(
      Collection<MessageWithArgs> messages) {
    ImmutableMap.Builder<String, String[]> builder = ImmutableMap.builder();
    for (MessageWithArgs msg : messages) {
      builder.put(msg.messageId, msg.args);
    }
    return builder.build();
  }

  /**
   * Base groups are shown as service type, dash, role type, for example "HDFS-DATANODE", since
   * their generated names are not fixed. Custom groups are shown by name. The set drops
   * duplicates, such as two base groups that share a service type and role type.
   */
  private static Set<String> getGroupNamesOrBaseGroupSvcAndRoleType(
      DbHostTemplate template) {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (DbRoleConfigGroup group : template.getRoleConfigGroups()) {
      if (group.isBase()) {
        builder.add(group.getService().getServiceType() + "-" + group.getRoleType());
      } else {
        builder.add(group.getName());
      }
    }
    return builder.build();
  }

  /**
   * Runs the import on the named service inside its own transaction and returns the only YARN
   * service in that service's cluster.
   */
  private DbService importMrToYarn(final String yarnName) {
    // A one-element array carries the result out of the anonymous callback, whose captured locals
    // must be final.
    final DbService[] yarnHolder = new DbService[1];
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {

        SvcCmdArgs args = new SvcCmdArgs();
        // No target roles are passed, so makeCmd sets targetRoles to null on the fresh args.
        DbCommand cmd = makeCmd(em, yarnName,
            "ImportMrConfigs", null, args);
        // A failed command throws with its result message, so callers never get back a service
        // from a failed import.
        if (!cmd.isSuccess()) {
          throw new RuntimeException(cmd.getResultMessage());
        }
        assertEquals(cmd.getResultMessage(), true, cmd.isSuccess());
        assertEquals(cmd.getResultMessage(), false, cmd.isActive());

        DbService mr = em.findServiceByName(yarnName);
        assertNotNull(mr);
        // getOnlyElement throws unless the cluster has exactly one YARN service.
        yarnHolder[0] = Iterables.getOnlyElement(
            em.findServicesInClusterByType(mr.getCluster(), YARN));
      }
    });
    return yarnHolder[0];
  }

  /**
   * Execute the command with the given name and arguments on the named service.
   */
  protected DbCommand makeCmd(CmfEntityManager em,
      String serviceName, String commandName,
      Set<DbRole> roles, SvcCmdArgs args) {
    // Find the service object.
    DbService service = em.findServiceByName(serviceName);
    // Set up command
    if (args != null) {
      // With null args, the roles are not recorded anywhere and null args go straight to
      // executeCommand.
      args.targetRoles = roles;
    }

    DbCommand cmd = shr.executeCommand(service, commandName, args);
    // The session is flushed and the command is reloaded by id, so the returned object is the one
    // the entity manager finds rather than the object executeCommand returned.
    em.flush();
    cmd = em.findCommand(cmd.getId());
    // A reload that finds nothing fails here, instead of failing later on a null command.
    assertNotNull(cmd);

    return cmd;
  }

}
