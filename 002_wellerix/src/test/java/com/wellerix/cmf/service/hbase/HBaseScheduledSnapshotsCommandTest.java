/*
 * Exercises the HBase scheduled-snapshot service command against a cluster model built in
 * before(): four hosts, HDFS, ZooKeeper, HBase with S3 snapshot settings, MapReduce, and two
 * snapshot policies. Each test opens a transaction, builds arguments with createArgs(), and runs
 * the command through om.executeServiceCmd. It then inspects the DbProcess that findProcess
 * locates: its program, argument list, environment and zipped configuration. Other tests cover
 * repeated runs of one policy, day-of-week gating, remote S3 targets, availability by master role
 * state, the chosen host, argument validation and message keys. after() clears the database so
 * each test starts from the same setup.
 */
package com.wellerix.cmf.service.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdWork;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link HBaseScheduledSnapshotsCommand}
 */
public class HBaseScheduledSnapshotsCommandTest extends AbstractServiceTest {

  /**
   * Builds the cluster from CLI-style commands, then in one transaction marks both HBase masters
   * running and persists the two policies that tests look up by id. Tests that expect the command
   * to start depend on at least one master being running.
   */
  @Before
  public void before() {
    // Order matters here: hosts and the cluster must exist before services, and services before
    // the roles and configs that name them. hbase1 is linked to hdfs1 and zookeeper1 through its
    // service configs, and mapred1 supplies the MapReduce side checked in the remote test.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo foo 203.0.113.1 /default", "createhost bar bar 203.0.113.2 /default",
            "createhost moo moo 203.0.113.3 /default", "createhost goo goo 203.0.113.4 /default",
            "createcluster cdh5 5.2",

            "createservice hdfs1 HDFS cdh5", "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE", "createrole sbn1 hdfs1 bar NAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",

            "createservice zookeeper1 ZOOKEEPER cdh5", "createrole zs1 zookeeper1 foo SERVER",
            "createservice hbase1 HBASE cdh5", "createrole m1 hbase1 foo MASTER", "createrole m2 hbase1 bar MASTER",
            "createrole rs1 hbase1 foo REGIONSERVER", "createrole rs2 hbase1 moo REGIONSERVER",
            "createrole g1 hbase1 goo GATEWAY", "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zookeeper1 hbase1",

            "createconfig hbase_snapshot_s3_access_key_id test_id hbase1",
            "createconfig hbase_snapshot_s3_secret_access_key test_secret hbase1",
            "createconfig hbase_snapshot_s3_path /test-s3-bucket hbase1",

            "createservice mapred1 MAPREDUCE cdh5", "createconfig hdfs_service hdfs1 mapred1",
            "createrole jt1 mapred1 foo JOBTRACKER", "createrole tt1 mapred1 bar TASKTRACKER",
            "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
            "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER"));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.findRoleByName("m1").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("m2").setConfiguredStatusEnum(RoleState.RUNNING);

        // Gives host foo, which carries m1, a current heartbeat; testTargetRole expects the
        // process to run on m1's host.
        DbHost foo = em.findHostByHostId("foo");
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        foo.setHeartbeat(hb);

        createPolicy(em, "policyId1", "policy1");
        createPolicy(em, "policyId2", "policy2");
      }
    });
  }

  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * Persists a schedule keyed to the command name first, then the policy on hbase1 that references
   * it; before() ignores the returned policy.
   */
  private DbSnapshotPolicy createPolicy(CmfEntityManager em, String policyId, String policyName) {
    DbCommandSchedule schedule = new DbCommandSchedule("HBaseScheduledSnapshotsCommand");
    schedule.setStartTime(Instant.now());
    em.persistEntity(schedule);

    DbSnapshotPolicy policy = new DbSnapshotPolicy(policyId, policyName, em.findServiceByName("hbase1"), schedule);
    em.persistEntity(policy);
    return policy;
  }

  /**
   * Default arguments shared by the tests: policyId1, prefix "prefix1", one table and one weekly
   * schedule keeping 5 snapshots. WEEKLY and 5 reappear in the script arguments as "WEEKLY,5,..."
   * after "-s".
   */
  private ScheduledSnapshotsCmdArgs createArgs() {
    ScheduledSnapshotsCmdArgs args = new ScheduledSnapshotsCmdArgs();
    args.setPolicyId("policyId1");
    args.setSnapshotPrefix("prefix1");
    args.setEntitiesToSnapshot(Arrays.asList("table1"));
    args.setSnapshotSchedules(Arrays.asList(new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
        ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.WEEKLY, 5L)));
    return args;
  }

  @Test
  public void testUnscheduledCommand() {
    // Clears earlier events so the counts asserted after the transaction cover only this test.
    evPub.getEvents().clear();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase1 = cmfEM.findServiceByName("hbase1");

        ScheduledSnapshotsCmdArgs args = createArgs();
        DbCommand cmd = om.executeServiceCmd(cmfEM, hbase1, "HBaseScheduledSnapshotsCommand", args);
        check(cmd, true, false);

        DbProcess process = findProcess(cmfEM, hbase1);
        assertNotNull("process should have been created", process);

        // Casting the first step's work checks that the command is a sequential flow whose first
        // step carries ScheduledSnapshotsCmdWork.
        ScheduledSnapshotsCmdWork cmdWork =
            (ScheduledSnapshotsCmdWork) (SeqFlowCmd.from(cmd).getFlow().getSteps().get(0)).getWork();
        assertNotNull(cmdWork);

        try {
          // The zipped configuration must hold both hdfs-site.xml and hbase-site.xml under
          // hbase-conf; an IOException from unzipping is rethrown unchecked so the test fails.
          Map<String, String> configData = ZipUtil.unzip(process.getConfigurationDataCoercingNull());
          assertTrue("HDFS client configuration should be in configuration",
              configData.containsKey("hbase-conf/hdfs-site.xml"));
          assertTrue("HBase client configuration should be in configuration",
              configData.containsKey("hbase-conf/hbase-site.xml"));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        Map<String, String> env = process.getEnvironment();
        // The cluster was created with version 5.2, and the process environment carries only the
        // major version "5".
        Assert.assertEquals("CDH_VERSION env var not set correctly", "5", env.get("CDH_VERSION"));

        Assert.assertEquals("dr/snapshot-hbase.sh", process.getProgram());
        // No scheduled time is set, so the last field of the schedule argument is false; the
        // prefix and table come straight from createArgs.
        assertEquals(Arrays.asList("-p", "prefix1", "-s", "WEEKLY,5,false", "table1"), process.getArgumentsAsList());

        // Running the same policy again should not start another command.
        cmd = om.executeServiceCmd(cmfEM, hbase1, "HBaseScheduledSnapshotsCommand", args);
        check(cmd, false, false);

        // Try creating an unscheduled command with a different policy Id. Should get a new command.
        args.setPolicyId("policyId2");
        cmd = om.executeServiceCmd(cmfEM, hbase1, "HBaseScheduledSnapshotsCommand", args);
        check(cmd, true, false);
      }
    });
    // Events are counted only after the transaction ends, and the first three are expected to name
    // this command.
    assertEquals(4, evPub.getEvents().size());
    assertEquals("HBaseScheduledSnapshotsCommand", EventUtil.getCommand(evPub.getEvents().get(0)));
    assertEquals("HBaseScheduledSnapshotsCommand", EventUtil.getCommand(evPub.getEvents().get(1)));
    assertEquals("HBaseScheduledSnapshotsCommand", EventUtil.getCommand(evPub.getEvents().get(2)));
  }

  @Test
  public void testScheduledCommand() {
    evPub.getEvents().clear();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase1 = cmfEM.findServiceByName("hbase1");

        ScheduledSnapshotsCmdArgs args = createArgs();
        DbSnapshotPolicy policy = cmfEM.getSnapshotPolicyDao().findSnapshotPolicyByPolicyId("policyId1");
        policy.setWeeklySnapshots(5L);
        args.setScheduledTime(Instant.parse("2013-07-26")); // Friday
        // The policy's day-of-week must match the scheduled time for the command to run. The test
        // relies on 6 matching this date. With a scheduled time present, the last field of the
        // schedule argument becomes true.
        policy.setDayOfWeek((byte) 6);
        DbCommand cmd = om.executeServiceCmd(cmfEM, hbase1, "HBaseScheduledSnapshotsCommand", args);
        check(cmd, true, false);

        DbProcess process = findProcess(cmfEM, hbase1);
        assertNotNull("process should have been created", process);

        Assert.assertEquals("dr/snapshot-hbase.sh", process.getProgram());
        assertEquals(Arrays.asList("-p", "prefix1", "-s", "WEEKLY,5,true", "table1"), process.getArgumentsAsList());

        // Now change the scheduled day and check that the command isn't run.
        policy.setDayOfWeek((byte) 1);
        try {
          om.executeServiceCmd(cmfEM, hbase1, "HBaseScheduledSnapshotsCommand", args);
          fail("Expected CmdNoopPropagateException.");
        } catch (CmdNoopPropagateException e) {

        }
      }
    });
    // Only the first run, whose day matched, publishes an event.
    assertEquals(1, evPub.getEvents().size());
    assertEquals("HBaseScheduledSnapshotsCommand", EventUtil.getCommand(evPub.getEvents().get(0)));
  }

  @Test
  public void testRemoteSnapshots() {
    testRemoteSnapshotsInternal(false);
  }

  @Test
  public void testRemoteSnapshotsS3V4() {
    // use S3V4 region
    testRemoteSnapshotsInternal(true);
  }

  /**
   * Shared body for both remote tests; tesS3V4 adds an endpoint override to hdfs1's core-site
   * safety valve before the command runs.
   */
  private void testRemoteSnapshotsInternal(final boolean tesS3V4) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase1 = cmfEM.findServiceByName("hbase1");
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        ScheduledSnapshotsCmdArgs args = createArgs();
        // Remote mode puts "-r" and the S3 path derived from hbase1's snapshot settings ahead of
        // the prefix in the script arguments.
        args.setRemote(true);
        DbSnapshotPolicy policy = cmfEM.getSnapshotPolicyDao().findSnapshotPolicyByPolicyId("policyId1");
        policy.setWeeklySnapshots(5L);
        args.setScheduledTime(Instant.parse("2013-07-26")); // Friday
        // configure an S3V4 region
        if (tesS3V4) {
          String val = "<property>\n" + "  <name>fs.s3n.endpoint</name>\n"
              + "  <value>s3.us-east-2.amazonaws.com</value>\n" + "</property>";
          // Written to hdfs1's core-site safety valve. In both variants, the test then expects the
          // generated mr-conf/core-site.xml to match HBaseUtils.getRemoteFsConfig for hbase1.
          om.setConfig(cmfEM, CoreSettingsParams.CORE_SITE_SAFETY_VALVE, val, hdfs1, null, null, null, null);
        }
        policy.setDayOfWeek((byte) 6);
        DbCommand cmd = om.executeServiceCmd(cmfEM, hbase1, "HBaseScheduledSnapshotsCommand", args);
        check(cmd, true, false);

        DbProcess process = findProcess(cmfEM, hbase1);
        assertNotNull("process should have been created", process);

        Assert.assertEquals("dr/snapshot-hbase.sh", process.getProgram());
        assertEquals(Arrays.asList("-r", HBaseUtils.getS3Path(hbase1), "-p", "prefix1", "-s", "WEEKLY,5,true", "table1"),
            process.getArgumentsAsList());

        Map<String, String> env = process.getEnvironment();
        // The environment names the MapReduce service type, and that service's client core-site is
        // packed under mr-conf next to the HBase config.
        Assert.assertEquals("MAPREDUCE_SERVICE_TYPE env var not set correctly", "MAPREDUCE",
            env.get("MAPREDUCE_SERVICE_TYPE"));

        Map<String, String> configData;
        try {
          configData = ZipUtil.unzip(process.getConfigurationData());
        } catch (IOException e) {
          throw Throwables.propagate(e);
        }
        assertTrue("hbase-site.xml not in config", configData.containsKey("hbase-conf/hbase-site.xml"));
        assertTrue("mr config not found", configData.containsKey("mr-conf/core-site.xml"));
        TestUtils.checkConfigs(configData.get("mr-conf/core-site.xml"),
            HBaseUtils.getRemoteFsConfig(cmfEM, hbase1));
      }
    });
  }

  @Test
  public void testCommandAvailability() {
    // Changes master states within one transaction and runs the command after each change. Only
    // the case with both masters stopped should start no command; one master RUNNING or BUSY is
    // enough.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Scheduled snapshots commands require at least one master
        // role to be running.
        em.findRoleByName("m1").setConfiguredStatusEnum(RoleState.STOPPED);
        em.findRoleByName("m2").setConfiguredStatusEnum(RoleState.STOPPED);
        verifyCommandAvailability(em, false);

        em.findRoleByName("m1").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("m2").setConfiguredStatusEnum(RoleState.STOPPED);
        verifyCommandAvailability(em, true);

        em.findRoleByName("m1").setConfiguredStatusEnum(RoleState.BUSY);
        em.findRoleByName("m2").setConfiguredStatusEnum(RoleState.STOPPED);
        verifyCommandAvailability(em, true);
      }
    });
  }

  @Test
  public void testTargetRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // With m2 stopped and m1 still running from before(), the process must land on m1's host.
        em.findRoleByName("m2").setConfiguredStatusEnum(RoleState.STOPPED);
        verifyCommandAvailability(em, true);
        DbProcess process = findProcess(em, em.findServiceByName("hbase1"));

        assertEquals(em.findRoleByName("m1").getHost(), process.getHost());
      }
    });
  }

  @Test
  public void testBadArguments() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hbase = em.findServiceByName("hbase1");
        // Each case starts from fresh arguments so that exactly one required field is missing. A
        // null prefix or a null table list must be rejected with IllegalArgumentException.
        ScheduledSnapshotsCmdArgs args = createArgs();
        args.setSnapshotPrefix(null);
        try {
          om.executeServiceCmd(em, hbase, "HBaseScheduledSnapshotsCommand", args);
          fail("Should have failed to start command with no snapshot prefix.");
        } catch (IllegalArgumentException e) {

        }

        args = createArgs();
        args.setEntitiesToSnapshot(null);
        try {
          om.executeServiceCmd(em, hbase, "HBaseScheduledSnapshotsCommand", args);
          fail("Should have failed to start command with no tables to snapshot.");
        } catch (IllegalArgumentException e) {

        }
      }
    });
  }

  @Test
  public void testI18nKeys() {
    // Passes every message key declared by the command to the helper, so each key added to that
    // enum is covered.
    for (I18nKey k : HBaseScheduledSnapshotsCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * checkAvailability is expected to return null in every state tested. The difference between
   * available and unavailable therefore shows only in the command that executeServiceCmd returns,
   * checked against shouldBeAvailable.
   */
  private void verifyCommandAvailability(CmfEntityManager em, boolean shouldBeAvailable) {
    DbService hbase = em.findServiceByName("hbase1");
    assertEquals(true,
        sdp.getServiceHandlerRegistry().get(hbase).getServiceCommand("HBaseScheduledSnapshotsCommand")
            .checkAvailability(hbase) == null);
    DbCommand cmd = om.executeServiceCmd(em, hbase, "HBaseScheduledSnapshotsCommand", createArgs());
    check(cmd, shouldBeAvailable, false);
    // Deactivates the command so that a later call in the same test, with the same policy, is not
    // treated like the repeat that testUnscheduledCommand shows starting nothing.
    cmd.setActive(false);
  }

  private DbProcess findProcess(CmfEntityManager em, DbService service) {
    // Finds the service's process by the "scheduled-snapshots-" name prefix; callers assert that
    // it is not null after a command has started.
    return findServiceProcess(em, service, "scheduled-snapshots-");
  }
}
