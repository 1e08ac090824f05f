package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import java.util.Map;

import org.junit.Test;
import org.mockito.Mockito;

/**
 * Checks that renamed Spark gateway logging templates are moved on both the gateway role and its
 * role config group.
 */
public class SparkGatewayLogging57AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  private static final String GW_ROLE_NAME = "gwRole";
  private static final String GW_RCG_NAME = "gwRcg";

  private SparkGatewayLogging57AutoUpgradeHandler upgrader;

  private ApiRole gateway;
  private ApiRoleConfigGroupRef rcg;
  private RolesResourceV6Impl rolesResource;
  private RoleConfigGroupsResourceV6Impl rcgResource;

  @Test
  public void testNoConfigsSet() {
    setupTest("SPARK_ON_YARN");
    upgrader.upgrade(api);
    // With no configs present, neither the role nor the group may be written to.
    Mockito.verify(rolesResource, Mockito.never()).updateRoleConfigRaw(Mockito.anyString(), Mockito.anyString(),
        Mockito.any(ApiConfigList.class));
    Mockito.verify(rcgResource, Mockito.never()).updateConfigRaw(Mockito.anyString(), Mockito.anyString(),
        Mockito.any(ApiConfigList.class));
  }

  @Test
  public void testConfigsSet() {
    testConfigsSet("SPARK_ON_YARN");
  }

  @Test
  public void testSparkStandaloneConfigsSet() {
    // Standalone Spark gateways must be migrated the same way as Spark on YARN gateways.
    testConfigsSet("SPARK");
  }

  private void testConfigsSet(String serviceType) {
    setupTest(serviceType);
    createConfigs();
    upgrader.upgrade(api);

    ApiConfigList expectedUpdates = getExpectedUpdates();
    Mockito.verify(rolesResource).updateRoleConfigRaw(GW_ROLE_NAME, "Update Spark gateway logging configuration", expectedUpdates);
    Mockito.verify(rcgResource).updateConfigRaw(GW_RCG_NAME, "Update Spark gateway logging configuration", expectedUpdates);
  }

  private void setupTest(String serviceType) {
    ApiService spark = mockService(serviceType, "spark1");
    rolesResource = mockRolesResource(spark);
    rcgResource = mockRcgResource(spark);
    // The group is created before the role, because the role is bound to that group.
    rcg = mockRcg(GW_RCG_NAME, rcgResource, "GATEWAY");
    gateway = mockRole("GATEWAY", GW_ROLE_NAME, rcg, rolesResource);

    upgrader = new SparkGatewayLogging57AutoUpgradeHandler();
  }

  /**
   * Create the configs with each of the old template names that need to be migrated to the new ones
   * and set them on the role and rcg of the spark gateway.
   */
  private void createConfigs() {
    for (Map.Entry<String, String> entry : SparkGatewayLogging57AutoUpgradeHandler.TEMPLATE_NAME_CHANGES.entrySet()) {
      mockConfig(gateway, entry.getKey(), entry.getValue(), rolesResource);
      mockConfig(rcg, entry.getKey(), entry.getValue(), rcgResource);
    }
  }

  /**
   * Get the list of {@link ApiConfig}s that are expected to be present (aka non-default) after the {@link
   * SparkGatewayLogging57AutoUpgradeHandler} has been run.
   */
  private ApiConfigList getExpectedUpdates() {
    ApiConfigList updates = new ApiConfigList();
    // for each template name: set the new name to the old value, then delete the old name
    for (Map.Entry<String, String> entry : SparkGatewayLogging57AutoUpgradeHandler.TEMPLATE_NAME_CHANGES.entrySet()) {
      // The expected new entry uses the new name as its value too, because createConfigs stores
      // the new name as each old config's value.
      updates.add(new ApiConfig(entry.getValue(), entry.getValue()));
      // A null value removes the old name, so it reverts to default.
      updates.add(new ApiConfig(entry.getKey(), null));
    }
    return updates;
  }

}
