/*
 * Checks that the 7.0 preserve-defaults upgrade handler writes pre-7.0 values only where none are
 * set: the HBase master UI read-only flag "false" on the master role config group, and an empty
 * "zookeeper.chroot" on the Kafka service, each with the note "Keep parameters at pre-7.0 upgrade
 * values.". Each test must call setupAutoUpgradeHandlerTest first, because it fills the shared
 * fields (one HBase service with one MASTER role in one group, plus a Kafka service) and stubs the
 * cluster version. Any mockConfig calls made after it mark values as already present.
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
import com.wellerix.cmf.service.hbase.HbaseParams;

import org.junit.Test;

public class PreserveDefaultValuesAutoUpgradeHandler70Test extends BaseAutoUpgradeHandlerTest {

  private RoleConfigGroupsResourceV6Impl rcgResourceHbase;
  private RolesResourceV6Impl rolesResourceHbaseV6;
  private ApiService srvKafka;
  private ApiRoleConfigGroupRef masterRcg1;
  private ApiRole master1;

  public void setupAutoUpgradeHandlerTest(String version) {
    final ApiService srvHbase = mockService("HBASE", "hbase1");

    rolesResourceHbaseV6 = mockRolesResource(srvHbase);
    rcgResourceHbase = mockRcgResource(srvHbase);

    masterRcg1 = mockRcg("hbase-rcg-master", rcgResourceHbase, "MASTER");
    master1 = mockRole("MASTER", "master1", masterRcg1, rolesResourceHbaseV6);

    srvKafka = mockService("KAFKA", "kafka1");

    when(cluster.getFullVersion()).thenReturn(version);
  }

  @Test
  public void testOldValuesAreSetWhenConfigsAreNotPresent() {
    setupAutoUpgradeHandlerTest("7.0.0");
    final PreserveDefaultValuesAutoUpgradeHandler70 upgradeHandler =
      new PreserveDefaultValuesAutoUpgradeHandler70();
    upgradeHandler.upgrade(api);

    // The verification compares by equals, so the list must hold exactly this one entry with this
    // exact value.
    final ApiConfigList goodConfigsMaster1 = new ApiConfigList();
    goodConfigsMaster1.add(
      new ApiConfig(HbaseParams.HBASE_MASTER_UI_READONLY.getTemplateName(), "false"));
    // The Master RCG should have been updated
    verify(rcgResourceHbase, times(1)).updateConfigRaw(
      masterRcg1.getRoleConfigGroupName(), "Keep parameters at pre-7.0 upgrade values.",
      goodConfigsMaster1);

    // No config was mocked on Kafka, so its chroot is expected to be written as an empty string.
    final ApiServiceConfig goodConfigChroot1 = new ApiServiceConfig();
    goodConfigChroot1.add(new ApiConfig("zookeeper.chroot", ""));

    // And the Kafka service as well
    verify(servicesResource, times(1)).updateServiceConfigRaw(srvKafka.getName(),
      "Keep parameters at pre-7.0 upgrade values.", goodConfigChroot1);
  }

  @Test
  public void testOldDefaultsAreRetained() {
    setupAutoUpgradeHandlerTest("7.0.0");

    // Set the values to the old defaults
    mockConfig(master1, HbaseParams.HBASE_MASTER_UI_READONLY.getTemplateName(), "false",
      rolesResourceHbaseV6);

    mockConfig(masterRcg1, HbaseParams.HBASE_MASTER_UI_READONLY.getTemplateName(), "false",
      rcgResourceHbase);

    // With all three values already present, the handler is expected to make no role, group or
    // service update.
    mockConfig(srvKafka, "zookeeper.chroot", "");

    final PreserveDefaultValuesAutoUpgradeHandler70 upgradeHandler =
      new PreserveDefaultValuesAutoUpgradeHandler70();
    upgradeHandler.upgrade(api);

    verify(rolesResourceHbaseV6, never())
      .updateRoleConfigRaw(any(), any(), any());
    verify(rcgResourceHbase, never()).updateConfigRaw(any(), any(), any());
    verify(servicesResource, never()).updateServiceConfigRaw(any(), any(), any());
  }

  @Test
  public void testGroupConfigsUpdatedButNotRoleConfigs() {
    setupAutoUpgradeHandlerTest("7.0.0");

    // Only the role holds the value here. A role-level setting does not stop the group update, so
    // the group still gets "false" while the role itself is left unchanged.
    mockConfig(master1, HbaseParams.HBASE_MASTER_UI_READONLY.getTemplateName(), "false",
      rolesResourceHbaseV6);

    final PreserveDefaultValuesAutoUpgradeHandler70 upgradeHandler =
      new PreserveDefaultValuesAutoUpgradeHandler70();
    upgradeHandler.upgrade(api);

    final ApiConfigList goodConfigsMaster1 = new ApiConfigList();
    goodConfigsMaster1.add(
      new ApiConfig(HbaseParams.HBASE_MASTER_UI_READONLY.getTemplateName(), "false"));
    // The Master RCG should have been updated
    verify(rcgResourceHbase, times(1)).updateConfigRaw(
      masterRcg1.getRoleConfigGroupName(), "Keep parameters at pre-7.0 upgrade values.",
      goodConfigsMaster1);
    // But the role should have not been updated
    verify(rolesResourceHbaseV6, never())
      .updateRoleConfigRaw(any(), any(), any());
  }

  @Test
  public void testRoleConfigPreventConfigUpdate() {
    setupAutoUpgradeHandlerTest("7.0.0");

    // Set a role config group value => no config update
    mockConfig(masterRcg1, HbaseParams.HBASE_MASTER_UI_READONLY.getTemplateName(), "false",
      rcgResourceHbase);

    final PreserveDefaultValuesAutoUpgradeHandler70 upgradeHandler =
      new PreserveDefaultValuesAutoUpgradeHandler70();
    upgradeHandler.upgrade(api);

    // A value on the group alone is enough to skip both the group and the role. Kafka is not
    // checked in this case.
    verify(rcgResourceHbase, never()).updateConfigRaw(any(), any(), any());
    verify(rolesResourceHbaseV6, never()).updateRoleConfigRaw(any(), any(), any());
  }
}
