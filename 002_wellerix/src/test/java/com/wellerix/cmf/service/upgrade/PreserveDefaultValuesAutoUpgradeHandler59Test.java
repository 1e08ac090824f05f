/*
 * Tests PreserveDefaultValuesAutoUpgradeHandler59 against mocked YARN and Impala services, each
 * with one role and one role config group. Every test calls setupAutoUpgradeHandlerTest first,
 * optionally mocks config values on roles and/or role groups, runs upgrade on the inherited api,
 * then checks the updateConfigRaw and updateRoleConfigRaw calls recorded on the resource mocks.
 * Together the cases show the expected rule: a property gets written to its role group only when
 * that group has no value of its own, and role-level configs are never written.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class PreserveDefaultValuesAutoUpgradeHandler59Test extends BaseAutoUpgradeHandlerTest {
  /**
   * Resource mocks and refs are set only in setupAutoUpgradeHandlerTest, so they are null until a
   * test calls it; the same instances are later passed to Mockito.verify.
   */
  private RoleConfigGroupsResourceV6Impl rcgResourceYarn;
  private RolesResourceV6Impl rolesResourceYarnV6;
  private RoleConfigGroupsResourceV6Impl rcgResourceImpala;
  private RolesResourceV6Impl rolesResourceImpalaV6;
  private ApiRoleConfigGroupRef rmRcg1;
  private ApiRole rm1;
  private ApiRoleConfigGroupRef catalogRcg1;
  private ApiRole catalog1;


  /**
   * Both services and the stubbed cluster version are built here, so this must run before upgrade;
   * the version string goes to cluster.getFullVersion, and every test here passes 5.3.0.
   */
  public void setupAutoUpgradeHandlerTest(String version) {
    ApiService srvYarn = mockService("YARN", "yarn1");
    rolesResourceYarnV6 = mockRolesResource(srvYarn);
    rcgResourceYarn = mockRcgResource(srvYarn);

    // The group name given here is what the assertions later read back through
    // getRoleConfigGroupName.
    rmRcg1 = mockRcg("yarn-rcg-resourcemanager", rcgResourceYarn, "RESOURCEMANAGER");
    rm1 = mockRole("RESOURCEMANAGER", "resourcemanager1", rmRcg1, rolesResourceYarnV6);

    ApiService srvImpala = mockService("IMPALA", "impala1");
    rolesResourceImpalaV6 = mockRolesResource(srvImpala);
    rcgResourceImpala = mockRcgResource(srvImpala);

    catalogRcg1 = mockRcg("impala-rcg-catalogserver", rcgResourceImpala, "CATALOGSERVER");
    catalog1 = mockRole("CATALOGSERVER", "catalogserver1", catalogRcg1, rolesResourceImpalaV6);

    // Any later call to cluster.getFullVersion on the inherited mock returns this string.
    Mockito.when(cluster.getFullVersion()).thenReturn(version);
  }

  @Test
  public void testUpgradeRoleConfig1() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // No old configs at all (neither role nor role group)

    PreserveDefaultValuesAutoUpgradeHandler59 upgradeHandler = new PreserveDefaultValuesAutoUpgradeHandler59();
    // With nothing mocked on either the role or the group, each property counts as unset and
    // should be written to its group.
    upgradeHandler.upgrade(api);

    // Properly set the right values in the role groups (and base values)
    // yarn-rcg-resourcemanager group
    ApiConfigList goodConfigsRm1 = new ApiConfigList();
    goodConfigsRm1.add(new ApiConfig("yarn_scheduler_fair_continuous_scheduling_enabled", "true"));
    // Each property is verified as its own one-entry list with times(1), so the handler is
    // expected to send a separate update per property to the resource manager group; one combined
    // call holding both entries would fail both checks.
    Mockito.verify(rcgResourceYarn, Mockito.times(1)).updateConfigRaw(rmRcg1.getRoleConfigGroupName(),
      "Keep parameters at pre-5.9 upgrade values.",
      goodConfigsRm1);
    ApiConfigList goodConfigsRm2 = new ApiConfigList();
    goodConfigsRm2.add(new ApiConfig("resourcemanager_fair_scheduler_assign_multiple", "false"));
    Mockito.verify(rcgResourceYarn, Mockito.times(1)).updateConfigRaw(rmRcg1.getRoleConfigGroupName(),
      "Keep parameters at pre-5.9 upgrade values.",
      goodConfigsRm2);

    // impala-rcg-catalogserver group
    ApiConfigList goodConfigsCatalogd1 = new ApiConfigList();
    goodConfigsCatalogd1.add(new ApiConfig("load_catalog_in_background", "true"));
    // The Impala catalog server group is expected to receive its single property with the same
    // message string.
    Mockito.verify(rcgResourceImpala, Mockito.times(1)).updateConfigRaw(catalogRcg1.getRoleConfigGroupName(),
      "Keep parameters at pre-5.9 upgrade values.",
      goodConfigsCatalogd1);
  }

  @Test
  public void testUpgradeRoleConfig2() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // Configs are set on both the roles and the role groups
    mockConfig(rm1, "yarn_scheduler_fair_continuous_scheduling_enabled", "true", rolesResourceYarnV6);
    // Group-level values are what stop the write here; the role-level mocks only show that having
    // both levels set still means no change.
    mockConfig(rmRcg1, "yarn_scheduler_fair_continuous_scheduling_enabled", "true", rcgResourceYarn);
    mockConfig(rm1, "resourcemanager_fair_scheduler_assign_multiple", "false", rolesResourceYarnV6);
    mockConfig(rmRcg1, "resourcemanager_fair_scheduler_assign_multiple", "false", rcgResourceYarn);
    mockConfig(catalog1, "load_catalog_in_background", "true", rolesResourceImpalaV6);
    mockConfig(catalogRcg1, "load_catalog_in_background", "true", rcgResourceImpala);

    PreserveDefaultValuesAutoUpgradeHandler59 upgradeHandler = new PreserveDefaultValuesAutoUpgradeHandler59();
    upgradeHandler.upgrade(api);

    // No changes should have been made
    Mockito.verify(rolesResourceYarnV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    // never() with any() matchers fails on any call at all, whatever the arguments.
    Mockito.verify(rcgResourceYarn, Mockito.never()).updateConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    Mockito.verify(rolesResourceImpalaV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    Mockito.verify(rcgResourceImpala, Mockito.never()).updateConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
  }

  @Test
  public void testUpgradeRoleConfig3() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // Configs are set only on the roles, not on the role groups
    mockConfig(rm1, "yarn_scheduler_fair_continuous_scheduling_enabled", "true", rolesResourceYarnV6);
    // Role-level overrides alone do not count as a group value, so the group updates below are
    // still expected.
    mockConfig(rm1, "resourcemanager_fair_scheduler_assign_multiple", "false", rolesResourceYarnV6);
    mockConfig(catalog1, "load_catalog_in_background", "true", rolesResourceImpalaV6);

    PreserveDefaultValuesAutoUpgradeHandler59 upgradeHandler = new PreserveDefaultValuesAutoUpgradeHandler59();
    // Same handler run as the first test, but with role overrides already in place.
    upgradeHandler.upgrade(api);

    // Properly set the right values in the role groups (and base values)
    // yarn-rcg-resourcemanager group
    ApiConfigList goodConfigsRm1 = new ApiConfigList();
    goodConfigsRm1.add(new ApiConfig("yarn_scheduler_fair_continuous_scheduling_enabled", "true"));
    // The expected group writes match the first test exactly, showing that role-level values do
    // not change what is written to the group.
    Mockito.verify(rcgResourceYarn, Mockito.times(1)).updateConfigRaw(rmRcg1.getRoleConfigGroupName(),
      "Keep parameters at pre-5.9 upgrade values.",
      goodConfigsRm1);
    ApiConfigList goodConfigsRm2 = new ApiConfigList();
    goodConfigsRm2.add(new ApiConfig("resourcemanager_fair_scheduler_assign_multiple", "false"));
    Mockito.verify(rcgResourceYarn, Mockito.times(1)).updateConfigRaw(rmRcg1.getRoleConfigGroupName(),
      "Keep parameters at pre-5.9 upgrade values.",
      goodConfigsRm2);

    // impala-rcg-catalogserver group
    ApiConfigList goodConfigsCatalogd1 = new ApiConfigList();
    goodConfigsCatalogd1.add(new ApiConfig("load_catalog_in_background", "true"));

    // updateRoleConfig should never have been called
    Mockito.verify(rolesResourceYarnV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    Mockito.verify(rolesResourceImpalaV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
  }

  @Test
  public void testUpgradeRoleConfig4() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // We check that we don't change things that are not using defaults: no configs on the
    // role, and custom ones on the rcg.
    mockConfig(rmRcg1, "yarn_scheduler_fair_continuous_scheduling_enabled", "true", rcgResourceYarn);
    // Only group-level values are mocked here, so each property already has an explicit value at
    // the group.
    mockConfig(rmRcg1, "resourcemanager_fair_scheduler_assign_multiple", "false", rcgResourceYarn);
    mockConfig(catalogRcg1, "load_catalog_in_background", "true", rcgResourceImpala);

    PreserveDefaultValuesAutoUpgradeHandler59 upgradeHandler = new PreserveDefaultValuesAutoUpgradeHandler59();
    // With explicit group values present, the handler is expected to leave every group and role
    // untouched.
    upgradeHandler.upgrade(api);

    // No changes should have been made
    Mockito.verify(rcgResourceYarn, Mockito.never()).updateConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    // Both services are checked at role level as well, so a write redirected from the group to the
    // role would also fail.
    Mockito.verify(rolesResourceYarnV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    Mockito.verify(rcgResourceImpala, Mockito.never()).updateConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    Mockito.verify(rolesResourceImpalaV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
  }
}
