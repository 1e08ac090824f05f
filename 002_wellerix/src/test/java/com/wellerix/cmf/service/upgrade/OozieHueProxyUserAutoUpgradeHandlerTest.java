/*
 * Checks the handler that moves Oozie's hue proxy-user groups and hosts settings into the Oozie
 * server safety valve as XML property blocks. getSafetyValve formats one property, and
 * getExistingProxyCfg resolves a setting with the role value winning over the group value. The
 * upgrade tests show the write target. A role safety valve gets its old text plus the blocks and
 * the group gets the blocks alone; otherwise only the group's safety valve receives them. No
 * change is made when no proxy settings exist or when they equal the HDFS service's values.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import org.junit.Before;
import org.junit.Test;

public class OozieHueProxyUserAutoUpgradeHandlerTest extends
    BaseAutoUpgradeHandlerTest {

  private static final OozieHueProxyUserAutoUpgradeHandler upgrader =
      new OozieHueProxyUserAutoUpgradeHandler();

  private ApiService hdfs;
  private ApiService oozie;
  private ApiRole os;
  private ApiRoleConfigGroupRef rcg;
  private RolesResourceV6Impl rolesResource;
  private RoleConfigGroupsResourceV6Impl rcgResource;

  @Before
  public void setupServices() {
    hdfs = mockService("HDFS", "hdfs1");
    oozie = mockService("OOZIE", "oozie1");

    rolesResource = mockRolesResource(oozie);
    rcgResource = mockRcgResource(oozie);
    rcg = mockRcg("fooRCG", rcgResource);
    os = mockRole("OOZIE_SERVER", "fooRole", rcg, rolesResource);
  }

  @Test
  public void testGetSafetyValve() {
    // The expected block uses two-space indents for name and value, has no trailing newline, and
    // puts the first argument after "proxyuser.hue.".
    String expected = ""
        + "<property>\n"
        + "  <name>oozie.service.ProxyUserService.proxyuser.hue.foo</name>\n"
        + "  <value>bar</value>\n"
        + "</property>";
    assertEquals(expected, upgrader.getSafetyValve("foo", "bar"));
  }

  @Test
  public void testGetExistingProxyCfg() {
    // Both keys are set at group level; only hosts is overridden on the role below.
    mockConfig(rcg, "hue_proxy_user_groups_list", "foo_groups", rcgResource);
    mockConfig(rcg, "hue_proxy_user_hosts_list", "foo_hosts", rcgResource);

    // test role overrides the rcg.
    mockConfig(os, "hue_proxy_user_hosts_list", "bar_hosts", rolesResource);

    // Groups exists only on the group, so the group value comes back; hosts exists on both, so the
    // role's "bar_hosts" wins.
    assertEquals("foo_groups", upgrader.getExistingProxyCfg(oozie,
        "hue_proxy_user_groups_list", rolesResource, rcgResource));
    assertEquals("bar_hosts", upgrader.getExistingProxyCfg(oozie,
        "hue_proxy_user_hosts_list", rolesResource, rcgResource));
  }

  /**
   * The HDFS values differ from Oozie's, so the upgrade sees settings to migrate. Groups live on
   * the group and hosts on the role, which exercises both lookup levels.
   */
  private void initConfigs() {
    mockConfig(hdfs, "hue_proxy_user_groups_list", "hdfs_groups");
    mockConfig(hdfs, "hue_proxy_user_hosts_list", "hdfs_hosts");

    mockConfig(rcg, "hue_proxy_user_groups_list", "oozie_groups", rcgResource);
    mockConfig(os, "hue_proxy_user_hosts_list", "oozie_hosts", rolesResource);
  }

  /**
   * Groups block, a newline, then hosts block, in that order. Java runs static initializers in
   * textual order, so this field must stay below upgrader or it would read null.
   */
  private static final String SAFETY_VALVE_APPEND =
      upgrader.getSafetyValve("groups", "oozie_groups")
      + "\n" + upgrader.getSafetyValve("hosts", "oozie_hosts");

  @Test
  public void testOozieServerHasSafetyValve() {
    initConfigs();
    mockConfig(os, "oozie_config_safety_valve", "some.safety.valve",
        rolesResource);

    upgrader.upgrade(api);

    ApiConfigList roleUpdate = new ApiConfigList();
    // The role's existing safety valve text, a newline, then the appended blocks:
    // "some.safety.valve\n<groups block>\n<hosts block>".
    roleUpdate.add(new ApiConfig("oozie_config_safety_valve",
          "some.safety.valve\n" + SAFETY_VALVE_APPEND));

    // verify the upgraded safety valve config is copied to the role.
    verify(rolesResource).updateRoleConfigRaw("fooRole",
        "Centralized Oozie's Hue proxy user in HDFS.", roleUpdate);

    ApiConfigList rcgUpdate = new ApiConfigList();
    // The group receives the blocks without the role's existing text.
    rcgUpdate.add(new ApiConfig("oozie_config_safety_valve",
          SAFETY_VALVE_APPEND));

    // verify SAFETY_VALVE_APPEND is copied to the RCG's safety valve.
    verify(rcgResource).updateConfigRaw("fooRCG",
        "Centralized Oozie's Hue proxy user in HDFS.", rcgUpdate);
  }

  @Test
  public void testOozieRcgHasSafetyValve() {
    // Only the group has a safety valve here, so its text is kept and extended while the role is
    // left alone.
    initConfigs();
    mockConfig(rcg, "oozie_config_safety_valve", "rcg.safety.valve",
        rcgResource);

    upgrader.upgrade(api);

    // verify the role's safety valve wasn't changed.
    verify(rolesResource, never()).updateRoleConfigRaw(anyString(), anyString(),
        any(ApiConfigList.class));

    ApiConfigList rcgUpdate = new ApiConfigList();
    rcgUpdate.add(
        new ApiConfig("oozie_config_safety_valve",
          "rcg.safety.valve\n" + SAFETY_VALVE_APPEND));

    // verify SAFETY_VALVE_APPEND is copied to the RCG's safety valve.
    verify(rcgResource).updateConfigRaw("fooRCG",
        "Centralized Oozie's Hue proxy user in HDFS.", rcgUpdate);
  }

  @Test
  public void testNoSafetyValve() {
    // Neither level has a safety valve, so the blocks become the group's whole value.
    initConfigs();

    upgrader.upgrade(api);

    // verify the role's safety valve wasn't changed.
    verify(rolesResource, never()).updateRoleConfigRaw(anyString(), anyString(),
        any(ApiConfigList.class));

    ApiConfigList update = new ApiConfigList();
    update.add(new ApiConfig("oozie_config_safety_valve", SAFETY_VALVE_APPEND));

    // verify SAFETY_VALVE_APPEND is copied to the RCG's safety valve.
    verify(rcgResource).updateConfigRaw("fooRCG",
        "Centralized Oozie's Hue proxy user in HDFS.", update);
  }

  @Test
  public void testNoOp() {
    // Nothing is set, so there is nothing to migrate and no write may happen.
    upgrader.upgrade(api);

    // verify safety valve wasn't changed.
    verify(rolesResource, never()).updateRoleConfigRaw(anyString(), anyString(),
        any(ApiConfigList.class));
    verify(rcgResource, never()).updateConfigRaw(anyString(), anyString(),
        any(ApiConfigList.class));

    // set existing hue proxy user config to same value as in HDFS. In this
    // case, oozie should pick up hdfs' values via default.
    mockConfig(hdfs, "hue_proxy_user_groups_list", "hue_groups");
    mockConfig(hdfs, "hue_proxy_user_hosts_list", "hue_hosts");

    mockConfig(rcg, "hue_proxy_user_groups_list", "hue_groups", rcgResource);
    mockConfig(os, "hue_proxy_user_hosts_list", "hue_hosts", rolesResource);

    // This second run is in the same test, and never() counts calls across both runs. So matching
    // HDFS values must also produce no write.
    upgrader.upgrade(api);

    // verify safety valve wasn't changed.
    verify(rolesResource, never()).updateRoleConfigRaw(anyString(), anyString(),
        any(ApiConfigList.class));
    verify(rcgResource, never()).updateConfigRaw(anyString(), anyString(),
        any(ApiConfigList.class));
  }
}
