/*
 * Integration tests that run CdswNotSupported60 through the upgrade handler registry on a mock
 * cluster. The cluster runs CDSW and its dependent services at CDH5_14_0 and is being upgraded to
 * CDH6_0_0. Scenario A installs a Spark2 bundle and one CDSW test bundle and expects the CDSW
 * error. Scenario B installs CDH5 and CDH6 CDSW test bundles and expects no validations. Both
 * assert that exactly one handler applies to the CDSW service, and verifyPreUpgradeError checks
 * that it is CdswNotSupported60.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link CdswNotSupported60}.
 *
 */
public class CdswNotSupported60UpgradeTest extends MockBaseTest {

  @BeforeClass
  public static void setup() {
    AbstractMockBaseTest.setup(true);
  }

  /**
   * Places roles on host1 to host6 only; the CDSW roles sit on host5 and host6, with docker roles
   * on both.
   */
  private MockTestCluster createCdswCluster(Release version) {
    return MockTestCluster.builder(this)
        .hostCount(7)
        .cdhVersion(version)
        .services("HDFS", "ZOOKEEPER", "YARN", "SPARK2_ON_YARN", "CDSW")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("yarn1", "host3", MockTestCluster.NM_RT)
        .roles("yarn1", "host4", MockTestCluster.NM_RT)
        .roles("spark2_on_yarn1", "host1", "SPARK2_YARN_HISTORY_SERVER")
        .roles("spark2_on_yarn1", "host1", "GATEWAY")
        .roles("cdsw1", "host5", "CDSW_APPLICATION")
        .roles("cdsw1", "host5", "CDSW_MASTER")
        .roles("cdsw1", "host5", "CDSW_DOCKER")
        .roles("cdsw1", "host6", "CDSW_WORKER")
        .roles("cdsw1", "host6", "CDSW_DOCKER")
        .build();
  }

  @Test
  public void testScenarioA_BlockOlderCsd() throws Exception {
    // The installed bundle set is what differs between the two scenarios.
    installCsds(ImmutableList.of(CsdTestUtils.getSpark2Bundle(),
        CsdTestUtils.createBundle(CsdTestUtils.CDSW_UPGRADE_TEST_1_3_0)));

    MockTestCluster c = createCdswCluster(CdhReleases.CDH5_14_0);
    DbService cdswService = c.getService("cdsw1");
    // The context targets CDH6_0_0, and ofService narrows it to the CDSW service so the registry
    // returns only handlers for that service.
    UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp, c.getCluster(), CdhReleases.CDH6_0_0);

    List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(upgradeContext.ofService(cdswService));
    // Exactly one handler must apply, or the check below inspects the wrong one.
    Assert.assertEquals(1, handlers.size());
    CdswNotSupported60Test.verifyPreUpgradeError(
        handlers.get(0), cdswService, "message.upgrade.notSupported.cdsw");
  }

  @Test
  public void testScenarioB_UpgradeFromNewCdh5() throws Exception {
    installCsds(ImmutableList.of(CsdTestUtils.getSpark2Bundle(),
        CsdTestUtils.createBundle(CsdTestUtils.CDSW_UPGRADE_TEST_CDH5),
        CsdTestUtils.createBundle(CsdTestUtils.CDSW_UPGRADE_TEST_CDH6)));

    MockTestCluster c = createCdswCluster(CdhReleases.CDH5_14_0);
    DbService cdswService = c.getService("cdsw1");
    UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp, c.getCluster(), CdhReleases.CDH6_0_0);

    List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(upgradeContext.ofService(cdswService));
    Assert.assertEquals(1, handlers.size());
    // With both bundles installed, the same handler is found but reports no validations.
    CdswNotSupported60Test.verifyPreUpgradeError(handlers.get(0), cdswService, null);
  }
}
