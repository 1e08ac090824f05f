/*
 * Checks the handler against a mocked 7.2.1 cluster that has one KAFKA service, a broker role
 * config group named brokers and one broker role. For each of replica.lag.time.max.ms (10000) and
 * zookeeper.session.timeout.ms (6000) that the group does not already set, the handler must write
 * that old default to the group. Each missing key goes in its own updateConfigRaw call with the
 * fixed update message. Role-level configs are never written, even when the role itself sets both
 * keys. The mocks come from the base test's helpers, and each test stubs its configs before
 * calling upgrade.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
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

import org.junit.Before;
import org.junit.Test;

public class Kafka721PreserveZkTimeoutAndReplicaLagDefaultValueAutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  private static final String ROLE_GROUP_NAME = "brokers";
  private static final String ROLE_INSTANCE_NAME = "broker1";
  /**
   * Must match the handler's message exactly, because verify compares it with equals.
   */
  private static final String UPDATE_MESSAGE =
      "Preserve default for Zookeeper session timeout and max replica lag time";

  private RolesResourceV6Impl rolesResourceV6;
  private RoleConfigGroupsResourceV6Impl rcgResource;
  private ApiRole brokerRole;
  private ApiRoleConfigGroupRef brokerRoleConfigGroupRef;
  private Kafka721PreserveZkTimeoutAndReplicaLagDefaultValueAutoUpgradeHandler handler;

  @Before
  public void setUp() {
    ApiService srv = mockService("KAFKA", "kafka1");
    rolesResourceV6 = mockRolesResource(srv);
    rcgResource = mockRcgResource(srv);
    brokerRoleConfigGroupRef = mockRcg(ROLE_GROUP_NAME, rcgResource, "KAFKA_BROKER");
    // The broker role is built with the group reference, which ties the role mock to the group
    // mock.
    brokerRole = mockRole("KAFKA_BROKER", ROLE_INSTANCE_NAME, brokerRoleConfigGroupRef, rolesResourceV6);
    // This is the cluster version the handler reads in every test below.
    when(cluster.getFullVersion()).thenReturn("7.2.1");
    this.handler = new Kafka721PreserveZkTimeoutAndReplicaLagDefaultValueAutoUpgradeHandler();
  }

  @Test
  public void updatesGroupConfigToOldDefaultWhenMissing() {
    // With nothing set anywhere, both keys are written as two separate single-entry lists; one
    // combined list would match neither verify.
    handler.upgrade(api);
    ApiConfigList expectedConfigList1 = new ApiConfigList();
    expectedConfigList1.add(new ApiConfig("replica.lag.time.max.ms", "10000"));
    ApiConfigList expectedConfigList2 = new ApiConfigList();
    expectedConfigList2.add(new ApiConfig("zookeeper.session.timeout.ms", "6000"));
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList1);
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList2);
    verify(rolesResourceV6, never()).updateRoleConfigRaw(any(), any(), any());
  }

  @Test
  public void updatesGroupConfigZkTimeoutToOldDefaultWhenMissing() {
    // The group already sets replica lag (here "12"), so only the ZooKeeper timeout is written.
    mockConfig(brokerRoleConfigGroupRef, "replica.lag.time.max.ms", "12", rcgResource);
    handler.upgrade(api);
    ApiConfigList expectedConfigList = new ApiConfigList();
    expectedConfigList.add(new ApiConfig("zookeeper.session.timeout.ms", "6000"));
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList);
    verify(rolesResourceV6, never()).updateRoleConfigRaw(any(), any(), any());
  }

  @Test
  public void updatesGroupConfigReplicaLagToOldDefaultWhenMissing() {
    mockConfig(brokerRoleConfigGroupRef, "zookeeper.session.timeout.ms", "12", rcgResource);
    handler.upgrade(api);
    ApiConfigList expectedConfigList = new ApiConfigList();
    expectedConfigList.add(new ApiConfig("replica.lag.time.max.ms", "10000"));
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList);
    verify(rolesResourceV6, never()).updateRoleConfigRaw(any(), any(), any());
  }

  @Test
  public void doesNotUpdateWhenDefinedForGroup() {
    mockConfig(brokerRoleConfigGroupRef, "zookeeper.session.timeout.ms", "12", rcgResource);
    mockConfig(brokerRoleConfigGroupRef, "replica.lag.time.max.ms", "12", rcgResource);
    handler.upgrade(api);
    // eq on the group name with any message and any list means the group gets no update of any
    // kind.
    verify(rcgResource, never()).updateConfigRaw(eq(ROLE_GROUP_NAME), any(), any());
    verify(rolesResourceV6, never()).updateRoleConfigRaw(any(), any(), any());
  }

  /**
   * Role-level values do not count as set for the group: the group's missing ZooKeeper timeout is
   * still written, and the role is left untouched.
   */
  @Test
  public void updatesGroupZkTimeoutButNotRoleWhenDefinedForRole() {
    mockConfig(brokerRoleConfigGroupRef, "replica.lag.time.max.ms", "12", rcgResource);
    mockConfig(brokerRole, "zookeeper.session.timeout.ms", "12", rolesResourceV6);
    mockConfig(brokerRole, "replica.lag.time.max.ms", "12", rolesResourceV6);
    handler.upgrade(api);
    ApiConfigList expectedConfigList = new ApiConfigList();
    expectedConfigList.add(new ApiConfig("zookeeper.session.timeout.ms", "6000"));
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList);
    verify(rolesResourceV6, never()).updateRoleConfigRaw(any(), any(), any());
  }

  @Test
  public void updatesGroupReplicaLagButNotRoleWhenDefinedForRole() {
    mockConfig(brokerRoleConfigGroupRef, "zookeeper.session.timeout.ms", "12", rcgResource);
    mockConfig(brokerRole, "zookeeper.session.timeout.ms", "12", rolesResourceV6);
    mockConfig(brokerRole, "replica.lag.time.max.ms", "12", rolesResourceV6);
    handler.upgrade(api);
    ApiConfigList expectedConfigList = new ApiConfigList();
    expectedConfigList.add(new ApiConfig("replica.lag.time.max.ms", "10000"));
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList);
    verify(rolesResourceV6, never()).updateRoleConfigRaw(any(), any(), any());
  }

  @Test
  public void updatesGroupButNotRoleWhenDefinedForRole() {
    // Both keys are set only on the role, so the group still receives both old defaults in two
    // calls.
    mockConfig(brokerRole, "zookeeper.session.timeout.ms", "12", rolesResourceV6);
    mockConfig(brokerRole, "replica.lag.time.max.ms", "12", rolesResourceV6);
    handler.upgrade(api);
    ApiConfigList expectedConfigList1 = new ApiConfigList();
    expectedConfigList1.add(new ApiConfig("replica.lag.time.max.ms", "10000"));
    ApiConfigList expectedConfigList2 = new ApiConfigList();
    expectedConfigList2.add(new ApiConfig("zookeeper.session.timeout.ms", "6000"));
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList1);
    verify(rcgResource).updateConfigRaw(ROLE_GROUP_NAME, UPDATE_MESSAGE, expectedConfigList2);
    verify(rolesResourceV6, never()).updateRoleConfigRaw(any(), any(), any());
  }
}
