/*
 * Checks that YarnNmBannedUsersCm53AutoUpgradeHandler, run against a mocked API holding one YARN
 * service, writes container_executor_banned_users to each of three NodeManager role config groups.
 * It must never write to the ResourceManager group. Mocks come from BaseAutoUpgradeHandlerTest
 * helpers, and the outcome is checked by Mockito verification of updateConfigRaw calls.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;
import org.mockito.Mockito;

public class YarnNmBannedUsersCm53AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  @Test
  public void testUpgrade() {

    ApiService yarn = mockService("YARN", "yarn1");
    RoleConfigGroupsResourceV6Impl rcgResource = mockRcgResource(yarn);

    List<ApiRoleConfigGroupRef> nmRcgs = Lists.newArrayList();
    for (int i = 0; i < 3; i++) {
      nmRcgs.add(mockRcg("nmRcg" + i, rcgResource, "NODEMANAGER"));
    }
    ApiRoleConfigGroupRef rmRcg = mockRcg("rmRcg", rcgResource,  "RESOURCEMANAGER");

    YarnNmBannedUsersCm53AutoUpgradeHandler upgrader = new YarnNmBannedUsersCm53AutoUpgradeHandler();
    upgrader.upgrade(api);

    // should update each nm rcg
    ApiConfigList rcgUpdate = new ApiConfigList();
    // Expected payload, matched by equals. The config value must be exactly mapred,hdfs,bin with
    // no spaces, while the message text lists the same users with spaces.
    ApiConfig bannedUsers =
        new ApiConfig("container_executor_banned_users", "mapred,hdfs,bin");
    rcgUpdate.add(bannedUsers);

    for (ApiRoleConfigGroupRef nmRcg : nmRcgs) {
      Mockito.verify(rcgResource).updateConfigRaw(nmRcg.getRoleConfigGroupName(),
          "Set container_executor_banned_users to: mapred, hdfs, bin", rcgUpdate);
    }
    // should not update rm rcg
    Mockito.verify(rcgResource, Mockito.never()).updateConfigRaw(
       Mockito.eq(rmRcg.getRoleConfigGroupName()), Mockito.anyString(),
       Mockito.any(ApiConfigList.class));
  }
}
