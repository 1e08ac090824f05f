/*
 * Tests the Hive57 upgrader against a mock CDH 5.7.0 cluster with one Hive service holding a
 * HiveServer2 role and one YARN NodeManager on the same host. The rules engine handed out by sdp
 * is a spy, so counting begin() calls shows whether doConvert took the auto-config path. One test
 * expects that path to be skipped when a Spark driver memory overhead is already set for
 * HiveServer2. Another expects each param in HS2_HIVE_ON_SPARK_AUTO_CONFIGS to be set exactly
 * once, and a third checks that disableHS2WebUI sets the HiveServer2 web UI port to 0.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.components.OperationsManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class Hive57Test extends MockBaseTest {
  private RulesEngine re;
  private Hive57 upgrader;
  private MockTestCluster cluster;

  @Before
  public void setupUpgradeTest() {
    // A spy runs the real engine while recording calls, and it must be stubbed into sdp before the
    // upgrader is built from it.
    re = Mockito.spy(new RulesEngine());
    Mockito.when(sdp.getRulesEngine()).thenReturn(re);
    upgrader = new Hive57(sdp);
  }

  /**
   * Returns an unbuilt builder, so each test calls build() and gets its own cluster.
   */
  private MockTestCluster.Builder clusterBuilder() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_7_0)
        .services("HIVE", "YARN")
        .roles("hive1", "host1", MockTestCluster.HS2_RT)
        .roles("yarn1", "host1", MockTestCluster.NM_RT);
  }

  @Test
  public void testSkipConfigSet() throws Exception {
    cluster = clusterBuilder().build();
    DbRoleConfigGroup grp = cluster.getService("hive1").getBaseRoleConfigGroup(MockTestCluster.HS2_RT);
    // A value already in the HiveServer2 base group counts as a user choice, so doConvert must
    // never start a rules engine run.
    createConfig(grp, HiveParams.HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD, 123L);
    upgrader.doConvert(em, cluster.getService("hive1"));
    Mockito.verify(re, Mockito.never()).begin();
  }

  @Test
  public void testDefaultYarnConfigs() throws Exception {
    cluster = clusterBuilder().build();
    upgrader.doConvert(em, cluster.getService("hive1"));
    // Exactly one begin() means the auto-config run happened once for the service.
    Mockito.verify(re, Mockito.times(1)).begin();

    for (ParamSpec<Long> ps : Hive57.HS2_HIVE_ON_SPARK_AUTO_CONFIGS) {
      // Each auto-config param must be set once through the three-argument setConfig with a
      // DbConfig.
      Mockito.verify(operationsManager, Mockito.times(1))
          .setConfig(Mockito.eq(em), Mockito.eq(ps), Mockito.any(DbConfig.class));
    }
    // Fails on any other call to operationsManager, so doConvert may set nothing beyond the listed
    // params.
    Mockito.verifyNoMoreInteractions(operationsManager);
  }

  @Test
  public void shouldDisableHiveServer2WebUI() {
    cluster = clusterBuilder().build();
    DbService hive = cluster.getService("hive1");
    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    DbRoleConfigGroup roleConfigGroup = hs2.getRoleConfigGroup();

    upgrader.disableHS2WebUI(em, hive);

    // The port is set to 0 on the HS2 role's own config group, with any role, container and host
    // accepted.
    Mockito.verify(operationsManager).setConfig(
        Mockito.eq(em), Mockito.eq(HiveParams.HS2_WEBUI_PORT), Mockito.eq(0L),
        Mockito.eq(hive), Mockito.any(DbRole.class), Mockito.eq(roleConfigGroup),
        Mockito.any(DbConfigContainer.class), Mockito.any(DbHost.class));
  }
}
