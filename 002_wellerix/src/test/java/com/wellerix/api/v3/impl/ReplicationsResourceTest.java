/*
 * Drives the v3 replications REST resource end to end through the API root proxy, then checks what
 * the server stored by reading DbCommandSchedule and DbCommand rows directly in rollback
 * transactions. Before each test, `before` persists a cluster with one HDFS, two Hive and two
 * MapReduce services, and installs a fresh ScheduleManager through a spied ServiceDataProvider;
 * `after` wipes the database and Quartz schedulers, so every test starts with no schedules.
 * Helpers build HDFS or Hive schedule payloads, post them to a chosen service's resource and
 * return the server's copies with assigned IDs. The tests cover create, read, update, delete, run,
 * command history, interval-unit mapping, alert flags, regex and cloud-destination validation, and
 * the security annotations on the implementation class.
 */
package com.wellerix.api.v3.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiErrorMessage;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHiveReplicationArguments;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v3.ReplicationsResource;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.SchedulerTestUtils;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ReplicationsResourceTest extends ApiBaseTest {

  /**
   * Rebuilt by before() for every test and read inside the anonymous transaction callbacks, so
   * each field holds only the current test's entities.
   */
  private static DbCluster cluster;
  private static DbService hdfs;
  private static DbService hive;
  /**
   * Used as the source service in Hive arguments, while `hive` is the service whose replications
   * resource receives the schedule.
   */
  private static DbService hiveSource;
  /**
   * These are the services named by the strings "mr1" and "mr2" in the replication arguments built
   * below.
   */
  private static DbService mr1;
  private static DbService mr2;

  @Before
  public void before() {
    // Committed rather than rolled back, unlike the read-only checks later, so the API calls made
    // afterwards can find these entities.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cluster = new DbCluster("c1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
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
      }
    });

    // A new ScheduleManagerImpl with its own CmfSchedulerImpl is built for each test, which is why
    // after() must clear the Quartz schedulers.
    ScheduleManager schManager = new ScheduleManagerImpl(
        sdp.getOperationsManager(),
        sdp.getEntityManagerFactory(),
        new CmfSchedulerImpl());
    // The Mockito spy forwards every call to the real sdp except getScheduleManager; note that
    // when(...) on a spy calls the real method once while stubbing.
    ServiceDataProvider spy = spy(sdp);
    when(spy.getScheduleManager()).thenReturn(schManager);
    // The DAO factory is initialized with the spy only after the stub is in place, so code reached
    // through the factory gets the schedule manager created above.
    ScmDAOFactory.getSingleton().initialize(spy);
  }

  @After
  public void after() {
    // Both the rows and the schedulers are cleared, because before() recreates the entities with
    // the same names and a new scheduler for every test.
    cleanDatabase();
    SchedulerTestUtils.deleteAllQuartzSchedulers();
  }

  /**
   * Defaults to the HDFS service; some Hive validation tests below also post through this default.
   */
  private ReplicationsResource getProxy() {
    return getProxy(hdfs);
  }

  /**
   * The resource path is cluster name, then service name, so the same schedule payload can be sent
   * to the HDFS or a Hive service's replications resource.
   */
  private ReplicationsResource getProxy(DbService s) {
    return getRootProxy()
        .getRootV3()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getReplicationsResource(s.getName());
  }

  @Test
  public void testReplications() {
    // One day ahead keeps the schedule times in the future; Instant.plus(long) adds milliseconds,
    // so r1 starts at futureTime + 1 ms and ends at + 2 ms.
    Instant futureTime = DateTime.now().plusDays(1).toInstant();
    // The ID is null because the server assigns it; the test copies the assigned IDs back onto r1
    // and r2 before comparing.
    ApiReplicationSchedule r1 = new ApiReplicationSchedule(
        null,
        futureTime.plus(1).toDate(),
        futureTime.plus(2).toDate(),
        10L,
        ApiScheduleInterval.MONTH,
        true);
    // The source path "/a" is what identifies r1 in the returned list, since the list order is not
    // fixed here.
    r1.setHdfsArguments(new ApiHdfsReplicationArguments(
        new ApiServiceRef(null, cluster.getName(), hdfs.getName()),
        "/a",
        "/b",
        "mr1",
        5,
        "admin"));

    ApiReplicationSchedule r2 = new ApiReplicationSchedule(
        null,
        futureTime.plus(3).toDate(),
        futureTime.plus(4).toDate(),
        20L,
        ApiScheduleInterval.HOUR,
        false);
    r2.setHdfsArguments(new ApiHdfsReplicationArguments(
        new ApiServiceRef(null, cluster.getName(), hdfs.getName()),
        "/x",
        "/y",
        "mr2",
        50,
        "admin"));

    // Create and validate command as POST.
    createSchedules(hdfs, r1, r2);

    // Find the schedules after creation.
    ApiReplicationScheduleList list1 = findSchedules(hdfs);
    // Server-assigned IDs must be positive.
    assertTrue(list1.get(0).getId() > 0);
    assertTrue(list1.get(1).getId() > 0);
    // Pairs each returned schedule with its request by source path; for example, if the first
    // entry has source "/a" it is r1, and the second entry must then equal r2. Copying the ID
    // first lets equals compare every other field.
    if ("/a".equals(list1.get(0).getHdfsArguments().getSourcePath())) {
      r1.setId(list1.get(0).getId());
      assertEquals(r1, list1.get(0));
      r2.setId(list1.get(1).getId());
      assertEquals(r2, list1.get(1));
    } else {
      r2.setId(list1.get(0).getId());
      assertEquals(r2, list1.get(0));
      r1.setId(list1.get(1).getId());
      assertEquals(r1, list1.get(1));
    }

    // Read single schedules.
    assertEquals(
        list1.get(0),
        getProxy().readSchedule(list1.get(0).getId(), DataView.SUMMARY));

    // Reads the stored schedule directly and parses its command arguments as DistCp arguments,
    // which must have update set to true.
    final long scheduleId = list1.get(0).getId();
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule sch = cmfEM.findCommandSchedule(scheduleId);
        DistCpCommand.DistCpCommandArgs args = JsonUtil2.valueFromString(
            DistCpCommand.DistCpCommandArgs.class, sch.getCommandArguments());
        assertTrue(args.update);
      }
    });

    // Read schedules by GET.
    List<ApiReplicationSchedule> rList1 = getProxy().readSchedules(DataView.SUMMARY).getSchedules();
    // SUMMARY and EXPORT must give equal objects here, because containsAll compares the GET
    // results with the EXPORT list read earlier.
    assertEquals(2, rList1.size());
    assertTrue(rList1.containsAll(list1.getSchedules()));

    // Create fake results and test fetching them out of the API.
    final String JSON_RESULT = "{ " +
        "\"progress\" : {i}, " +
        "\"setupError\" : \"{i}\", " +
        "\"counters\" : { " +
          "  \"group1-{i}\" : { " +
          "    \"counter1-{i}\" : {i}, " +
          "    \"counter2-{i}\" : 9999999999{i} " +
          "  }, " +
          "  \"group2-{i}\" : { " +
          "    \"counter3-{i}\" : {i}, " +
          "    \"counter4-{i}\" : 9999999999{i} " +
          "  } " +
          "}, " +
        "\"dryRun\" : false" +
      "}";

    // In JSON_RESULT every {i} is replaced with the loop index. For i = 7 that gives progress 7,
    // setupError "7", two groups of two counters, and counter values 7 and 99999999997, which is
    // beyond int range.
    final long sched_id = r1.getId();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule schedule = cmfEM.findCommandSchedule(sched_id);
        // Thirty finished commands are linked to r1's schedule, with start i ms and end i + 10 ms,
        // so their start times are distinct and ordered by i.
        for (int i = 0; i < 30; i++) {
          DbCommand cmd = CommandUtils.createCommand(hdfs, "HdfsReplicationCommand");
          cmd.setService(hdfs);
          cmd.setActive(false);
          // Even i succeeds, so 15 commands succeed and 15 fail.
          cmd.setSuccess((i % 2) == 0);
          cmd.setSchedule(schedule);
          cmd.setResultData(JSON_RESULT.replace("{i}", String.valueOf(i)).getBytes());
          cmd.setStartInstant(new Instant(i));
          cmd.setEndInstant(new Instant(i + 10));
          cmfEM.persistCommand(cmd);
        }
      }
    });

    // The SUMMARY view returns only 20 of the 30 commands, while FULL below returns all 30.
    ApiReplicationSchedule hist = getProxy().readSchedule(sched_id, DataView.SUMMARY);
    assertNotNull(hist.getHistory());
    assertEquals(20, hist.getHistory().size());
    // Starting at Long.MAX_VALUE lets the first entry pass; after that each start must be strictly
    // earlier, for example 29 ms before 28 ms, so the history is newest first.
    long last = Long.MAX_VALUE;
    for (ApiReplicationCommand cmd : hist.getHistory()) {
      assertNotNull(cmd.getHdfsResult());
      assertNotNull(cmd.getHdfsResult().getCounters());
      // Each result's two groups of two counters give four entries.
      assertEquals(4, cmd.getHdfsResult().getCounters().size());
      assertFalse(cmd.getHdfsResult().isDryRun());

      // Start time should be smaller than previous one.
      assertTrue("Command order is wrong.", cmd.getStartTime().getTime() < last);
      last = cmd.getStartTime().getTime();
    }

    hist = getProxy().readSchedule(sched_id, DataView.FULL);
    assertNotNull(hist.getHistory());
    assertEquals(30, hist.getHistory().size());

    // Run the schedule and check the command is linked to it.
    final ApiCommand cmd = getProxy().runSchedule(sched_id, true);
    assertFalse(cmd.isActive());
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand dbCmd = cmfEM.findCommand(cmd.getId());
        assertNotNull(dbCmd.getSchedule());
        assertEquals(Long.valueOf(sched_id), dbCmd.getSchedule().getId());
      }
    });

    // Delete the first schedule.
    ApiReplicationSchedule deleted = getProxy().deleteSchedule(list1.get(0).getId());
    // The deleted schedule is returned and must equal its EXPORT copy read earlier; only the other
    // schedule remains.
    assertEquals(list1.get(0), deleted);
    ApiReplicationScheduleList rList2 = getProxy().readSchedules(DataView.SUMMARY);
    assertEquals(1, rList2.size());
    assertEquals(list1.get(1), rList2.get(0));

    // Update the second schedule.
    ApiReplicationSchedule r3 = new ApiReplicationSchedule(
        list1.get(1).getId(),
        futureTime.toDate(),
        null,
        30L,
        ApiScheduleInterval.MINUTE,
        true);
    r3.setHdfsArguments(new ApiHdfsReplicationArguments(
        new ApiServiceRef(null, cluster.getName(), hdfs.getName()),
        list1.get(1).getHdfsArguments().getSourcePath(),
        "/z",
        "mr1",
        60,
        "admin"));
    // The response must equal r3 exactly, so every supplied field is stored as given, and the ID
    // stays the one in the path.
    ApiReplicationSchedule updated = getProxy().updateSchedule(list1.get(1).getId(), r3);
    assertEquals(updated.getId(), list1.get(1).getId());
    assertEquals(r3, updated);
    rList2 = getProxy().readSchedules(DataView.SUMMARY);
    assertEquals(1, rList2.size());
    assertEquals(updated, rList2.get(0));

    // Try to update with a different ID in the body but not in the handle.
    r3 = new ApiReplicationSchedule(
        list1.get(1).getId() + 1,
        null,
        null,
        30L,
        ApiScheduleInterval.MINUTE,
        true);

    // The path ID and the body ID differ by one, for example 5 and 6, and the update must be
    // rejected with BadRequestException.
    try {
      getProxy().updateSchedule(list1.get(1).getId(), r3);
      fail("Should have failed to update schedule with inconsistent IDs.");
    } catch (BadRequestException e) {
      // Expected.
    }

    // Add one more so there are two schedules.
    list1 = new ApiReplicationScheduleList();
    // Posting r2 again brings the count back to two, so deleteAllSchedules has more than one
    // schedule to return.
    list1.add(r2);
    getProxy().createSchedules(list1);
    list1 = getProxy().readSchedules(DataView.SUMMARY);
    assertEquals(2, list1.size());

    // Delete them all.
    ApiReplicationScheduleList rList4 = getProxy().deleteAllSchedules();
    // deleteAllSchedules returns the schedules it removed; afterwards none are left.
    assertTrue(rList4.getSchedules().containsAll(list1.getSchedules()));
    assertEquals(0, getProxy().readSchedules(DataView.SUMMARY).size());
  }

  @Test
  public void testScheduleUnitMapping() {
    // Each API unit must be stored as the internal unit of the same name, which
    // validateIntervalUnit checks on the persisted schedule.
    validateIntervalUnit(ApiScheduleInterval.MINUTE, ScheduleRepeatIntervalUnit.MINUTE);
    validateIntervalUnit(ApiScheduleInterval.HOUR, ScheduleRepeatIntervalUnit.HOUR);
    validateIntervalUnit(ApiScheduleInterval.DAY, ScheduleRepeatIntervalUnit.DAY);
    validateIntervalUnit(ApiScheduleInterval.WEEK, ScheduleRepeatIntervalUnit.WEEK);
    validateIntervalUnit(ApiScheduleInterval.MONTH, ScheduleRepeatIntervalUnit.MONTH);
    validateIntervalUnit(ApiScheduleInterval.YEAR, ScheduleRepeatIntervalUnit.YEAR);

    // These are just to catch hypothetical cases of having different indexes
    // in enums with same values.
    assertEquals(6, ApiScheduleInterval.values().length);
    // The internal enum has one more constant, SECOND, at index 0, so the two enums' ordinals
    // cannot match one to one. These asserts fail if either enum's size or that first slot
    // changes, signalling that the name-for-name checks above need revisiting.
    assertEquals(7, ScheduleRepeatIntervalUnit.values().length);
    assertEquals(ScheduleRepeatIntervalUnit.SECOND, ScheduleRepeatIntervalUnit.values()[0]);
  }

  @Test
  public void testHiveReplication() {
    // The Hive schedule names hive2 as its source and is posted to hive1's resource.
    ApiReplicationSchedule sch = createSchedule("d1", "t1");
    ApiReplicationScheduleList list = createSchedules(hive, sch);
    sch.setId(list.get(0).getId());
    // After copying the assigned ID, the returned schedule must equal the request, so the Hive
    // arguments, including the nested HDFS arguments, come back unchanged.
    Assert.assertEquals(sch, list.get(0));

    // Read single schedules.
    getProxy(hive).readSchedule(sch.getId(), DataView.SUMMARY);

    // Run schedule.
    ApiCommand cmd = getProxy(hive).runSchedule(sch.getId(), true);
    assertFalse(cmd.isActive());
  }

  @Test(expected=BadRequestException.class)
  public void testBadCharInHiveDbRegex() {
    // A newline inside the database pattern must be rejected, even though ".*" alone would be
    // accepted.
    ApiReplicationSchedule sch = createSchedule("\n.*", "table");
    createSchedules(hive, sch);
  }

  @Test(expected=BadRequestException.class)
  public void testInvalidHiveDbRegex() {
    // "(*" is not a valid regular expression, so the database filter must be rejected when the
    // schedule is created.
    ApiReplicationSchedule sch = createSchedule("(*", "table");
    createSchedules(hive, sch);
  }

  @Test(expected=BadRequestException.class)
  public void testInvalidHiveTableRegex() {
    // The same invalid pattern in the table position must also be rejected.
    ApiReplicationSchedule sch = createSchedule("db", "(*");
    createSchedules(hive, sch);
  }

  @Test(expected=BadRequestException.class)
  public void testInvalidHiveTableRegexInUpdate() {
    ApiReplicationSchedule sch = createSchedule("db", ".*");
    // A valid schedule is created first, so only the update's table filter can cause the failure;
    // updates therefore check filters just as creation does.
    sch = createSchedules(hive, sch).get(0);
    sch.getHiveArguments().setTableFilters(
        Arrays.asList(new ApiHiveTable("db", "(*")));
    getProxy().updateSchedule(sch.getId(), sch);
  }

  @Test(expected = BadRequestException.class)
  public void testValidation() {
    // Use an empty string for the MapReduce service name.
    ApiReplicationSchedule schedule = new ApiReplicationSchedule(null, null, null, 0L,
        ApiScheduleInterval.DAY, true);
    // An empty MapReduce service name must make creation fail with BadRequestException.
    schedule.setHdfsArguments(new ApiHdfsReplicationArguments(
        new ApiServiceRef(null, cluster.getName(), hdfs.getName()), "/a", "/b", "", 5, "admin"));

    // Try to create.
    ApiReplicationScheduleList list = new ApiReplicationScheduleList();
    list.add(schedule);
    createSchedules(hdfs, schedule);
  }

  @Test
  public void testAlerts() {
    // Each alert flag on its own.
    validateAlertSettings(true, false, false, false);
    validateAlertSettings(false, true, false, false);
    validateAlertSettings(false, false, true, false);
    validateAlertSettings(false, false, false, true);

    // The alert configuration is passed to the command when the run flag is
    // false and left out when it is true.
    ApiReplicationScheduleList list = createTestSchedule();
    // Only alertOnFail is set, so a non-null alert config on the run command can come only from
    // the schedule.
    list.get(0).setAlertOnFail(true);

    ApiReplicationScheduleList created = getProxy().createSchedules(list);
    Assert.assertEquals(1, created.size());

    // getCommandArgs reads the persisted command, so this checks the arguments stored for the run,
    // not the API response.
    ApiCommand cmd = getProxy().runSchedule(created.get(0).getId(), false);
    CmdArgs cmdArgs = getCommandArgs(cmd.getId());
    Assert.assertNotNull(cmdArgs.getAlertConfig());
    Assert.assertTrue(cmdArgs.getAlertConfig().getAlertOnFail());

    cmd = getProxy().runSchedule(created.get(0).getId(), true);
    cmdArgs = getCommandArgs(cmd.getId());
    Assert.assertNull(cmdArgs.getAlertConfig());
  }

  @Test
  public void testAnnotation() {
    // Maps each interface method carrying @Path to its @GET annotation, which is null when it has
    // none; methods are keyed by name, so overloads share one entry and the last one seen wins.
    Path pathAnn;
    GET getAnn;
    RolesAllowed roleAnn;
    // Test that the correct annotations are found.
    Map<String, GET> annMap = new HashMap<String, GET>();
    Class<ReplicationsResource>  testInterface = ReplicationsResource.class;
    for ( Method meth : testInterface.getMethods()) {
      pathAnn = meth.getAnnotation(Path.class);
      if (pathAnn != null) {
        annMap.put(meth.getName(), meth.getAnnotation(GET.class));
      }
    }
    boolean bPath = false;
    // getMethods includes inherited public methods, so methods from Object and superclasses are
    // checked too; they pass because they have neither @Path nor @RolesAllowed.
    Class<ReplicationsResourceImpl> implClass = ReplicationsResourceImpl.class;
    for ( Method meth : implClass.getMethods()) {
      String name = meth.getName();
      // For a name found on the interface, @Path comes from the interface; otherwise the
      // implementation's own @Path and @GET decide.
      if (annMap.containsKey(name)) {
        getAnn = annMap.get(name);
        bPath = true;
      } else {
        bPath = (null != meth.getAnnotation(Path.class));
        getAnn = meth.getAnnotation(GET.class);
      }
      roleAnn = meth.getAnnotation(RolesAllowed.class);
      // A path method passes with @GET or @RolesAllowed; for example, a method whose interface
      // copy has @Path but no @GET passes only if the implementation declares @RolesAllowed.
      assertTrue("Method declared with wrong annotation: " + name,
                 !bPath || getAnn != null || roleAnn != null);
      if (roleAnn != null) {
        String[] roles = roleAnn.value();
        // Any @RolesAllowed must list exactly one role, AUTH_BDR_ADMIN.
        assertTrue("RolesAllowed with wrong authority: " + name,
                   (roles.length == 1 && roles[0].equals("AUTH_BDR_ADMIN")));
      }
    }
  }

  /**
   * Builds a monthly Hive schedule with one database/table filter and source hive2. Its HDFS
   * arguments are nested inside the Hive arguments and set only the MapReduce service "mr1".
   */
  private ApiReplicationSchedule createSchedule(String dbRegex, String tableRegex) {
    Instant futureTime = DateTime.now().plusDays(1).toInstant();
    ApiReplicationSchedule sch = new ApiReplicationSchedule(
        null, futureTime.plus(1).toDate(), futureTime.plus(2).toDate(), 10L,
        ApiScheduleInterval.MONTH, true);
    ApiHiveReplicationArguments args = new ApiHiveReplicationArguments();
    args.setSourceService(new ApiServiceRef(null, cluster.getName(), hiveSource.getName()));
    args.setTableFilters(Arrays.asList(new ApiHiveTable(dbRegex, tableRegex)));
    sch.setHiveArguments(args);
    ApiHdfsReplicationArguments hdfsArgs = new ApiHdfsReplicationArguments();
    hdfsArgs.setMapreduceServiceName("mr1");
    args.setHdfsArguments(hdfsArgs);
    return sch;
  }

  /**
   * A minimal HDFS schedule with no start or end, interval 0 and unit DAY; callers change its
   * single entry before posting it.
   */
  private ApiReplicationScheduleList createTestSchedule() {
    ApiReplicationSchedule schedule = new ApiReplicationSchedule(null, null, null, 0L,
        ApiScheduleInterval.DAY, true);
    schedule.setHdfsArguments(new ApiHdfsReplicationArguments(
        new ApiServiceRef(null, cluster.getName(), hdfs.getName()), "/a", "/b", "mr1", 5,
        "admin"));
    ApiReplicationScheduleList list = new ApiReplicationScheduleList();
    list.add(schedule);
    return list;
  }

  /**
   * Posts one schedule with the given unit, checks that the API returns the same unit, then reads
   * the stored schedule in a rollback transaction to compare the internal unit.
   */
  private void validateIntervalUnit(ApiScheduleInterval input,
      ScheduleRepeatIntervalUnit expected) {
    ApiReplicationScheduleList list = createTestSchedule();
    list.get(0).setIntervalUnit(input);

    final ApiReplicationScheduleList created = getProxy().createSchedules(list);
    Assert.assertEquals(1, created.size());
    Assert.assertEquals(input, created.get(0).getIntervalUnit());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule sch = cmfEM.findCommandSchedule(created.get(0).getId());
        assertEquals(expected, sch.getRepeatIntervalUnit());
      }
    });
  }

  /**
   * Sends all the schedules in one create call to the given service and asserts one result per
   * input; the results carry the server-assigned IDs.
   */
  private ApiReplicationScheduleList createSchedules(DbService service,
      ApiReplicationSchedule... schedules) {
    ApiReplicationScheduleList list = new ApiReplicationScheduleList(Arrays.asList(schedules));
    list = getProxy(service).createSchedules(list);
    assertEquals(schedules.length, list.size());
    return list;
  }

  /**
   * The EXPORT view is the reference that the tests compare the SUMMARY reads against.
   */
  private ApiReplicationScheduleList findSchedules(DbService service) {
    return getProxy(service).readSchedules(DataView.EXPORT);
  }

  /**
   * Each call creates one more schedule, which stays until after() runs, so repeated calls in one
   * test add up.
   */
  private void validateAlertSettings(final boolean alertOnStart, final boolean alertOnSuccess,
      final boolean alertOnFail, final boolean alertOnAbort) {
    ApiReplicationScheduleList list = createTestSchedule();
    ApiReplicationSchedule sch = list.get(0);

    sch.setAlertOnStart(alertOnStart);
    sch.setAlertOnSuccess(alertOnSuccess);
    sch.setAlertOnFail(alertOnFail);
    sch.setAlertOnAbort(alertOnAbort);

    final ApiReplicationScheduleList created = getProxy().createSchedules(list);
    Assert.assertEquals(1, created.size());

    sch = created.get(0);
    Assert.assertEquals(alertOnStart, sch.getAlertOnStart());
    Assert.assertEquals(alertOnSuccess, sch.getAlertOnSuccess());
    Assert.assertEquals(alertOnFail, sch.getAlertOnFail());
    Assert.assertEquals(alertOnAbort, sch.getAlertOnAbort());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule sch = cmfEM.findCommandSchedule(created.get(0).getId());
        // The stored arguments are parsed as SvcCmdArgs, so the alert flags must reach the
        // persisted command arguments, not just the API object.
        SvcCmdArgs args = JsonUtil2.valueFromString(SvcCmdArgs.class,
            sch.getCommandArguments());
        CmdAlertConfig ac = args.getAlertConfig();

        Assert.assertEquals(alertOnStart, ac.getAlertOnStart());
        Assert.assertEquals(alertOnSuccess, ac.getAlertOnSuccess());
        Assert.assertEquals(alertOnFail, ac.getAlertOnFail());
        Assert.assertEquals(alertOnAbort, ac.getAlertOnAbort());
      }
    });
  }

  private CmdArgs getCommandArgs(final long cmdId) {
    // Small hack to get an object out of a closure (the Java way).
    final CmdArgs[] args = new CmdArgs[1];
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand dbCmd = cmfEM.findCommand(cmdId);
        args[0] = CommandUtils.getCmdArguments(dbCmd);
      }
    });
    return args[0];
  }

  @Test
  public void testCheckHiveIllegalRegexes() {
    // The database branch is checked first, so (true, true) and (true, false) both test a null
    // database pattern and (false, true) tests a null table pattern; (false, false) would fail at
    // once.
    testCheckHiveNullRegex(true, true);
    testCheckHiveNullRegex(false, true);
    testCheckHiveNullRegex(true, false);

    testCheckHiveIllegalCharsRegex(true, true);
    testCheckHiveIllegalCharsRegex(false, true);
    testCheckHiveIllegalCharsRegex(true, false);
  }

  @Test
  public void testDirectHiveCloudReplication() {
    ApiReplicationSchedule sch = createSchedule("d1", "t1");
    ApiHiveReplicationArguments hiveArgs = sch.getHiveArguments();
    ApiHdfsReplicationArguments hdfsArgs = hiveArgs.getHdfsArguments();
    // Setting a cloud destination account makes creation depend on destinationPath and
    // replicateData.
    hdfsArgs.setDestinationCloudAccount("aws-s3");

    // Creation fails until destinationPath is set; then set it and replicateData and retry.
    try {
      // Assert.fail throws an AssertionError, which the catch below does not catch; the retry with
      // the path and replicateData set runs only after the expected rejection.
      createSchedules(hive, sch);
      Assert.fail("Should have failed since hdfsArgs.destinationPath is not set");
    } catch (BadRequestException e) {
      hdfsArgs.setDestinationPath("s3a://cloud_path");
      hiveArgs.setReplicateData(true);
      createSchedules(hive, sch);
    }

    // Find the schedules after creation.
    ApiReplicationScheduleList list = findSchedules(hive);
    assertTrue(list.get(0).getId() > 0);

    // Updating the schedule applies the same checks -- hiveArgs.replicateData must be true.
    hiveArgs.setReplicateData(false);

    // The update applies the same cloud rule, so it must fail with replicateData false and succeed
    // once it is true again.
    try {
      getProxy(hive).updateSchedule(list.get(0).getId(), sch);
      Assert.fail("Should have failed args.replcateData is not set");
    } catch (BadRequestException e) {
      // Set hiveArgs.replicateData back to true and update again.
      hiveArgs.setReplicateData(true);
      getProxy(hive).updateSchedule(list.get(0).getId(), sch);
    }
  }

  /**
   * Exactly one pattern is null per call; the database check comes first.
   */
  private void testCheckHiveNullRegex(boolean nullDatabasePattern, boolean nullTablenamePattern) {
    if (nullDatabasePattern) {
      testCheckHiveBadRegex(null, "tables.*", "Database pattern required.");
    } else if (nullTablenamePattern) {
      testCheckHiveBadRegex("database.*", null, "Table name pattern required.");
    } else {
      Assert.fail("Neither database nor tablename pattern was null");
    }
  }

  private void testCheckHiveIllegalCharsRegex(boolean illegalDatabasePattern,
      boolean illegalTablenamePattern) {
    if (illegalDatabasePattern) {
      // The expected message repeats the pattern in parentheses, trailing newline included;
      // startsWith allows extra text after it.
      testCheckHiveBadRegex("databases.*\n", "tables.*",
          "Invalid regular expression for database (databases.*\n)");
    } else if (illegalTablenamePattern) {
      testCheckHiveBadRegex("databases.*", "tables.*\n",
          "Invalid regular expression for table (tables.*\n)");
    } else {
      Assert.fail("Neither database nor tablename patterns was illegal");
    }
  }

  /**
   * Builds a Hive schedule with no HDFS arguments, posts it through the default proxy, and checks
   * the error message returned in the response body.
   */
  private void testCheckHiveBadRegex(String databasePattern, String tablenamePattern, String expectedMsg) {
    ApiReplicationSchedule schedule = new ApiReplicationSchedule(null, null, null, 0L,
        ApiScheduleInterval.DAY, true);
    ApiHiveReplicationArguments hiveArgs = new ApiHiveReplicationArguments();
    hiveArgs.setSourceService(new ApiServiceRef(null, cluster.getName(), hiveSource.getName()));
    hiveArgs.setTableFilters(
        Arrays.asList(new ApiHiveTable(databasePattern, tablenamePattern)));
    schedule.setHiveArguments(hiveArgs);

    // Try to create.
    ApiReplicationScheduleList list = new ApiReplicationScheduleList();
    list.add(schedule);

    // Stays false if creation returns normally, which makes the final assert fail.
    boolean caught = false;
    try {
      getProxy().createSchedules(list);
    } catch (Exception e) {
      // Assertion failures raised here are Errors, not Exceptions, so they go straight to JUnit
      // rather than being caught.
      assertTrue(e instanceof BadRequestException);
      BadRequestException bre = (BadRequestException)e;
      Response r = bre.getResponse();
      // The error body is read as an ApiErrorMessage so its text can be matched against the
      // expected prefix.
      ApiErrorMessage msg = r.readEntity(ApiErrorMessage.class);
      assertTrue(msg.getMessage().startsWith(expectedMsg));
      caught = true;
    }
    assertTrue("Exeception was not raised for illegal regex", caught);
  }
}
