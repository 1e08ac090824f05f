/*
 * Builds a mock CDH7_2_2 cluster whose Ranger service has admin, usersync and tagsync roles on
 * host1, and gives all three roles the same max heap size. It then runs
 * RangerHeapSizeUpgrade.convertConfigs. Outcomes are checked only through calls recorded on the
 * mocked operationsManager. From 768 each role must be set to 1024 exactly once. From 1024 no
 * setConfig call may happen at all.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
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

public class RangerHeapSizeUpgradeTest extends MockBaseTest {

  /**
   * These fields are filled by setupPreUpgradeCluster, so each test must call it before using
   * them.
   */
  private RangerHeapSizeUpgrade rangerHeapSizeUpgradeHandler;
  private MockTestCluster mockTestCluster;
  private DbService rangerService;

  @BeforeClass
  public static void setup() throws Exception {
    // The Atlas, Kafka and Ranger bundles are loaded because the mock cluster below includes those
    // services.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getAtlasC722Bundle(),
        CsdTestUtils.getKafkaBundle(), CsdTestUtils.getRangerC721Bundle()));
    setMinimizeMockInvocationTracking(true);
  }

  /**
   * The heap size is passed as a string, as it is stored unparsed in role config.
   */
  private void setupPreUpgradeCluster(String rangerHeapSize) {
    Release cdhVersion = CdhReleases.CDH7_2_2;

    // Kerberos is on, and all three Ranger role types share host1 under one service named ranger1.
    mockTestCluster =
        MockTestCluster.builder(this)
            .cdhVersion(cdhVersion)
            .services("HDFS", "HBASE", "SOLR", "ZOOKEEPER", "ATLAS", "KAFKA", "RANGER")
            .avoidAutoDependency("hbase1", "ATLAS")
            .hostCount(3)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT, MockTestCluster.RS_RT)
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
            .roles("kafka1", "host1", "KAFKA_BROKER")
            .roles("atlas1", "host2", "ATLAS_SERVER")
            .roles("ranger1", "host1", "RANGER_ADMIN")
            .roles("ranger1", "host1", "RANGER_USERSYNC")
            .roles("ranger1", "host1", "RANGER_TAGSYNC")
            .enableKerberos(true)
            .build();

    rangerService = mockTestCluster.getService("ranger1");
    DbRole rangerAdmin = mockTestCluster.getRole("ranger1", "host1", "RANGER_ADMIN");
    DbRole rangerUsersync = mockTestCluster.getRole("ranger1", "host1", "RANGER_USERSYNC");
    DbRole rangerTagsync = mockTestCluster.getRole("ranger1", "host1", "RANGER_TAGSYNC");

    // Each role gets the value directly at role level, so the upgrade sees a role-level override
    // to convert.
    createConfigUnsafe(rangerAdmin, "ranger_admin_max_heap_size", rangerHeapSize);
    createConfigUnsafe(rangerUsersync, "ranger_usersync_max_heap_size", rangerHeapSize);
    createConfigUnsafe(rangerTagsync, "ranger_tagsync_max_heap_size", rangerHeapSize);

    // The handler is built with the cluster's own release so that it sees the Ranger parameters of
    // that release.
    rangerHeapSizeUpgradeHandler = new RangerHeapSizeUpgrade(cdhVersion, sdp);
  }

  @Test
  public void testRangerRolesHeapSizeUpgrade() throws Exception {
    setupPreUpgradeCluster("768");

    rangerHeapSizeUpgradeHandler.convertConfigs(em, rangerService);

    // This local shadows the field. The verifications use the field, through this., as the service
    // argument, and use the local to find the roles.
    DbService rangerService = this.mockTestCluster.getService("ranger1");

    // Matchers.same below needs these exact spec instances, so they are fetched from the same
    // service handler the upgrade uses.
    ServiceHandler shRanger = shr.get(this.rangerService);
    // Each role type has one role here, so getFirst returns it; the null default only applies if a
    // type were missing.
    DbRole roleRangerAdmin =
        Iterables.getFirst(rangerService.getRolesWithType("RANGER_ADMIN"), null);
    DbRole roleRangerUsersync =
        Iterables.getFirst(rangerService.getRolesWithType("RANGER_USERSYNC"), null);
    DbRole roleRangerTagsync =
        Iterables.getFirst(rangerService.getRolesWithType("RANGER_TAGSYNC"), null);

    MemoryParamSpec rangerAdminHeapSizePS =
        (MemoryParamSpec)
            shRanger.getRoleHandler("RANGER_ADMIN").getConfigSpec().getParam("ranger_admin_max_heap_size");
    MemoryParamSpec rangerTagsyncHeapSizePS =
        (MemoryParamSpec)
            shRanger
                .getRoleHandler("RANGER_TAGSYNC")
                .getConfigSpec()
                .getParam("ranger_tagsync_max_heap_size");
    MemoryParamSpec rangerUsersyncHeapSizePS =
        (MemoryParamSpec)
            shRanger
                .getRoleHandler("RANGER_USERSYNC")
                .getConfigSpec()
                .getParam("ranger_usersync_max_heap_size");

    // From 768 the admin role must be set once to 1024L as a Long. The write is role-level, so the
    // group, container and host arguments are null.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(rangerAdminHeapSizePS),
            Matchers.eq(1024L),
            Matchers.same(this.rangerService),
            Matchers.same(roleRangerAdmin),
            (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null),
            (DbHost) Matchers.eq(null));
    // Same check for the usersync role.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(rangerUsersyncHeapSizePS),
            Matchers.eq(1024L),
            Matchers.same(this.rangerService),
            Matchers.same(roleRangerUsersync),
            (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null),
            (DbHost) Matchers.eq(null));
    // Same check for the tagsync role.
    Mockito.verify(operationsManager, Mockito.times(1))
        .setConfig(
            Matchers.same(em),
            Matchers.same(rangerTagsyncHeapSizePS),
            Matchers.eq(1024L),
            Matchers.same(this.rangerService),
            Matchers.same(roleRangerTagsync),
            (DbRoleConfigGroup) Matchers.eq(null),
            (DbConfigContainer) Matchers.eq(null),
            (DbHost) Matchers.eq(null));
  }

  /** Test to make sure that no upgrade happens if heap size is already 1024. */
  @Test
  public void testRangerRolesHeapSizeNoUpgrade() throws Exception {
    // The heap size already equals the target, so nothing should be written.
    setupPreUpgradeCluster("1024");

    rangerHeapSizeUpgradeHandler.convertConfigs(em, rangerService);

    DbService rangerService = this.mockTestCluster.getService("ranger1");

    ServiceHandler shRanger = shr.get(this.rangerService);
    DbRole roleRangerAdmin =
        Iterables.getFirst(rangerService.getRolesWithType("RANGER_ADMIN"), null);
    DbRole roleRangerUsersync =
        Iterables.getFirst(rangerService.getRolesWithType("RANGER_USERSYNC"), null);
    DbRole roleRangerTagsync =
        Iterables.getFirst(rangerService.getRolesWithType("RANGER_TAGSYNC"), null);

    MemoryParamSpec rangerAdminHeapSizePS =
        (MemoryParamSpec)
            shRanger.getRoleHandler("RANGER_ADMIN").getConfigSpec().getParam("ranger_admin_max_heap_size");
    MemoryParamSpec rangerTagsyncHeapSizePS =
        (MemoryParamSpec)
            shRanger
                .getRoleHandler("RANGER_TAGSYNC")
                .getConfigSpec()
                .getParam("ranger_tagsync_max_heap_size");
    MemoryParamSpec rangerUsersyncHeapSizePS =
        (MemoryParamSpec)
            shRanger
                .getRoleHandler("RANGER_USERSYNC")
                .getConfigSpec()
                .getParam("ranger_usersync_max_heap_size");

    // times(0) with any() for all eight arguments means no setConfig call of any kind. The casts
    // select the eight-argument overload.
    Mockito.verify(operationsManager, Mockito.times(0))
        .setConfig((CmfEntityManager) Matchers.any(), (ParamSpec) Matchers.any(), Matchers.any(),
            (DbService) Matchers.any(), (DbRole) Matchers.any(), (DbRoleConfigGroup) Matchers.any(),
            (DbConfigContainer) Matchers.any(), (DbHost) Matchers.any());
  }
}
