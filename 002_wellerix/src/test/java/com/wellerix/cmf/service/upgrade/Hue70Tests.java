/*
 * Runs the Hue70 upgrade handler through a two-phase Hue upgrade on mock clusters and uses Mockito
 * verification on operationsManager to check which config writes and deletions it requests. Each
 * test first builds a CDH 5.16 cluster and calls convertConfigs. It then builds a CDH 7.1 cluster,
 * which overwrites the cluster and hueService fields, and calls convertPostVersionChange on the
 * new Hue service. Calls from both phases reach the same mock, so checks made after the second
 * phase count calls from both phases. Boolean flags on the two setup helpers choose which optional
 * services exist, and each test pins how that mix changes the expected calls.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Inherits sdp, em, the operationsManager mock that every verification reads, and the createConfig
 * helper used to link Hue to other services.
 */
public class Hue70Tests extends MockBaseTest {

  private Hue70 upgradeHandler;
  /**
   * Holds whichever cluster was built last; the post-upgrade helper overwrites the pre-upgrade one
   * partway through each test.
   */
  private MockTestCluster cluster;
  /**
   * Reassigned by each setup helper, so identity matchers used after the second phase refer to the
   * 7.1 Hue service.
   */
  private DbService hueService;
  /**
   * hive_on_tez1 of the 7.1 cluster, read only after the second setup and matched with eq in the
   * HIVE checks.
   */
  private DbService hotService;
  private DbService hdfsService;

  @Before
  public void init() {
    // JUnit runs this before every test, so each test gets a new handler built on the base class's
    // sdp.
    upgradeHandler = new Hue70(sdp);
  }

