/*
 * Checks the work that CleanNmRecoveryDirCommand builds for the yarn1 service of a two-host mock
 * cluster with HDFS and YARN. It runs once with both NM_RT roles active and once with the one on
 * host2 decommissioned. Each test builds the cluster first, then creates the command from the
 * object shr returns for the service. It then compares the constructed work with a named expected
 * construction through testCmdWorkConstruction.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.yarn.CleanNmRecoveryDirCommand;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class CleanNmRecoveryDirCommandTest extends CmdWorkConstructionBaseTest {

  private MockTestCluster cluster;

  /**
   * host1 gets the RM_RT, NM_RT and JHS_RT roles of yarn1 and host2 gets only NM_RT, so the
   * service has two NM_RT roles, one per host; the field is null until this runs, so every test
   * calls it first.
   */
  private void makeCluster() {
    this.cluster =
      MockTestCluster.builder(this)
      .services("HDFS", "YARN")
      .hostCount(2).roles("yarn1",
          "host1",
          MockTestCluster.RM_RT,
          MockTestCluster.NM_RT,
          MockTestCluster.JHS_RT)
      .roles("yarn1",
          "host2",
          MockTestCluster.NM_RT)
      .build();
  }

  @Test
  public void testConstruction() throws Exception {
    makeCluster();
    DbService yarn = cluster.getService("yarn1");
    CleanNmRecoveryDirCommand cmd = new CleanNmRecoveryDirCommand(shr.get(yarn), sdp);
    CmdWork work = cmd.constructWork(yarn, SvcCmdArgs.of());
    // The cast makes the test fail with a ClassCastException if the top-level work is not a
    // ScatterCmdWork.
    ScatterCmdWork scatterCmdWork = (ScatterCmdWork) work;
    testCmdWorkConstruction(work, "cleanNmOk");
  }

  @Test
  public void testConstructionDecomissioned() throws Exception {
    makeCluster();
    DbService yarn = cluster.getService("yarn1");
    // Only the NM_RT role on host2 is touched; stubbing getCommissionState afterwards makes it
    // report DECOMMISSIONED whatever the two decommissioning calls set, which works because the
    // cluster's roles are Mockito mocks.
    for (DbRole role : cluster.getRolesOnHost("host2")) {
      if (role.getRoleType().contentEquals(MockTestCluster.NM_RT)) {
        role.startDecommissioning();
        role.finishDecommissioning();
        Mockito.when(role.getCommissionState()).thenReturn(CommissionState.DECOMMISSIONED);
      }
    }

    CleanNmRecoveryDirCommand cmd = new CleanNmRecoveryDirCommand(shr.get(yarn), sdp);
    CmdWork work = cmd.constructWork(yarn, SvcCmdArgs.of());
    ScatterCmdWork scatterCmdWork = (ScatterCmdWork) work;
    // Since one of the NMs has the DECOMMISSIONED state, there
    // should only be one work to scatter.
    Assert.assertEquals(1, scatterCmdWork.getSteps().size());
    // The expected construction differs from the one named cleanNmOk because one of the two NM_RT
    // roles is left out.
    testCmdWorkConstruction(work, "cleanNmOkSingleWork");
  }

}
