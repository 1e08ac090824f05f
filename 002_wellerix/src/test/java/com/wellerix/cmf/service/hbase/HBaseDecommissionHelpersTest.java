/*
 * Checks two HBase decommission helpers against a small setup built through CLI commands: one
 * host, one cluster, one HBASE service, a master and two region servers. One test asserts that
 * decommission is reported available for several mixes of master and region-server states. The
 * other shows that pre-processing a decommission drops stopped region servers from the set and
 * marks them decommissioned, while running ones stay commissioned and in the set.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests {@link HBaseDecommissionHelpers}
 */
public class HBaseDecommissionHelpersTest extends BaseTest {

  @BeforeClass
  public static void createService() {
    // Static and run once for the class, so both tests look up the same m1, rs1, rs2 and hbase1 by
    // name.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createcluster cdh4 5",
      "createservice hbase1 HBASE cdh4",
      "createrole m1 hbase1 foo MASTER",
      "createrole rs1 hbase1 foo REGIONSERVER",
      "createrole rs2 hbase1 foo REGIONSERVER"
    ));
  }

  @Test
  public void testHBaseDecommissionAvailable() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole master = cmfEM.findRoleByName("m1");
        DbRole rs = cmfEM.findRoleByName("rs1");
        DbService hbase = cmfEM.findServiceByName("hbase1");
        Set<DbRole> rsSet = ImmutableSet.of(rs);

        // Every call in this test passes only rs1 and expects true: with the starting states, with
        // the master running, with the master stopped while rs1 runs, and with both running.
        Assert.assertTrue(HBaseDecommissionHelpers.hbaseDecommissionAvailable(sdp, hbase, rsSet));

        master.setConfiguredStatusEnum(RoleState.RUNNING);
        Assert.assertTrue(HBaseDecommissionHelpers.hbaseDecommissionAvailable(sdp, hbase, rsSet));

        rs.setConfiguredStatusEnum(RoleState.RUNNING);
        master.setConfiguredStatusEnum(RoleState.STOPPED);
        Assert.assertTrue(HBaseDecommissionHelpers.hbaseDecommissionAvailable(sdp, hbase, rsSet));

        master.setConfiguredStatusEnum(RoleState.RUNNING);
        Assert.assertTrue(HBaseDecommissionHelpers.hbaseDecommissionAvailable(sdp, hbase, rsSet));
      }
    });
  }

  @Test
  public void testDecommissionStoppedRegionServers() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole rs1 = cmfEM.findRoleByName("rs1");
        DbRole rs2 = cmfEM.findRoleByName("rs2");
        // An immutable set, so the helper cannot shrink it in place; its result is compared as a
        // separate set while rsSet still holds both servers.
        Set<DbRole> rsSet = ImmutableSet.of(rs1, rs2);
        rs1.setConfiguredStatusEnum(RoleState.RUNNING);
        rs2.setConfiguredStatusEnum(RoleState.RUNNING);
        Assert.assertEquals(CommissionState.COMMISSIONED, rs1.getCommissionState());
        Assert.assertEquals(CommissionState.COMMISSIONED, rs2.getCommissionState());

        // Running RS's are not decommissioned
        Assert.assertEquals(rsSet,
            HBaseDecommissionHelpers.preProcessRegionServersBeforeDecom(cmfEM, om, rsSet));
        Assert.assertEquals(CommissionState.COMMISSIONED, rs1.getCommissionState());
        Assert.assertEquals(CommissionState.COMMISSIONED, rs2.getCommissionState());

        // Stopped RS's are decommissioned and removed from the decom list.
        rs2.setConfiguredStatusEnum(RoleState.STOPPED);
        // With rs2 stopped the result is just rs1, and the helper has also set rs2's commission
        // state to DECOMMISSIONED as a side effect.
        Assert.assertEquals(ImmutableSet.of(rs1),
            HBaseDecommissionHelpers.preProcessRegionServersBeforeDecom(cmfEM, om, rsSet));
        Assert.assertEquals(CommissionState.COMMISSIONED, rs1.getCommissionState());
        Assert.assertEquals(CommissionState.DECOMMISSIONED, rs2.getCommissionState());
      }
    });
  }
}
