/*
 * Shared harness for testing handlers that extend AbstractPreserveDefaultValuesAutoUpgradeHandler.
 * A subclass passes in a handler, a starting release and a list of UpgradeConfig entries. Before
 * each test, setupBaseTest builds one mocked service for each service type named in those entries,
 * plus one role config group and one role for each role type, and stores them in testServices.
 * Each test then calls testUpgrade. It may first mock the old default as an explicit value at
 * service, group or role level, then runs the handler and uses Mockito to verify which update
 * calls happened and how often.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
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
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Base test class for testing AutoUpgradeHandlers that extend
 * {@link AbstractPreserveDefaultValuesAutoUpgradeHandler}.
 */
public abstract class BasePreserveDefaultValuesAutoUpgradeHandlerTest
    extends BaseAutoUpgradeHandlerTest {

  /**
   * One parameter under test: its spec, where it lives (service level or a role type), the old
   * default the handler is expected to write, and the release range in which that write is
   * expected.
   */
  protected static class UpgradeConfig {
    protected final ParamSpec<?> ps;
    protected final ConfigLocator locator;
    protected final Object oldDefaultValue;
    protected final Range<Release> upgradeRange;

    /**
     * Without an explicit range, the update is expected for every release in
     * Constants.SERVICE_ALL_VERSIONS_RANGE.
     */
    protected UpgradeConfig(ParamSpec<?> ps, ConfigLocator locator,
                            Object oldDefaulValue) {
      this(ps, locator, oldDefaulValue, Constants.SERVICE_ALL_VERSIONS_RANGE);
    }

    protected UpgradeConfig(ParamSpec<?> ps, ConfigLocator locator,
                            Object oldDefaultValue, Range<Release> upgradeRange) {
      this.ps = ps;
      this.locator = locator;
      this.oldDefaultValue = oldDefaultValue;
      this.upgradeRange = upgradeRange;
    }
  }

  /**
   * Mocked service with its group and role resources, and its test roles keyed by role type;
   * setupBaseTest creates one per service type.
   */
  protected static class TestService {
    protected final ApiService service;
    protected final RoleConfigGroupsResourceV6Impl rcgResource;
    protected final RolesResourceV6Impl rolesResource;
    protected final Map<String, TestRole> testRoles;

    protected TestService(ApiService service,
                         RoleConfigGroupsResourceV6Impl rcgResource,
                         RolesResourceV6Impl rolesResource,
                         Map<String, TestRole> testRoles) {
      this.service = service;
      this.rcgResource = rcgResource;
      this.rolesResource = rolesResource;
      this.testRoles = testRoles;
    }
  }

  /**
   * The single role config group and single role mocked for one role type of a service.
   */
  protected static class TestRole {
    protected final ApiRoleConfigGroupRef rcg;
    protected final ApiRole role;

    protected TestRole(ApiRoleConfigGroupRef rcg, ApiRole role) {
      this.rcg = rcg;
      this.role = role;
    }
  }

  private final AbstractPreserveDefaultValuesAutoUpgradeHandler upgradeHandler;
  private final Release fromVersion;
  private final Iterable<UpgradeConfig> upgradeConfigs;
  /**
   * Keyed by service type, and rebuilt before every test so stubbing from one test does not carry
   * into the next.
   */
  protected Map<String, TestService> testServices;

  /**
   * Default expectation that every in-range role-level config gets written to its group;
   * subclasses override this to mirror a handler that skips some configs.
   */
  protected boolean shouldPreserve(UpgradeConfig config) {
    return true;
  }

  protected BasePreserveDefaultValuesAutoUpgradeHandlerTest(
      AbstractPreserveDefaultValuesAutoUpgradeHandler upgradeHandler,
      Release fromVersion, Iterable<UpgradeConfig> upgradeConfigs) {
    // Fails at construction unless the starting release is older than the handler's registered
    // version, so the handler actually applies to the upgrade under test.
    assertTrue(fromVersion.getVersion()
        .compareTo(upgradeHandler.getRegisteredVersion()) < 0);
    this.upgradeHandler = upgradeHandler;
    this.fromVersion = fromVersion;
    this.upgradeConfigs = upgradeConfigs;
  }

  @Before
  public void setupBaseTest() {
    // Maps each service type to its role types. A type with only service-level configs still gets
    // an entry with an empty set, so its service is mocked anyway.
    Map<String, Set<String>> serviceToRole = Maps.newHashMap();
    for (UpgradeConfig config : upgradeConfigs) {
      Set<String> roleTypes = serviceToRole.get(config.locator.getServiceType());
      if (roleTypes == null) {
        roleTypes = Sets.newHashSet();
        serviceToRole.put(config.locator.getServiceType(), roleTypes);
      }

      // Service-level configs add no role type, so no group or role is mocked for them.
      if (!config.locator.isServiceLevelConfig()) {
        roleTypes.add(config.locator.getRoleType());
      }
    }

    testServices = Maps.newHashMap();
    for (Map.Entry<String, Set<String>> entry : serviceToRole.entrySet()) {
      ApiService service = mockService(entry.getKey(),
          entry.getKey() + "1");

      RolesResourceV6Impl rolesResource = mockRolesResource(service);
      RoleConfigGroupsResourceV6Impl rcgResource = mockRcgResource(service);

      Map<String, TestRole> testRoles = Maps.newHashMap();
      for (String roleType : entry.getValue()) {
        // For a service named HDFS1 and role type NAMENODE this yields group HDFS1-NAMENODE-RCG1
        // and role HDFS1-NAMENODE1.
        String rolePrefix = service.getName() + "-" + roleType;
        ApiRoleConfigGroupRef rcg =
            mockRcg(rolePrefix + "-RCG1", rcgResource, roleType);
        ApiRole role = mockRole(roleType, rolePrefix + "1", rcg,
            rolesResource);
        testRoles.put(roleType, new TestRole(rcg, role));
      }

      // Keyed by service.getType(), while setConfigs and verifyUpdates look entries up by
      // locator.getServiceType(), so the two must agree or those lookups return null.
      testServices.put(service.getType(),
          new TestService(service, rcgResource, rolesResource, testRoles));
    }

    setClusterVersion(fromVersion);
  }

  @Test
  public void testAllConfigsAtDefault() {
    // Nothing is set, so every in-range service and group config is expected to be written once.
    testUpgrade(false, false, false, fromVersion);
  }

  @Test
  public void testAllConfigsSet() {
    // Every level is set, so no update at all is expected and verifyUpdates is skipped.
    testUpgrade(true, true, true, fromVersion);
  }

  @Test
  public void testRoleConfigsSet() {
    // Role-level values alone do not stop the handler, so service and group writes are still
    // expected.
    testUpgrade(false, false, true, fromVersion);
  }

  @Test
  public void testRcgConfigsSet() {
    // Group values block group writes, but service-level writes are still checked.
    testUpgrade(false, true, false, fromVersion);
  }

  protected void setClusterVersion(Release version) {
    when(cluster.getFullVersion()).thenReturn(version.getVersion().toString());
  }

  /**
   * Configs are mocked first and the cluster version is set after them; this overrides the
   * fromVersion set in setup, so a test can run the upgrade from another release.
   */
  protected void testUpgrade(boolean setServiceConfigs, boolean setRcgConfigs,
      boolean setRoleConfigs, Release preUpgradeVersion) {
    // When no flag is set every config stays at its default, with no explicit value mocked.
    if (setServiceConfigs || setRcgConfigs || setRoleConfigs) {
      setConfigs(setServiceConfigs, setRcgConfigs, setRoleConfigs);
    }

    setClusterVersion(preUpgradeVersion);

    upgradeHandler.upgrade(api);

    // Role configs are never updated; service and rcg configs are not
    // updated when they were already set.
    if (setServiceConfigs) {
      // Any service update at all fails the test, whatever the arguments.
      verify(servicesResource, never()).updateServiceConfigRaw(anyString(), anyString(),
          any(ApiServiceConfig.class));
    }

    for (TestService testService : testServices.values()) {
      // Role-level configs must never be written, for every combination of flags.
      verify(testService.rolesResource, never())
          .updateRoleConfigRaw(anyString(), anyString(), any(ApiConfigList.class));

      if (setRcgConfigs) {
        verify(testService.rcgResource, never())
            .updateConfigRaw(anyString(), anyString(), any(ApiConfigList.class));
      }
    }

    if (setServiceConfigs && setRcgConfigs) {
      // Service and rcg configs are set, no need to verify any updates.
      return;
    }

    // Checks exact call counts with exact arguments for the levels that were left at default.
    verifyUpdates(setServiceConfigs, setRcgConfigs, preUpgradeVersion);
  }

  /**
   * Writes each config's old default as an explicit string value, for example Boolean true becomes
   * "true" and Long 0 becomes "0".
   */
  private void setConfigs(boolean setServiceConfigs, boolean setRcgConfigs,
      boolean setRoleConfigs) {
    for (UpgradeConfig config : upgradeConfigs) {
      TestService testService = testServices.get(config.locator.getServiceType());

      if (config.locator.isServiceLevelConfig()) {
        if (setServiceConfigs) {
          mockConfig(testService.service, config.ps.getTemplateName(),
              String.valueOf(config.oldDefaultValue));
        }
        // A service-level config has no group or role, so the group and role flags do not apply to
        // it.
        continue;
      }

      TestRole testRole = testService.testRoles.get(config.locator.getRoleType());

      if (setRcgConfigs) {
        mockConfig(testRole.rcg, config.ps.getTemplateName(),
            String.valueOf(config.oldDefaultValue), testService.rcgResource);
      }

      if (setRoleConfigs) {
        mockConfig(testRole.role, config.ps.getTemplateName(),
            String.valueOf(config.oldDefaultValue), testService.rolesResource);
      }
    }
  }

  private void verifyUpdates(boolean setServiceConfigs, boolean setRcgConfigs,
      Release preUpgradeVersion) {
    // The expected calls carry the handler's own revision message, so the verified arguments match
    // exactly.
    String revMsg = upgradeHandler.getRevisionMessage(api);
    for (UpgradeConfig config : upgradeConfigs) {
      TestService testService = testServices.get(config.locator.getServiceType());

      // The expected value is the old default as a string; verify compares it against the
      // ApiServiceConfig and ApiConfigList actually passed.
      ApiConfig cfg = new ApiConfig(config.ps.getTemplateName(),
          String.valueOf(config.oldDefaultValue));

      // Outside the config's range the handler is expected to make no call, and times(0) verifies
      // that.
      boolean configInRange = config.upgradeRange.contains(preUpgradeVersion);
      if (config.locator.isServiceLevelConfig()) {
        if (!setServiceConfigs) {
          ApiServiceConfig serviceCfg = new ApiServiceConfig();
          serviceCfg.add(cfg);

          int updateCalls = configInRange ? 1 : 0;
          verify(servicesResource, times(updateCalls))
              .updateServiceConfigRaw(testService.service.getName(), revMsg,
                  serviceCfg);
        }
        continue;
      }

      if (setRcgConfigs) {
        // Rcg configs were already set, so no rcg update is expected.
        continue;
      }

      TestRole testRole = testService.testRoles.get(config.locator.getRoleType());

      ApiConfigList cfgList = new ApiConfigList(ImmutableList.of(cfg));

      // A write is expected only when the config is in range and shouldPreserve agrees; either
      // false gives times(0).
      int updateCalls =
          (configInRange && shouldPreserve(config)) ? 1 : 0;
      verify(testService.rcgResource, times(updateCalls))
          .updateConfigRaw(testRole.rcg.getRoleConfigGroupName(), revMsg,
              cfgList);
    }
  }
}
