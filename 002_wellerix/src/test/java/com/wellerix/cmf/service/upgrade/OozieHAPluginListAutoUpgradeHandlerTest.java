/*
 * Checks that the Oozie HA plugin-list upgrader appends ZKUUIDService to the Oozie server plugin
 * list only when the cluster version is later than 5.3.0 and a second Oozie server exists.
 * setupServices builds an Oozie service with one server role in a shared role config group, and
 * enableHA adds the second server. Each test sets the version and places the old list at group or
 * role level, then runs upgrade. It then verifies which resource received the update and which
 * received none.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;

public class OozieHAPluginListAutoUpgradeHandlerTest extends
    BaseAutoUpgradeHandlerTest {

  /**
   * The pre-upgrade value in every test: the three plugin class names joined by bare commas, with
   * no spaces.
   */
  private String OOZIE5_TO_5_3_HA_PLUGINS = StringUtils.join(
      ImmutableList.of(
          "org.apache.oozie.service.ZKLocksService",
          "org.apache.oozie.service.ZKXLogStreamingService",
          "org.apache.oozie.service.ZKJobsConcurrencyService"),
          ",");

  /**
   * The expected post-upgrade value is the old string plus
   * ",org.apache.oozie.service.ZKUUIDService". The verifies compare this by equality, so the
   * upgrader must append at the end and keep the existing order.
   */
  private String OOZIE_HA_PLUGINS = StringUtils.join(
      ImmutableList.of(
          OOZIE5_TO_5_3_HA_PLUGINS,
          "org.apache.oozie.service.ZKUUIDService"),
          ",");

  /**
   * One static instance serves every test; each test hands it the api object from the base test
   * through upgrade.
   */
  private static final OozieHAPluginListAutoUpgradeHandler upgrader =
      new OozieHAPluginListAutoUpgradeHandler();

  private ApiService hdfs;
  private ApiService oozie;
  private ApiRole os1;
  private ApiRole os2;
  private ApiRoleConfigGroupRef rcg;
  private RolesResourceV6Impl rolesResource;
  private RoleConfigGroupsResourceV6Impl rcgResource;

  @Before
  public void setupServices() {
    hdfs = mockService("HDFS", "hdfs1");
    oozie = mockService("OOZIE", "oozie1");

    rolesResource = mockRolesResource(oozie);
    rcgResource = mockRcgResource(oozie);
    // Both servers share this group, so a value set only on the group applies to both roles.
    rcg = mockRcg("osRCG", rcgResource);

    os1 = mockRole("OOZIE_SERVER", "oozieserver1", rcg, rolesResource);
  }

  /**
   * Make this mocked Oozie service use HA by adding a second Oozie Server.
   */
  private void enableHA () {
    os2 = mockRole("OOZIE_SERVER", "oozieserver2", rcg, rolesResource);
  }

  @Test
  public void testUpgradeWithCDHNoHA() {
    // 5.4.0 is past the version cutoff, so only the single server is what should stop the update
    // here.
    when(cluster.getFullVersion()).thenReturn("5.4.0");
    mockConfig(rcg, "oozie_plugins_list", OOZIE5_TO_5_3_HA_PLUGINS,
        rcgResource);

    upgrader.upgrade(api);

    // Shouldn't change anything since there's no HA.
    verify(rcgResource,never()).updateConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
    verify(rolesResource,never()).updateRoleConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeWithCDH530() {
    enableHA();
    // Exactly 5.3.0 is treated as not later than the cutoff, so even with two servers nothing is
    // written.
    when(cluster.getFullVersion()).thenReturn("5.3.0");
    mockConfig(rcg, "oozie_plugins_list", OOZIE5_TO_5_3_HA_PLUGINS,
        rcgResource);

    upgrader.upgrade(api);

    // Shouldn't change anything since it's CDH 5.3.0 and not a later version.
    verify(rcgResource,never()).updateConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
    verify(rolesResource,never()).updateRoleConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeWithCDH540Rcg() {
    enableHA();
    // With two servers, version 5.4.0 and the value held only by the group, the group alone is
    // updated.
    when(cluster.getFullVersion()).thenReturn("5.4.0");
    // Set the value at the RCG level.
    mockConfig(rcg, "oozie_plugins_list", OOZIE5_TO_5_3_HA_PLUGINS,
        rcgResource);

    upgrader.upgrade(api);

    // Verify that it added ZKUUIDService into the RCG.
    ApiConfigList update = new ApiConfigList();
    update.add(new ApiConfig("oozie_plugins_list",OOZIE_HA_PLUGINS));
    // The update is matched by equality against a one-entry list, so any extra config key in the
    // write would fail this test.
    verify(rcgResource).updateConfigRaw("osRCG", "Update Oozie Server's plugin list for HA.", update);
    verify(rolesResource,never()).updateRoleConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeWithCDH540Role() {
    enableHA();
    when(cluster.getFullVersion()).thenReturn("5.4.0");

    // Now set values explicitly at the role-level
    mockConfig(os1, "oozie_plugins_list", OOZIE5_TO_5_3_HA_PLUGINS,
        rolesResource);
    // Both servers carry their own role-level value, so each expects its own role update and the
    // group stays untouched.
    mockConfig(os2, "oozie_plugins_list", OOZIE5_TO_5_3_HA_PLUGINS,
        rolesResource);

    upgrader.upgrade(api);

    // Verify that it added ZKUUIDService into the roles.
    ApiConfigList update = new ApiConfigList();
    update.add(new ApiConfig("oozie_plugins_list",OOZIE_HA_PLUGINS));
    verify(rolesResource).updateRoleConfigRaw(os1.getName(), "Update Oozie Server's plugin list for HA.", update);
    verify(rolesResource).updateRoleConfigRaw(os2.getName(), "Update Oozie Server's plugin list for HA.", update);
    verify(rcgResource,never()).updateConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
  }
}
