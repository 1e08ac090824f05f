/*
 * Exercises the HDFS scheduled snapshots service command against a small HDFS service. The service
 * is built through CLI commands before each test and wiped after it. Tests build arguments with
 * createArgs, run the command through om.executeServiceCmd inside a transaction, then inspect the
 * returned DbCommand, the spawned process and the events captured by evPub. Setup clears evPub
 * after creating two snapshot policies, so the event counts asserted at the end of a test only
 * cover events raised by the test body. verifyCommandAvailability and findProcess are the shared
 * helpers for availability and process checks.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.event.Event;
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
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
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
 * Test the {@link HdfsScheduledSnapshotsCommand}.
 */
public class HdfsScheduledSnapshotsCommandTest extends AbstractServiceTest {

  @Before
  public void before() {
    // Builds two NameNodes, nn1 on foo and sbn1 on bar, and three DataNodes on bar, moo and goo,
    // all with the ns2 nameservice and the /dfs/shared edits dir; the cluster is created with 5,
    // the value later expected in the CDH_VERSION environment variable.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 1.1.1.2 /default",
        "createhost moo moo 1.1.1.3 /default",
        "createhost goo goo 1.1.1.4 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createrole dn2 hdfs1 moo DATANODE",
        "createrole g1 hdfs1 goo DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig dfs_name_dir_list /data hdfs1 sbn1",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 sbn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 nn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 sbn1"));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Both NameNodes start out RUNNING; the availability tests later move them to STOPPED or
        // BUSY to change whether the command is accepted.
        em.findRoleByName("nn1")
          .setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("sbn1")
          .setConfiguredStatusEnum(RoleState.RUNNING);

        // Only foo, the host of nn1, gets a heartbeat stamped with the current time.
        DbHost foo = em.findHostByHostId("foo");
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        foo.setHeartbeat(hb);

        // Two policies on hdfs1 give tests a second policy id to run after the first one is
        // refused as a repeat.
        createPolicy(em, "policyId1", "policy1");
        createPolicy(em, "policyId2", "policy2");
      }
    });

    // Throw away events from setup
    evPub.getEvents()
         .clear();
  }

  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * Persists a DbCommandSchedule for this command, starting now, before the DbSnapshotPolicy that
   * refers to it, and returns the persisted policy.
   */
  private DbSnapshotPolicy createPolicy(CmfEntityManager em, String policyId,
      String policyName) {
    DbCommandSchedule schedule =
        new DbCommandSchedule("HdfsScheduledSnapshotsCommand");
    schedule.setStartTime(Instant.now());
    em.persistEntity(schedule);
    DbSnapshotPolicy policy = new DbSnapshotPolicy(policyId, policyName,
        em.findServiceByName("hdfs1"), schedule);
    em.persistEntity(policy);
    return policy;
  }

  /**
   * Default valid arguments: policyId1, prefix prefix1, the single path /a and one WEEKLY schedule
   * with count 5; these reappear in the process arguments as -p prefix1 -s WEEKLY,5,... /a.
   */
  private ScheduledSnapshotsCmdArgs createArgs() {
    ScheduledSnapshotsCmdArgs args = new ScheduledSnapshotsCmdArgs();
    args.setPolicyId("policyId1");
    args.setSnapshotPrefix("prefix1");
    args.setEntitiesToSnapshot(Arrays.asList("/a"));
    args.setSnapshotSchedules(Arrays.asList(new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
        ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.WEEKLY, 5L)));

    return args;
  }

  /**
   * Tests that the command can be run without scheduled time. Ensures that
   * scheduling parameters are still populated.
   */
  @Test
  public void testUnscheduledCommand() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        ScheduledSnapshotsCmdArgs args = createArgs();

        DbCommand cmd =
            om.executeServiceCmd(cmfEM, hdfs1,
                "HdfsScheduledSnapshotsCommand", args);
        // The first flag of check tells whether the run is expected to be accepted; the second is
        // false in every call in this class.
        check(cmd, true, false);

        // Verify environment variable and the command
        DbProcess process = findProcess(cmfEM, hdfs1);
        Assert.assertNotNull("process should have been created", process);

        // Check if cmd work is as expected
        ScheduledSnapshotsCmdWork cmdWork =
            (ScheduledSnapshotsCmdWork) (SeqFlowCmd.from(cmd)
                      .getFlow()
                      .getSteps()
                      .get(0))
                      .getWork();
        Assert.assertNotNull(cmdWork);

        // Check for the client configuration files
        try {
          // The process carries its configuration as zipped data; unzipping it into a
          // path-to-content map lets the test look up hadoop-conf/hdfs-site.xml, and the
          // IOException is rethrown unchecked because run does not declare it.
          Map<String, String> configData =
              ZipUtil.unzip(process.getConfigurationDataCoercingNull());
          Assert.assertTrue("HDFS client configuration should be in configuration",
              configData.containsKey("hadoop-conf/hdfs-site.xml"));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        Map<String, String> env = process.getEnvironment();
        Assert.assertEquals("CDH_VERSION env var not set correctly", "5",
            env.get("CDH_VERSION"));

        // Check command arguments
        Assert.assertEquals("dr/snapshot-hdfs.sh", process.getProgram());
        // The -s value joins frequency, count and a trailing flag: WEEKLY and 5 come from
        // createArgs, and the flag is false here because no scheduled time was set, while
        // testScheduledCommand gets true after setting one.
        Assert.assertEquals(Arrays.asList("-p", "prefix1", "-s", "WEEKLY,5,false",
            "/a"), process.getArgumentsAsList());

        // A subsequent request for the same policy should be rejected.
        cmd = om.executeServiceCmd(cmfEM, hdfs1, "HdfsScheduledSnapshotsCommand",
            args);
        // The first run for policyId1 is still active in this transaction, so the repeat is
        // expected to come back refused rather than to throw.
        check(cmd, false, false);

        // Request another policy run. This time it should succeed.
        args.setPolicyId("policyId2");
        // Reusing the same args object with only the policy id changed shows that the refusal is
        // tied to the policy, not to the prefix, paths or schedule.
        cmd =
            om.executeServiceCmd(cmfEM, hdfs1,
                "HdfsScheduledSnapshotsCommand", args);
        check(cmd, true, false);
      }
    });
    
    // Ensure only 4 events were published.
    Assert.assertEquals(4L, evPub.getEvents()
       	    .size());
		// The body ran three executions and four events are expected; only the first three are
		// checked to name this command.
		Assert.assertEquals("HdfsScheduledSnapshotsCommand", 
				EventUtil.getCommand(evPub.getEvents().get(0)));
		Assert.assertEquals("HdfsScheduledSnapshotsCommand", 
				EventUtil.getCommand(evPub.getEvents().get(1)));
		Assert.assertEquals("HdfsScheduledSnapshotsCommand", 
				EventUtil.getCommand(evPub.getEvents().get(2)));
  }

  /**
   * Tests that the command can be run with a scheduled time. Ensures that the
   * correct scheduling parameters are included and that a request for a day
   * the policy does not cover is rejected.
   */
  @Test
  public void testScheduledCommand() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        ScheduledSnapshotsCmdArgs args = createArgs();
        DbSnapshotPolicy policy =
            cmfEM.getSnapshotPolicyDao()
                 .findSnapshotPolicyByPolicyId("policyId1");
        // The stored policy is changed inside the same transaction, so the command sees a weekly
        // count of 5 and the day of week chosen below.
        policy.setWeeklySnapshots(5L);

        // With a scheduled time set, the -s flag becomes true; the run is accepted while the
        // policy day of week is 6.
        args.setScheduledTime(Instant.parse("2013-07-26"));
        policy.setDayOfWeek((byte) 6);

        DbCommand cmd =
            om.executeServiceCmd(cmfEM, hdfs1,
                "HdfsScheduledSnapshotsCommand", args);
        check(cmd, true, false);

        // Verify environment variable and the command
        DbProcess process = findProcess(cmfEM, hdfs1);
        Assert.assertNotNull("process should have been created", process);

        // Check command arguments
        Assert.assertEquals("dr/snapshot-hdfs.sh", process.getProgram());
        Assert.assertEquals(Arrays.asList("-p", "prefix1", "-s", "WEEKLY,5,true", "/a"),
            process.getArgumentsAsList());

        // Try to run the policy on a day it does not cover
        policy.setDayOfWeek((byte) 1);

        // With the day of week changed to 1, the same scheduled time is not covered, so
        // executeServiceCmd must throw CmdNoopPropagateException instead of returning a refused
        // command; a normal return fails the test.
        try {
          om.executeServiceCmd(cmfEM, hdfs1,
              "HdfsScheduledSnapshotsCommand", args);
          Assert.fail("Expected CmdNoopPropagateException.");
        } catch( CmdNoopPropagateException e ) {}
      }
    });
    
    // Ensure only 1 event was published.
		Assert.assertEquals(1L, evPub.getEvents().size());
		// The assertion expects the run that threw to publish no event, leaving the accepted run's
		// event as the only one.
		Assert.assertEquals("HdfsScheduledSnapshotsCommand", 
				EventUtil.getCommand(evPub.getEvents().get(0)));
  }

  /**
   * Tests the command's availability listener.
   */
  @Test
  public void testCommandAvailability() {
    // Across the three cases traced here, the command is refused only when both NameNodes are
    // STOPPED; one NameNode RUNNING or BUSY is enough.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.findRoleByName("nn1")
        .setConfiguredStatusEnum(RoleState.STOPPED);
       em.findRoleByName("sbn1")
        .setConfiguredStatusEnum(RoleState.STOPPED);

        // Should not be available when roles are down.
        verifyCommandAvailability(em, false);

        em.findRoleByName("nn1")
        .setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("sbn1")
        .setConfiguredStatusEnum(RoleState.STOPPED);
       verifyCommandAvailability(em, true);

       // still available if busy
       em.findRoleByName("nn1")
        .setConfiguredStatusEnum(RoleState.BUSY);
        em.findRoleByName("sbn1")
        .setConfiguredStatusEnum(RoleState.STOPPED);
      verifyCommandAvailability(em, true);
      }
    });
  }

  /**
   * Test that the command can be run even if the target role for the command is down.
   */
  @Test
  public void testTargetRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Stop one role.
        em.findRoleByName("nn1")
        .setConfiguredStatusEnum(RoleState.STOPPED);

        // sbn1 keeps the RUNNING state set in before, so stopping nn1 alone still leaves the
        // command accepted.
        verifyCommandAvailability(em, true);
      }
    });
  }

  /**
   * Test that invalid arguments would not start command.
   */
  @Test
  public void testBadArguments() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hdfs1 = em.findServiceByName("hdfs1");
        // Each case starts from fresh valid args and nulls a single field, so the
        // IllegalArgumentException can only come from that field.
        ScheduledSnapshotsCmdArgs args = createArgs();
        args.setSnapshotPrefix(null);

        try {
          om.executeServiceCmd(em, hdfs1,
              "HdfsScheduledSnapshotsCommand", args);
          Assert.fail("Should have failed to start command with no snapshot prefix.");
        } catch (IllegalArgumentException e) {
        }

        args = createArgs();
        args.setEntitiesToSnapshot(null);

        try {
          om.executeServiceCmd(em, hdfs1,
              "HdfsScheduledSnapshotsCommand", args);
          Assert.fail("Should have failed to start command with no paths to snapshot.");
        } catch (IllegalArgumentException e) {}
      }
    });
  }

  @Test
  public void testI18nKeys() {
    // Runs the test helper on every key the command declares.
    for (I18nKey k : HdfsScheduledSnapshotsCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * Executes and verifies that the command availability is the same as the
   * passed boolean.
   */
  private void verifyCommandAvailability(CmfEntityManager em,
      boolean shouldBeAvailable) {
    DbService hdfs1 = em.findServiceByName("hdfs1");

    // checkAvailability is asserted to return null for both values of shouldBeAvailable, so the
    // expected difference shows only in whether the executed command is accepted.
    Assert.assertEquals(
        true,
        sdp.getServiceHandlerRegistry()
            .get(hdfs1)
            .getServiceCommand("HdfsScheduledSnapshotsCommand")
            .checkAvailability(hdfs1) == null);

    ScheduledSnapshotsCmdArgs args = createArgs();
    DbCommand cmd = om.executeServiceCmd(em,
        hdfs1,
        "HdfsScheduledSnapshotsCommand", args);
    check(cmd, shouldBeAvailable, false);
    // Deactivating the command lets later calls in the same transaction, which reuse policyId1,
    // run without being refused as a repeat of an active run for that policy.
    cmd.setActive(false);
  }

  /**
   * Find the scheduled snapshots process of the service.
   *
   * @param em The Entity Manager for use in the query.
   * @param service The service whose processes should be searched through.
   * @return The DbProcess that matches the name.
   */
  private DbProcess findProcess(CmfEntityManager em, DbService service) {
    // Delegates to the shared lookup, passing the process name fragment scheduled-snapshots-.
    return findServiceProcess(em, service, "scheduled-snapshots-");
  }
}
