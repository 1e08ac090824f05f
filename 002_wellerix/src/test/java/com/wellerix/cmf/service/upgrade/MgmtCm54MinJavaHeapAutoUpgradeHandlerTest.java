/*
 * Tests that the CM 5.4 heap upgrade handler raises a firehose_heapsize below 256MB to 256MB for
 * management roles and role config groups, and leaves values at the minimum alone. Setup registers
 * three mgmt role config groups and roles through the base-class helpers and gives each a config
 * value. The first test runs upgrade on the inherited api and checks, with Mockito, which update
 * calls reached the two mocked resources. The second test builds its own api whose management
 * service lookup throws, and passes as long as upgrade returns without throwing.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.MgmtServiceResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;

import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class MgmtCm54MinJavaHeapAutoUpgradeHandlerTest
    extends BaseAutoUpgradeHandlerTest {

  // 256MB, the minimum heap size, and one byte below it.
  private static final String GOOD_VAL = Long.toString(268435456L);
  /**
   * 268435456 is 256 * 1024 * 1024. Pairing it with a value one byte lower puts the check on the
   * boundary: only values strictly below the minimum should be raised.
   */
  private static final String BAD_VAL = Long.toString(268435455L);

  private ApiRoleConfigGroupRef amonRcg;
  private ApiRoleConfigGroupRef hmonRcg;
  private ApiRoleConfigGroupRef smonRcg;

  @Before
  public void setupMgmtCm54MinJavaHeapAutoUpgradeHandlerTest() {
    // Role config groups for mgmt roles.
    amonRcg = mockMgmtRcg("mgmt-rcg-amon", mgmtRcgResource, "ACTIVITYMONITOR");
    hmonRcg = mockMgmtRcg("mgmt-rcg-hmon", mgmtRcgResource, "HOSTMONITOR");
    smonRcg = mockMgmtRcg("mgmt-rcg-smon", mgmtRcgResource, "SERVICEMONITOR");

    // Mgmt roles
    ApiRole amon = mockMgmtRole("ACTIVITYMONITOR", "amon", amonRcg, mgmtRolesResource);
    ApiRole hmon = mockMgmtRole("HOSTMONITOR", "hmon", hmonRcg, mgmtRolesResource);
    ApiRole smon = mockMgmtRole("SERVICEMONITOR", "smon", smonRcg, mgmtRolesResource);

    // Mock configs, make smonitor role config below default memory and hmonitor
    // rcg config below default memory. Should be updated.
    mockMgmtConfig(hmon, "firehose_heapsize", GOOD_VAL, mgmtRolesResource);
    mockMgmtConfig(smon, "firehose_heapsize", BAD_VAL, mgmtRolesResource);
    mockMgmtConfig(hmonRcg, "firehose_heapsize", BAD_VAL, mgmtRcgResource);
    mockMgmtConfig(smonRcg, "firehose_heapsize", GOOD_VAL, mgmtRcgResource);
    // amon carries only an unrelated key, so it has no heap setting for the handler to change.
    mockMgmtConfig(amon, "foo", "bar", mgmtRolesResource);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testUpgradeRoleConfig() {
    MgmtCm54MinJavaHeapAutoUpgradeHandler upgrader =
      new MgmtCm54MinJavaHeapAutoUpgradeHandler();
    upgrader.upgrade(api);

    // Make sure we updated the role config.
    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(new ApiConfig("firehose_heapsize", GOOD_VAL));
    // The expected list holds only the heap key with GOOD_VAL. The update message must also match
    // the handler's text exactly for the verification to match.
    Mockito.verify(mgmtRolesResource, Mockito.times(1)).updateRoleConfigRaw(
        "smon",
        "Updated Java heap configuration to 256MB if it" +
        "is set to below that.",
        goodConfigs);
    // hmon's own value is already 256MB, so no role-level update is expected; its group is the one
    // that gets fixed.
    Mockito.verify(mgmtRolesResource, Mockito.times(0)).updateRoleConfigRaw(
        "hmon",
        "Updated Java heap configuration to 256MB if it" +
        "is set to below that.",
        goodConfigs);
    Mockito.verify(mgmtRolesResource, Mockito.times(0)).updateRoleConfigRaw(
        "amon",
        "Updated Java heap configuration to 256MB if it" +
        "is set to below that.",
        goodConfigs);

    // Make sure we updated the rcg config
    Mockito.verify(mgmtRcgResource, Mockito.times(1)).updateConfigRaw(
        "mgmt-rcg-hmon",
        "Updated Java heap configuration to 256MB if it" +
        "is set to below that.",
        goodConfigs);
    // smon's group already holds GOOD_VAL, so no group-level update is expected.
    Mockito.verify(mgmtRcgResource, Mockito.times(0)).updateConfigRaw(
        "mgmt-rcg-smon",
        "Updated Java heap configuration to 256MB if it" +
        "is set to below that.",
        goodConfigs);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testUpgradeRoleConfigNoMGMTService() {
    // This local api shadows the inherited field, so none of the roles mocked in setup are visible
    // here.
    ApiRootResourceImpl api = Mockito.mock(ApiRootResourceImpl.class);

    RootResourceV6Impl apiRoot = Mockito.mock(RootResourceV6Impl.class);
    Mockito.when(api.getRootV6()).thenReturn(apiRoot);

    ClouderaManagerResourceV6Impl cmResource = Mockito.mock(ClouderaManagerResourceV6Impl.class);
    Mockito.when(apiRoot.getClouderaManagerResource()).thenReturn(cmResource);

    MgmtServiceResourceV6Impl mgmt = Mockito.mock(MgmtServiceResourceV6Impl.class);
    Mockito.when(cmResource.getMgmtServiceResource()).thenReturn(mgmt);
    // The failing group lookup stands for a cluster without a management service. There is no
    // assertion, so the test fails only if the exception escapes from upgrade.
    Mockito.when(mgmt.getRoleConfigGroupsResource()).thenThrow(
        new NoSuchElementException("Cannot find management service."));

    MgmtCm54MinJavaHeapAutoUpgradeHandler upgrader =
      new MgmtCm54MinJavaHeapAutoUpgradeHandler();
    upgrader.upgrade(api);
  }
}
