/*
 * Tests how ConfigUpdateAlertHelper.getConfigUpdateAlertInfo decides whether a batch of config
 * changes is alertable, for service, role, role config group, single host and all-hosts scopes.
 * initialize builds a small entity graph and a mocked handler registry: every handler returns one
 * shared ConfigSpec that knows the three alert params, and the registry maps each DbConfig to the
 * ParamSpec whose template name equals the config's attribute. The private builders at the end
 * turn an enabled flag plus fixed exclude and include lists into ConfigAlertSettings. Each test
 * swaps those settings in a name-keyed map, varies which param changed, and asserts isAlertable.
 */
package com.wellerix.server.cmf;

import static com.wellerix.cmf.model.Enums.ConfigContainerType.ALL_HOSTS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.persist.DbRevisionDao.Change;
import com.wellerix.cmf.persist.DbRevisionDao.ChangeType;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.server.cmf.ConfigUpdateAlertHelper.ConfigAlertSettings;
import com.wellerix.server.cmf.ConfigUpdateAlertHelper.ConfigUpdateAlertInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentMatcher;

/**
 * Test class for the ConfigUpdateAlertHelper.
 */
public class ConfigUpdateAlertHelperTest {
  /**
   * Service that owns both roles and the role config group; it is the first argument to the helper
   * in every service, role and group test.
   */
  private DbService service;
  private DbRoleConfigGroup roleConfigGroup;
  /**
   * Only role1 is added to roleConfigGroup in initialize, so role1 is the member whose settings
   * the group test relies on, while role2 belongs to the service alone.
   */
  private DbRole role1;
  private DbRole role2;
  /**
   * ALL_HOSTS container scoped to host; the host tests pass it in place of a service, with null as
   * the service argument.
   */
  private DbConfigContainer allHostsConfigContainer;
  private DbHost host;
  /**
   * Mocked registry; initialize must stub it before any settings builder runs, because each
   * builder reads its ConfigSpec through it.
   */
  private ServiceHandlerRegistry shr;

  /**
   * Param that appears in neither list, so whether its change alerts depends only on the enabled
   * flag.
   */
  private final ParamSpec<String> randomConfigParam = StringParamSpec.builder()
      .displayNameKey("name1")
      .descriptionKey("desc1")
      .templateName("random")
      .required(false).build();
  /**
   * Its template name is written into every exclude-list config, so the tests expect a change to
   * it not to alert even with alerts enabled.
   */
  private final ParamSpec<String> excludedConfigParam = StringParamSpec.builder()
      .displayNameKey("name2")
      .descriptionKey("desc2")
      .templateName("excluded")
      .required(false).build();
  /**
   * Its template name is written into every include-list config, so the tests expect a change to
   * it to alert even with alerts disabled.
   */
  private final ParamSpec<String> includedConfigParam = StringParamSpec.builder()
      .displayNameKey("name3")
      .descriptionKey("desc3")
      .templateName("included")
      .required(false).build();

  /**
   * Mockito matcher that selects a DbConfig by comparing its attribute with the param's template
   * name; config values and owners are ignored, so one stub covers the same param on a service,
   * role, group, host or container.
   */
  private static class IsDbConfigForParamSpec extends ArgumentMatcher<DbConfig> {
    private final ParamSpec<?> ps;
    private IsDbConfigForParamSpec(ParamSpec<?> ps) {
      this.ps = ps;
    }
    @Override
    public boolean matches(Object argument) {
      // The cast assumes the registry is only ever asked about DbConfig arguments; any other type
      // would throw ClassCastException here.
      DbConfig config = (DbConfig)argument;
      return config.getAttr().equals(ps.getTemplateName());
    }
  }

  /**
   * Factory so the stubbing in initialize reads as argThat(matchesParamSpec(ps)).
   */
  private static IsDbConfigForParamSpec matchesParamSpec(ParamSpec<?> ps) {
    return new IsDbConfigForParamSpec(ps);
  }

