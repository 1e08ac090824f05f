/*
 * Tests the v4 replications resource for a Hive service. @BeforeClass saves, in one transaction, a
 * cluster, a Hive service, a replication schedule and two finished commands. Their stored JSON
 * results feed the history, table and error reads. The static fields carry these entities to every
 * test. The database is cleared only once, after all tests, so the tests must not change the
 * shared data.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHiveReplicationError;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.hive.HiveCmdWork;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.util.Arrays;
import java.util.List;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReplicationsResourceV4Test extends ApiBaseTest {

  private static DbCluster cluster;
  private static DbCommandSchedule schedule;
  private static DbService hive;
  private static List<DbCommand> commands;

  private ReplicationsResourceV4Impl getProxy() {
    return getRootProxy().getRootV4()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getReplicationsResource(hive.getName());
  }

  @AfterClass
  public static void after() {
    cleanDatabase();
  }

  @BeforeClass
  public static void before() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        cluster = new DbCluster("c1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);

        hive = new DbService(cluster, "hive1", "HIVE");
        em.persistService(hive);

        // Stored as the schedule's command arguments. The @class field names
        // HiveReplicationCmdArgs so the JSON can be read back as that type.
        String FAKE_ARGS = String.format("{ \"@class\" : \"%s\", " +
            "\"replicateData\" : false, " +
            " \"hdfsArguments\" : null, " +
            " \"alertConfig\" : null, " +
            " \"args\" : []," +
            " \"dryRun\" : false, " +
            " \"exportDir\" : null," +
            " \"exportFile\" : null, " +
            " \"scheduledTime\" : null, " +
            "\"tables\" : {}, " +
            " \"targetRoleIds\" : [], " +
            "\"update\" : []}", HiveReplicationCmdArgs.class.getName());

        // Result of cmd1, keyed by the IMPORT work type. Database db1 has table1 and table2, and
        // there is one error for db2.table3.
        String JSON_RESULT = String.format("{  \"%s\" : {    \"tables\" : {      \"db1\" : " +
            "[ \"table1\", \"table2\" ]    },    \"errors\" : [      {        \"database\" : " +
            "\"db2\",        \"table\" : \"table3\",        \"error\" : \"message\"      }    ]," +
            "    \"dryRun\" : false  }}", HiveCmdWork.Type.IMPORT.name());

        // Result of cmd2, with an IMPORT entry but no tables or errors.
        String JSON_RESULT_2 = String.format("{  \"%s\" : {" +
            "    \"dryRun\" : false  }}", HiveCmdWork.Type.IMPORT.name());

        schedule = new DbCommandSchedule("HiveReplicationCommand");
        schedule.setService(hive);
        // The start time is 1 ms after the epoch, before or equal to both commands' start times.
        schedule.setStartTime(new Instant(1L));
        schedule.setCommandArguments(FAKE_ARGS);
        em.persistCommandSchedule(schedule);

        HiveReplicationCmdArgs hiveArgs = new HiveReplicationCmdArgs();
        hiveArgs.dryRun = false;

        // cmd1 runs from 1 to 2 ms and is inactive, so it counts as a finished run of the
        // schedule.
        DbCommand cmd1 = CommandUtils.createCommand("HiveReplicationCommand");
        cmd1.setService(hive);
        cmd1.setStartInstant(new Instant(1L));
        cmd1.setEndInstant(new Instant(2L));
        cmd1.setResultData(JSON_RESULT.getBytes());
        cmd1.setActive(false);
        cmd1.setSchedule(schedule);
        cmd1.setArguments(JsonUtil2.valueAsString(hiveArgs));
        em.persistCommand(cmd1);

        // cmd2 starts at 2 ms, later than cmd1, so it is the newer run.
        DbCommand cmd2 = CommandUtils.createCommand("HiveReplicationCommand");
        cmd2.setService(hive);
        cmd2.setStartInstant(new Instant(2L));
        cmd2.setEndInstant(new Instant(3L));
        cmd2.setResultData(JSON_RESULT_2.getBytes());
        cmd2.setActive(false);
        cmd2.setSchedule(schedule);
        cmd2.setArguments(JsonUtil2.valueAsString(hiveArgs));
        em.persistCommand(cmd2);

        // Ordered newest first, matching the order the history read is expected to return, so
        // get(0) is cmd2 and get(1) is cmd1.
        commands = Arrays.asList(cmd2, cmd1);
      }
    });
  }

  @Test
  public void testReplicationHistory() {
    // With arguments 1 and 0, only the newest command, cmd2, comes back.
    ApiReplicationCommandList cmds = getProxy().readHistory(schedule.getId(), 1, 0, DataView.SUMMARY);
    Assert.assertEquals(1, cmds.size());
    Assert.assertEquals(commands.get(0).getId(), cmds.get(0).getId());
    // With arguments 10 and 1, the first command is skipped, which leaves only cmd1.
    cmds = getProxy().readHistory(schedule.getId(), 10, 1, DataView.SUMMARY);
    Assert.assertEquals(1, cmds.size());
    Assert.assertEquals(commands.get(1).getId(), cmds.get(0).getId());
  }

  @Test
  public void testHiveTableList() {
    // cmd1's tables are table1 and table2. Taking one from position 0 gives table1, and skipping
    // one gives table2.
    List<ApiHiveTable> tables = getProxy().readHiveTableList(
        schedule.getId(), commands.get(1).getId(), 1, 0);
    Assert.assertEquals(1, tables.size());
    Assert.assertEquals("table1", tables.get(0).getTableName());

    tables = getProxy().readHiveTableList(
        schedule.getId(), commands.get(1).getId(), 10, 1);
    Assert.assertEquals(1, tables.size());
    Assert.assertEquals("table2", tables.get(0).getTableName());
  }

  @Test
  public void testHiveErrorList() {
    // cmd1 has exactly one error, on table3.
    List<ApiHiveReplicationError> errors = getProxy().readHiveErrorList(
        schedule.getId(), commands.get(1).getId(), 10, 0);
    Assert.assertEquals(1, errors.size());
    Assert.assertEquals("table3", errors.get(0).getTableName());

    // Skipping 10 entries on cmd2, which has no errors, must give an empty list rather than an
    // error.
    errors = getProxy().readHiveErrorList(
        schedule.getId(), commands.get(0).getId(), 10, 10);
    Assert.assertEquals(0, errors.size());
  }
}
