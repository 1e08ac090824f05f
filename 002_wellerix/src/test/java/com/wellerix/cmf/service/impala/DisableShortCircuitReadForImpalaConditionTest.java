/*
 * Tests the condition that decides whether short-circuit reads are disabled in an impalad's
 * config, across several CDH releases. helper builds a two-host cluster where only HOST1 also has
 * an HDFS DataNode, then evaluates the condition for the impalad on each host. The colocated
 * impalad must give false for every release, and the other must give the per-release expected
 * value.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;

public class DisableShortCircuitReadForImpalaConditionTest extends MockBaseTest {

  /**
   * helper builds a new cluster on each call, so testColocation can run it once per release.
   */
  public void helper(Release version, boolean expectedWhenNotColocated)
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(version).hostCount(2).services("HDFS", "IMPALA")
        .roles("impala1", "HOST1", ImpalaServiceHandler.RoleNames.IMPALAD.name())
        .roles("impala1", "HOST2", ImpalaServiceHandler.RoleNames.IMPALAD.name())
        .roles("hdfs1", "HOST1", HdfsServiceHandler.RoleNames.DATANODE.name())
        .createRolesInDefaultRcgs(true).build();

    DbService impala = cluster.getService("impala1");
    DbRole impalad1 = cluster.getRole("impala1", "HOST1", "IMPALAD");
    DbRole impalad2 = cluster.getRole("impala1", "HOST2", "IMPALAD");

    // The real handler from the registry shr is used here, not a spy.
    ServiceHandler serviceHandler = shr.get(impala);
    RoleHandler roleHandler = serviceHandler.getRoleHandler("IMPALAD");

    ImpalaConfigFileDefinitions.DisableShortCircuitReadForImpalaCondition cond =
        new ImpalaConfigFileDefinitions.DisableShortCircuitReadForImpalaCondition();

    // impalad1 shares HOST1 with the DataNode, so the condition must be false for every release
    // tried.
    Assert.assertFalse(cond.checkCondition(sdp, impala, impalad1, roleHandler, null));
    // impalad2 on HOST2 has no DataNode beside it, so its result depends on the release.
    Assert.assertEquals(expectedWhenNotColocated, cond.checkCondition(sdp, impala, impalad2, roleHandler, null));
  }


  @Test
  public void testColocation() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // Only CDH 6.2 expects the condition to hold for an impalad without a colocated datanode
    helper(CdhReleases.CDH6_2_0, true);
    // These four releases expect false even for the impalad without a colocated DataNode.
    helper(CdhReleases.CDH5_4_0, false);
    helper(CdhReleases.CDH5_16_0, false);
    helper(CdhReleases.CDH6_0_0, false);
    helper(CdhReleases.CDH6_1_0, false);
  }

}
