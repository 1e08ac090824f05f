/*
 * Tests CmUpgradeHelper against one host and one MGMT service that carries three roles: host
 * monitor, service monitor and navigator metaserver. Each role has its own role config group.
 * getMgmtReviewConfigs is expected to return the navigator parameters in CmUpgradeHelper.NAV_PS
 * plus the two non-Java memory parameters, and to drop the navigator ones once any navigator
 * database setting is present. A further test checks that the helper reports database test data
 * for the one navigator metaserver role.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistry;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CmUpgradeHelperTest extends MockBaseTest {

  private DbRole hmon;
  private DbRole smon;
  private DbRole navMeta;

  /**
   * The helper is built when the field is initialised, from the base class's shr and from the
   * feature manager of sdp. The embedded database manager is a plain mock.
   */
  private CmUpgradeHelper helper = new CmUpgradeHelper(shr,
      Mockito.mock(EmbeddedDbManager.class),
      sdp.getFeatureManager());

  @Before
  public void before() {
    // The config registry is initialised before any groups or roles are created.
    ConfigRegistry.getInstance().init();
    DbHost host = createHost(1L, "hostId", "hostName", null);
    DbService mgmt = createService(1L, "mgmt-1", "MGMT", null);

    // The group names come from the management role names, and ids 1, 2 and 3 pair each group with
    // its role.
    DbRoleConfigGroup hmonRcg = createGroup(1L,
        MgmtServiceHandler.RoleNames.HOSTMONITOR.name(), mgmt, true);
    hmon = createRole(1L, hmonRcg, host, mgmt);

    DbRoleConfigGroup smonRcg = createGroup(2L,
        MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(), mgmt, true);
    smon = createRole(2L, smonRcg, host, mgmt);

    DbRoleConfigGroup navRcg = createGroup(3L,
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name(), mgmt, true);
    navMeta = createRole(3L, navRcg, host, mgmt);
  }

  @Test
  public void testGetMgmtReviewConfigs() {
    List<AutoConfig> configs = helper.getMgmtReviewConfigs(em);
    Set<ParamSpec<?>> expected = ImmutableSet.<ParamSpec<?>>builder()
        .addAll(CmUpgradeHelper.NAV_PS)
        .add(MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY)
        .add(MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY)
        .build();

    // Comparing the sizes and then checking that each returned parameter is in the expected set
    // ties the result to exactly these parameters.
    Assert.assertEquals(expected.size(), configs.size());
    for (AutoConfig config : configs) {
      Assert.assertTrue(expected.contains(config.getParamSpec()));
    }
  }

  @Test
  public void testGetMgmtReviewConfigsSomeAlreadySet() {
    // Setting just one navigator database parameter is enough for every NAV_PS entry to disappear
    // from the expected result.
    createConfig(navMeta.getRoleConfigGroup(), NavMetaServerParams.NAV_METASERVER_DATABASE_USER,
        "test");
    List<AutoConfig> configs = helper.getMgmtReviewConfigs(em);
    Set<ParamSpec<?>> expected = ImmutableSet.<ParamSpec<?>>builder()
        .add(MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY)
        .add(MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY)
        .build();

    Assert.assertEquals(expected.size(), configs.size());
    for (AutoConfig config : configs) {
      Assert.assertTrue(expected.contains(config.getParamSpec()));
    }
  }

  @Test
  public void testGetMgmtReviewConfigsHeapSizeCurrentValueIsMore() {
    // 8L * 1024 * 1024 * 256 is 2147483648 bytes (2 GiB). The long suffix matters, because the
    // same product in int arithmetic would overflow. With heaps this large already set, the full
    // set is still expected.
    createConfig(hmon.getRoleConfigGroup(), MgmtParams.FIREHOSE_HOST_MONITOR_HEAPSIZE,
        8l * 1024 * 1024 * 256);
    createConfig(smon.getRoleConfigGroup(), MgmtParams.FIREHOSE_SERVICE_MONITOR_HEAPSIZE,
        8l * 1024 * 1024 * 256);

    List<AutoConfig> configs = helper.getMgmtReviewConfigs(em);
    Set<ParamSpec<?>> expected = ImmutableSet.<ParamSpec<?>>builder()
        .addAll(CmUpgradeHelper.NAV_PS)
        .add(MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY)
        .add(MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY)
        .build();

    Assert.assertEquals(expected.size(), configs.size());
    for (AutoConfig config : configs) {
      Assert.assertTrue(expected.contains(config.getParamSpec()));
    }
  }

  @Test
  public void testGetTestDatabaseMetadata() {
    // The helper reads test database data from the existing roles in em.
    WizardTestDatabaseData testData = helper.getTestDatabaseDataForExistingRoles(em);

    // 1 for the one navigator metaserver we created.
    Assert.assertEquals(1, testData.entries.size());
  }

}
