/*
 * Exercises the Impala upgrade handler across a move from a 5.16 cluster to a 7.0 cluster, using
 * mocked clusters and Mockito checks on the shared operationsManager mock. Each upgrade test may
 * set the SENTRY_PRESENT session flag, then builds a pre-upgrade cluster and calls convertConfigs,
 * then rebuilds the cluster at 7.0 and calls convertPostVersionChange on the new Impala service.
 * It then checks that each listed Navigator, audit, lineage and Sentry key was deleted exactly
 * once, and that Ranger and Atlas links were set only in the combinations the test names. A last
 * test checks the post-start command names.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class Impala70Test extends MockBaseTest {

  /**
   * Created fresh in init before each test, so no handler state carries over between tests.
   */
  private Impala70 upgradeHandler;
  private MockTestCluster cluster;
  /**
   * Reassigned by both setup helpers; after a test runs both, it holds the 7.0 cluster's Impala
   * service, which is the instance convertPostVersionChange receives and the verifications match
   * with same().
   */
  private DbService impalaService;

  @Before
  public void init() {
    UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
    // Opens an upgrade session before the handler is built, so the getSession() calls in the tests
    // have a session to write to.
    uhr.getUpgradeStateFactory().createSession(0L);
    upgradeHandler = new Impala70(sdp);
  }

  /**
   * Builds a one-host 7.0 cluster with HDFS, ZooKeeper, YARN, Impala and Hive, replacing the
   * cluster and impalaService fields, then optionally adds a Ranger admin and an Atlas server on
   * that host.
   */
  private void setupPostUpgradeCluster(boolean addRanger, boolean addAtlas) {
    Release cdhVersion = CdhReleases.CDH7_0_0;
    // The Atlas and Ranger handlers from their 7.0 bundles are registered before the build,
    // whether or not the flags later add those services.
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getAtlasC70Bundle(), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getRangerC70Bundle(), sdp, cdhVersion);

    cluster = MockTestCluster.builder(this)
        .cdhVersion(cdhVersion)
        .services("HDFS", "ZOOKEEPER", "YARN", "IMPALA", "HIVE")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();

    impalaService = cluster.getService("impala1");

    if (addRanger) {
      cluster.addService("RANGER");
      cluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    }

    if (addAtlas) {
      cluster.addService("ATLAS");
      cluster.addRole("atlas1", "host1", "ATLAS_SERVER");
    }
  }

  /**
   * Builds the same one-host layout at 5.16 and optionally adds a Sentry server and, under a MGMT
   * service, a Navigator role; this is the state convertConfigs sees.
   */
  private void setupPreUpgradeCluster(boolean addSentry, boolean addNavigator) {

    Release cdhVersion = CdhReleases.CDH5_16_0;

    cluster = MockTestCluster.builder(this)
        .cdhVersion(cdhVersion)
        .services("HDFS", "ZOOKEEPER", "YARN", "IMPALA", "HIVE")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();

    impalaService = cluster.getService("impala1");

    if (addSentry) {
      cluster.addService("SENTRY");
      cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    }

    if (addNavigator) {
      cluster.addService("MGMT");
      cluster.addRole("mgmt1", "host1", MockTestCluster.NAV_RT);
    }
  }

  /**
   * Each check matches only a deleteConfigIfFound call with this exact em and key, the current
   * impalaService, and null role, role config group, config container and host; times(1) counts
   * calls from both conversion phases together, so a key deleted twice or not at all fails the
   * test.
   */
  private void verifyConfigRemovalAttempts() {

    // Everything is attempted regardless of service presence
    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.NAVIGATOR_EVENT_FILTER),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.NAVIGATOR_EVENT_TRACKER),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.NAVIGATOR_QUEUE_POLICY),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.IMPALAD_ENABLE_IMPALA_AUDITING),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.IMPALAD_AUDIT_LOG_DIR),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.IMPALAD_MAX_AUDIT_LOG_SIZE),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.IMPALAD_ENABLE_IMPALA_LINEAGE),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.IMPALAD_LINEAGE_LOG_DIR),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.IMPALAD_MAX_LINEAGE_LOG_SIZE),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    // The last three keys are the Sentry ones, and they are expected even in tests that never add
    // a Sentry service.
    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.SENTRY_SAFETY_VALVE),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.SENTRY_ENABLED),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).deleteConfigIfFound(
        same(em),
        same(ImpalaParams.SENTRY),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));
  }

  /**
   * Sentry and Navigator before, Ranger and Atlas after: both links are expected, each pointing at
   * the newly added service.
   */
  @Test
  public void testUpgadeWithAllServices() {
    // Across these tests this flag goes together with Ranger being linked; tests without it expect
    // no Ranger link even when Ranger exists after the upgrade.
    uhr.getUpgradeStateFactory().getSession().putValue("SENTRY_PRESENT", "true");

    setupPreUpgradeCluster(true, true);
    // Runs against the 5.16 cluster, where the Sentry and Navigator roles exist only if the setup
    // flags asked for them.
    upgradeHandler.convertConfigs(em, impalaService);

    // Rebuilding replaces impalaService, so the post-version step runs on a different DbService
    // object than convertConfigs did.
    setupPostUpgradeCluster(true, true);
    upgradeHandler.convertPostVersionChange(em, impalaService);

    DbService atlasService = cluster.getService("atlas1");
    DbService rangerService = cluster.getService("ranger1");

    verifyConfigRemovalAttempts();

    // The config value is the Ranger DbService itself, compared with equals, while em and
    // impalaService must be the same instances.
    verify(operationsManager, times(1)).setConfig(
        same(em),
        same(ImpalaParams.RANGER),
        eq(rangerService),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, times(1)).setConfig(
        same(em),
        same(ImpalaParams.ATLAS),
        eq(atlasService),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));
  }

  /**
   * Neither Sentry, Navigator nor the session flag is present before, so even with Ranger and
   * Atlas present afterwards no setConfig call of any kind may happen.
   */
  @Test
  public void testUpgadeWithoutNavigatorAndSentry() {

    setupPreUpgradeCluster(false, false);
    upgradeHandler.convertConfigs(em, impalaService);

    setupPostUpgradeCluster(true, true);
    upgradeHandler.convertPostVersionChange(em, impalaService);

    verifyConfigRemovalAttempts();

    verify(operationsManager, never()).setConfig(
        any(),
        any(),
        any(),
        any(),
        any(),
        any(),
        any(),
        any());
  }

  /**
   * Sentry and the flag without Navigator: Ranger is linked but Atlas is not, although the
   * post-upgrade cluster has an Atlas server.
   */
  @Test
  public void testUpgadeWithoutNavigator() {
    uhr.getUpgradeStateFactory().getSession().putValue("SENTRY_PRESENT", "true");

    setupPreUpgradeCluster(true, false);
    upgradeHandler.convertConfigs(em, impalaService);

    setupPostUpgradeCluster(true, true);
    upgradeHandler.convertPostVersionChange(em, impalaService);

    DbService rangerService = cluster.getService("ranger1");

    verifyConfigRemovalAttempts();

    verify(operationsManager, times(1)).setConfig(
        same(em),
        same(ImpalaParams.RANGER),
        eq(rangerService),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    // Only the ATLAS key is excluded here, so the Ranger call checked above still passes.
    verify(operationsManager, never()).setConfig(
        any(),
        same(ImpalaParams.ATLAS),
        any(),
        any(),
        any(),
        any(),
        any(),
        any());
  }

  /**
   * Navigator without Sentry or the flag: Atlas is linked but Ranger is not, even though Ranger is
   * present afterwards.
   */
  @Test
  public void testUpgadeWithoutSentry() {

    setupPreUpgradeCluster(false, true);
    upgradeHandler.convertConfigs(em, impalaService);

    setupPostUpgradeCluster(true, true);
    upgradeHandler.convertPostVersionChange(em, impalaService);

    DbService atlasService = cluster.getService("atlas1");

    verifyConfigRemovalAttempts();

    verify(operationsManager, times(1)).setConfig(
        same(em),
        same(ImpalaParams.ATLAS),
        eq(atlasService),
        same(impalaService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    verify(operationsManager, never()).setConfig(
        any(),
        same(ImpalaParams.RANGER),
        any(),
        any(),
        any(),
        any(),
        any(),
        any());
  }

  /**
   * Everything is present before but neither Ranger nor Atlas after, so nothing can be linked and
   * no setConfig call is expected, while the removals are still checked.
   */
  @Test
  public void testUpgadeWithoutAtlasAndRanger() {
    uhr.getUpgradeStateFactory().getSession().putValue("SENTRY_PRESENT", "true");

    setupPreUpgradeCluster(true, true);
    upgradeHandler.convertConfigs(em, impalaService);

    setupPostUpgradeCluster(false, false);
    upgradeHandler.convertPostVersionChange(em, impalaService);

    verifyConfigRemovalAttempts();

    verify(operationsManager, never()).setConfig(
        any(),
        any(),
        any(),
        any(),
        any(),
        any(),
        any(),
        any());
  }

  /**
   * Only the post-upgrade cluster is built here; neither conversion step is called first.
   */
  @Test
  public void testPostUpgradePostStartCommandNames() {
    setupPostUpgradeCluster(true, true);
    List<String> commands = upgradeHandler.getPostUpgradePostStartCommandNames(em, impalaService);

    // The contains checks let the list hold other commands in any order; only these three names
    // are required.
    assertTrue("PostUpgradePostStart command should include SetImpalaUserAclsOnWarehouse",
        commands.contains("SetImpalaUserAclsOnWarehouse"));
    assertTrue("PostUpgradePostStart command should include SetImpalaUserAclsOnExternalWarehouse",
        commands.contains("SetImpalaUserAclsOnExternalWarehouse"));
    assertTrue("PostUpgradePostStart command should include RangerPluginCreateAuditDir",
        commands.contains("RangerPluginCreateAuditDir"));
  }
}
