/*
 * Tests that the Impala catalog heap upgrade handler writes a Java heap size to the Catalog Server
 * role config group only when that group has no value of its own. Each test seeds an optional
 * override on the group or on the role, stubs the host the role runs on, runs upgrade, and checks
 * the raw config update the group resource received. The mocked Impala service, role, group and
 * hosts resource are rebuilt before every test, so no stubbing carries over between tests.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCommissionState;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.impl.HostsResourceV2Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import org.junit.Before;
import org.junit.Test;

/**
  * Tests for {@link ImpalaCatalogJvmHeapAutoUpgradeHandler581}.
  */
public class ImpalaCatalogJvmHeapAutoUpgradeHandler581Test extends BaseAutoUpgradeHandlerTest {
  private static final String CAT_ROLE_NAME = "catalog1Role";
  private static final String CAT_RCG_NAME = "catalog1Rcg";
  /**
   * Parameter name the handler is expected to read and write; the seeded overrides and the
   * expected update both use it.
   */
  private static final String CONFIG_KEY = "catalogd_embedded_jvm_heapsize";

  private ImpalaCatalogJvmHeapAutoUpgradeHandler581 upgrader;
  private RolesResourceV6Impl rolesResource;
  private RoleConfigGroupsResourceV6Impl rcgResource;
  private ApiRoleConfigGroupRef rcg;
  private ApiRole catalogServer;
  private HostsResourceV2Impl hostsResource;

  @Before
  public void setupTest() {
    // The group is created before the role so the role can be built with a reference to it.
    ApiService impala = mockService("IMPALA", "impala1");
    rolesResource = mockRolesResource(impala);
    rcgResource = mockRcgResource(impala);
    hostsResource = mockHostsResource();

    rcg = mockRcg(CAT_RCG_NAME, rcgResource, "CATALOGSERVER");
    catalogServer = mockRole("CATALOGSERVER", CAT_ROLE_NAME, rcg, rolesResource);

    upgrader = new ImpalaCatalogJvmHeapAutoUpgradeHandler581();
  }

  private HostsResourceV2Impl mockHostsResource() {
    HostsResourceV2Impl hostsResource = mock(HostsResourceV2Impl.class);
    // Hosts resources are reached through the shared api mock's v6 root, so this stub is how the
    // handler finds the hosts.
    when(api.getRootV6().getHostsResource()).thenReturn(hostsResource);
    return hostsResource;
  }

  /**
   * Places the Catalog Server role on a host and stubs that host as commissioned with the given
   * physical memory in bytes; every host name returns the same mock.
   */
  private void mocksForCatalogServer(long physMemory) {
    ApiHost apiHost = mock(ApiHost.class);

    catalogServer.setHostRef(new ApiHostRef("csHost1"));
    when(hostsResource.readHost(anyString())).thenReturn(apiHost);
    when(apiHost.getCommissionState()).thenReturn(ApiCommissionState.COMMISSIONED);
    when(apiHost.getTotalPhysMemBytes()).thenReturn(physMemory);
  }

  @Test
  public void testUpgradeWithRCGOverride() {
    // The group already holds 1 GiB (1073741824 bytes), so the test expects the handler to leave
    // the group untouched.
    mockConfig(rcg, CONFIG_KEY, Long.toString(1024L * 1024L * 1024L), rcgResource);
    mocksForCatalogServer(8l * 1024l * 1024l * 1024l);

    upgrader.upgrade(api);

    verify(rcgResource, never()).updateConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeWithRoleOverride() {
    // An override set only on the role does not count as a group value, so the group is still
    // expected to be updated.
    mockConfig(catalogServer, CONFIG_KEY, Long.toString(1024L * 1024L * 1024L), rolesResource);
    mocksForCatalogServer(8l * 1024l * 1024l * 1024l);

    upgrader.upgrade(api);

    // On a host with 8 GiB (8589934592 bytes) the expected group value is 2 GiB, written as
    // 2147483648.
    verify(rcgResource).updateConfigRaw(CAT_RCG_NAME,
        "Updated Catalog Server Java heap configuration.", expectedConfig(2l * 1024l * 1024l * 1024l));
  }

  @Test
  public void testUpgradeWithDefaults() {
    // No override is seeded at all, so the value must come from the host's memory alone.
    mocksForCatalogServer(8l * 1024l * 1024l * 1024l);

    upgrader.upgrade(api);

    verify(rcgResource).updateConfigRaw(CAT_RCG_NAME,
        "Updated Catalog Server Java heap configuration.", expectedConfig(2l * 1024l * 1024l * 1024l));
  }

  /**
   * Wraps one heap entry in a config list for exact-argument verification; the name and the
   * decimal string must both match what the handler sends.
   */
  private ApiConfigList expectedConfig(long heapsize) {
    ApiConfigList expectedUpdates = new ApiConfigList();
    expectedUpdates.add(new ApiConfig(CONFIG_KEY, Long.toString(heapsize)));
    return expectedUpdates;
  }
}