  /**
   * Runs before each test, so each test starts from fresh entities and a freshly stubbed registry.
   */
  @Before
  public void initialize() {
    service = new DbService("myservice", "HDFS");
    service.setId(1L);
    roleConfigGroup = new DbRoleConfigGroup("DATANODE", "dn_group1");
    roleConfigGroup.setId(2L);
    role1 = new DbRole("dn1", "DATANODE");
    role1.setId(3L);
    role2 = new DbRole("dn2", "DATANODE");
    role2.setId(4L);
    // The group and role1 are linked both ways, from the service and from the group, while role2
    // is only attached to the service.
    service.addRoleConfigGroup(roleConfigGroup);
    service.addRole(role1);
    roleConfigGroup.addRole(role1);
    service.addRole(role2);
    // The host is scoped into the container, tying host-level and all-hosts-level configs to the
    // same machine.
    allHostsConfigContainer = new DbConfigContainer(ALL_HOSTS);
    allHostsConfigContainer.setId(5L);
    host = new DbHost("foo.bar.example", "myHost", "127.0.0.1", "/myRack");
    host.setId(6L);
    allHostsConfigContainer.addScope(host);

    // One ConfigSpec mock answers only the enabled, exclude-list and include-list keys with real
    // built param definitions; lookups of any other key return null.
    ConfigSpec cs = mock(ConfigSpec.class);
    when(cs.getParam(eq(MonitoringParams.CONFIG_ALERTS_ENABLED)))
      .thenReturn(MonitoringParams.buildConfigAlertsEnabled().build());
    when(cs.getParam(eq(MonitoringParams.CONFIG_ALERTS_EXCLUDE_LIST)))
      .thenReturn(MonitoringParams.buildConfigAlertsExcludeList().build());
    when(cs.getParam(eq(MonitoringParams.CONFIG_ALERTS_INCLUDE_LIST)))
      .thenReturn(MonitoringParams.buildConfigAlertsIncludeList().build());

    // Host, service and role handlers all hand back the same ConfigSpec, so every scope parses
    // alert settings with identical param definitions.
    HostHandler hh = mock(HostHandler.class);
    when(hh.getConfigSpec()).thenReturn(cs);

    ServiceHandler sh = mock(ServiceHandler.class);
    when(sh.getConfigSpec()).thenReturn(cs);

    RoleHandler rh = mock(RoleHandler.class);
    when(rh.getConfigSpec()).thenReturn(cs);

    shr = mock(ServiceHandlerRegistry.class);
    // doReturn is used with argThat so each of the three params is found by template name; a
    // DbConfig with an unknown attribute gets null from the mock.
    doReturn(randomConfigParam).when(shr).getParamSpec(argThat(matchesParamSpec(randomConfigParam)));
    doReturn(excludedConfigParam).when(shr).getParamSpec(argThat(matchesParamSpec(excludedConfigParam)));
    doReturn(includedConfigParam).when(shr).getParamSpec(argThat(matchesParamSpec(includedConfigParam)));

    // Every handler lookup the helper or the builders may make is stubbed: host handler, the
    // service's handler, and role handlers for both roles and the group.
    when(shr.getHostHandler()).thenReturn(hh);
    when(shr.get(eq(service))).thenReturn(sh);
    when(shr.getRoleHandler(eq(role1))).thenReturn(rh);
    when(shr.getRoleHandler(eq(role2))).thenReturn(rh);
    when(shr.getRoleHandler(eq(roleConfigGroup))).thenReturn(rh);
  }

