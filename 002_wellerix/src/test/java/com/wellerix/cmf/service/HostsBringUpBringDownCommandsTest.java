/*
 * Tests the step lists that AbstractHostsBringUpBringDownCommand.getSteps builds for hosts h2 and
 * h3 across two clusters, a management service and, in some tests, an added auth service. Each
 * test first sets the configured state of every non-gateway role: STOPPED for start and RUNNING
 * for stop. The shared helper then builds the steps inside a rollback transaction and reverses
 * stop lists into start order. It uses step 1's cluster to work out where each cluster's steps
 * begin, then checks each step's service name and target roles. The cluster fixture is created
 * once for the whole class.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit tests for {@link AbstractHostsBringUpBringDownCommand}.
 */
public class HostsBringUpBringDownCommandsTest extends BaseTest {

  @BeforeClass
  public static void createServices() {
    // Runs once per class, so all tests share these clusters. Tests that add the auth service
    // remove it in finally so that later tests see the same fixture.
    HostServiceCommandTestHelpers.createMultipleClusters(emf, sdp);
  }

  /**
   * Sets all of the roles to the specified state.
   *
   * @param state The configured role state
   */
  private void setConfiguredStatesForRoles(final RoleState state) {
    // Runs in a committing transaction so the new states are visible to getSteps in the later
    // rollback transaction.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbRole role : cmfEM.findAllRoles()) {
          // Gateway roles keep their state.
          if (role.getRoleType().equals("GATEWAY")) {
            // no transitions for Gateways
            continue;
          }
          role.setConfiguredStatusEnum(state);
        }
      }
    });
  }

  @Test
  public void testHostsBringUpComposition() {
    setConfiguredStatesForRoles(RoleState.STOPPED);
    testHostsBringUpBringDownComposition(CommandPurpose.START, false, false);
  }

  @Test
  public void testHostsBringUpCompositionWithAuth() {
    setConfiguredStatesForRoles(RoleState.STOPPED);
    try {
      TestUtils.createService(emf, sdp, "auth1", "AUTH");
      // The auth role sits on h2, one of the hosts passed to getSteps, so it takes part in the
      // command.
      TestUtils.createRole(emf, sdp, "authsrv1", "auth1", "h2", "AUTHSERVER");
      testHostsBringUpBringDownComposition(CommandPurpose.START, false, true);
    } finally {
      // Deletes the role before its service, and runs even when the checks fail.
      TestUtils.deleteRole(emf, sdp, "authsrv1");
      TestUtils.deleteService(emf, sdp, "auth1");
    }
  }

  @Test
  public void testHostsBringDownCompositionWithAuth() {
    setConfiguredStatesForRoles(RoleState.RUNNING);
    try {
      TestUtils.createService(emf, sdp, "auth1", "AUTH");
      TestUtils.createRole(emf, sdp, "authsrv1", "auth1", "h2", "AUTHSERVER");
      testHostsBringUpBringDownComposition(CommandPurpose.STOP, false, true);
    } finally {
      TestUtils.deleteRole(emf, sdp, "authsrv1");
      TestUtils.deleteService(emf, sdp, "auth1");
    }
  }

  @Test
  public void testHostsBringDownComposition() {
    setConfiguredStatesForRoles(RoleState.RUNNING);
    testHostsBringUpBringDownComposition(CommandPurpose.STOP, false, false);
  }

  @Test
  public void testHostsBringUpCompositionskipNonClusterRoles() {
    setConfiguredStatesForRoles(RoleState.STOPPED);
    testHostsBringUpBringDownComposition(CommandPurpose.START, true, false);
  }

  @Test
  public void testHostsBringUpCompositionskipNonClusterRolesWithAuth() {
    setConfiguredStatesForRoles(RoleState.STOPPED);
    try {
      TestUtils.createService(emf, sdp, "auth1", "AUTH");
      TestUtils.createRole(emf, sdp, "authsrv1", "auth1", "h2", "AUTHSERVER");
      testHostsBringUpBringDownComposition(CommandPurpose.START, true, true);
    } finally {
      TestUtils.deleteRole(emf, sdp, "authsrv1");
      TestUtils.deleteService(emf, sdp, "auth1");
    }
  }


  @Test
  public void testHostsBringDownCompositionskipNonClusterRoles() {
    setConfiguredStatesForRoles(RoleState.RUNNING);
    testHostsBringUpBringDownComposition(CommandPurpose.STOP, true, false);
  }

  private void testHostsBringUpBringDownComposition(
      final CommandPurpose purpose, final boolean skipNonClusterRoles,
      final boolean hasAuth) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Steps are requested for h2 and h3 only; skipNonClusterRoles controls whether the mgmt
        // and auth steps appear.
        List<CmdStep> steps = AbstractHostsBringUpBringDownCommand.getSteps(sdp,
            em, purpose, ImmutableList.of("h2", "h3"), skipNonClusterRoles);

        // Lists.reverse returns a view, so it is copied into a new list; stop steps then line up
        // with the start layout the checks assume.
        if (purpose == CommandPurpose.STOP) {
          // Reverse the list so the orders are the same.
          steps = Lists.newArrayList(Lists.reverse(steps));
        }

        // Which cluster is step1 in?
        CmdStep step = steps.get(1);
        // The step's work is cast to ExecSvcCmdWork, and its service's cluster decides the layout.
        DbCluster cluster = em.findService(((ExecSvcCmdWork)step.getWork())
            .getServiceId()).getCluster();
        int cluster1StartIndex = -1;
        int cluster2StartIndex = -1;

        // If cluster1 comes first, its five steps are at 0-4 and cluster2's three at 5-7.
        // Otherwise cluster2 is at 0-2 and cluster1 at 3-7; in both cases mgmt is at 8.
        if (cluster.getName().equals("cluster1")) {
          cluster1StartIndex = 0;
          cluster2StartIndex = 5;
        } else {
          cluster1StartIndex = 3;
          cluster2StartIndex = 0;
        }

        // The auth step takes index 0, so both start indexes shift by one, e.g. cluster1 at 1 and
        // cluster2 at 6.
        if (hasAuth && !skipNonClusterRoles) {
          cluster1StartIndex++;
          cluster2StartIndex++;
        }
        checkCluster1Steps(steps, cluster1StartIndex, em);
        checkCluster2Steps(steps, cluster2StartIndex, em);
        checkMgmtSteps(steps, em, skipNonClusterRoles, hasAuth);
      }
    });
  }

  private void checkCluster1Steps(List<CmdStep> state, int startIndex,
      CmfEntityManager em) {
    int i = startIndex;
    // The hdfs1 step must target exactly dn2 and snn1, in any order.
    checkStep(state.get(i++), em, "hdfs1", ImmutableList.of("dn2", "snn1"));

    checkStep(state.get(i++), em, "mr1", ImmutableList.of("tt2"));
    checkStep(state.get(i++), em, "hive1", ImmutableList.of("hg2"));
    checkStep(state.get(i++), em, "oozie1", ImmutableList.of("os1"));
    checkStep(state.get(i++), em, "hue1", ImmutableList.of("hs1"));
  }

  private void checkCluster2Steps(List<CmdStep> state, int startIndex,
      CmfEntityManager em) {
    int i = startIndex;
    checkStep(state.get(i++), em, "zk2", ImmutableList.of("zks1_2"));
    checkStep(state.get(i++), em, "hdfs2", ImmutableList.of("dn1_2", "nn1_2"));
    checkStep(state.get(i++), em, "hbase2", ImmutableList.of("rs1_2", "m1_2"));
  }

  private void checkMgmtSteps(List<CmdStep> state, CmfEntityManager em,
      boolean skipNonClusterRoles, boolean hasAuth) {
    // Five cluster1 steps, three cluster2 steps and one mgmt step make 9; the auth step adds one.
    int expectedStepsCount = 9;
    if (hasAuth && !skipNonClusterRoles) {
      expectedStepsCount++;
    }
    // When skipping, neither mgmt nor auth is present, so 8 steps are expected whether or not auth
    // exists.
    if (skipNonClusterRoles) {
      Assert.assertEquals(expectedStepsCount - 1, state.size());
      return;
    }
    // The mgmt step is last: index 8, or 9 with auth.
    checkStep(state.get(expectedStepsCount - 1), em, "mgmt1",
        ImmutableList.of("amon1", "rman1"));
    if (hasAuth) {
      // Check the auth role
      checkStep(state.get(0), em, "auth1", ImmutableList.of("authsrv1"));
    }
  }

  private void checkStep(CmdStep step, CmfEntityManager em,
      String expectedService, List<String> expectedRoles) {
    ExecSvcCmdWork work = (ExecSvcCmdWork) step.getWork();
    Assert.assertEquals(expectedService,
        em.findService(work.getServiceId()).getName());
    List<DbRole> stepRoles = em.findRoles(work.getTargetRoleIds());
    // The size check together with the containment loop compares the role names regardless of
    // order.
    Assert.assertEquals(expectedRoles.size(), stepRoles.size());
    for (DbRole r : stepRoles) {
      Assert.assertTrue(expectedRoles.contains(r.getName()));
    }

  }

}
