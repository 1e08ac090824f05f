/*
 * Exercises ReplicationManagerDaoImpl's schedule creation, update and lookup, replication history,
 * diagnostics collection and Hive replication-state methods against a spied DAO whose entity
 * manager, operations manager and process manager are Mockito mocks. setupDao builds an in-memory
 * world: a cluster with HDFS, MapReduce, Hive and YARN services, and two running Hive metastore
 * roles. It also pairs a persistEntity stub with a findCommandSchedule stub over
 * persistedDbSchedules, so a schedule created in one DAO call can be fetched or updated by id in
 * the next. runInTransaction is replaced by an inline runner that fires post-commit handlers after
 * write transactions. Tests that depend on the API version set it on ApiVersionContext and reset
 * it in finally blocks, and the two @After methods clear the static entity manager and the
 * scheduler's jobs between tests.
 */
package com.wellerix.api.dao.impl;

import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ReplicationManagerDao;
import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiHdfsCloudReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.datacollection.ReplicationDiagnosticsCollectionArgs;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Uses the inherited sdp and scheduler fields in setup and teardown.
 */
public class ReplicationManagerDaoTest extends BaseTest {
  /**
   * Spy around the real DAO, rebuilt for each test by setupDao; being a spy lets tests stub
   * runInTransaction and verify calls to validateSchedule.
   */
  ReplicationManagerDaoImpl replicationManager = null;
  /**
   * Mock handed out by daoFactory.newProcessManager(); testGetReplicationState stubs its
   * getConfigFile per metastore role name.
   */
  ProcessManagerDaoImpl processManagerDao = null;
  /**
   * These names build the fixture entities and are the keys of the entity-manager lookup stubs, so
   * a DAO call with any other name gets null from the mock.
   */
  private static final String CLUSTER_NAME = "a";
  private static final String HDFS_SERVICE_NAME = "b";
  private static final String HIVE_SERVICE_NAME = "c";
  private static final String YARN_SERVICE_NAME = "d";
  private static final String MR_SERVICE_NAME = "e";
  private static final String HMS_ROLE_NAME1 = "f1";
  private static final String HMS_ROLE_NAME2 = "f2";
  /**
   * In-memory store of schedules saved through the mocked persistEntity, keyed by the id that stub
   * assigns; the findCommandSchedule stub reads from it. JUnit creates a new test instance per
   * test method, so each test starts with an empty map.
   */
  private final Map<Long, DbCommandSchedule> persistedDbSchedules = Maps.newHashMap();