  /**
   * Even with alerts enabled, an empty change list must not be alertable.
   */
  @Test
  public void testNoChange() {
    ConfigAlertSettings alertSettings = getServiceConfigAlertSettings(true);
    Map<String, ConfigAlertSettings> serviceToAlertSettingsMap = Maps.newHashMap();
    serviceToAlertSettingsMap.put(service.getName(), alertSettings);
    Collection<Change<DbConfig>> changes = ImmutableList.of();

    ConfigUpdateAlertInfo alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, serviceToAlertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());
  }

  /**
   * Walks four cases for a service-level config: random param disabled gives false, random param
   * enabled gives true, excluded param modified while enabled gives false, included param added
   * while disabled gives true.
   */
  @Test
  public void testServiceConfigUpdateAlerts() {
    DbConfig c1 = new DbConfig(service, randomConfigParam.getTemplateName(), "foo");
    ConfigAlertSettings alertSettings = getServiceConfigAlertSettings(false);
    Map<String, ConfigAlertSettings> serviceToAlertSettingsMap = Maps.newHashMap();
    serviceToAlertSettingsMap.put(service.getName(), alertSettings);
    Collection<Change<DbConfig>> changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c1, null));

    ConfigUpdateAlertInfo alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, serviceToAlertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    // The map is cleared before each re-put so only the new settings remain under the service
    // name.
    alertSettings = getServiceConfigAlertSettings(true);
    serviceToAlertSettingsMap.clear();
    serviceToAlertSettingsMap.put(service.getName(), alertSettings);
    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, serviceToAlertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());

    // A MOD change carries the new value first and the old value second; both share the excluded
    // attribute, so the exclude list applies whichever one is inspected.
    DbConfig c2_old = new DbConfig(
        service, excludedConfigParam.getTemplateName(), "foo");
    DbConfig c2_new = new DbConfig(
        service, excludedConfigParam.getTemplateName(), "bar");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.MOD, c2_new, c2_old));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, serviceToAlertSettingsMap, shr);
    // Alerts are still enabled here, so false shows that the exclude list overrides the enabled
    // flag.
    assertFalse(alertSettingsResult.isAlertable());

    alertSettings = getServiceConfigAlertSettings(false);
    serviceToAlertSettingsMap.clear();
    serviceToAlertSettingsMap.put(service.getName(), alertSettings);

    DbConfig c3 = new DbConfig(
        service,  includedConfigParam.getTemplateName(), "foo");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c3, null));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, serviceToAlertSettingsMap, shr);
    // Alerts are disabled here, so true shows that the include list overrides the disabled flag.
    assertTrue(alertSettingsResult.isAlertable());
  }

  /**
   * Same four cases as the service test, with configs owned by role2 and settings stored under
   * role2's name while the service is still passed as the first argument.
   */
  @Test
  public void testRoleConfigUpdateAlerts() {
    DbConfig c1 = new DbConfig(role2, randomConfigParam.getTemplateName(), "foo");
    ConfigAlertSettings alertSettings = getRoleConfigAlertSettings(role2, false);

    Map<String, ConfigAlertSettings> roleToAlertSettingsMap = Maps.newHashMap();
    roleToAlertSettingsMap.put(role2.getName(), alertSettings);
    Collection<Change<DbConfig>> changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c1, null));
    ConfigUpdateAlertInfo alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, roleToAlertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    alertSettings = getRoleConfigAlertSettings(role2, true);
    roleToAlertSettingsMap.clear();
    roleToAlertSettingsMap.put(role2.getName(), alertSettings);

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, roleToAlertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());

    DbConfig c2_old = new DbConfig(role2,
        excludedConfigParam.getTemplateName(), "foo");
    DbConfig c2_new = new DbConfig(role2,
        excludedConfigParam.getTemplateName(), "bar");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.MOD, c2_new, c2_old));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, roleToAlertSettingsMap, shr);
    // Enabled settings for role2 stay in the map, so only the exclude list can make this false.
    assertFalse(alertSettingsResult.isAlertable());

    alertSettings = getRoleConfigAlertSettings(role2, false);
    roleToAlertSettingsMap.clear();
    roleToAlertSettingsMap.put(role2.getName(), alertSettings);

    DbConfig c3 = new DbConfig(role2,
        includedConfigParam.getTemplateName(), "foo");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c3, null));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, roleToAlertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());
  }

  /**
   * Changes here are made at the group level, but the assertions expect them to be judged by the
   * settings of the roles in the group, which is role1 alone.
   */
  @Test
  public void testRoleConfigGroupConfigUpdateAlerts() {
    DbConfig c1 = new DbConfig(service, roleConfigGroup,
        randomConfigParam.getTemplateName(), "foo");
    // Settings are stored under the group name only, and disabled, so no member-role entry exists
    // yet.
    ConfigAlertSettings alertSettings = getRoleConfigGroupAlertSettings(
        service, roleConfigGroup, false);

    Map<String, ConfigAlertSettings> alertSettingsMap = Maps.newHashMap();
    alertSettingsMap.put(roleConfigGroup.getName(), alertSettings);
    Collection<Change<DbConfig>> changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c1, null));
    ConfigUpdateAlertInfo alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, alertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    // role1 is added with disabled settings while the group entry stays; the result stays false.
    alertSettings = getRoleConfigAlertSettings(role1, false);
    alertSettingsMap.put(role1.getName(), alertSettings);
    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, alertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    // After clearing, only role1 holds settings, now enabled; true shows that the group change
    // reached role1's settings although no group entry is present.
    alertSettings = getRoleConfigAlertSettings(role1, true);
    alertSettingsMap.clear();
    alertSettingsMap.put(role1.getName(), alertSettings);
    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, alertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());

    // With role1 enabled, a modification of the excluded param on the group must still be dropped.
    DbConfig c2_old = new DbConfig(service, roleConfigGroup,
        excludedConfigParam.getTemplateName(), "foo");
    DbConfig c2_new = new DbConfig(service, roleConfigGroup,
        excludedConfigParam.getTemplateName(), "bar");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.MOD, c2_new, c2_old));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, alertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    // role1 is set back to disabled, so only the include list can make the group change alertable.
    alertSettings = getRoleConfigAlertSettings(role1, false);
    alertSettingsMap.clear();
    alertSettingsMap.put(role1.getName(), alertSettings);
    DbConfig c3 = new DbConfig(service, roleConfigGroup,
        includedConfigParam.getTemplateName(), "foo");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c3, null));
    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(service, null,
            changes, alertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());
  }

  /**
   * Host-level counterpart of testNoChange: enabled host settings and an empty change list give
   * false.
   */
  @Test
  public void testNoHostChange() {
    ConfigAlertSettings alertSettings = getHostConfigAlertSettings(host, true);
    Map<String, ConfigAlertSettings> hostToAlertSettingsMap = Maps.newHashMap();
    hostToAlertSettingsMap.put(host.getName(), alertSettings);
    Collection<Change<DbConfig>> changes = ImmutableList.of();

    // A null service and the all-hosts container select the host-scoped path of the helper.
    ConfigUpdateAlertInfo alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, hostToAlertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());
  }

  /**
   * Same four cases for configs owned by the host itself, with settings stored under the host
   * name.
   */
  @Test
  public void testHostConfigUpdateAlerts() {
    DbConfig c1 = new DbConfig(host, randomConfigParam.getTemplateName(), "foo");
    ConfigAlertSettings alertSettings = getHostConfigAlertSettings(host, false);
    Map<String, ConfigAlertSettings> hostToAlertSettingsMap = Maps.newHashMap();
    hostToAlertSettingsMap.put(host.getName(), alertSettings);
    Collection<Change<DbConfig>> changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c1, null));

    ConfigUpdateAlertInfo alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, hostToAlertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    alertSettings = getHostConfigAlertSettings(host, true);
    hostToAlertSettingsMap.clear();
    hostToAlertSettingsMap.put(host.getName(), alertSettings);
    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, hostToAlertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());

    DbConfig c2_old = new DbConfig(
        host, excludedConfigParam.getTemplateName(), "foo");
    DbConfig c2_new = new DbConfig(
        host, excludedConfigParam.getTemplateName(), "bar");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.MOD, c2_new, c2_old));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, hostToAlertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    alertSettings = getHostConfigAlertSettings(host, false);
    hostToAlertSettingsMap.clear();
    hostToAlertSettingsMap.put(host.getName(), alertSettings);

    DbConfig c3 = new DbConfig(
        host,  includedConfigParam.getTemplateName(), "foo");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c3, null));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, hostToAlertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());
  }

  /**
   * Same four cases for configs owned by the all-hosts container.
   */
  @Test
  public void testAllHostsConfigUpdateAlerts() {
    DbConfig c1 = new DbConfig(allHostsConfigContainer, randomConfigParam.getTemplateName(), "foo");
    ConfigAlertSettings alertSettings = getAllHostsConfigAlertSettings(false);
    Map<String, ConfigAlertSettings> alertSettingsMap = Maps.newHashMap();
    // All-hosts settings are keyed by the enum's string form rather than by any entity name.
    alertSettingsMap.put(ConfigContainerType.ALL_HOSTS.toString(), alertSettings);
    Collection<Change<DbConfig>> changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c1, null));

    ConfigUpdateAlertInfo alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, alertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    alertSettings = getAllHostsConfigAlertSettings(true);
    alertSettingsMap.clear();
    alertSettingsMap.put(ConfigContainerType.ALL_HOSTS.toString(), alertSettings);
    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, alertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());

    DbConfig c2_old = new DbConfig(
        allHostsConfigContainer, excludedConfigParam.getTemplateName(), "foo");
    DbConfig c2_new = new DbConfig(
        allHostsConfigContainer, excludedConfigParam.getTemplateName(), "bar");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.MOD, c2_new, c2_old));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, alertSettingsMap, shr);
    assertFalse(alertSettingsResult.isAlertable());

    alertSettings = getAllHostsConfigAlertSettings(false);
    alertSettingsMap.clear();
    alertSettingsMap.put(ConfigContainerType.ALL_HOSTS.toString(), alertSettings);

    DbConfig c3 = new DbConfig(
        allHostsConfigContainer,  includedConfigParam.getTemplateName(), "foo");
    changes = ImmutableList.of(
        new Change<DbConfig>(ChangeType.ADD, c3, null));

    alertSettingsResult =
        ConfigUpdateAlertHelper.getConfigUpdateAlertInfo(null, allHostsConfigContainer,
            changes, alertSettingsMap, shr);
    assertTrue(alertSettingsResult.isAlertable());
  }

  /**
   * Builds service settings from three configs: the enabled flag as "true" or "false", an exclude
   * list naming only the excluded param, and an include list naming only the included param. A
   * null enable would throw NullPointerException at toString.
   */
  private ConfigAlertSettings getServiceConfigAlertSettings(Boolean enable) {
    DbConfig enabledConfig = new DbConfig(service,
        ConfigUpdateAlertHelper.ALERTS_ENABLED_PARAM.getTemplateName(), enable.toString());
    DbConfig excludeListConfig = new DbConfig(service,
        ConfigUpdateAlertHelper.EXCLUDE_LIST_PARAM.getTemplateName(),
        excludedConfigParam.getTemplateName());
    DbConfig includeListConfig = new DbConfig(service,
        ConfigUpdateAlertHelper.INCLUDE_LIST_PARAM.getTemplateName(),
        includedConfigParam.getTemplateName());
    // The ConfigSpec comes from the mocked service handler, which is why initialize must have
    // stubbed shr.get(service).
    return ConfigAlertSettings.create(shr.get(service).getConfigSpec(),
        enabledConfig, excludeListConfig, includeListConfig);
  }

  /**
   * Same settings as the service builder, but owned by the given role and parsed with the role
   * handler's spec; only role1 and role2 have stubbed handlers.
   */
  private ConfigAlertSettings getRoleConfigAlertSettings(DbRole role, Boolean enable) {
    DbConfig enabledConfig = new DbConfig(role,
        ConfigUpdateAlertHelper.ALERTS_ENABLED_PARAM.getTemplateName(), enable.toString());
    DbConfig excludeListConfig = new DbConfig(role,
        ConfigUpdateAlertHelper.EXCLUDE_LIST_PARAM.getTemplateName(),
        excludedConfigParam.getTemplateName());
    DbConfig includeListConfig = new DbConfig(role,
        ConfigUpdateAlertHelper.INCLUDE_LIST_PARAM.getTemplateName(),
        includedConfigParam.getTemplateName());
    return ConfigAlertSettings.create(
        shr.getRoleHandler(role).getConfigSpec(),
        enabledConfig, excludeListConfig, includeListConfig);
  }

  /**
   * Group configs carry both the service and the group as owners, mirroring how the group test
   * creates its changed configs.
   */
  private ConfigAlertSettings getRoleConfigGroupAlertSettings(
      DbService service, DbRoleConfigGroup rcg, Boolean enable) {
    DbConfig enabledConfig = new DbConfig(service, rcg,
        ConfigUpdateAlertHelper.ALERTS_ENABLED_PARAM.getTemplateName(),
        enable.toString());
    DbConfig excludeListConfig = new DbConfig(service, rcg,
        ConfigUpdateAlertHelper.EXCLUDE_LIST_PARAM.getTemplateName(),
        excludedConfigParam.getTemplateName());
    DbConfig includeListConfig = new DbConfig(service, rcg,
        ConfigUpdateAlertHelper.INCLUDE_LIST_PARAM.getTemplateName(),
        includedConfigParam.getTemplateName());
    // Uses the role handler stub registered for the group itself.
    return ConfigAlertSettings.create(
        shr.getRoleHandler(rcg).getConfigSpec(),
        enabledConfig, excludeListConfig, includeListConfig);
  }

  /**
   * Host-owned settings parsed with the host handler's spec.
   */
  private ConfigAlertSettings getHostConfigAlertSettings(DbHost host, Boolean enable) {
    DbConfig enabledConfig = new DbConfig(host,
        ConfigUpdateAlertHelper.ALERTS_ENABLED_PARAM.getTemplateName(), enable.toString());
    DbConfig excludeListConfig = new DbConfig(host,
        ConfigUpdateAlertHelper.EXCLUDE_LIST_PARAM.getTemplateName(),
        excludedConfigParam.getTemplateName());
    DbConfig includeListConfig = new DbConfig(host,
        ConfigUpdateAlertHelper.INCLUDE_LIST_PARAM.getTemplateName(),
        includedConfigParam.getTemplateName());
    return ConfigAlertSettings.create(
        shr.getHostHandler().getConfigSpec(),
        enabledConfig, excludeListConfig, includeListConfig);
  }

  /**
   * Container-owned settings; they share the host handler's spec because the all-hosts scope has
   * no handler of its own in this setup.
   */
  private ConfigAlertSettings getAllHostsConfigAlertSettings(Boolean enable) {
    DbConfig enabledConfig = new DbConfig(allHostsConfigContainer,
        ConfigUpdateAlertHelper.ALERTS_ENABLED_PARAM.getTemplateName(), enable.toString());
    DbConfig excludeListConfig = new DbConfig(allHostsConfigContainer,
        ConfigUpdateAlertHelper.EXCLUDE_LIST_PARAM.getTemplateName(),
        excludedConfigParam.getTemplateName());
    DbConfig includeListConfig = new DbConfig(allHostsConfigContainer,
        ConfigUpdateAlertHelper.INCLUDE_LIST_PARAM.getTemplateName(),
        includedConfigParam.getTemplateName());
    return ConfigAlertSettings.create(
        shr.getHostHandler().getConfigSpec(),
        enabledConfig, excludeListConfig, includeListConfig);
  }
}
