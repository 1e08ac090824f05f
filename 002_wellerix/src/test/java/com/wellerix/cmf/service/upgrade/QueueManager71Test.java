/*
 * Tests the QueueManager71 upgrade handler in two ways. First, that convertConfigs deletes the CM
 * API client login name and password from the QUEUEMANAGER_WEBAPP role configuration. Second, that
 * the upgrade-handler registry offers the handler only for the right source and target releases.
 * Both tests build single-host mock clusters after setup has loaded the QueueManager CSD bundles
 * once for the whole class.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the QueueManager71 upgrade handler.
 */
public class QueueManager71Test extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // This runs once for the class, before any test builds a cluster, so both bundles are
    // available to every test.
    AbstractMockBaseTest.setup(ImmutableList.of(
        CsdTestUtils.getQueueManagerBundle(),
        CsdTestUtils.getQueueManagerC70Bundle()));
  }

  @Test
  public void testCMCredentialsDeleted() {
    MockTestCluster cluster = createCluster(CdhReleases.CDH7_0_3);

    QueueManager71 upgradeHandler = new QueueManager71(sdp);
    DbService service = cluster.getService("queuemanager1");
    upgradeHandler.convertConfigs(em, service);

    // The params are fetched from the webapp role's spec so the verifications below can match them
    // by identity.
    RoleHandler rh = shr.getRoleHandler(
        service, "QUEUEMANAGER_WEBAPP");
    ConfigSpec configSpec = rh.getConfigSpec();
    StringParamSpec login =
        configSpec.getParam(QueueManager71.QUEUEMANAGER_CM_API_CLIENT_LOGIN_NAME);
    StringParamSpec pwd =
        configSpec.getParam(QueueManager71.QUEUEMANAGER_CM_API_CLIENT_LOGIN_PASSWORD);

    // same() matches the exact objects, and the four trailing arguments must all be null. Each
    // param must be deleted exactly once.
    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em), same(login), same(service), eq(null), eq(null), eq(null), eq(null));
    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em), same(pwd), same(service), eq(null), eq(null), eq(null), eq(null));

  }

  /**
   * Builds YARN, QUEUEMANAGER and ZOOKEEPER on host1, with the three YARN roles and one
   * QUEUEMANAGER_WEBAPP role. The service name "queuemanager1" is the one the tests look up.
   */
  private MockTestCluster createCluster(Release release) {
    return MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services(
            "YARN",
            "QUEUEMANAGER",
            "ZOOKEEPER")
        .roles("yarn1", "host1",
            MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("queuemanager1", "host1",
            "QUEUEMANAGER_WEBAPP")
        .build();
  }

  @Test
  public void testRegistration() {
    MockTestCluster cluster = createCluster(CdhReleases.CDH7_0_3);
    // A full parcel release string, checked against the same cluster as the 7.1.1 constant at the
    // end.
    Release parcelVersion = Release.parse("CDH 7.1.1-1.cdh7.1.1.p0.2602764");

    // does not trigger upgrade
    verifyUpgradeHandler(cluster, CdhReleases.CDH7_1_0, null);

    // does trigger upgrade
    verifyUpgradeHandler(cluster, CdhReleases.CDH7_1_1, QueueManager71.class);

    // Now try C5 -> C71 upgrade path including QM
    cluster = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(CdhReleases.CDH5_7_0)
        .services(
            "YARN",
            "ZOOKEEPER")
        .roles("yarn1", "host1",
            MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .build();
    // The service is added at 7.1.1 onto a 5.7.0 cluster, so it already sits at the target
    // release.
    cluster.addService(
        "QUEUEMANAGER", true,
        MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY,
        false /*stage*/,
        CdhReleases.CDH7_1_1);
    cluster.addRole(
        "queuemanager1", "host1", "QUEUEMANAGER_WEBAPP");
    // No 2nd upgrade from this point
    verifyUpgradeHandler(cluster, CdhReleases.CDH7_1_1, null);
    verifyUpgradeHandler(cluster, parcelVersion, null);
  }

  /**
   * Asks the registry which handlers apply to the queuemanager1 service when the cluster moves to
   * the target release. A null expected class means none are expected; otherwise exactly one of
   * that class must be returned.
   */
  private void verifyUpgradeHandler(MockTestCluster cluster, Release target, Class<?> expected) {
    UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster.getCluster(), target)
        .ofService(cluster.getService("queuemanager1"));

    List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(uc);
    if (expected == null) {
      assertEquals(0, handlers.size());
    } else {
      assertEquals(1, handlers.size());
      assertTrue(expected.isInstance(handlers.get(0)));
    }
  }
}
