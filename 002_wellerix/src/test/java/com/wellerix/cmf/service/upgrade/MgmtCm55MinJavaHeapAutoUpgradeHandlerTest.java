/*
 * Tests the CM 5.5 heap upgrade handler for the Reports Manager role, using headlamp_heapsize.
 * Setup gives both the role and its config group a value one byte under 256MB. The first test
 * checks that each level gets exactly one update setting it to 256MB. The second test checks that
 * upgrade returns normally when looking up the management service throws NoSuchElementException.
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

public class MgmtCm55MinJavaHeapAutoUpgradeHandlerTest
    extends BaseAutoUpgradeHandlerTest {

  // 256MB, the minimum heap size, and one byte below it.
  private static final String GOOD_VAL = Long.toString(268435456L);
  /**
   * 268435456 bytes is 256 * 1024 * 1024. The low value sits one byte under it, right at the
   * boundary.
   */
  private static final String BAD_VAL = Long.toString(268435455L);

  private ApiRoleConfigGroupRef rmanRcg;

  @Before
  public void setupMgmtCm54MinJavaHeapAutoUpgradeHandlerTest() {
    // Role config group for mgmt (Reports Manager).
    rmanRcg = mockMgmtRcg("mgmt-rcg-rman", mgmtRcgResource, "REPORTSMANAGER");

    // Mgmt roles
    ApiRole rman = mockMgmtRole("REPORTSMANAGER", "rman", rmanRcg, mgmtRolesResource);

    // Mock configs, make reports manager role config and rcg config below
    // default memory. Should be updated.
    mockMgmtConfig(rman, "headlamp_heapsize", BAD_VAL, mgmtRolesResource);
    // Both levels start below the minimum, so a single run exercises both the role update path and
    // the group update path.
    mockMgmtConfig(rmanRcg, "headlamp_heapsize", BAD_VAL, mgmtRcgResource);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testUpgradeRoleConfig() {
    MgmtCm55MinJavaHeapAutoUpgradeHandler upgrader =
      new MgmtCm55MinJavaHeapAutoUpgradeHandler();
    upgrader.upgrade(api);

    // Make sure we updated the role config.
    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(new ApiConfig("headlamp_heapsize", GOOD_VAL));
    // The expected message is spaced differently from the 5.4 handler's message and must match
    // this handler's text exactly.
    Mockito.verify(mgmtRolesResource, Mockito.times(1)).updateRoleConfigRaw(
        "rman",
        "Updated Java heap configuration to 256MB if it is set" +
        " to below that.",
        goodConfigs);

    // Make sure we updated the rcg config
    Mockito.verify(mgmtRcgResource, Mockito.times(1)).updateConfigRaw(
        "mgmt-rcg-rman",
        "Updated Java heap configuration to 256MB if it is set" +
        " to below that.",
        goodConfigs);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testUpgradeRoleConfigNoMGMTService() {
    // This local api shadows the inherited one, so only the failing management-service chain below
    // is reachable.
    ApiRootResourceImpl api = Mockito.mock(ApiRootResourceImpl.class);

    RootResourceV6Impl apiRoot = Mockito.mock(RootResourceV6Impl.class);
    Mockito.when(api.getRootV6()).thenReturn(apiRoot);

    ClouderaManagerResourceV6Impl cmResource = Mockito.mock(ClouderaManagerResourceV6Impl.class);
    Mockito.when(apiRoot.getClouderaManagerResource()).thenReturn(cmResource);

    MgmtServiceResourceV6Impl mgmt = Mockito.mock(MgmtServiceResourceV6Impl.class);
    Mockito.when(cmResource.getMgmtServiceResource()).thenReturn(mgmt);
    // The test has no assertion and passes only if upgrade does not let this exception escape.
    Mockito.when(mgmt.getRoleConfigGroupsResource()).thenThrow(
        new NoSuchElementException("Cannot find management service."));

    MgmtCm55MinJavaHeapAutoUpgradeHandler upgrader =
      new MgmtCm55MinJavaHeapAutoUpgradeHandler();
    upgrader.upgrade(api);
  }
}
