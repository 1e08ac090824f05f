/*
 * Integration tests for version 14 replication schedules that carry Hive cloud arguments, driven
 * through the REST proxy against a database seeded before each test. The setup persists a cluster
 * with HDFS, Hive and MapReduce services and one external account, then points the DAO factory
 * singleton at a schedule manager backed by a fresh scheduler. The test creates two schedules,
 * checks the stored command arguments, and attaches 30 fake commands with fixed JSON arguments and
 * results to the first schedule. It then checks history size per data view, newest-first ordering,
 * parsed results, and that the version 13 API cannot see these schedules. It ends by running,
 * deleting, updating and bulk-deleting schedules.
 */
package com.wellerix.api.v14.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationResult;
import com.wellerix.api.model.ApiHiveCloudReplicationArguments;
import com.wellerix.api.model.ApiHiveReplicationResult;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.v3.ReplicationsResource;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.SchedulerTestUtils;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtilsTest;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ReplicationsResourceV14Test extends ApiBaseTest {
  /**
   * Static but reassigned by every before() call, so each test sees the rows seeded for it; the
   * anonymous transaction callbacks read these fields.
   */
  private static DbCluster cluster;
  private static DbService hdfs;
  private static DbService hive;
  private static DbService hiveSource;
  private static DbService mr1;
  private static DbService mr2;

  /**
   * Set up a dummy cluster, with specified services.
   */
  @Before
  public void before() {
    // Set up DB data.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cluster = new DbCluster("c1", CdhReleases.CDH5_12_0);
        cmfEM.persistCluster(cluster);
        hdfs = new DbService(cluster, "hdfs1", "HDFS");
        cmfEM.persistService(hdfs);
        hive = new DbService(cluster, "hive1", "HIVE");
        cmfEM.persistService(hive);
        hiveSource = new DbService(cluster, "hive2", "HIVE");
        cmfEM.persistService(hiveSource);
        mr1 = new DbService(cluster, "mr1", "MAPREDUCE");
        cmfEM.persistService(mr1);
        mr2 = new DbService(cluster, "mr2", "MAPREDUCE");
        cmfEM.persistService(mr2);
        // The account name matches the source account that getHiveCloudArgs() sets, so schedules
        // built from those arguments refer to an existing account.
        ReplicationUtilsTest.createAccount(cmfEM, "accountName1", "accountName1",
            DbExternalAccountType.AWS_ACCESS_KEY_AUTH, "accesskey1", "secretkey1");
      }
    });

    // A real ScheduleManagerImpl with its own CmfSchedulerImpl is built here and returned through
    // a Mockito spy of sdp. Initializing the DAO factory singleton with that spy makes resource
    // calls use this scheduler, while every other provider method keeps its normal behaviour.
    ScheduleManager schManager = new ScheduleManagerImpl(sdp.getOperationsManager(),
        sdp.getEntityManagerFactory(),  new CmfSchedulerImpl());
    ServiceDataProvider spy = Mockito.spy(sdp);
    Mockito.when(spy.getScheduleManager()).thenReturn(schManager);
    ScmDAOFactory.getSingleton().initialize(spy);
  }

  @After
  public void after() {
    cleanDatabase();
    // The scheduler created in before() is registered with Quartz, so removing all Quartz
    // schedulers keeps one test's scheduler from outliving it into the next test.
    SchedulerTestUtils.deleteAllQuartzSchedulers();
  }

  /**
   * Same resource path as getProxy() but through the version 13 root; it is used to confirm that
   * cloud schedules are hidden from that version.
   */
  private ReplicationsResource getProxyPrev(DbService service) {
    return getRootProxy()
            .getRootV13()
            .getClustersResource()
            .getServicesResource(cluster.getName())
            .getReplicationsResource(service.getName());
  }

  private ReplicationsResource getProxy(DbService service) {
    return getRootProxy()
        .getRootV14()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getReplicationsResource(service.getName());
  }

  /**
   * Sends all schedules in one createSchedules call and returns the server's copies, which carry
   * the assigned ids. The count assertion fails fast if the server drops any schedule.
   */
  private ApiReplicationScheduleList createCloudSchedules(DbService service, ApiReplicationSchedule... schedules) {
    ApiReplicationScheduleList list = new ApiReplicationScheduleList(Arrays.asList(schedules));
    list = getProxy(service).createSchedules(list);
    assertEquals(schedules.length, list.size());

    return list;
  }

  /**
   * Builds a new argument object on each call, so r1, r2 and r3 never share mutable arguments and
   * changing r3's cloud root path cannot alter the others.
   */
  private ApiHiveCloudReplicationArguments getHiveCloudArgs() {
    ApiHiveCloudReplicationArguments args = new ApiHiveCloudReplicationArguments();
    ApiHdfsReplicationArguments hdfsArgs = new ApiHdfsReplicationArguments(null, null, "/b","mr1", 5, "admin");
    hdfsArgs.setSkipTrash(false);
    hdfsArgs.setReplicationStrategy(ApiHdfsReplicationArguments.ReplicationStrategy.STATIC);
    hdfsArgs.setPreserveXAttrs(false);
    args.setHdfsArguments(hdfsArgs);
    args.setDestinationAccount(null);
    args.setSourceAccount("accountName1");
    args.setCloudRootPath("s3a://my-bucket/path/");
    args.setReplicationOption(ApiHiveCloudReplicationArguments.ReplicationOption.METADATA_AND_DATA);
    args.setReplicateImpalaMetadata(false);
    return args;
  }

  @Test
  public void testHiveCloudReplications() {

    // A start time one day ahead, presumably so the schedules do not fire on their own during the
    // test; plus(n) adds n milliseconds, which keeps the start and end times of r1 and r2 distinct
    // and ordered.
    final Instant futureTime = DateTime.now().plusDays(1).toInstant();
    ApiReplicationSchedule r1 = new ApiReplicationSchedule(null, futureTime.plus(1).toDate(),
        futureTime.plus(2).toDate(), 10L, ApiScheduleInterval.MONTH, true);
    ApiHiveCloudReplicationArguments args1 = getHiveCloudArgs();
    r1.setHiveCloudArguments(args1);

    ApiReplicationSchedule r2 = new ApiReplicationSchedule(null, futureTime.plus(3).toDate(),
        futureTime.plus(4).toDate(), 20L, ApiScheduleInterval.HOUR, false);
    r2.setHiveCloudArguments(getHiveCloudArgs());

    ApiReplicationScheduleList list = createCloudSchedules(hive, r1, r2);
    // The schedules were sent with a null id, so the server-assigned id is copied in before
    // comparing; the assertions that follow then check that everything else round-tripped
    // unchanged.
    r1.setId(list.get(0).getId());
    r1.toString();
    list.get(0).toString();
    assertEquals(r1, list.get(0));
    assertTrue(list.get(0).getId() > 0);
    r2.setId(list.get(1).getId());
    assertEquals(r2, list.get(1));
    assertTrue(list.get(1).getId() > 0);

    assertEquals(list.get(0),
        getProxy(hive).readSchedule(list.get(0).getId(), DataView.SUMMARY));
    final long scheduleId = list.get(0).getId();
    // check we generate the hdfsArgs
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule sch = cmfEM.findCommandSchedule(scheduleId);
        HiveReplicationCmdArgs args =
            JsonUtil2.valueFromString(HiveReplicationCmdArgs.class, sch.getCommandArguments());
        assertTrue(args.hdfsArguments.update);
      }
    });
    List<ApiReplicationSchedule> rList1 =
        getProxy(hive).readSchedules(DataView.SUMMARY).getSchedules();
    assertEquals(2, rList1.size());
    assertTrue(rList1.containsAll(list.getSchedules()));
    // Stored verbatim as the arguments of each fake command; the @class entries tell the JSON
    // reader which concrete argument types to build.
    final String JSON_ARGS = "{\"@class\":\"com.wellerix.cmf.service.hive.HiveCloudReplicationCmdArgs\",\"alertConfig\":{" +
        "  \"alertOnAbort\":false," +
        "  \"alertOnFail\":false," +
        "  \"alertOnStart\":false," +
        "  \"alertOnSuccess\":false},\"allowHiveFunctions\":true,\"args\":[]," +
        "\"destinationAccount\":\"someTestAccount\",\"dryRun\":false," +
        "\"exportDir\":\"/user/hdfs/.cm/hive/2016-08-13-23-37-28-516\"," +
        "\"exportFile\":\"/user/hdfs/.cm/hive/2016-08-13-23-37-28-516/export.json\",\"exportToHdfs\":true," +
        "\"hdfsArguments\":{\"@class\":\"com.wellerix.cmf.service.hdfs.DistCpCommand$DistCpCommandArgs\"," +
        "  \"alertConfig\":null," +
        "  \"args\":[  ]," +
        "  \"atomic\":false," +
        "  \"bandwidth\":null," +
        "  \"delete\":true," +
        "  \"destinationPath\":\"s3a://sample-testing/rere6\"," +
        "  \"dryRun\":false," +
        "  \"exclusionFilters\":null," +
        "  \"ignoreFailures\":true," +
        "  \"log\":null," +
        "  \"mapreduceServiceName\":\"YARN-1\"," +
        "  \"numConcurrentMaps\":null," +
        "  \"overwrite\":false," +
        "  \"poolName\":null," +
        "  \"preserve\":\"rbugp\"," +
        "  \"proxyUser\":null," +
        "  \"rebase\":false," +
        "  \"scheduleId\":null," +
        "  \"scheduledTime\":null," +
        "  \"skipCrcCheck\":false," +
        "  \"skipTrash\":null," +
        "  \"sourceCluster\":null," +
        "  \"sourcePaths\":null," +
        "  \"sourcePeer\":null," +
        "  \"sourceService\":null," +
        "  \"strategy\":null," +
        "  \"targetRoleIds\":[  ]," +
        " \"update\":true" +
        "},\"lastSuccessfulEventId\":-2," +
        "\"localExportOnly\":false,\"mappings\":{},\"overwrite\":false,\"replicateData\":true," +
        "\"replicateImpalaMetadata\":false,\"replicateImpalaMetadataUserOption\":false," +
        "\"cloudRootPath\":\"s3a://sample-testing/rere6\",\"replicationOption\":\"METADATA_AND_DATA\"," +
        "\"scheduleId\":97,\"scheduledTime\":null,\"sourceCluster\":null,\"sourcePeer\":null," +
        "\"sourceService\":null," +
        "\"tables\":{},\"targetClientConfig\":null,\"targetRoleIds\":[],\"update\":[]}";
    // Stored as each fake command's result data, with one object per phase. The EXPORT tables list
    // one table under one database and two under the other, so the parsed table count is 1 + 2 =
    // 3. The DATA section lists five counters, which matches the size asserted later.
    final String JSON_RESULT = "{\"EXPORT\" : {" +
        "  \"export\" : true," +
        "  \"dryRun\" : false," +
        "  \"exportToHdfs\" : true," +
        "  \"tables\" : {" +
        "    \"default\" : [ \"test_view\" ]," +
        "    \"dr\" : [ \"t1\", \"t2\" ]" +
        "  }," +
        "  \"dataPaths\" : [ \"/user/hive/warehouse/dr.db/t1\", \"/user/hive/warehouse/dr.db/t2\" ]," +
        "  \"functions\" : null," +
        "  \"hiveFunctions\" : null" +
        "}," +
        "\"DATA\" : {" +
        "  \"progress\" : 100," +
        "  \"counters\" : {" +
        "    \"com.wellerix.enterprise.distcp.mapred.CopyMapper$Counter\" : {" +
        "      \"FILESEXPECTED\" : 2," +
        "      \"DIRSCREATED\" : 2," +
        "      \"COPY\" : 2," +
        "      \"BYTESEXPECTED\" : 4," +
        "      \"BYTESCOPIED\" : 4" +
        "    }" +
        "  }," +
        "  \"success\" : true," +
        "  \"setupError\" : null," +
        "  \"dryRun\" : false," +
        "  \"jobId\" : \"job_1470758107920_0149\"," +
        "  \"filesExpected\" : 2" +
        "}," +
        "\"XFER_META_FILE\" : {" +
        "  \"progress\" : 100," +
        "  \"counters\" : {" +
        "    \"com.wellerix.enterprise.distcp.mapred.CopyMapper$Counter\" : {" +
        "      \"FILESEXPECTED\" : 2," +
        "      \"DIRSCREATED\" : 2," +
        "      \"COPY\" : 2," +
        "      \"BYTESCOPIEDTIMEINMILLISECS\" : 2200," +
        "      \"BYTESEXPECTED\" : 4," +
        "      \"BYTESCOPIED\" : 4" +
        "    }" +
        "  }," +
        "  \"success\" : true," +
        "  \"dryRun\" : false," +
        "  \"jobId\" : \"job_1470758107920_0149\"," +
        "  \"filesExpected\" : 2" +
        "}" +
        "}";
    // r1 was given the id of list.get(0), so this is the same schedule as scheduleId.
    final long sched_id = r1.getId();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule schedule = cmfEM.findCommandSchedule(sched_id);
        // Create 30 commands.
        for (int i = 0; i < 30; i++) {
          DbCommand cmd = CommandUtils.createCommand(hive, "HiveReplicationCommand");
          cmd.setService(hive);
          cmd.setActive(true);
          cmd.setSuccess(i % 2 == 0);
          cmd.setSchedule(schedule);
          cmd.setResultData(JSON_RESULT.replace("{i}", String.valueOf(i)).getBytes());
          cmd.setStartInstant(new Instant(i));
          cmd.setEndInstant(new Instant(i + 10));
          cmd.setArguments(JSON_ARGS);
          cmfEM.persistCommand(cmd);
        }
      }
    });

    // The summary view only returns the last 20 commands.
    ApiReplicationSchedule hist = getProxy(hive).readSchedule(sched_id, DataView.SUMMARY);
    assertNotNull(hist.getHistory());
    assertEquals(20, hist.getHistory().size());
    // The full view returns all 30.
    hist = getProxy(hive).readSchedule(sched_id, DataView.FULL);
    assertNotNull(hist.getHistory());
    // FULL returns all 30 commands, against the capped SUMMARY view, and hist keeps this full list
    // for the ordering loop below.
    assertEquals(30, hist.getHistory().size());

    // Read all the schedules
    ApiReplicationScheduleList rList2 = getProxy(hive).readSchedules(DataView.EXPORT);
    assertEquals(2, rList2.size());
    // check that it doesn't work for the prev versions
    try {
      getProxyPrev(hive).readSchedule(sched_id, DataView.FULL);
      Assert.fail();
    } catch (Exception ignored) {}
    rList2 = getProxyPrev(hive).readSchedules(DataView.EXPORT);
    assertEquals(0, rList2.size());

    // Command ordering should be on latest start date.
    long last = Long.MAX_VALUE;
    // last begins at Long.MAX_VALUE so the first command always passes. Each later start time must
    // be strictly smaller, so the 30 commands must come back as 29, 28, … 0.
    for (ApiReplicationCommand cmd : hist.getHistory()) {
      ApiHiveReplicationResult hiveResult = cmd.getHiveResult();
      ApiHdfsReplicationResult hdfsResult = hiveResult.getDataReplicationResult();
      assertNotNull(hiveResult);
      assertEquals(3, hiveResult.getTableCount().intValue());
      assertNotNull(hdfsResult);
      assertNotNull(hdfsResult.getCounters());
      assertEquals(5, cmd.getHiveResult().getDataReplicationResult()
          .getCounters().size());
      assertFalse(hiveResult.isDryRun());
      assertTrue("Command order is wrong.", cmd.getStartTime().getTime() < last);
      last = cmd.getStartTime().getTime();
    }

    // Execute a schedule
    ApiCommand cmd = getProxy(hive).runSchedule(sched_id, true);
    assertFalse(cmd.isActive());

    // Check the command is linked to the schedule.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand dbCmd = cmfEM.findCommand(cmd.getId());
        assertNotNull(dbCmd.getSchedule());
        assertEquals(Long.valueOf(sched_id), dbCmd.getSchedule().getId());
      }
    });

    // Delete first schedule
    ApiReplicationSchedule deleted = getProxy(hive).deleteSchedule(list.get(0).getId());
    assertEquals(list.get(0), deleted);
    rList2 = getProxy(hive).readSchedules(DataView.SUMMARY);
    assertEquals(1, rList2.size());
    assertEquals(list.get(1), rList2.get(0));

    // Update the last schedule
    ApiReplicationSchedule r3 = new ApiReplicationSchedule(list.get(1).getId(), futureTime.toDate(),
        null, 30L, ApiScheduleInterval.MINUTE, true);
    ApiHiveCloudReplicationArguments hiveCloudArgs = getHiveCloudArgs();
    hiveCloudArgs.setCloudRootPath("s3a://my-new-bucket/path2");
    r3.setHiveCloudArguments(hiveCloudArgs);
    ApiReplicationSchedule updated =
        getProxy(hive).updateSchedule(list.get(1).getId(), r3);
    assertEquals(updated.getId(), list.get(1).getId());
    assertEquals(r3, updated);
    ApiReplicationScheduleList rList3 = getProxy(hive).readSchedules(DataView.SUMMARY);
    assertEquals(1, rList3.size());
    assertEquals(updated, rList3.get(0));

    // Add a schedule again - this is done to check that deleteAllSchedules correctly nukes
    // all the schedules.
    list = new ApiReplicationScheduleList();
    // r2 still holds the id that was copied from the earlier creation. The read that follows must
    // report two schedules, so the server stores it as a second schedule next to the updated one.
    list.add(r2);
    getProxy(hive).createSchedules(list);
    list = getProxy(hive).readSchedules(DataView.SUMMARY);
    assertEquals(2, list.size());
    // deleteAllSchedules returns the schedules it removed. They must equal the list just read, and
    // the read that follows must find none left.
    rList2 = getProxy(hive).deleteAllSchedules();
    assertEquals(list, rList2);
    assertEquals(0, getProxy(hive).readSchedules(DataView.SUMMARY).size());
  }
}