  @Before
  @SuppressWarnings("unchecked")
  public void setupDao() throws Exception {
    // Spies the shared factory singleton and initializes it with the inherited sdp before it is
    // handed to the DAO constructor.
    ScmDAOFactory scmDao = spy(ScmDAOFactory.getSingleton());
    scmDao.initialize(sdp);
    // The DAO is wrapped in a spy so its own methods can be stubbed with doAnswer and checked with
    // verify.
    replicationManager = spy(new ReplicationManagerDaoImpl(scmDao));
    replicationManager.initialize(sdp);

    // Both managers are swapped for mocks after initialize, so whatever initialize assigned to
    // them is discarded and every query the DAO makes below must be stubbed or gets a Mockito
    // default.
    replicationManager.cmfEM = mock(CmfEntityManager.class);
    replicationManager.operationsManager = mock(OperationsManager.class);
    // Any diagnostics-collection global command returns this canned command, so
    // collectDiagnosticsData gets a non-null result; testCollectDiagnosticData then verifies the
    // exact arguments.
    DbCommand defaultGlobalCmd = CommandUtils.createCommand("test");
    when(replicationManager.operationsManager.executeGlobalCmd(
        eq(replicationManager.cmfEM), eq("Replication Diagnostics Collection"),
        any(ReplicationDiagnosticsCollectionArgs.class)))
        .thenReturn(defaultGlobalCmd);
    // Collects the handlers the DAO registers through addPostCommitHandler during a transaction,
    // so the runInTransaction stub below can fire them.
    final List<CmfEntityManager.CmfEMEventHandler> postCommitHandlers =
        Lists.newArrayList();
    doAnswer(new Answer<Void>() {

              @Override
              public Void answer(InvocationOnMock invocation) throws Throwable {
                postCommitHandlers.add((CmfEntityManager.CmfEMEventHandler)invocation.getArguments()[0]);
                return null;
              }
    }).when(replicationManager.cmfEM).addPostCommitHandler(any(
        CmfEntityManager.CmfEMEventHandler.class));
    // Replaces the real transaction with an inline call: the callable runs first, and its return
    // value becomes the result of runInTransaction.
    doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) throws Throwable {
        Callable<Object> callable = (Callable<Object>) invocation.getArguments()[0];
        boolean readOnly = (boolean) invocation.getArguments()[1];
        Object o = callable.call();
        // Only a write transaction (readOnly false) fires the queued post-commit handlers, each
        // called with the mocked entity manager.
        if (!readOnly) {
          for (CmfEntityManager.CmfEMEventHandler eventHandler : postCommitHandlers) {
            eventHandler.handleCmfEmEvent(replicationManager.cmfEM);
          }
        }
        // Cleared in both cases, so handlers queued inside a read-only call are dropped and never
        // run in a later transaction.
        postCommitHandlers.clear();
        return o;
      }
    }).when(replicationManager).runInTransaction(Matchers.any(Callable.class), Matchers.anyBoolean());

    // Parent cluster for all four services, with a parsed release version set on it.
    DbCluster cluster = new DbCluster(CLUSTER_NAME, 5L);
    cluster.setCdhVersion(Release.parse("CDH 5.12.0"));

    DbService hdfsService = spy(new DbService(HDFS_SERVICE_NAME, "HDFS"));
    DbService mrService = spy(new DbService(MR_SERVICE_NAME, "MAPREDUCE"));
    DbService hiveService = new DbService(HIVE_SERVICE_NAME, "HIVE");
    DbService yarnService = new DbService(YARN_SERVICE_NAME, "YARN");
    // Two metastore roles of the Hive service, both configured RUNNING, each placed on its own
    // mocked host below.
    DbRole hmsRole1 = new DbRole(HMS_ROLE_NAME1,
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    hmsRole1.setConfiguredStatusEnum(RoleState.RUNNING);
    DbRole hmsRole2 = new DbRole(HMS_ROLE_NAME2,
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    hmsRole2.setConfiguredStatusEnum(RoleState.RUNNING);
    // The DAO gets its process manager from daoFactory, so this when() needs daoFactory to be a
    // Mockito mock or spy; stubbing a plain object would throw.
    processManagerDao = mock(ProcessManagerDaoImpl.class);
    when(replicationManager.daoFactory.newProcessManager()).thenReturn(processManagerDao);
    hdfsService.setCluster(cluster);
    mrService.setCluster(cluster);
    hiveService.setCluster(cluster);
    yarnService.setCluster(cluster);
    hmsRole1.setService(hiveService);
    hmsRole2.setService(hiveService);
    // Hosts are mocks that only answer getName.
    DbHost h1 = mock(DbHost.class);
    DbHost h2 = mock(DbHost.class);
    when(h1.getName()).thenReturn("h1");
    when(h2.getName()).thenReturn("h2");
    hmsRole1.setHost(h1);
    hmsRole2.setHost(h2);
    // hiveService gets this one role config group, which holds both metastore roles.
    DbRoleConfigGroup gr = new DbRoleConfigGroup(
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), "g");
    gr.setRoles(ImmutableSet.of(hmsRole1, hmsRole2));
    hiveService.setRoleConfigGroups(ImmutableSet.of(gr));
    // Lookup stubs resolve the fixture names to the objects built above.
    when(replicationManager.cmfEM.findClusterByName(CLUSTER_NAME)).thenReturn(cluster);
    when(replicationManager.cmfEM.findServiceByName(HDFS_SERVICE_NAME)).thenReturn(hdfsService);
    when(replicationManager.cmfEM.findServiceByName(HIVE_SERVICE_NAME)).thenReturn(hiveService);
    when(replicationManager.cmfEM.findServiceByName(YARN_SERVICE_NAME)).thenReturn(yarnService);
    when(replicationManager.cmfEM.findServiceByName(MR_SERVICE_NAME)).thenReturn(mrService);
    // The counter is local to this setup, so ids restart for every test: the first schedule
    // persisted in a test gets id 1, the second gets 2.
    final AtomicLong dbCommandScheduleCount = new AtomicLong(0);
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        // Sets the id on the very object the DAO passed in, so the DAO can read it back once
        // persistEntity returns.
        DbCommandSchedule scheduleToPersist = (DbCommandSchedule) invocation.getArguments()[0];
        scheduleToPersist.setId(dbCommandScheduleCount.incrementAndGet());
        persistedDbSchedules.put(scheduleToPersist.getId(),  scheduleToPersist);
        return null;
      }
    }).when(replicationManager.cmfEM).persistEntity(any(DbCommandSchedule.class));

    doAnswer(new Answer<DbCommandSchedule>() {
      @Override
      public DbCommandSchedule answer(InvocationOnMock invocation) throws Throwable {
        // Looks up by the Long argument; an id never persisted yields null.
        return persistedDbSchedules.get(invocation.getArguments()[0]);
      }
    }).when(replicationManager.cmfEM).findCommandSchedule(anyLong());
    // Registers the mock as the current entity manager for code that looks it up statically;
    // teardownReplicationManager clears it again.
    CmfEntityManager.setCurrentCmfEntityManager(replicationManager.cmfEM);
  }

  @After
  public void teardownReplicationManager() {
    // Resets the static entity manager so this test's mock is not seen by later tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testNextFireTime() throws Exception {
    // Start one day ahead and end four days after that start; because the start is still in the
    // future, the next run of a daily schedule is the start itself.
    Date firstRunTime = new Instant(new Date()).plus(
        Duration.standardDays(1)).toDate();
    ApiReplicationSchedule ars = new ApiReplicationSchedule(1L, firstRunTime,
        new Instant(firstRunTime).plus(Duration.standardDays(4)).toDate(),
        1L, ApiScheduleInterval.DAY, false);
    ars.setHdfsArguments(new ApiHdfsReplicationArguments(new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
        "/a", "/b", MR_SERVICE_NAME, 1, "test-user"));
    ApiReplicationScheduleList arsl = new ApiReplicationScheduleList();
    arsl.add(ars);

    arsl = replicationManager.createSchedules(CLUSTER_NAME, HDFS_SERVICE_NAME, arsl);
    ars = arsl.getSchedules().get(0);
    assertEquals(firstRunTime, ars.getNextRun());
    // Updating with a start two days ahead must move the next run to that new start. The update
    // also switches the MapReduce service to the YARN service and targets the persisted id from
    // ars, not the 2L given to ars2.
    Date updatedFirstRunTime = new Instant(new Date()).plus(
        Duration.standardDays(2)).toDate();
    ApiReplicationSchedule ars2 = new ApiReplicationSchedule(2L,
        updatedFirstRunTime,
        new Instant(firstRunTime).plus(Duration.standardDays(4)).toDate(),
        1L, ApiScheduleInterval.DAY, false);
    ars2.setHdfsArguments(new ApiHdfsReplicationArguments(new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
        "/a", "/b", YARN_SERVICE_NAME, 1, "test-user"));
    ars2 = replicationManager.updateSchedule(CLUSTER_NAME, HDFS_SERVICE_NAME, ars.getId(), ars2);
    assertEquals(updatedFirstRunTime, ars2.getNextRun());
  }

  @Test
  public void testCreateScheduleDeploymentCodePath() throws Exception {
    // The helper passes true to setValidateReplicationSchedule, and the spy must then record no
    // validateSchedule call.
    createReplicationSchedule(true);
    verify(replicationManager, times(0)).validateSchedule(any(ReplicationHandler.class),
        any(ApiReplicationSchedule.class));
  }

  @Test
  public void testCreateScheduleNotADeploymentCodePath() throws Exception {
    // With false, validateSchedule must run exactly once for the single schedule.
    createReplicationSchedule(false);
    verify(replicationManager, times(1)).validateSchedule(any(ReplicationHandler.class),
        any(ApiReplicationSchedule.class));
  }

  @Test
  public void testReplicationScheduleActive() throws InterruptedException {
    // Version 11 holds for the whole test and is unset in finally so it cannot affect other tests.
    ApiVersionContext.setVersion(11);
    try {
      // First run two seconds ahead, so the freshly created schedule still reports it as its next
      // run.
      Date firstRunTime = new Instant(new Date()).plus(Duration.standardSeconds(2)).toDate();
      ApiReplicationScheduleList arsl = createSchedule(firstRunTime);
      ApiReplicationSchedule ars = arsl.getSchedules().get(0);
      assertEquals(firstRunTime, ars.getNextRun());
      DbCommand returnCommand = CommandUtils.createCommand("foo");
      returnCommand.setActive(true);
      returnCommand.setId(1L);
      // Matches only a query with true, 0 and 1 as its last three arguments; any other query gets
      // an empty list from the mock and the schedule would read as inactive.
      when(replicationManager.cmfEM.findActiveCommandsBySchedule(
          any(DbCommandSchedule.class), eq(true), eq(0), eq(1))).thenReturn(
              Lists.newArrayList(returnCommand));
      // The schedule is looked up through the findCommandSchedule stub, and active comes out true
      // because the stubbed query returns one active command.
      ars = replicationManager.getSchedule(CLUSTER_NAME, HDFS_SERVICE_NAME,
          ars.getId(), DataView.EXPORT);
      assertTrue(ars.isActive());
      // No active commands
      when(replicationManager.cmfEM.findActiveCommandsBySchedule(
          any(DbCommandSchedule.class), eq(true), eq(0), eq(1))).thenReturn(
              Lists.<DbCommand>newArrayList());
      // The later stubbing with identical matchers replaces the earlier one, so the same lookup
      // must now report the schedule as inactive.
      ars = replicationManager.getSchedule(CLUSTER_NAME, HDFS_SERVICE_NAME,
          ars.getId(), DataView.EXPORT);
      assertFalse(ars.isActive());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testRemoveReplicationResult() throws InterruptedException {
    // JSON result data with job counters and a jobId, attached below to the command as its result
    // bytes.
    byte[] result = ("{\n"
        + "  \"progress\" : 100,\n"
        + "  \"counters\" : {\n"
        + "    \"com.wellerix.enterprise.distcp.mapred.CopyMapper$Counter\" : {\n"
        + "      \"FILESEXPECTED\" : 1342,\n"
        + "      \"FAIL\" : 1,\n"
        + "      \"DIRSCREATED\" : 813,\n"
        + "      \"COPY\" : 1,\n"
        + "      \"BYTESSKIPPED\" : 787590413,\n"
        + "      \"BYTESFAILED\" : 1151,\n"
        + "      \"BYTESEXPECTED\" : 788841535,\n"
        + "      \"BYTESCOPIED\" : 1249971,\n"
        + "      \"SKIP\" : 1340\n"
        + "    },\n"
        + "    \"org.apache.hadoop.mapreduce.JobCounter\" : {\n"
        + "      \"SLOTS_MILLIS_MAPS\" : 257161,\n"
        + "      \"TOTAL_LAUNCHED_REDUCES\" : 1,\n"
        + "      \"MB_MILLIS_REDUCES\" : 3645440,\n"
        + "      \"MB_MILLIS_MAPS\" : 263332864,\n"
        + "      \"TOTAL_LAUNCHED_MAPS\" : 20,\n"
        + "      \"VCORES_MILLIS_REDUCES\" : 3560,\n"
        + "      \"MILLIS_MAPS\" : 257161,\n"
        + "      \"MILLIS_REDUCES\" : 3560,\n"
        + "      \"VCORES_MILLIS_MAPS\" : 257161,\n"
        + "      \"SLOTS_MILLIS_REDUCES\" : 3560,\n"
        + "      \"OTHER_LOCAL_MAPS\" : 20\n"
        + "    },\n"
        + "    \"Shuffle Errors\" : {\n"
        + "      \"CONNECTION\" : 0,\n"
        + "      \"BAD_ID\" : 0,\n"
        + "      \"WRONG_REDUCE\" : 0,\n"
        + "      \"IO_ERROR\" : 0,\n"
        + "      \"WRONG_LENGTH\" : 0,\n"
        + "      \"WRONG_MAP\" : 0\n"
        + "    },\n"
        + "    \"org.apache.hadoop.mapreduce.lib.output.FileOutputFormatCounter\" : {\n"
        + "      \"BYTES_WRITTEN\" : 280519\n"
        + "    },\n"
        + "    \"org.apache.hadoop.mapreduce.lib.input.FileInputFormatCounter\" : {\n"
        + "      \"BYTES_READ\" : 490231\n"
        + "    },\n"
        + "    \"org.apache.hadoop.mapreduce.TaskCounter\" : {\n"
        + "      \"MAP_OUTPUT_MATERIALIZED_BYTES\" : 26664,\n"
        + "      \"MAP_INPUT_RECORDS\" : 2155,\n"
        + "      \"MERGED_MAP_OUTPUTS\" : 20,\n"
        + "      \"REDUCE_SHUFFLE_BYTES\" : 26664,\n"
        + "      \"SPILLED_RECORDS\" : 2682,\n"
        + "      \"MAP_OUTPUT_BYTES\" : 267033,\n"
        + "      \"COMMITTED_HEAP_BYTES\" : 11267473408,\n"
        + "      \"CPU_MILLISECONDS\" : 64110,\n"
        + "      \"FAILED_SHUFFLE\" : 0,\n"
        + "      \"SPLIT_RAW_BYTES\" : 3340,\n"
        + "      \"COMBINE_INPUT_RECORDS\" : 0,\n"
        + "      \"REDUCE_INPUT_RECORDS\" : 1341,\n"
        + "      \"REDUCE_INPUT_GROUPS\" : 1341,\n"
        + "      \"COMBINE_OUTPUT_RECORDS\" : 0,\n"
        + "      \"PHYSICAL_MEMORY_BYTES\" : 10608320512,\n"
        + "      \"REDUCE_OUTPUT_RECORDS\" : 1341,\n"
        + "      \"VIRTUAL_MEMORY_BYTES\" : 33581047808,\n"
        + "      \"MAP_OUTPUT_RECORDS\" : 1341,\n"
        + "      \"SHUFFLED_MAPS\" : 20,\n"
        + "      \"GC_TIME_MILLIS\" : 2079\n"
        + "    },\n"
        + "    \"org.apache.hadoop.mapreduce.FileSystemCounter\" : {\n"
        + "      \"FILE_WRITE_OPS\" : 0,\n"
        + "      \"FILE_READ_OPS\" : 0,\n"
        + "      \"FILE_LARGE_READ_OPS\" : 0,\n"
        + "      \"FILE_BYTES_READ\" : 23713,\n"
        + "      \"HDFS_BYTES_READ\" : 2731956,\n"
        + "      \"FILE_BYTES_WRITTEN\" : 2777116,\n"
        + "      \"HDFS_LARGE_READ_OPS\" : 0,\n"
        + "      \"HDFS_WRITE_OPS\" : 1035,\n"
        + "      \"HDFS_READ_OPS\" : 10385,\n"
        + "      \"HDFS_BYTES_WRITTEN\" : 2518904\n"
        + "    }\n"
        + "  },\n"
        + "  \"success\" : false,\n"
        + "  \"setupError\" : null,\n"
        + "  \"logPath\" : \"/user/hdfs/.cm/distcp/2016-05-20_3520\",\n"
        + "  \"dryRun\" : false,\n"
        + "  \"jobId\" : \"job_1462943009880_0697\",\n"
        + "  \"filesExpected\" : 1342,\n"
        + "  \"snapshottedDirs\" : [ ]\n"
        + "}\n").getBytes();
    // Version 11 for this test only, unset in finally.
    ApiVersionContext.setVersion(11);
    try {
      Date firstRunTime = new Instant(new Date()).plus(Duration.standardSeconds(2)).toDate();
      ApiReplicationScheduleList arsl = createSchedule(firstRunTime);
      ApiReplicationSchedule ars = arsl.getSchedules().get(0);
      assertEquals(firstRunTime, ars.getNextRun());
      DbCommand returnCommand = CommandUtils.createCommand("foo");
      returnCommand.setActive(true);
      // A random id shows that the API command's id is copied from the command rather than being a
      // fixed value.
      returnCommand.setId(new Random().nextLong());
      returnCommand.setResultData(result);
      DbService service = replicationManager.cmfEM.findServiceByName(HDFS_SERVICE_NAME);
      // Ties the command to the HDFS service object returned by the lookup stub.
      returnCommand.setService(service);
      // Matches only a query with 0 and 1 as its last two arguments; the history calls pass 1 and
      // 0, so if the DAO issued any other query it would get an empty list and fail the size
      // check.
      when(replicationManager.cmfEM.findCommandsBySchedule(
          any(DbCommandSchedule.class), eq(0), eq(1))).thenReturn(
              Lists.newArrayList(returnCommand));
      // With the final argument true, getHdfsResult must be non-null, since the next assertion
      // calls getJobId on it.
      ApiReplicationCommandList apiCmds = replicationManager.getReplicationHistory(CLUSTER_NAME,
          HDFS_SERVICE_NAME, ars.getId(),  1, 0, DataView.EXPORT, true);
      assertEquals(1, apiCmds.size());
      ApiReplicationCommand apiCmd = apiCmds.get(0);
      assertEquals(apiCmd.getId(), returnCommand.getId());
      assertThat(apiCmd.getHdfsResult().getJobId().equals("job_1462943009880_0697"),
          notNullValue());

      // With false the same command comes back, but without its hdfs result.
      apiCmds = replicationManager.getReplicationHistory(CLUSTER_NAME,
          HDFS_SERVICE_NAME, ars.getId(),  1, 0, DataView.EXPORT, false);
      assertEquals(1, apiCmds.size());
      apiCmd = apiCmds.get(0);
      assertEquals(apiCmd.getId(), returnCommand.getId());
      assertNull(apiCmd.getHdfsResult());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testCollectDiagnosticData() {
    // Schedule starting now; only its id is used, as the schedule id inside the diagnostics
    // arguments.
    ApiReplicationScheduleList schedules = createSchedule(new Date());
    assertEquals(1, schedules.size());
    ApiReplicationSchedule schedule = schedules.get(0);
    // Explicit phoneHome false, support fields, and a one-command list holding id 1.
    ApiReplicationDiagnosticsCollectionArgs arca = new ApiReplicationDiagnosticsCollectionArgs();
    arca.setTicketNumber("foo-1234");
    arca.setComments("foo filed a ticket");
    arca.setPhoneHome(false);
    ApiCommandList acl = new ApiCommandList();
    ApiCommand ac = new ApiCommand();
    ac.setId(1L);
    acl.setCommands(ImmutableList.of(ac));
    arca.setCommands(acl);
    // The expected arguments come from the same factory with the license UUID; verify compares
    // them with equals, so any differing field makes it fail.
    ReplicationDiagnosticsCollectionArgs expectedArgs =
        ReplicationDiagnosticsCollectionArgs.from(schedule.getId(), arca.getPhoneHome(),
            LicenseData.getLicense().getUUID().toString(), arca);
    replicationManager.collectDiagnosticsData(CLUSTER_NAME, HDFS_SERVICE_NAME,
        schedule.getId(), arca, DataView.FULL);
    // verify defaults to exactly one matching call.
    verify(replicationManager.operationsManager).executeGlobalCmd(replicationManager.cmfEM,
        "Replication Diagnostics Collection", expectedArgs);

    // With no phoneHome stipulated in the args, the value comes from the
    // SCM configs
    arca.setPhoneHome(null);

    // The SCM config provider is a mock whose configs map is a live HashMap, so the PHONE_HOME
    // entry put afterwards is still visible to the DAO.
    DbConfigContainerConfigProvider provider = mock(DbConfigContainerConfigProvider.class);
    DbConfigContainer container = mock(DbConfigContainer.class);
    when(container.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
    when(provider.getConfigContainer()).thenReturn(container);
    Map<String, String> map = Maps.newHashMap();
    when(provider.getConfigContainerConfigsMap()).thenReturn(map);
    when(replicationManager.cmfEM.getScmConfigProvider()).thenReturn(provider);
    map.put(ScmParams.PHONE_HOME.getTemplateName(), "true");
    // Expected args now carry true, the value from the SCM config, while arca itself keeps its
    // null phoneHome.
    expectedArgs =
        ReplicationDiagnosticsCollectionArgs.from(schedule.getId(), true,
            LicenseData.getLicense().getUUID().toString(), arca);
    replicationManager.collectDiagnosticsData(CLUSTER_NAME, HDFS_SERVICE_NAME,
        schedule.getId(), arca, DataView.FULL);
    // Matches only the second call, since its expected args differ from the first call's in
    // phoneHome.
    verify(replicationManager.operationsManager).executeGlobalCmd(replicationManager.cmfEM,
        "Replication Diagnostics Collection", expectedArgs);
  }

  @Test
  public void testGetReplicationState() {
    // The listener is set under the transactional event listeners property.
    String replicationStateString1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
     "<configuration>\n" +
     "  <property>\n" +
     "    <name>hive.metastore.transactional.event.listeners</name>\n" +
     "    <value>org.apache.hive.hcatalog.listener.DbNotificationListener</value>\n" +
     "  </property>\n" +
     "</configuration>";
    // The same listener under the plain event listeners property.
    String replicationStateString2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<configuration>\n" +
        "  <property>\n" +
        "    <name>hive.metastore.event.listeners</name>\n" +
        "    <value>org.apache.hive.hcatalog.listener.DbNotificationListener</value>\n" +
        "  </property>\n" +
        "</configuration>";
    // An unrelated property with no listener at all.
    String replicationStateString3 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<configuration>\n" +
        "  <property>\n" +
        "    <name>propname</name>\n" +
        "    <value>value</value>\n" +
        "  </property>\n" +
        "</configuration>";

    // Fresh streams are built for every case because the DAO reads each stream to the end and a
    // consumed stream cannot serve a second read.
    ByteArrayInputStream stream1 = new ByteArrayInputStream(replicationStateString1.getBytes(StandardCharsets.UTF_8));
    ByteArrayInputStream stream2 = new ByteArrayInputStream(replicationStateString1.getBytes(StandardCharsets.UTF_8));
    // getConfigFile is stubbed per role name, so each metastore role reads its own stream.
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME1), anyString())).thenReturn(stream1);
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME2), anyString())).thenReturn(stream2);
    ApiReplicationState replicationState = replicationManager
        .getReplicationState(CLUSTER_NAME, HIVE_SERVICE_NAME, DataView.SUMMARY);
    // Incremental export is enabled when every metastore role has the listener in the
    // transactional property.
    assertEquals(Boolean.valueOf(true), replicationState.getIncrementalExportEnabled());

    stream1 = new ByteArrayInputStream(replicationStateString2.getBytes(StandardCharsets.UTF_8));
    stream2 = new ByteArrayInputStream(replicationStateString2.getBytes(StandardCharsets.UTF_8));
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME1), anyString())).thenReturn(stream1);
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME2), anyString())).thenReturn(stream2);
    replicationState = replicationManager.getReplicationState(CLUSTER_NAME, HIVE_SERVICE_NAME, DataView.SUMMARY);
    // It is also enabled when the listener sits under the plain event listeners property.
    assertEquals(Boolean.valueOf(true), replicationState.getIncrementalExportEnabled());

    stream1 = new ByteArrayInputStream(replicationStateString3.getBytes(StandardCharsets.UTF_8));
    stream2 = new ByteArrayInputStream(replicationStateString3.getBytes(StandardCharsets.UTF_8));
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME1), anyString())).thenReturn(stream1);
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME2), anyString())).thenReturn(stream2);
    replicationState = replicationManager.getReplicationState(CLUSTER_NAME, HIVE_SERVICE_NAME, DataView.SUMMARY);
    // No listener on either role gives false.
    assertEquals(Boolean.valueOf(false), replicationState.getIncrementalExportEnabled());

    // Role one has the listener and role two does not, and the expected result is false, so one
    // role without it is enough to disable incremental export.
    stream1 = new ByteArrayInputStream(replicationStateString1.getBytes(StandardCharsets.UTF_8));
    stream2 = new ByteArrayInputStream(replicationStateString3.getBytes(StandardCharsets.UTF_8));
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME1), anyString())).thenReturn(stream1);
    when(processManagerDao.getConfigFile(anyString(), anyString(),
        eq(HMS_ROLE_NAME2), anyString())).thenReturn(stream2);
    replicationState = replicationManager.getReplicationState(CLUSTER_NAME, HIVE_SERVICE_NAME, DataView.SUMMARY);
    assertEquals(Boolean.valueOf(false), replicationState.getIncrementalExportEnabled());

    // A service that is not Hive yields a null state rather than an exception.
    replicationState = replicationManager.getReplicationState(CLUSTER_NAME, HDFS_SERVICE_NAME, DataView.SUMMARY);
    assertEquals(null , replicationState);
  }

  @Test
  public void testHdfsCloudReplication() {
    // Saves the current version and restores it in finally, instead of unsetting it as the other
    // tests do.
    int version = ApiVersionContext.getVersion();
    try {
      // Stubs the SCM config provider with an empty configs map.
      DbConfigContainerConfigProvider provider = mock(DbConfigContainerConfigProvider.class);
      DbConfigContainer container = mock(DbConfigContainer.class);
      when(container.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
      when(provider.getConfigContainer()).thenReturn(container);
      Map<String, String> map = Maps.newHashMap();
      when(provider.getConfigContainerConfigsMap()).thenReturn(map);
      when(replicationManager.cmfEM.getScmConfigProvider()).thenReturn(provider);
      // create an account
      DbExternalAccount account = new DbExternalAccount();
      // AWS access-key account with two key configs, resolved by name through the stub; the cloud
      // arguments below refer to it by the same name.
      account.setName("testAccount");
      account.setDisplayName("foo");
      account.setCreatedInstant(Instant.now());
      account.setLastModifiedInstant(Instant.now());
      account.setType(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
      DbConfig config = new DbConfig(account, ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName(), "accesskey1");
      DbConfig config2 = new DbConfig(account, ExternalAccountParams.AWS_SECRET_KEY.getTemplateName(), "secretkey1");
      account.addConfig(config);
      account.addConfig(config2);
      when(replicationManager.cmfEM.findExternalAccountByName(account.getName())).thenReturn(account);
      Date firstRunTime = new Instant(new Date()).plus(Duration.standardSeconds(2)).toDate();
      // A null end date leaves the schedule without an end.
      ApiReplicationSchedule ars = new ApiReplicationSchedule(1L, firstRunTime, null,
          1L, ApiScheduleInterval.DAY, false);
      // The cloud arguments name an s3a destination, the MapReduce service and the account created
      // above.
      ars.setHdfsCloudArguments(new ApiHdfsCloudReplicationArguments(new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
          "tmp", "s3a://bucket/path", MR_SERVICE_NAME, 4, "", null, "testAccount"));
      ApiReplicationScheduleList arsl = new ApiReplicationScheduleList();
      arsl.add(ars);

      // One below the feature's minimum version, creating a cloud schedule must throw
      // IllegalArgumentException; arsl keeps its value because the assignment never completes.
      ApiVersionContext.setVersion(ApiFeature.HDFS_CLOUD_REPLICATION.getMinVersion() - 1);
      try {
        arsl = replicationManager.createSchedules(CLUSTER_NAME, HDFS_SERVICE_NAME, arsl);
        fail();
      } catch (IllegalArgumentException e) {
      }

      // At the minimum version creation succeeds and the next run is the requested start.
      ApiVersionContext.setVersion(ApiFeature.HDFS_CLOUD_REPLICATION.getMinVersion());
      arsl = replicationManager.createSchedules(CLUSTER_NAME, HDFS_SERVICE_NAME, arsl);
      ars = arsl.getSchedules().get(0);
      assertEquals(firstRunTime, ars.getNextRun());

      // Reading the stored cloud schedule back under the older version is rejected the same way.
      ApiVersionContext.setVersion(ApiFeature.HDFS_CLOUD_REPLICATION.getMinVersion() - 1);
      try {
        replicationManager.getSchedule(CLUSTER_NAME, HDFS_SERVICE_NAME,
            ars.getId(), DataView.EXPORT);
        fail();
      } catch (IllegalArgumentException e) {
      }

      // At the minimum version the schedule can be read, edited and saved, and the saved schedule
      // keeps the id of the one created.
      ApiVersionContext.setVersion(ApiFeature.HDFS_CLOUD_REPLICATION.getMinVersion());
      ApiReplicationSchedule sched = replicationManager.getSchedule(CLUSTER_NAME, HDFS_SERVICE_NAME,
          ars.getId(), DataView.EXPORT);
      assertTrue(sched != null);
      sched.getHdfsCloudArguments().setLogPath("/some/path");
      sched = replicationManager.updateSchedule(CLUSTER_NAME, HDFS_SERVICE_NAME, sched.getId(), sched);
      assertEquals(ars.getId(), sched.getId());

      // Updating under the older version is rejected too, even for a schedule that already exists.
      ApiVersionContext.setVersion(ApiFeature.HDFS_CLOUD_REPLICATION.getMinVersion() - 1);
      try {
        sched.getHdfsCloudArguments().setDryRun(true);
        sched = replicationManager.updateSchedule(CLUSTER_NAME, HDFS_SERVICE_NAME, sched.getId(), sched);
        fail();
      } catch (IllegalArgumentException e) {
      }

    } finally {
      ApiVersionContext.setVersion(version);
    }
  }

  /**
   * Builds one daily HDFS schedule with id 1 and no end date, starting at firstRunTime, and
   * creates it through the three-argument createSchedules. The returned list's schedule carries
   * the id assigned by the persistEntity stub.
   */
  private ApiReplicationScheduleList createSchedule(Date firstRunTime) {
    ApiReplicationSchedule ars = new ApiReplicationSchedule(1L, firstRunTime, null,
        1L, ApiScheduleInterval.DAY, false);
    ars.setHdfsArguments(new ApiHdfsReplicationArguments(new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
            "/a", "/b", MR_SERVICE_NAME, 1, "test-user"));
    ApiReplicationScheduleList arsl = new ApiReplicationScheduleList();
    arsl.add(ars);

    arsl = replicationManager.createSchedules(CLUSTER_NAME, HDFS_SERVICE_NAME, arsl);
    return arsl;
  }

  @After
  public void teardown() {
    // Clears all jobs on the inherited scheduler so schedules created in one test cannot fire
    // during the next.
    scheduler.clearAllJobs();
  }

  /**
   * Creates the same daily HDFS schedule as testNextFireTime, but through the spec-based
   * createSchedules, passing the flag straight to setValidateReplicationSchedule.
   */
  private void createReplicationSchedule(boolean deploymentCodePath) {
    Date firstRunTime = new Instant(new Date()).plus(
        Duration.standardDays(1)).toDate();
    ApiReplicationSchedule ars = new ApiReplicationSchedule(1L, firstRunTime,
        new Instant(firstRunTime).plus(Duration.standardDays(4)).toDate(),
        1L, ApiScheduleInterval.DAY, false);
    ars.setHdfsArguments(new ApiHdfsReplicationArguments(new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
        "/a", "/b", MR_SERVICE_NAME, 1, "test-user"));
    ApiReplicationScheduleList arsl = new ApiReplicationScheduleList();
    arsl.add(ars);

    replicationManager.createSchedules(new ReplicationManagerDao.CreateReplicationSchedulesSpec()
        .setClusterName(CLUSTER_NAME)
        .setServiceName(HDFS_SERVICE_NAME)
        .setSchedules(arsl)
        .setValidateReplicationSchedule(deploymentCodePath));
  }

}
