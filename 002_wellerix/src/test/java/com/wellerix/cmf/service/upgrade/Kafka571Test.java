/*
 * Drives the Kafka auto-upgrade handler against mocked API resources for one Kafka service with
 * two brokers: r1 in group g1 and r2 in group g2. The tests check which of these four have their
 * security.inter.broker.protocol rewritten. Each test seeds raw configs on groups or roles with
 * mockConfig, runs upgrade once against the inherited api, then verifies update calls on the group
 * and role resources by name. Expected payloads are single-entry config lists from
 * makeProtocolConfigList, with either a null value or an explicit string.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;

public class Kafka571Test extends BaseAutoUpgradeHandlerTest {
  /**
   * Role type passed to both mockRcg and mockRole, so the groups and the roles are all set up as
   * brokers.
   */
  private static final String BROKER = "KAFKA_BROKER";
  /**
   * JUnit 4 creates a fresh test instance for each test method, so each test gets its own handler.
   */
  private Kafka571AutoUpgradeHandler upgrader = new Kafka571AutoUpgradeHandler();
  private ApiService kafka;
  private RolesResourceV6Impl rolesResource;
  private RoleConfigGroupsResourceV6Impl rcgResource;
  private ApiRoleConfigGroupRef g1;
  private ApiRoleConfigGroupRef g2;
  private ApiRole r1;
  private ApiRole r2;

  /**
   * Builds the fixture in dependency order: the service first, then its role and group resources,
   * then the groups, and last the roles bound to their group (r1 to g1, r2 to g2).
   */
  @Before
  public void setupKafka() {
    kafka = mockService("KAFKA", "kafka1");
    rolesResource = mockRolesResource(kafka);
    rcgResource = mockRcgResource(kafka);
    g1 = mockRcg("g1", rcgResource, BROKER);
    g2 = mockRcg("g2", rcgResource, BROKER);
    r1 = mockRole(BROKER, "r1", g1, rolesResource, rcgResource);
    r2 = mockRole(BROKER, "r2", g2, rolesResource, rcgResource);
  }

  /**
   * With nothing seeded, every group and role config is read exactly once and nothing is written.
   */
  @Test
  public void testUpgradeWithDefaults() {
    upgrader.upgrade(api);
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(rcgResource).readConfigRaw(g1.getRoleConfigGroupName());
    verify(rolesResource).readRoleConfigRaw(r1.getName());
    verify(rcgResource).readConfigRaw(g2.getRoleConfigGroupName());
    verify(rolesResource).readRoleConfigRaw(r2.getName());
    // never() combined with anyString matchers covers every name, so any write to any group or
    // role fails this test.
    verify(rcgResource, never()).updateConfigRaw(anyString(), anyString(),
        anyConfigList());
    verify(rolesResource, never()).updateRoleConfigRaw(anyString(), anyString(),
        anyConfigList());
  }

  /**
   * The protocol is set at two levels, SASL_SSL on group g1 and SSL on role r2. Each is expected
   * to be written back with a null value at the level where it was set, while r1 and g2 stay
   * untouched.
   */
  @Test
  public void testSSLProtocols() {
    mockConfig(g1, "security.inter.broker.protocol", "SASL_SSL", rcgResource);
    mockConfig(r2, "security.inter.broker.protocol", "SSL", rolesResource);
    upgrader.upgrade(api);
    verify(rcgResource).updateConfigRaw(eq(g1.getRoleConfigGroupName()),
        eq("Change Kafka security.inter.broker.protocol to INFERRED."), eq(makeProtocolConfigList(null)));
    verify(rolesResource, never()).updateRoleConfigRaw(eq(r1.getName()),
        anyString(), anyConfigList());
    verify(rcgResource, never()).updateConfigRaw(eq(g2.getRoleConfigGroupName()),
        anyString(), anyConfigList());
    verify(rolesResource).updateRoleConfigRaw(eq(r2.getName()),
        eq("Change Kafka security.inter.broker.protocol to INFERRED."), eq(makeProtocolConfigList(null)));
  }

  /**
   * Both plaintext variants are set on groups, so both group configs are rewritten with a null
   * value and neither role receives a write.
   */
  @Test
  public void testConvertPlaintext() {
    mockConfig(g1, "security.inter.broker.protocol", "SASL_PLAINTEXT",
        rcgResource);
    mockConfig(g2, "security.inter.broker.protocol", "PLAINTEXT",
        rcgResource);
    upgrader.upgrade(api);
    verify(rcgResource).updateConfigRaw(eq(g1.getRoleConfigGroupName()),
        eq("Change Kafka security.inter.broker.protocol to INFERRED."), eq(makeProtocolConfigList(null)));
    verify(rolesResource, never()).updateRoleConfigRaw(eq(r1.getName()),
        anyString(), anyConfigList());
    verify(rcgResource).updateConfigRaw(eq(g2.getRoleConfigGroupName()),
        eq("Change Kafka security.inter.broker.protocol to INFERRED."), eq(makeProtocolConfigList(null)));
    verify(rolesResource, never()).updateRoleConfigRaw(eq(r2.getName()),
        anyString(), anyConfigList());
  }

  /**
   * ssl_enabled is true on both groups and on r2. The protocol is seeded only on role r1
   * (SASL_PLAINTEXT) and on group g2 (PLAINTEXT). The expected result is an explicit "PLAINTEXT"
   * written to g1, which had no protocol of its own, and no writes to r1, g2 or r2.
   */
  @Test
  public void testSkipDueToSsl() {
    mockConfig(g1, "ssl_enabled", "true", rcgResource);
    mockConfig(g2, "ssl_enabled", "true", rcgResource);
    mockConfig(r2, "ssl_enabled", "true", rolesResource);
    mockConfig(r1, "security.inter.broker.protocol", "SASL_PLAINTEXT",
        rolesResource);
    mockConfig(g2, "security.inter.broker.protocol", "PLAINTEXT",
        rcgResource);

    upgrader.upgrade(api);
    verify(rcgResource).updateConfigRaw(eq(g1.getRoleConfigGroupName()),
        eq("Change Kafka security.inter.broker.protocol to INFERRED."), eq(makeProtocolConfigList("PLAINTEXT")));
    verify(rolesResource, never()).updateRoleConfigRaw(eq(r1.getName()),
        anyString(), anyConfigList());
    verify(rcgResource, never()).updateConfigRaw(eq(g2.getRoleConfigGroupName()),
        anyString(), anyConfigList());
    verify(rolesResource, never()).updateRoleConfigRaw(eq(r2.getName()),
        anyString(), anyConfigList());
  }

  /**
   * All four carry SASL_PLAINTEXT, while ssl_enabled varies: true on role r1, true on group g2,
   * false on role r2 beneath g2. Expected: g1 gets a null value, r2 gets the literal "INFERRED",
   * and r1 and g2 are left alone.
   */
  @Test
  public void testSslEnabledOverrides() {
    mockConfig(r1, "ssl_enabled", "true", rolesResource);
    mockConfig(g2, "ssl_enabled", "true", rcgResource);
    mockConfig(r2, "ssl_enabled", "false", rolesResource);

    mockConfig(g1, "security.inter.broker.protocol", "SASL_PLAINTEXT",
        rcgResource);
    mockConfig(r1, "security.inter.broker.protocol", "SASL_PLAINTEXT",
        rolesResource);
    mockConfig(g2, "security.inter.broker.protocol", "SASL_PLAINTEXT",
        rcgResource);
    mockConfig(r2, "security.inter.broker.protocol", "SASL_PLAINTEXT",
        rolesResource);

    upgrader.upgrade(api);
    verify(rcgResource).updateConfigRaw(eq(g1.getRoleConfigGroupName()),
        eq("Change Kafka security.inter.broker.protocol to INFERRED."), eq(makeProtocolConfigList(null)));
    verify(rolesResource, never()).updateRoleConfigRaw(eq(r1.getName()),
        anyString(), anyConfigList());
    verify(rcgResource, never()).updateConfigRaw(eq(g2.getRoleConfigGroupName()),
        anyString(), anyConfigList());
    verify(rolesResource).updateRoleConfigRaw(eq(r2.getName()),
        eq("Change Kafka security.inter.broker.protocol to INFERRED."), eq(makeProtocolConfigList("INFERRED")));
  }

  /**
   * Wraps Mockito's any so the matcher is typed as ApiConfigList and fits the update method
   * signatures. As with any Mockito matcher, every other argument in the same call must also be a
   * matcher, which is why names go through eq or anyString.
   */
  private static ApiConfigList anyConfigList() {
    return any(ApiConfigList.class);
  }

  /**
   * Builds the expected update payload. A null value gives a config entry whose value is null, and
   * a string gives that explicit value.
   */
  private static ApiConfigList makeProtocolConfigList(String value) {
    return new ApiConfigList(
        ImmutableList.of(new ApiConfig("security.inter.broker.protocol", value)));
  }
}
