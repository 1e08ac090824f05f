/*
 * Tests Hbase70.convertPostVersionChange on an HBase service. A CDH 5.16 cluster is built first,
 * optionally with a Navigator role in MGMT. A CDH 7.0.0 cluster then replaces it, optionally with
 * Atlas, Solr and Kafka. Every case expects eight navigator and audit-log configs to be deleted
 * from the HBase service. The Atlas hook is expected to be enabled only when Navigator existed
 * before and Atlas exists after. The em and operationsManager mocks are inherited from
 * MockBaseTest.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.components.OperationsManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class HBase70Test extends MockBaseTest {
  private Hbase70 hbase70UpgradeHandler;
  private MockTestCluster mockTestCluster;
  private DbService hbaseService;

  @Before
  public void init() {
    hbase70UpgradeHandler = new Hbase70(sdp);
  }

  /**
   * Builds the CDH 5.16 cluster, with HBase roles on host2, and records its HBase service. When
   * addNavigator is true it also adds an MGMT service with a Navigator role on host1.
   */
  private void setupPreUpgradeCluster(boolean addNavigator) {

    Release cdhVersion = CdhReleases.CDH5_16_0;

    mockTestCluster = MockTestCluster.builder(this)
        .cdhVersion(cdhVersion)
        .services("HDFS", "ZOOKEEPER", "YARN", "HBASE")
        .hostCount(2)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("hbase1", "host2", MockTestCluster.HBMASTER_RT, MockTestCluster.HBRS_RT)
        .build();
    hbaseService = mockTestCluster.getService("hbase1");
    if (addNavigator) {
      mockTestCluster.addService("MGMT");
      mockTestCluster.addRole("mgmt1", "host1", MockTestCluster.NAV_RT);
    }
  }

  /**
   * Replaces mockTestCluster and hbaseService with a CDH 7.0.0 cluster, so the handler runs on
   * this post-upgrade service. The Atlas and Kafka 7.0 CSDs are registered before the cluster is
   * built and before the ATLAS and KAFKA services are added.
   */
  private void setupPostUpgradeCluster(boolean addAtlas) {

    Release cdhVersion = CdhReleases.CDH7_0_0;

    // Register the Atlas and Kafka 7.0 CSDs
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getAtlasC70Bundle(), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getKafkaC70Bundle(), sdp, cdhVersion);

    mockTestCluster = MockTestCluster.builder(this)
        .cdhVersion(cdhVersion)
        .services("HDFS", "ZOOKEEPER", "YARN", "HBASE")
        .hostCount(2)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT, MockTestCluster.HBRS_RT)
        .build();
    hbaseService = mockTestCluster.getService("hbase1");

    // Atlas is added together with Solr and Kafka, with the Solr server and Kafka broker on host2.
    if (addAtlas) {
      mockTestCluster.addService("ATLAS");
      mockTestCluster.addService("SOLR");
      mockTestCluster.addService("KAFKA");
      mockTestCluster.addRole("atlas1", "host1", "ATLAS_SERVER");
      mockTestCluster.addRole("solr1", "host2", MockTestCluster.SOLRSERVER_RT);
      mockTestCluster.addRole("kafka1", "host2", "KAFKA_BROKER");
    }
  }

  /**
   * Checks each of the eight HBase params is deleted exactly once at service scope: em, param and
   * service are matched by identity, and role, group, config container and host must all be null.
   */
  private void verifyRemovalOfNavigatorConfigs() {
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.NAVIGATOR_COLLECTION_ENABLED),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.NAVIGATOR_EVENT_FILTER),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.NAVIGATOR_EVENT_TRACKER),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.NAVIGATOR_QUEUE_POLICY),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.HBASE_AUDIT_LOG_DIR),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1))
        .deleteConfigIfFound(Matchers.same(em), Matchers.same(HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_SIZE),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
  }

  @Test
  public void testUpgadeWithNavigatorService() {
    setupPreUpgradeCluster(true);
    setupPostUpgradeCluster(true);
    hbase70UpgradeHandler.convertPostVersionChange(em, hbaseService);
    verifyRemovalOfNavigatorConfigs();
    // The hook must be set to Boolean.TRUE once, at service scope only.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(Matchers.same(em), Matchers.same(HbaseParams.HBASE_ATLAS_HOOK_ENABLE), Matchers.eq(Boolean.TRUE),
            Matchers.same(hbaseService), (DbRole) Matchers.eq(null), (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
  }

  /**
   * Navigator exists before the upgrade but Atlas is missing after it: the configs are still
   * deleted and the hook is never set, whatever the other arguments are.
   */
  @Test
  public void testUpgradeWithNavigatorServiceWithoutHBaseDependency() {
    setupPreUpgradeCluster(true);
    setupPostUpgradeCluster(false);
    hbase70UpgradeHandler.convertPostVersionChange(em, hbaseService);
    verifyRemovalOfNavigatorConfigs();
    Mockito.verify(operationsManager, Mockito.never())
        .setConfig((CmfEntityManager) Matchers.any(), (ParamSpec) Matchers.same(HbaseParams.HBASE_ATLAS_HOOK_ENABLE),
            Matchers.any(), (DbService) Matchers.any(), (DbRole) Matchers.any(),
            (DbRoleConfigGroup) Matchers.any(), (DbConfigContainer) Matchers.any(), (DbHost) Matchers.any());
  }

  /**
   * With neither Navigator nor Atlas, the eight deletions are still required and the hook is never
   * set.
   */
  @Test
  public void testUpgradeWithoutNavigatorService() {
    setupPreUpgradeCluster(false);
    setupPostUpgradeCluster(false);
    hbase70UpgradeHandler.convertPostVersionChange(em, hbaseService);
    verifyRemovalOfNavigatorConfigs();
    Mockito.verify(operationsManager, Mockito.never())
        .setConfig((CmfEntityManager) Matchers.any(), (ParamSpec) Matchers.same(HbaseParams.HBASE_ATLAS_HOOK_ENABLE),
            Matchers.any(), (DbService) Matchers.any(), (DbRole) Matchers.any(),
            (DbRoleConfigGroup) Matchers.any(), (DbConfigContainer) Matchers.any(), (DbHost) Matchers.any());
  }
}
