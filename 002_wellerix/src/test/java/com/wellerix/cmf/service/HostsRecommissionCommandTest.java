/*
 * Tests "HostsRecommission" on the shared two-cluster fixture after h2 and h3 have been fully
 * decommissioned through OperationsManager. It decodes the four planned steps from the command's
 * JSON internal state and checks them per cluster. It then updates the handler once per step and
 * once more to conclude, expecting both hosts back in COMMISSIONED.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Test;

public class HostsRecommissionCommandTest extends AbstractServiceTest {
  /**
   * The hosts decommissioned during setup and then passed to the recommission command.
   */
  private static final List<String> DECOM_HOSTS =
      ImmutableList.of("h2", "h3");

  @After
  public void tearDown() {
    // Setup data, including the decommissioned state, is committed outside the rollback
    // transaction, so it is removed here.
    cleanDatabase();
  }

  private void createMultipleClusters() {
    HostServiceCommandTestHelpers.createMultipleClusters(emf, sdp);

    // runInTransaction rather than the rollback variant, so the DECOMMISSIONED state is visible to
    // the test's own transaction.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        OperationsManager om = sdp.getOperationsManager();

        for (DbHost h : cmfEM.findHostsByHostNames(DECOM_HOSTS)) {
          // startDecommissioning must precede finishDecommissioning to move each host through
          // DECOMMISSIONING to DECOMMISSIONED.
          om.startDecommissioning(cmfEM, h);
          om.finishDecommissioning(cmfEM, h);
        }
      }
    });
  }

  @Test
  public void testHostsDecommissionCompositionAndNormalRun() {
    createMultipleClusters();

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost h2 = em.findHostByHostName("h2");
        DbHost h3 = em.findHostByHostName("h3");

        assertEquals(CommissionState.DECOMMISSIONED, h2.getCommissionState());
        assertEquals(CommissionState.DECOMMISSIONED, h3.getCommissionState());

        DbCommand cmd = shr.executeGlobalCommand("HostsRecommission",
                                                 BasicCmdArgs.of(DECOM_HOSTS));

        // Hosts stay DECOMMISSIONED right after execution; the state changes only once the command
        // concludes.
        assertEquals(CommissionState.DECOMMISSIONED, h2.getCommissionState());
        assertEquals(CommissionState.DECOMMISSIONED, h3.getCommissionState());

        assertEquals(0, cmd.getChildren().size());
        assertEquals(true, cmd.isActive());

        // Verify we got the steps consistent with the existing services in the cluster
        List<HostsServiceCommandHelper.Step> state = cmd.getInternalStateFromJson(
                new TypeReference<LinkedList<HostsServiceCommandHelper.Step>>() { });

        // 4 steps is two per cluster: HDFS and MapReduce for cluster1, HDFS and HBase for
        // cluster2.
        final int EXPECTED_STEPS_COUNT = 4;
        assertEquals(EXPECTED_STEPS_COUNT, state.size());

        assertEquals(ImmutableSet.of(h2.getId(), h3.getId()), Sets.newHashSet(state.get(0).hostIds));

        // See HostsDecommissionCommandTest for an explanation of the offsets here.
        DbCluster cluster = em.findService(state.get(1).serviceId).getCluster();
        int cluster1StartIndex = -1;
        int cluster2StartIndex = -1;
        if (cluster.getName().equals("cluster1")) {
          cluster1StartIndex = 0;
          cluster2StartIndex = 2;
        } else {
          cluster1StartIndex = 2;
          cluster2StartIndex = 0;
        }

        checkCluster1Steps(state, cluster1StartIndex, em);
        checkCluster2Steps(state, cluster2StartIndex, em);

        // Starts all the stopped roles
        for (DbRole r : em.findAllRoles()) {
          if (!RoleState.NA.equals(r.getConfiguredStatusEnum())) {
            TestUtils.startRole(em, r.getName());
          }
        }

        // Finally finish all the pending command.
        CommandHandler ch = shr.getCommandHandler(cmd);
        // Each update runs one step as a child that finishes successfully. After the i-th update
        // there are i+1 children, and the parent is still active because it has not concluded.
        for (int i = 0; i < EXPECTED_STEPS_COUNT; i++) {
          ch.update(em, cmd);

          check(cmd, true, false);
          Set<DbCommand> childCmds = cmd.getChildren();
          assertEquals(i + 1, childCmds.size());

          // They should have all succeeded
          for (DbCommand child: childCmds) {
            check(child, false, true);
          }
        }

        // One more time to conclude the parent command
        ch.update(em, cmd);

        check(cmd, false, true); // success
        assertEquals(CommissionState.COMMISSIONED, h2.getCommissionState());
        assertEquals(CommissionState.COMMISSIONED, h3.getCommissionState());
      }
    });

  }

  /**
   * Cluster1's two steps in fixed order: HDFS recommission before MapReduce.
   */
  private void checkCluster1Steps(List<HostsServiceCommandHelper.Step> state,
                                  int startIndex, CmfEntityManager em) {
    int i = startIndex;
    checkStep(state.get(i++), em, "HdfsRecommission", "hdfs1", ImmutableList.of("dn2"));
    checkStep(state.get(i++), em, "MapReduceRecommission", "mr1", ImmutableList.of("tt2"));
  }

  /**
   * Cluster2's two steps in fixed order: HDFS recommission before HBase.
   */
  private void checkCluster2Steps(List<HostsServiceCommandHelper.Step> state,
                                  int startIndex, CmfEntityManager em) {
    int i = startIndex;

    checkStep(state.get(i++), em, "HdfsRecommission", "hdfs2", ImmutableList.of("dn1_2"));
    checkStep(state.get(i++), em, "HbaseRecommission", "hbase2", ImmutableList.of("rs1_2"));
  }

  /**
   * Same matching rule as the decommission test: same role count, and every found role name
   * appears in expectedRoles.
   */
  private void checkStep(HostsServiceCommandHelper.Step step, CmfEntityManager em,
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

}
