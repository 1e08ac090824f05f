package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Tests the heap size change needed during Atlas upgrade from CDH 7.2.2.
 */
public class AtlasHeapSizeUpgradeTest extends MockBaseTest {

  private AtlasHeapSizeUpgrade atlasHeapSizeUpgradeHandler;
  private MockTestCluster mockTestCluster;
  private DbService atlasService;

  @BeforeClass
  public static void setup() throws Exception {
    // The Atlas bundle includes the CDH 7.2.2 release used by setupPreUpgradeCluster; Ranger comes
    // from the 7.2.1 bundle.
    AbstractMockBaseTest.setup(
        ImmutableList.of(CsdTestUtils.getAtlasC722Bundle(),  // include CDH 7.2.2 release
            CsdTestUtils.getKafkaBundle(),
            // Ranger CSD corresponding to CDH 7.2.1
            CsdTestUtils.getRangerC721Bundle()
        ));
    setMinimizeMockInvocationTracking(true);
  }

  /**
   * Sets up a cluster with old Atlas config corresponding to a pre-upgrade version.
   * It creates a service Atlas, a Ranger service and some core services such as HDFS.
   *
   * @param atlasHeapSize the pre-upgrade value of atlas_max_heap_size
   */
  private void setupPreUpgradeCluster(String atlasHeapSize) {
    // The handler below is built with this same release, so it treats the cluster as one still on
    // 7.2.2.
    Release cdhVersion = CdhReleases.CDH7_2_2;
    mockTestCluster = MockTestCluster.builder(this)
        .cdhVersion(cdhVersion)
        .services("HDFS", "HBASE", "SOLR", "ZOOKEEPER", "ATLAS", "KAFKA",
            "RANGER")
        .avoidAutoDependency("hbase1", "ATLAS")
        .hostCount(3)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT, MockTestCluster.RS_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .roles("ranger1", "host1", "RANGER_ADMIN")
        .enableKerberos(true)
        .build();

    // Atlas Service
    atlasService = mockTestCluster.getService("atlas1");

    // Atlas Server Role
    DbRole atlasServer = mockTestCluster.getRole("atlas1", "host2", "ATLAS_SERVER");

    // set old atlas_max_heap_size
    createConfigUnsafe(atlasServer,
        "atlas_max_heap_size", atlasHeapSize);

    // The handler is created after the old heap value is stored, so convertConfigs reads the
    // pre-upgrade setting.
    atlasHeapSizeUpgradeHandler = new AtlasHeapSizeUpgrade(cdhVersion, sdp);
  }

  /**
   * Tests the change of Atlas heap size required and the invocation of setConfig which
   * should set the new value.
   */
  @Test
  public void testAtlasHeapSizeUpgrade() throws Exception {

    // mimic the pre-upgrade cluster with Atlas Heap size set to 1024 MB
    setupPreUpgradeCluster("1024");

    // convert configs
    atlasHeapSizeUpgradeHandler.convertConfigs(em, atlasService);

    // This local shadows the field; it is the same atlas1 service, looked up again from the
    // cluster.
    DbService atlasService = mockTestCluster.getService("atlas1");
    ServiceHandler shAtlas = shr.get(atlasService);

    DbRole roleAtlasServer = Iterables.getFirst(
        atlasService.getRolesWithType("ATLAS_SERVER"),
        null);

    // look up the param spec and verify the setConfig
    MemoryParamSpec atlasServerHeapSizePS = (MemoryParamSpec)
        shAtlas
            .getRoleHandler("ATLAS_SERVER")
            .getConfigSpec()
            .getParam("atlas_max_heap_size");

    // A heap of 1024 must be raised to 2048, written once to the ATLAS_SERVER role of atlas1 with
    // no further scope.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(Matchers.same(em),
            Matchers.same(atlasServerHeapSizePS),
            Matchers.eq(2_048L),
            Matchers.same(atlasService),
            Matchers.same(roleAtlasServer),
            Matchers.eq(null),
            Matchers.eq(null),
            Matchers.eq(null));
  }

  /**
   * Tests the case when heap size needs no change and the invocation of setConfig does not happen.
   */
  @Test
  public void testAtlasHeapSizeNoUpgrade() throws Exception {

    // mimic the pre-upgrade cluster with Atlas Heap size set to 2048 MB
    setupPreUpgradeCluster("2048");

    // convert configs
    atlasHeapSizeUpgradeHandler.convertConfigs(em, atlasService);

    DbService atlasService = mockTestCluster.getService("atlas1");
    ServiceHandler shAtlas = shr.get(atlasService);

    DbRole roleAtlasServer = Iterables.getFirst(
        atlasService.getRolesWithType("ATLAS_SERVER"),
        null);

    // look up the param spec and verify the setConfig
    MemoryParamSpec atlasServerHeapSizePS = (MemoryParamSpec)
        shAtlas
            .getRoleHandler("ATLAS_SERVER")
            .getConfigSpec()
            .getParam("atlas_max_heap_size");

    // At 2048 the handler must make no setConfig call at all, for any parameter; the looked-up
    // spec and role are not used in this check.
    Mockito.verify(operationsManager, Mockito.times(0))
        .setConfig(Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any(),
            Matchers.any());
  }
}
