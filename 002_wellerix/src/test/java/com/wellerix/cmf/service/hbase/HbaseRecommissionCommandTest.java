/*
 * Checks that the HBase recommission command returns decommissioned region servers to COMMISSIONED
 * and leaves an already commissioned one unchanged. The test builds five hosts, one cluster and an
 * HBase service with two masters and four region servers through CLI commands. Inside a
 * transaction it decommissions rs2 and rs3 through the operations manager, then runs
 * HbaseRecommission on those two plus rs1, and checks all three states afterwards.
 */
package com.wellerix.cmf.service.hbase;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

public class HbaseRecommissionCommandTest extends AbstractServiceTest {

  /** Regionservers that get decommissioned before the recommission. */
  private static final List<String> DECOM_SLAVES = ImmutableList.of(
      "rs2", "rs3");

  @Test
  public void testHbaseRecommissionCommand() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost baz baz 3.3.3.3 /default",
        "createhost boo boo 4.4.4.4 /default",
        "createhost bam bam 5.5.5.5 /default",

        "createcluster cdh4 5",

        "createservice hbase1 HBASE cdh4",
        "createrole m1 hbase1 foo MASTER",
        "createrole m2 hbase1 foo MASTER",
        "createrole rs1 hbase1 bar REGIONSERVER",
        "createrole rs2 hbase1 baz REGIONSERVER",
        "createrole rs3 hbase1 boo REGIONSERVER",
        "createrole rs4 hbase1 bam REGIONSERVER"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase1");

        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        OperationsManager om = sdp.getOperationsManager();
        // Decommission the slaves and set their commission state to 'DECOMMISSIONED'
        for (DbRole r : slaves) {
          // Each role is started and then finished in decommissioning before the next one, and
          // only after both calls does the loop below expect DECOMMISSIONED.
          om.startDecommissioning(cmfEM, r);
          om.finishDecommissioning(cmfEM, r);
        }

        for (DbRole r : slaves) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
        }

        // rs1 was never touched, so asserting COMMISSIONED here shows the argument list really
        // mixes one role that needs no change with two that do.
        DbRole alreadyCommRole = cmfEM.findRoleByName("rs1");
        assertEquals(CommissionState.COMMISSIONED, alreadyCommRole.getCommissionState());
        List<DbRole> cmdArgRoles = Lists.newArrayList();
        cmdArgRoles.addAll(slaves);
        // Add a role that is already in commissioned state.
        cmdArgRoles.add(alreadyCommRole);

        // The command gets three roles: rs2, rs3 and rs1; rs4 is neither passed nor checked.
        DbCommand cmd = shr.executeCommand(hbase, "HbaseRecommission",
            SvcCmdArgs.of(cmdArgRoles));
        // Check that the command returns successfully and will clear the commission state for all the stopped slave.
        // Command must also work for a slave already in commissioned state.
        check(cmd, false, true);

        for (DbRole r : slaves) {
          assertEquals(CommissionState.COMMISSIONED, r.getCommissionState());
        }

        assertEquals(CommissionState.COMMISSIONED, alreadyCommRole.getCommissionState());
      }
    });
  }
}
