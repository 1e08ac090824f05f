/*
 * Checks both steps of Hdfs700 on an HDFS HA cluster that also has Sentry, Kerberos, Ranger and
 * Solr. convertConfigs is expected to delete three Sentry-related HDFS parameters at service
 * scope. convertPostVersionChange is expected to set Ranger authorization to true on the service.
 * Ranger bundles are registered once for the class before any per-test cluster is built.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class Hdfs700Test extends MockBaseTest {

  private MockTestCluster cluster;

  private Hdfs700 upgradeHandler;
  private DbService hdfsService;

  @BeforeClass
  public static void setup() throws Exception {
    // Static @BeforeClass, so the three Ranger bundles are loaded into the shared mock base once,
    // before any test's init runs.
    AbstractMockBaseTest.setup(ImmutableList.of(
        CsdTestUtils.getRangerC70Bundle(), CsdTestUtils.getRangerC710Bundle(),
        CsdTestUtils.getRangerC711Bundle()));
  }

  @Before
  public void init() {
    upgradeHandler = new Hdfs700(sdp);
    setupClusterWithRanger();
  }

  /**
   * Starts from createHdfsHaCluster at CDH 5.14.0, adds Sentry and enables Kerberos. It then adds
   * Ranger and Solr at CDH 7.1.1 with all auto dependencies. It carries no annotation itself and
   * runs only through init.
   */
  public void setupClusterWithRanger() {
    cluster = MockTestClusterUtil.createHdfsHaCluster(this, CdhReleases.CDH5_14_0, true);
    cluster.addService("SENTRY");
    cluster.enableKerberos();
    cluster.addService("RANGER", true, MockTestCluster.AutoDependencyLevel.ALL, false, CdhReleases.CDH7_1_1);
    cluster.addService("SOLR", true, MockTestCluster.AutoDependencyLevel.ALL, false, CdhReleases.CDH7_1_1);

    hdfsService = cluster.getService("hdfs1");
  }

  @Test
  public void testConvertConfigs() {
    // Each of the three deletions must happen exactly once at service scope, so all four trailing
    // scope arguments are checked as null.
    upgradeHandler.convertConfigs(em, hdfsService);

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em), same(HdfsParams.HDFS_SENTRY_SYNC_ENABLE), same(hdfsService),
        eq(null), eq(null), eq(null), eq(null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em), same(HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES), same(hdfsService),
        eq(null), eq(null), eq(null), eq(null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em), same(HdfsParams.SENTRY_AUTHORIZATION_PROVIDER_HDFS_GROUP), same(hdfsService),
        eq(null), eq(null), eq(null), eq(null));
  }

  @Test
  public void testConvertPostVersionChange() {
    upgradeHandler.convertPostVersionChange(em, hdfsService);

    // verify without a mode means exactly one call; the literal arguments are compared with
    // equals.
    verify(operationsManager).setConfig(em, HdfsParams.RANGER_AUTHORIZATION_ENABLE, true, hdfsService, null, null, null, null);
  }
}
