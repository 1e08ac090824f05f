/*
 * Tests the upgrade handler that pins the HttpFS TLS keystore path when upgrading from 5.7.0, with
 * the handler run against mocked API resources. Setup builds one HDFS service with one HTTPFS role
 * bound to one role config group, sharing the mocked roles and group resources. Each test seeds
 * configs through mockConfig, runs upgrade(api), and then checks whether updateConfigRaw was
 * called on the group resource. The group gets an update only when SSL is on and no keystore path
 * is set at either the role or the group level.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class HdfsHttpfsTLSKeystoreDefaultValueAutoUpg571Test
    extends BaseAutoUpgradeHandlerTest {

  private ApiService hdfs;
  private RolesResourceV6Impl rolesRes;
  private RoleConfigGroupsResourceV6Impl rcgRes;
  private ApiRoleConfigGroupRef rcg;
  private ApiRole httpfsRole;

  private HdfsHttpfsTLSKeystoreDefaultValueAutoUpg571 upgrader;

  @Before
  public void setupTest() {
    // 5.7.0 is below the 5.7.1 named in the expected update message, so the handler sees a cluster
    // still on the older defaults.
    Mockito.when(cluster.getFullVersion()).thenReturn("5.7.0");

    hdfs = mockService("HDFS", "hdfs1");
    rolesRes = mockRolesResource(hdfs);
    rcgRes = mockRcgResource(hdfs);
    rcg = mockRcg("rcgHttpfs", rcgRes, "HTTPFS");
    // The role is tied to rcg and rolesRes, so a config seeded on the role is visible as a
    // role-level override separate from the group's configs.
    httpfsRole = mockRole("HTTPFS", "hdfs1-httpfs", rcg, rolesRes);
    upgrader = new HdfsHttpfsTLSKeystoreDefaultValueAutoUpg571();
  }

  @Test
  public void shouldSkipUpgradeWhenRoleOverrideFound() {
    // SSL is on at group level, but the keystore path set on the role alone must still stop the
    // group update.
    mockConfig(rcg, "httpfs_use_ssl", "true", rcgRes);
    mockConfig(httpfsRole, "httpfs_https_keystore_file",
        "/some/safe/location", rolesRes);

    upgrader.upgrade(api);
    verifyZeroRoleConfigGroupUpdates();
  }

  @Test
  public void shouldSkipUpgradeWhenGroupOverrideFound() {
    mockConfig(rcg, "httpfs_use_ssl", "true", rcgRes);
    mockConfig(rcg, "httpfs_https_keystore_file",
        "/some/safe/location", rcgRes);

    upgrader.upgrade(api);
    verifyZeroRoleConfigGroupUpdates();
  }

  /**
   * Matches any group name, message and config list, so no raw update of any kind may reach the
   * group resource.
   */
  private void verifyZeroRoleConfigGroupUpdates() {
    Mockito.verify(rcgRes, Mockito.never()).updateConfigRaw(Mockito.anyString(), Mockito.anyString(),
        Mockito.any(ApiConfigList.class));
  }

  @Test
  public void shouldCreateOldDefaultValuesWhenSslEnabledAndOldNullConfigs() {
    // Only the SSL flag is seeded, with no keystore path anywhere, which is the case that must
    // produce the write.
    mockConfig(rcg, "httpfs_use_ssl", "true", rcgRes);
    upgrader.upgrade(api);
    verifyRoleConfigGroupUpdates(new ApiConfig("httpfs_https_keystore_file",
        "/var/run/hadoop-httpfs/.keystore"));
  }

  /**
   * Mockito compares the group name, the message text and a list built from updates in the given
   * order, so all three must match the handler's call.
   */
  private void verifyRoleConfigGroupUpdates(ApiConfig... updates) {
    ApiConfigList configList = new ApiConfigList(Arrays.asList(updates));
    Mockito.verify(rcgRes).updateConfigRaw("rcgHttpfs",
        "Keep TLS keystore location at pre-5.7.1 values.", configList);
  }

  @Test
  public void shouldSkipUpgradeWhenSslDisabled() {
    // With SSL off, no keystore path is written even though none is set.
    mockConfig(rcg, "httpfs_use_ssl", "false", rcgRes);
    upgrader.upgrade(api);
    verifyZeroRoleConfigGroupUpdates();
  }
}
