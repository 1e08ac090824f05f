/*
 * Tests how the Java daemon heap dump upgrade handler moves the out-of-memory heap dump setting
 * between role config groups and roles. Four HBase roles and four management roles each get their
 * own group; runTest seeds the setting on all groups and all roles with the same starting value,
 * runs upgrade, and verifies every group and role update. A null starting value means nothing is
 * seeded, and a null expected value means the update must clear the entry. The entity manager mock
 * tells the handler which roles already hold a configured value, and the group and role resources
 * capture the updates the handler sends.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.mockito.verification.VerificationMode;

public class JavaDaemonHeapDump59AutoUpgradeTest extends BaseAutoUpgradeHandlerTest {
  // instantiated per-test
  private JavaDaemonHeapDump59AutoUpgradeHandler upgrader = new JavaDaemonHeapDump59AutoUpgradeHandler();

  //////////////////////////////////////////
// HBASE
//////////////////////////////////////////
  private static final String REGIONSERVER = "REGIONSERVER";
  private static final String MASTER = "MASTER";
  private static final String HBASETHRIFTSERVER = "HBASETHRIFTSERVER";
  private static final String HBASERESTSERVER = "HBASERESTSERVER";

  //////////////////////////////////////////
  // MGMT
  //////////////////////////////////////////
  private static final String HOSTMONITOR = "HOSTMONITOR";
  private static final String NAVIGATORMETASERVER = "NAVIGATORMETASERVER";
  private static final String ACTIVITYMONITOR = "ACTIVITYMONITOR";
  private static final String REPORTSMANAGER = "REPORTSMANAGER";

  /**
   * Template name of the heap dump parameter; it is the key used for seeding, for reading captured
   * updates, and for the entity manager query.
   */
  private static final String OOM_HEAP_DUMP_ENABLED = CommonParamSpecs.OOM_HEAP_DUMP_ENABLED.getTemplateName();

  // HBASE
  private ApiService hbase;
  private RolesResourceV6Impl hbaseRolesResource;
  private RoleConfigGroupsResourceV6Impl hbaseRcgResource;
  private ApiRoleConfigGroupRef[] hbaseRoleGroups;
  private ApiRole[] hbaseRoles;

  // MGMT
  private ApiRoleConfigGroupRef[] mgmtRoleGroups;
  private ApiRole[] mgmtRoles;

  /**
   * Names of the four HBase roles, in the same order as hbaseRoles; runTest reports them as
   * holding a configured value.
   */
  private List<String> roleNames;
  private List<String> mgmtRoleNames;

  @Before
  public void setupAll() {
    // HBASE
    hbase = mockService("HBASE", "hbase1");
    hbaseRolesResource = mockRolesResource(hbase);
    hbaseRcgResource = mockRcgResource(hbase);

    hbaseRoleGroups = new ApiRoleConfigGroupRef[4];
    hbaseRoleGroups[0] = mockRcg("regionServerGroup", hbaseRcgResource, REGIONSERVER);
    hbaseRoleGroups[1] = mockRcg("masterGroup", hbaseRcgResource, MASTER);
    hbaseRoleGroups[2] = mockRcg("hbaseThriftServerGroup", hbaseRcgResource, HBASETHRIFTSERVER);
    hbaseRoleGroups[3] = mockRcg("hbaseRestServerGroup", hbaseRcgResource, HBASERESTSERVER);

    hbaseRoles = new ApiRole[4];
    hbaseRoles[0] = mockRole(REGIONSERVER, "regionServer", hbaseRoleGroups[0], hbaseRolesResource, hbaseRcgResource);
    hbaseRoles[1] = mockRole(MASTER, "master", hbaseRoleGroups[1], hbaseRolesResource, hbaseRcgResource);
    hbaseRoles[2] = mockRole(HBASETHRIFTSERVER, "hbaseThriftServer", hbaseRoleGroups[2], hbaseRolesResource, hbaseRcgResource);
    hbaseRoles[3] = mockRole(HBASERESTSERVER, "hbaseRestServer", hbaseRoleGroups[3], hbaseRolesResource, hbaseRcgResource);

    // These names must match the role names given to mockRole, because the handler is told about
    // roles by name.
    roleNames = ImmutableList.of("regionServer", "master", "hbaseThriftServer", "hbaseRestServer");

    // MGMT
    mgmtRoleGroups = new ApiRoleConfigGroupRef[4];
    mgmtRoleGroups[0] = mockMgmtRcg("hostMonitorGroup", mgmtRcgResource, HOSTMONITOR);
    mgmtRoleGroups[1] = mockMgmtRcg("navigatorMetaServerGroup", mgmtRcgResource, NAVIGATORMETASERVER);
    mgmtRoleGroups[2] = mockMgmtRcg("activityMonitorGroup", mgmtRcgResource, ACTIVITYMONITOR);
    mgmtRoleGroups[3] = mockMgmtRcg("reportsManagerGroup", mgmtRcgResource, REPORTSMANAGER);

    mgmtRoles = new ApiRole[4];
    mgmtRoles[0] = mockMgmtRole(HOSTMONITOR, "hostMonitor", mgmtRoleGroups[0], mgmtRolesResource, mgmtRcgResource);
    mgmtRoles[1] = mockMgmtRole(NAVIGATORMETASERVER, "navigatorMetaServer", mgmtRoleGroups[1], mgmtRolesResource, mgmtRcgResource);
    mgmtRoles[2] = mockMgmtRole(ACTIVITYMONITOR, "activityMonitor", mgmtRoleGroups[2], mgmtRolesResource, mgmtRcgResource);
    mgmtRoles[3] = mockMgmtRole(REPORTSMANAGER, "reportsManager", mgmtRoleGroups[3], mgmtRolesResource, mgmtRcgResource);

    mgmtRoleNames = ImmutableList.of("hostMonitor", "navigatorMetaServer", "activityMonitor", "reportsManager");
  }

