package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Checks that the 5.5 handler raises a below-minimum Sentry server heap on both the role and its
 * config group.
 */
public class MinJavaHeapAutoUpgradeHandler55Test
    extends BaseAutoUpgradeHandlerTest {

  // 256MB, the minimum heap size, and one byte below it.
  private static final String GOOD_VAL = Long.toString(268435456L);
  /**
   * 268435456 is 256 * 1024 * 1024; one byte below it must count as too small.
   */
  private static final String BAD_VAL = Long.toString(268435455L);

  private ApiRoleConfigGroupRef sentryServerRcg;
  private RolesResourceV6Impl rolesResource;
  private RoleConfigGroupsResourceV6Impl rcgResource;

  @Before
  public void setupMgmtCm54MinJavaHeapAutoUpgradeHandlerTest() {
    // Unlike the mgmt tests, this uses a regular cluster service, so its own roles and groups
    // resources are mocked.
    ApiService srv = mockService("SENTRY", "sentry1");
    rolesResource = mockRolesResource(srv);
    rcgResource = mockRcgResource(srv);
    // Role config group for the Sentry server.
    sentryServerRcg = mockRcg("mgmt-rcg-sentryserver", rcgResource, "SENTRY_SERVER");

    // Sentry server role
    ApiRole sentryServer = mockRole("SENTRY_SERVER", "sentryServer", sentryServerRcg, rolesResource);

    // Mock configs, make Sentry server role config and rcg config below
    // default memory. Should be updated.
    mockConfig(sentryServer, "sentry_server_java_heapsize", BAD_VAL, rolesResource);
    // Both levels start low, so each must be updated exactly once to the minimum.
    mockConfig(sentryServerRcg, "sentry_server_java_heapsize", BAD_VAL, rcgResource);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testUpgradeRoleConfig() {
    MinJavaHeapAutoUpgradeHandler55 upgrader =
        new MinJavaHeapAutoUpgradeHandler55();
    upgrader.upgrade(api);

    // Make sure we updated the role config.
    ApiConfigList goodConfigsSs = new ApiConfigList();
    goodConfigsSs.add(new ApiConfig("sentry_server_java_heapsize", GOOD_VAL));
    // verify matches role name, message text and config list exactly, so any change to the message
    // breaks this test.
    Mockito.verify(rolesResource, Mockito.times(1)).updateRoleConfigRaw(
        "sentryServer",
        "Updated Java heap configuration to 256MB if it" +
            " is set to below that.",
        goodConfigsSs);

    // Make sure we updated the rcg config
    Mockito.verify(rcgResource, Mockito.times(1)).updateConfigRaw(
        "mgmt-rcg-sentryserver",
        "Updated Java heap configuration to 256MB if it" +
            " is set to below that.",
        goodConfigsSs);
  }
}