  /**
   * Builds a single-host 5.16 cluster in which Hue is linked to Hive and Oozie and HiveServer2
   * sits in hive1. It can also add Sentry and a MGMT service with Navigator roles, and it sets
   * cluster and hueService.
   */
  private void setupPreUpgradeCluster(boolean addSentry, boolean addNavigator) {
    Release cdhVersion = CdhReleases.CDH5_16_0;

    cluster = MockTestCluster
        .builder(this)
        .cdhVersion(cdhVersion)
        .services("HDFS", "ZOOKEEPER", "YARN", "IMPALA", "HIVE", "HUE", "OOZIE")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("impala1", "host1",
            MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("yarn1", "host1",
            MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .roles("oozie1", "host1",
            MockTestCluster.OOZIESERVER_RT)
        .roles("hue1", "host1",
            MockTestCluster.HUESERVER_RT, MockTestCluster.HUELB_RT)
        .build();

    // Lookups use the service names given to roles(...) above.
    hueService = cluster.getService("hue1");
    DbService hiveService = cluster.getService("hive1");
    DbService oozieService = cluster.getService("oozie1");

    // These HIVE and OOZIE links are the 5.16-style wiring that convertConfigs starts from; no
    // DFS_CONNECTOR link exists yet.
    createConfig(hueService, HueParams.HIVE,  hiveService);
    createConfig(hueService, HueParams.OOZIE, oozieService);

    // Sentry gets only a server role. Across the tests here, its presence changes no expected
    // call.
    if (addSentry) {
      cluster.addService("SENTRY");
      cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    }

    // Navigator and Navigator Metadata Server roles go into MGMT. Across the tests, an ATLAS link
    // is expected only when this flag was set and the 7.1 cluster later gets Atlas.
    if (addNavigator) {
      cluster.addService("MGMT");
      cluster.addRole("mgmt1", "host1", MockTestCluster.NAV_RT);
      cluster.addRole("mgmt1", "host1", MockTestCluster.NAV_MS_RT);
    }
  }

  /**
   * Builds a single-host 7.1 cluster in which the metastore stays in hive1 and HiveServer2 moves
   * to hive_on_tez1, with Hue linked to HDFS and the metastore. It can also add a Ranger admin
   * role and an Atlas service.
   */
  private void setupPostUpgradeCluster(boolean addRanger, boolean addAtlas) {
    Release cdhVersion = CdhReleases.CDH7_1_0;

    // Atlas, Ranger, Tez and Kafka bundle handlers are registered with sdp for 7.1 before the
    // build below creates TEZ, RANGER and KAFKA services and before ATLAS is added.
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getAtlasC71Bundle(), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getRangerC710Bundle(), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getTezBundle(), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getKafkaC710Bundle(), sdp, cdhVersion);

    // Oozie, Tez, Ranger and HBase services get no roles here; only the services listed in
    // roles(...) are placed on host1.
    cluster = MockTestCluster
        .builder(this)
        .cdhVersion(cdhVersion)
        .services("HDFS", "ZOOKEEPER", "YARN", "IMPALA", "HIVE", "HIVE_ON_TEZ",
            "HUE", "OOZIE", "TEZ", "RANGER", "SOLR", "KAFKA", "HBASE")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("impala1", "host1",
            MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("yarn1", "host1",
            MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1",
            MockTestCluster.HS2_RT)
        .roles("solr1", "host1",
            MockTestCluster.SOLRSERVER_RT)
        .roles("kafka1", "host1",
            "KAFKA_BROKER")
        .roles("hue1", "host1",
            MockTestCluster.HUESERVER_RT, MockTestCluster.HUELB_RT)
        .build();

    hueService = cluster.getService("hue1");
    DbService hiveService = cluster.getService("hive1");
    // A local variable, separate from the hdfsService field; it supplies the DFS_CONNECTOR target
    // below.
    DbService hdfsService = cluster.getService("hdfs1");

    // Hue gets DFS_CONNECTOR and HMS links but no HIVE link. The tests expect
    // convertPostVersionChange to add HIVE pointing at hive_on_tez1.
    createConfig(hueService, HueParams.DFS_CONNECTOR,  hdfsService);
    createConfig(hueService, HueParams.HMS,  hiveService);

    // The HIVE expectation is the same with or without this RANGER_ADMIN role.
    if (addRanger) {
      cluster.addService("RANGER");
      cluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    }

    // The Atlas server role lands in atlas1, the name the ATLAS checks look up.
    if (addAtlas) {
      cluster.addService("HBASE");
      cluster.addService("ATLAS");
      cluster.addRole("atlas1", "host1", "ATLAS_SERVER");
    }
  }

  /**
   * Expects each of sixteen Navigator, audit, metadata-server and Sentry params to be passed to
   * deleteConfigIfFound exactly once for the current hueService, with the four trailing arguments
   * null. Every test calls this, so the removals are required whatever services existed before or
   * after the upgrade.
   */
  private void verifyConfigRemovalAttempts() {
    // same() needs the exact em, param and service objects, not equal ones.
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.HUE_NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.HUE_NAVIGATOR_LINEAGE_COLLECTION_ENABLED),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVIGATOR_COLLECTION_ENABLED),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVIGATOR_EVENT_TRACKER),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    // Audit log directory and size are removed together with the Navigator settings.
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.AUDIT_LOG_DIR),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.MAX_AUDIT_LOG_SIZE),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    // The Navigator Metadata Server credentials, auth type and enable flag follow.
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVMETADATASERVER_LDAP_PASSWORD),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVMETADATASERVER_LDAP_USER),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVMETADATASERVER_SAML_USER),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVMETADATASERVER_SAML_PASSWORD),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVMETADATASERVER_AUTH_TYPE),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.NAVMETADATASERVER_CMDB_PASSWORD),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.ENABLE_NAVMETADATASERVER),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    // The Sentry safety valve and SENTRY link must be cleared even in tests whose 5.16 cluster had
    // no Sentry service.
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.HUE_SERVICE_SENTRY_SAFETY_VALVE),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
    Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(
        Matchers.same(em),
        Matchers.same(HueParams.SENTRY),
        Matchers.same(hueService),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null),
        Matchers.eq(null)
    );
  }

  /**
   * Tests service config upgrading from CDH5.16 to CDH7.1
   */
  @Test
  public void testUpgadeWithoutNavigatorAndSentry() {
    // No Sentry or Navigator before the upgrade; Ranger but no Atlas after it.
    setupPreUpgradeCluster(false, false);
    upgradeHandler.convertConfigs(em, hueService);
    // Checked before the second setup, so it counts only calls made by convertConfigs: exactly one
    // DFS_CONNECTOR write, with any arguments.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.any(),
            Matchers.same(HueParams.DFS_CONNECTOR),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any()
        );

    // Replaces cluster and hueService with the 7.1 versions, so the next step runs on the new Hue
    // service.
    setupPostUpgradeCluster(true, false);
    upgradeHandler.convertPostVersionChange(em, hueService);
    verifyConfigRemovalAttempts();
    // Looked up only now, because hive_on_tez1 exists only in the 7.1 cluster.
    hotService = cluster.getService("hive_on_tez1");
    // HIVE must be set exactly once on Hue, with hive_on_tez1 as its target.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(HueParams.HIVE),
            Matchers.eq(hotService),
            Matchers.same(hueService),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null)
        );
    // There is no Atlas service here, so no ATLAS write with any arguments may occur.
    Mockito.verify(operationsManager, Mockito.never()).setConfig(
        Matchers.any(),
        Matchers.same(HueParams.ATLAS),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any()
    );
  }

  /**
   * Tests service config upgrading from CDH5.16 to CDH7.1
   */
  @Test
  public void testUpgadeWithAllServices() {
    // The full mix: Sentry and Navigator before the upgrade, Ranger and Atlas after it.
    setupPreUpgradeCluster(true, true);
    upgradeHandler.convertConfigs(em, hueService);
    // Sentry and Navigator in the 5.16 cluster leave the DFS_CONNECTOR count at one.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.any(),
            Matchers.same(HueParams.DFS_CONNECTOR),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any()
        );

    setupPostUpgradeCluster(true, true);
    upgradeHandler.convertPostVersionChange(em, hueService);
    // Read from the 7.1 cluster after the step; atlas1 exists only because addAtlas was true.
    DbService atlasService = cluster.getService("atlas1");
    hotService = cluster.getService("hive_on_tez1");
    hdfsService = cluster.getService("hdfs1");

    verifyConfigRemovalAttempts();
    // With Navigator before and Atlas after, Hue gets exactly one ATLAS link to atlas1.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(HueParams.ATLAS),
            Matchers.eq(atlasService),
            Matchers.same(hueService),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null)
        );
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(HueParams.HIVE),
            Matchers.eq(hotService),
            Matchers.same(hueService),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null)
        );
  }

  /**
   * Tests service config upgrading from CDH5.16 to CDH7.1
   */
  @Test
  public void testUpgadeWithoutNavigator() {
    // Sentry but no Navigator before the upgrade; Ranger and Atlas after it.
    setupPreUpgradeCluster(true, false);
    upgradeHandler.convertConfigs(em, hueService);
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.any(),
            Matchers.same(HueParams.DFS_CONNECTOR),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any()
        );

    setupPostUpgradeCluster(true, true);
    upgradeHandler.convertPostVersionChange(em, hueService);
    hotService = cluster.getService("hive_on_tez1");
    verifyConfigRemovalAttempts();
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(HueParams.HIVE),
            Matchers.eq(hotService),
            Matchers.same(hueService),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null)
        );
    // atlas1 exists after the upgrade, yet no ATLAS write is allowed. The only setup difference
    // from testUpgadeWithAllServices is that the 5.16 cluster had no Navigator roles.
    Mockito.verify(operationsManager, Mockito.never()).setConfig(
        Matchers.any(),
        Matchers.same(HueParams.ATLAS),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any()
    );
  }

  /**
   * Tests service config upgrading from CDH5.16 to CDH7.1
   */
  @Test
  public void testUpgadeWithoutSentry() {
    // Navigator but no Sentry before the upgrade; Ranger and Atlas after it.
    setupPreUpgradeCluster(false, true);
    upgradeHandler.convertConfigs(em, hueService);
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.any(),
            Matchers.same(HueParams.DFS_CONNECTOR),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any()
        );

    setupPostUpgradeCluster(true, true);
    upgradeHandler.convertPostVersionChange(em, hueService);
    DbService atlasService = cluster.getService("atlas1");
    verifyConfigRemovalAttempts();
    // Here HIVE is matched by param alone, so any target or service satisfies the count.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.any(),
            Matchers.same(HueParams.HIVE),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any()
        );
    // Same ATLAS expectation as the full test, so a missing Sentry does not suppress the link.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(HueParams.ATLAS),
            Matchers.eq(atlasService),
            Matchers.same(hueService),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null)
        );
  }

  /**
   * Tests service config upgrading from CDH5.16 to CDH7.1
   */
  @Test
  public void testUpgadeWithoutAtlasAndRanger() {
    // Sentry and Navigator before the upgrade, but neither Ranger nor Atlas after it.
    setupPreUpgradeCluster(true, true);
    upgradeHandler.convertConfigs(em, hueService);
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.any(),
            Matchers.same(HueParams.DFS_CONNECTOR),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any()
        );

    setupPostUpgradeCluster(false, false);
    upgradeHandler.convertPostVersionChange(em, hueService);
    verifyConfigRemovalAttempts();
    // With no Ranger, Hue still gets one HIVE write.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.any(),
            Matchers.same(HueParams.HIVE),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any()
        );
    // Navigator was present, but with no Atlas service after the upgrade no ATLAS write is
    // expected.
    Mockito.verify(operationsManager, Mockito.never()).setConfig(
        Matchers.any(),
        Matchers.same(HueParams.ATLAS),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any(),
        Matchers.any()
    );
  }

}