// HBASE

  private void mockRoleGroupsConfig(Boolean value) {
    // A null start leaves the groups without the setting, so the handler sees it as unset rather
    // than as "false".
    if (value == null) {
      return;
    }

    for (ApiRoleConfigGroupRef group : hbaseRoleGroups) {
      mockConfig(group, OOM_HEAP_DUMP_ENABLED, value.toString(), hbaseRcgResource);
    }
  }

// MGMT

  private void mockMgmtRoleGroupsConfig(Boolean value) {
    // Same null rule as for the HBase groups, applied through the management group resource.
    if (value == null) {
      return;
    }

    for (ApiRoleConfigGroupRef group : mgmtRoleGroups) {
      mockMgmtConfig(group, OOM_HEAP_DUMP_ENABLED, value.toString(), mgmtRcgResource);
    }
  }

  private void mockRolesConfig(Boolean value) {
    // Null leaves every HBase role unset; otherwise each role gets "true" or "false".
    if (value == null) {
      return;
    }

    for (ApiRole role : hbaseRoles) {
      mockConfig(role, OOM_HEAP_DUMP_ENABLED, value.toString(), hbaseRolesResource);
    }
  }

  private void mockMgmtRolesConfig(Boolean value) {
    // Same null rule for the management roles, which use the management roles resource.
    if (value == null) {
      return;
    }

    for (ApiRole role : mgmtRoles) {
      mockMgmtConfig(role, OOM_HEAP_DUMP_ENABLED, value.toString(), mgmtRolesResource);
    }
  }

  /**
   * Returns the value of the first entry with this name, or null when the entry is missing or its
   * value is null, so a cleared entry reads as null. Any value other than "true", ignoring case,
   * reads as false.
   */
  private Boolean findConfigInCapturedParameter(String name, ApiConfigList configs) {
    for (ApiConfig cfg : configs) {
      if (!cfg.getName().equals(name)) {
        continue;
      }
      if (cfg.getValue() == null) {
        return null;
      }
      return Boolean.valueOf(cfg.getValue());
    }

    return null;
  }


  //HBASE

  private void assertRoleGroupsConfig(Boolean expectedValue, boolean expectGroupUpdated) {
    // For each group, the group must be updated exactly once when a change is expected and never
    // otherwise; only a verified call has a captured list to inspect.
    for (ApiRoleConfigGroupRef group : hbaseRoleGroups) {
      ArgumentCaptor<ApiConfigList> configsCaptor = ArgumentCaptor.forClass(ApiConfigList.class);

      VerificationMode mode = (!expectGroupUpdated ? Mockito.never() : Mockito.times(1));

      verify(hbaseRcgResource, mode).updateConfigRaw(
          eq(group.getRoleConfigGroupName()), anyString(), configsCaptor.capture());
      if (expectGroupUpdated) {
        Boolean actual = findConfigInCapturedParameter(OOM_HEAP_DUMP_ENABLED, configsCaptor.getValue());
        Assert.assertEquals("Wrong value for role group config " + group.getRoleConfigGroupName(),
            expectedValue, actual);
      }
    }
  }

  // MGMT

  private void assertMgmtRoleGroupsConfig(Boolean expectedValue, boolean expectGroupUpdated) {
    // Same check as for the HBase groups, run against the management group resource.
    for (ApiRoleConfigGroupRef group : mgmtRoleGroups) {
      ArgumentCaptor<ApiConfigList> configsCaptor = ArgumentCaptor.forClass(ApiConfigList.class);

      VerificationMode mode = (!expectGroupUpdated ? Mockito.never() : Mockito.times(1));

      verify(mgmtRcgResource, mode).updateConfigRaw(
          eq(group.getRoleConfigGroupName()), anyString(), configsCaptor.capture());
      if (expectGroupUpdated) {
        Boolean actual = findConfigInCapturedParameter(OOM_HEAP_DUMP_ENABLED, configsCaptor.getValue());
        Assert.assertEquals("Wrong value for role group config " + group.getRoleConfigGroupName(),
            expectedValue, actual);
      }
    }
  }

  // HBASE

  private void assertRolesConfig(Boolean expectedValue, boolean expectRoleUpdated) {
    // Checks updates on each HBase role through updateRoleConfigRaw, keyed by role name.
    for (ApiRole role : hbaseRoles) {
      ArgumentCaptor<ApiConfigList> configsCaptor = ArgumentCaptor.forClass(ApiConfigList.class);

      VerificationMode  mode = (!expectRoleUpdated ? Mockito.never() : Mockito.times(1));
      verify(hbaseRolesResource, mode).updateRoleConfigRaw(
          eq(role.getName()), anyString(), configsCaptor.capture());
      if (expectRoleUpdated) {
        Boolean actual = findConfigInCapturedParameter(OOM_HEAP_DUMP_ENABLED, configsCaptor.getValue());
        Assert.assertEquals("Wrong value for role config " + role.getName(),
            expectedValue, actual);
      }
    }
  }

  // MGMT

  private void assertMgmtRolesConfig(Boolean expectedValue, boolean expectRoleUpdated) {
    // Same check as for the HBase roles, run against the management roles resource.
    for (ApiRole role : mgmtRoles) {
      ArgumentCaptor<ApiConfigList> configsCaptor = ArgumentCaptor.forClass(ApiConfigList.class);

      VerificationMode  mode = (!expectRoleUpdated ? Mockito.never() : Mockito.times(1));
      verify(mgmtRolesResource, mode).updateRoleConfigRaw(
          eq(role.getName()), anyString(), configsCaptor.capture());
      if (expectRoleUpdated) {
        Boolean actual = findConfigInCapturedParameter(OOM_HEAP_DUMP_ENABLED, configsCaptor.getValue());
        Assert.assertEquals("Wrong value for role config " + role.getName(),
            expectedValue, actual);
      }
    }
  }

  /**
   * An update is expected exactly when the start and expected values differ. The != comparison is
   * by reference, and every caller passes Boolean.TRUE, Boolean.FALSE or null, so here identity
   * matches value. Role names are reported as configured only when roles were seeded, and then all
   * eight are listed.
   */
  private void runTest(Boolean beforeGroup, Boolean beforeRole, Boolean expectedGroup, Boolean expectedRole) {
    ImmutableList.Builder<String> roleNamesListBuilder = ImmutableList.<String>builder();
    if (beforeRole != null) {
      roleNamesListBuilder.addAll(roleNames);
      roleNamesListBuilder.addAll(mgmtRoleNames);
    }

    // HBASE
    mockRoleGroupsConfig(beforeGroup);
    mockRolesConfig(beforeRole);

    // MGMT
    mockMgmtRoleGroupsConfig(beforeGroup);
    mockMgmtRolesConfig(beforeRole);

    UpgradeCmfEntityManager emf = mock(UpgradeCmfEntityManager.class);
    when(emf.isOpen()).thenReturn(true);
    // The query is stubbed only for this exact parameter name; any other name gets Mockito's
    // default return value.
    when(emf.findRoleNamesHavingConfiguredValues("oom_heap_dump_enabled"))
        .thenReturn(roleNamesListBuilder.build());

    upgrader.upgrade(api, emf);

    // HBASE
    assertRoleGroupsConfig(expectedGroup, beforeGroup != expectedGroup);
    assertRolesConfig(expectedRole, beforeRole != expectedRole);

    // MGMT
    assertMgmtRoleGroupsConfig(expectedGroup, beforeGroup != expectedGroup);
    assertMgmtRolesConfig(expectedRole, beforeRole != expectedRole);
  }

  @Test
  public void testUpgradeGroupTrueRoleTrue() {
    // Both start true: the group and the roles must each be updated once with the entry cleared.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(Boolean.TRUE, Boolean.TRUE, null, null);
  }

  @Test
  public void testUpgradeGroupTrueRoleFalse() {
    // The group value true is cleared, while the roles keep false and are not updated.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
  }

  @Test
  public void testUpgradeGroupTrueRoleNull() {
    // The group is cleared and the unset roles are left alone.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(Boolean.TRUE, null, null, null);
  }

  @Test
  public void testUpgradeGroupFalseRoleTrue() {
    // Group false and roles true already match the expected state, so no update may happen.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
  }

  @Test
  public void testUpgradeGroupFalseRoleFalse() {
    // The group stays false and the role value false is cleared.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
  }

  @Test
  public void testUpgradeGroupFalseRoleNull() {
    // Nothing is expected to change: the group stays false and the roles stay unset.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(Boolean.FALSE, null, Boolean.FALSE, null);
  }

  @Test
  public void testUpgradeGroupNullRoleTrue() {
    // The unset group must be set to false, and the roles keep true without an update.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(null, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
  }

  @Test
  public void testUpgradeGroupNullRoleFalse() {
    // The group is set to false and the role value false is cleared.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(null, Boolean.FALSE, Boolean.FALSE, null);
  }

  @Test
  public void testUpgradeGroupNullRoleNull() {
    // With nothing seeded, only the groups are expected to change, each set to false.
    JavaDaemonHeapDump59AutoUpgradeTest.this.runTest(null, null, Boolean.FALSE, null);
  }
}
