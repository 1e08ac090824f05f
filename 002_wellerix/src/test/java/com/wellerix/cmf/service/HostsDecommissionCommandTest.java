/*
 * Tests the global "HostsDecommission" command, issued through shr for named hosts, and checks how
 * host commission state changes. Fixtures come either from the shared two-cluster helper or from
 * CLI scripts run through sdp. The test bodies run inside rollback transactions. The normal run
 * decodes the command's JSON internal state into planned steps, checks them cluster by cluster,
 * and then drives the command to completion with a helper. The abnormal runs interrupt the first
 * child command and expect the host to return to COMMISSIONED.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Test;

public class HostsDecommissionCommandTest extends AbstractServiceTest {
  /**
   * Skip message handed to runCommandToCompletion, built by the helper's static getSkippedMessage
   * for the "hostsDecommission" key.
   */
  public static final String SKIPPED_DECOMISSION_MESSAGE =
      HostsServiceCommandHelper.AbstractHostServiceCommandStepUpdateCaller.getSkippedMessage("hostsDecommission");

  @After
  public void tearDown() {
    // Fixture data is created before and outside runInRollbackTransaction, so each test clears the
    // database here rather than relying on that rollback.
    cleanDatabase();
  }

  private void createMultipleClusters() {
    HostServiceCommandTestHelpers.createMultipleClusters(emf, sdp);
  }

  @Test
  public void testHostsDecommissionCompositionAndNormalRun() {
    testNormalRun(false, false);
  }

  @Test
  public void testHostsDecommissionCompositionWithMgmtStarted() {
    // Test skipMgmtDecommission disabled with management started.
    testNormalRun(false, true);
  }

  @Test
  public void testHostsDecommissionCompositionAndNormalRunSkipMgmt() {
    // Test skipMgmtDecommission enabled with stopped management.
    testNormalRun(true, false);
  }

  @Test
  public void testHostsDecommissionCompositionAndNormalRunSkipStartedMgmt() {
    // Test skipMgmtDecommission enabled with started management.
    testNormalRun(true, true);
  }

  /**
   * Covers all four combinations of skipMgmt, which is passed into HostsCmdArgs, and startMgmt,
   * which sets amon1 and rman1 to RUNNING first. Only startMgmt true with skipMgmt false is
   * expected to fail at once.
   */
  private void testNormalRun(boolean skipMgmt, boolean startMgmt) {
    createMultipleClusters();

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost h2 = em.findHostByHostName("h2");
        DbHost h3 = em.findHostByHostName("h3");

        if (startMgmt) {
          DbRole amon1 = em.findRoleByName("amon1");
          amon1.setConfiguredStatusEnum(RoleState.RUNNING);

          DbRole rman1 = em.findRoleByName("rman1");
          rman1.setConfiguredStatusEnum(RoleState.RUNNING);
        }

        assertEquals(CommissionState.COMMISSIONED, h2.getCommissionState());
        assertEquals(CommissionState.COMMISSIONED, h3.getCommissionState());

        // Executing the command only plans the steps into its internal state and marks the hosts
        // DECOMMISSIONING; no step has been run yet.
        DbCommand cmd = shr.executeGlobalCommand("HostsDecommission",
                                                 HostsCmdArgs.of(ImmutableList.<String>of("h2", "h3"), skipMgmt));

        // If we've got a mgmt roles started, then the decom command
        // should have failed if skipMgmtDecommission is disabled.
        if (startMgmt && !skipMgmt) {
          assertFalse(cmd.isSuccess());
          return;
        }

        assertTrue(cmd.isActive());
        assertEquals(CommissionState.DECOMMISSIONING, h2.getCommissionState());
        assertEquals(CommissionState.DECOMMISSIONING, h3.getCommissionState());

        // No child commands exist until the handler is updated.
        assertEquals(0, cmd.getChildren().size());
        assertEquals(true, cmd.isActive());

        // Verify we got the steps consistent with the existing services in the cluster
        List<HostsDecommissionCommand.HostsDecommissionStep> state = cmd.getInternalStateFromJson(
            new TypeReference<LinkedList<HostsDecommissionCommand.HostsDecommissionStep>>() { });

        // 11 steps is 6 for cluster1 plus 5 for cluster2; the host ids are checked on whichever
        // step comes first.
        final int EXPECTED_STEPS_COUNT = 11;
        assertEquals(EXPECTED_STEPS_COUNT, state.size());

        // The first phase is to decommission the roles.
        assertEquals(ImmutableSet.of(h2.getId(), h3.getId()), Sets.newHashSet(state.get(0).hostIds));

        // Note: next steps are ordered by services, so hard to predict the order among clusters.
        // However a trick is we now have 2 clusters, so we can just add offset based on the cluster.
        DbCluster cluster = em.findService(state.get(1).serviceId).getCluster();
        int cluster1StartIndex = -1;
        int cluster2StartIndex = -1;
        if (cluster.getName().equals("cluster1")) {
          cluster1StartIndex = 0;
          cluster2StartIndex = 6;
        } else {
          cluster1StartIndex = 5;
          cluster2StartIndex = 0;
        }

        checkCluster1Steps(state, cluster1StartIndex, em);
        checkCluster2Steps(state, cluster2StartIndex, em);

        // Starts all the stopped roles
        for (DbRole r : em.findAllRoles()) {
          // Roles whose configured status is NA are left untouched; every other role is started
          // before the steps are run.
          if (!RoleState.NA.equals(r.getConfiguredStatusEnum())) {
            TestUtils.startRole(em, r.getName());
          }
        }

        // Finally finish all the pending command.
        HostServiceCommandTestHelpers.runCommandToCompletion(
            shr, em, cmd, EXPECTED_STEPS_COUNT, SKIPPED_DECOMISSION_MESSAGE);

        // Both hosts reach DECOMMISSIONED only after all 11 steps have been run through the
        // handler.
        assertEquals(CommissionState.DECOMMISSIONED, h2.getCommissionState());
        assertEquals(CommissionState.DECOMMISSIONED, h3.getCommissionState());
      }
    });

  }

  /**
   * Walks cluster1's six steps from startIndex, advancing i after each check. The index must land
   * exactly on the positions computed by the caller.
   */
  private void checkCluster1Steps(List<HostsDecommissionCommand.HostsDecommissionStep> state,
                                  int startIndex, CmfEntityManager em) {
    int i = startIndex;

    // First we should be stopped hue since all steps start with a hue stop on some hosts.
    checkStep(state.get(i++), em, "Stop", "hue1", ImmutableList.of("hs1"));

    // Then stop hive and oozie, which may come in either order.
    String svcName = em.findService(state.get(i).serviceId).getName();
    // Hive and oozie stops can come in either order, so the service at the current index picks the
    // branch.
    assertTrue(svcName.equals("hive1") || svcName.equals("oozie1"));

    if (svcName.equals("hive1")) {
      // hive before oozie
      checkStep(state.get(i++), em, "Stop", "hive1", ImmutableList.of("hg2"));
      checkStep(state.get(i++), em, "Stop", "oozie1", ImmutableList.of("os1"));
    } else {
      // oozie before hive
      checkStep(state.get(i++), em, "Stop", "oozie1", ImmutableList.of("os1"));
      checkStep(state.get(i++), em, "Stop", "hive1", ImmutableList.of("hg2"));
    }
    // Now for this cluster we just have mapreduce and HDFS
    checkStep(state.get(i++), em, "MapReduceDecommission", "mr1", ImmutableList.of("tt2"));
    checkStep(state.get(i++), em, "HdfsDecommission", "hdfs1", ImmutableList.of("dn2"));
    checkStep(state.get(i++), em, "Stop", "hdfs1", ImmutableList.of("snn1"));
  }

  /**
   * Cluster2's five steps are expected in a fixed order starting at startIndex.
   */
  private void checkCluster2Steps(List<HostsDecommissionCommand.HostsDecommissionStep> state,
                                  int startIndex, CmfEntityManager em) {
    int i = startIndex;
    checkStep(state.get(i++), em, "DecommissionWithWait", "hbase2", ImmutableList.of("rs1_2"));
    checkStep(state.get(i++), em, "Stop", "hbase2", ImmutableList.of("m1_2"));
    checkStep(state.get(i++), em, "HdfsDecommission", "hdfs2", ImmutableList.of("dn1_2"));
    checkStep(state.get(i++), em, "Stop", "hdfs2", ImmutableList.of("nn1_2"));
    checkStep(state.get(i++), em, "Stop", "zk2", ImmutableList.of("zks1_2"));
  }

  private void checkMgmtSteps(List<HostsDecommissionCommand.HostsDecommissionStep> state, CmfEntityManager em) {
    checkStep(state.get(0), em, "Stop", "mgmt1", ImmutableList.of("amon1", "rman1"));
  }

  /**
   * Compares the step's command name, its service resolved from serviceId, and its roles resolved
   * from roleIds. Equal size plus every found name appearing in expectedRoles means the sets match
   * when names are distinct.
   */
  private void checkStep(HostsDecommissionCommand.HostsDecommissionStep step, CmfEntityManager em,
                         String expectedCommand, String expectedService,
                         List<String> expectedRoles) {
    assertEquals(expectedCommand, step.cmdName);
    assertEquals(expectedService, em.findService(step.serviceId).getName());
    List<DbRole> stepRoles = em.findRoles(step.roleIds);
    assertEquals(expectedRoles.size(), stepRoles.size());
    for (DbRole r: stepRoles) {
      assertTrue(expectedRoles.contains(r.getName()));
    }
  }

  private void checkAbormalRuns(final boolean abort, final boolean fail) {
    // Exactly one of abort or fail must be true.
    Preconditions.checkArgument(abort != fail);

    // One cluster with nn1 on h1 and dn1 on h2, so decommissioning h2 has a DataNode to handle.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost h1 h1 1.1.1.1 /default",
        "createhost h2 h2 2.2.2.2 /default",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole dn1 hdfs1 h2 DATANODE")
    );

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Every role is started so the command has running roles to act on.
        for (DbRole r : em.findAllRoles()) {
          TestUtils.startRole(em, r.getName());
        }

        DbHost h2 = em.findHostByHostName("h2");
        assertEquals(CommissionState.COMMISSIONED, h2.getCommissionState());

        DbCommand cmd = shr.executeGlobalCommand("HostsDecommission",
            HostsCmdArgs.of(ImmutableList.<String>of("h2")));
        check(cmd, true, false); // marked running.
        assertEquals(CommissionState.DECOMMISSIONING, h2.getCommissionState());

        CommandHandler ch = shr.getCommandHandler(cmd);
        // The first update launches exactly one child command; getOnlyElement below throws if
        // there are zero or several.
        ch.update(em, cmd);
        if (abort) {
          ch.abort(cmd);
        } else if (fail) {
          // Finishing the only child as not successful and updating again lets the parent see the
          // failure.
          Iterables.getOnlyElement(cmd.getChildren()).finish(
              com.wellerix.cmf.model.Enums.CommandState.FINISHED, false, "Fail child");
          ch.update(em, cmd);
        }
        check(cmd, false, false); // marked failure
        // An aborted or failed run returns the host to COMMISSIONED instead of leaving it
        // DECOMMISSIONING.
        assertEquals(CommissionState.COMMISSIONED, h2.getCommissionState());
      }
    });

  }

  // Aborts in the middle of a command.
  @Test
  public void testAbort() {
    checkAbormalRuns(true, false);
  }

  @Test
  public void testFailure() {
    checkAbormalRuns(false, true);
  }

  @Test
  public void testEmptyHost() {
    // A host with no roles gives the command nothing to plan.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1 1.1.1.1 /default")
    );

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost h1 = em.findHostByHostName("h1");
        assertEquals(CommissionState.COMMISSIONED, h1.getCommissionState());
        DbCommand cmd = shr.executeGlobalCommand("HostsDecommission",
            HostsCmdArgs.of(ImmutableList.<String>of("h1")));
        // With no steps, the command concludes during execution itself, without any update call.
        check(cmd, false, true); // marked success
        assertEquals(CommissionState.DECOMMISSIONED, h1.getCommissionState());
      }
    });
  }

  @Test
  public void testGetContextOldData() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = CommandUtils.createCommand("HostsDecommission");
        // Internal state that is not valid step JSON must yield an empty context rather than an
        // exception.
        cmd.setInternalState("foobar".getBytes());
        CommandHandler ch = shr.getCommandHandler(cmd);
        List<? extends DbBase> ctx = ch.getContext(em, cmd);
        assertTrue(ctx.isEmpty());
      }
    });
  }

  @Test
  public void testWithStoppedRoles() {
    // nn1 is never started, so the single role stays stopped throughout.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost h1 h1 1.1.1.1 /default",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 h1 NAMENODE")
    );

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost h1 = em.findHostByHostName("h1");
        assertEquals(CommissionState.COMMISSIONED, h1.getCommissionState());

        DbCommand cmd = shr.executeGlobalCommand("HostsDecommission",
            HostsCmdArgs.of(ImmutableList.<String>of("h1")));
        check(cmd, true, false); // marked running

        CommandHandler ch = shr.getCommandHandler(cmd);

        // First update will work on making sure we decommission all roles that need decomissioning
        ch.update(em, cmd);
        check(cmd, true, false); // Still making progress

        // Second update concludes the command.
        ch.update(em, cmd);

        check(cmd, false, true); // success
        assertEquals(CommissionState.DECOMMISSIONED, h1.getCommissionState());
      }
    });
  }


}
