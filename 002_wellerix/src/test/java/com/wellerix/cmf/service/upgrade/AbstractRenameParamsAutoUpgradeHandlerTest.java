/*
 * Tests AbstractRenameParamsAutoUpgradeHandler through TestRenameAUH, which declares one
 * service-level rename and one rename for the DATANODE role type. Each test mocks an HDFS service
 * and puts an old-name value at one level: service, role config group or role. It runs upgrade and
 * expects one update at that level and none at the others. The update gives the new name the old
 * value and sets the old name to null. With no old value present, no service update happens.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests the abstract auto-upgrade handler for renaming configs.
 */
public class AbstractRenameParamsAutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  public static class TestRenameAUH extends AbstractRenameParamsAutoUpgradeHandler {
    static final String REV_MSG = "test message";
    static final String OLD_TEMPLATE_NAME = "dfs_block_size_old";
    static final String NEW_TEMPLATE_NAME = "dfs_block_size_new";
    static final String OLD_RCG_TEMPLATE_NAME = "rcg_dfs_block_size_old";
    static final String NEW_RCG_TEMPLATE_NAME = "rcg_dfs_block_size_new";
    public static final String SERVICE_TYPE_HDFS = "HDFS";
    public static final String ROLE_TYPE_DN = "DATANODE";

    @SuppressWarnings("serial")
    private static final Multimap<String, RenameInfo> CONFIGS_TO_RENAME = new ImmutableMultimap.Builder<String, RenameInfo>()
        .put(SERVICE_TYPE_HDFS, new RenameInfo(new HashMap<String, Map<String, String>>() {{
          put(null, new HashMap<String, String>() {{
            put(OLD_TEMPLATE_NAME, NEW_TEMPLATE_NAME);
          }});
          put(ROLE_TYPE_DN, new HashMap<String, String>() {{
            put(OLD_RCG_TEMPLATE_NAME, NEW_RCG_TEMPLATE_NAME);
          }});
        }})).build();

    public TestRenameAUH() {
      super(CONFIGS_TO_RENAME, REV_MSG);
    }
  }

  ApiService svc;

  @Before
  public void setupAutoUpgradeHandlerTest() {
    svc = mockService(TestRenameAUH.SERVICE_TYPE_HDFS, "hdfs1");
    // Stubs the cluster version the handler sees as "5.14.0".
    when(cluster.getFullVersion()).thenReturn("5.14.0");
  }

  @Test
  public void testNoUpgrade() {
    // No config is mocked, so there is nothing to rename. Only the service resource is checked for
    // silence.
    new TestRenameAUH().upgrade(api);

    verify(servicesResource, never())
        .updateServiceConfigRaw(any(String.class),
            any(String.class),
            any(ApiServiceConfig.class));
  }

  @Test
  public void testUpgradeServiceConfig() {
    // The service holds "12" under the old name. The expected update moves "12" to the new name
    // and clears the old one.
    mockConfig(svc, TestRenameAUH.OLD_TEMPLATE_NAME, "12");
    new TestRenameAUH().upgrade(api);

    ApiServiceConfig goodConfigs = new ApiServiceConfig();
    goodConfigs.add(new ApiConfig(TestRenameAUH.NEW_TEMPLATE_NAME, "12"));
    // Old config is set to null.
    goodConfigs.add(new ApiConfig(TestRenameAUH.OLD_TEMPLATE_NAME, null));
    verify(servicesResource, times(1))
        .updateServiceConfigRaw("hdfs1",
            TestRenameAUH.REV_MSG,
            goodConfigs);
  }


  @Test
  public void testUpgradeRCGConfig() {
    // A DATANODE role config group "rcg1" holds "22" under the old group-level name. role1 belongs
    // to that group, and mockRole is given the group resource as well.
    RoleConfigGroupsResourceV6Impl rcgResource = mockRcgResource(svc);
    ApiRoleConfigGroupRef rcg =
      mockRcg("rcg1", rcgResource, TestRenameAUH.ROLE_TYPE_DN);
    mockConfig(rcg, TestRenameAUH.OLD_RCG_TEMPLATE_NAME, "22",
      rcgResource);
    RolesResourceV6Impl rolesResource = mockRolesResource(svc);
    mockRole(TestRenameAUH.ROLE_TYPE_DN, "role1", rcg, rolesResource,
      rcgResource);
    new TestRenameAUH().upgrade(api);

    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(
        new ApiConfig(TestRenameAUH.NEW_RCG_TEMPLATE_NAME, "22"));
    // Old config is set to null.
    goodConfigs.add(new ApiConfig(TestRenameAUH.OLD_RCG_TEMPLATE_NAME, null));
    // Upgrade rcg but not role config.
    verify(rcgResource, times(1))
        .updateConfigRaw("rcg1", TestRenameAUH.REV_MSG, goodConfigs);
    // role1 has no value of its own, so only its group is rewritten. Neither the role nor the
    // service may be updated.
    verify(rolesResource, never())
        .updateRoleConfigRaw(any(String.class), any(String.class),
            any(ApiConfigList.class));
    verify(servicesResource, never())
        .updateServiceConfigRaw(any(String.class), any(String.class),
            any(ApiServiceConfig.class));
  }

  @Test
  public void testUpgradeOverride() {
    RolesResourceV6Impl rolesResource = mockRolesResource(svc);
    RoleConfigGroupsResourceV6Impl rcgResource = mockRcgResource(svc);
    ApiRoleConfigGroupRef rcg = mockRcg("rcg1", rcgResource, TestRenameAUH.ROLE_TYPE_DN);
    // Here "31" is set on role1 itself, as an override, instead of on its group. The rename must
    // therefore go through the roles resource, and the group and service resources must stay
    // untouched.
    ApiRole role = mockRole(TestRenameAUH.ROLE_TYPE_DN, "role1", rcg, rolesResource);
    mockConfig(role, TestRenameAUH.OLD_RCG_TEMPLATE_NAME, "31", rolesResource);
    new TestRenameAUH().upgrade(api);

    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(
        new ApiConfig(TestRenameAUH.NEW_RCG_TEMPLATE_NAME, "31"));
    // Old config is set to null.
    goodConfigs.add(new ApiConfig(TestRenameAUH.OLD_RCG_TEMPLATE_NAME, null));
    verify(rolesResource, times(1))
        .updateRoleConfigRaw("role1", TestRenameAUH.REV_MSG, goodConfigs);
    verify(rcgResource, never())
        .updateConfigRaw(any(String.class), any(String.class),
            any(ApiConfigList.class));
    verify(servicesResource, never())
        .updateServiceConfigRaw(any(String.class), any(String.class),
            any(ApiServiceConfig.class));
  }

}
