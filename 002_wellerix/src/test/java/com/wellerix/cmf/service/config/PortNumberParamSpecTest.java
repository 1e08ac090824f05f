/*
 * Tests the limits and the ephemeral-port warning of inbound port parameter specs. The first tests
 * check builder option conflicts and which plain values pass or fail. The ephemeral tests build
 * mocked roles whose hosts report an ephemeral port range through heartbeat and host status. They
 * wrap those roles in validation contexts at service, role config group, role or host scope,
 * tagged with release CDH6_0_0 or CDH5_15_0. A port inside a host's range then gives one WARNING
 * under the newer release and one CHECK otherwise, as do null ports, allowEphemeralPort, a missing
 * heartbeat or an empty range.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for PortNumberParamSpec.
 *
 */
public class PortNumberParamSpecTest {

  /**
   * Shared across all tests and never stubbed; it only fills the registry argument that validate
   * and the shared assert helpers need, so no test here depends on registry behaviour.
   */
  private static final ServiceHandlerRegistry SHR =
      Mockito.mock(ServiceHandlerRegistry.class);

  /**
   * Returns a default port number builder.
   *
   * @return A PortNumberParamSpec.Builder.
   */
  private PortNumberParamSpec.Builder<?> getBuilder() {
    // Inbound port builder with placeholder keys; each test chains its options onto this result
    // before build, so every spec differs only in those options.
    return PortNumberParamSpec.builderForInboundPort().displayNameKey("foo")
        .descriptionKey("bar").templateName("baz");
  }

  /**
   * Each value in invalids must be rejected and each in valids accepted; all checks use the shared
   * mock registry and no context.
   */
  private void testPortValues(PortNumberParamSpec ps,
                              Collection<Long> invalids, Collection<Long> valids) {
    for (Long val : invalids) {
      ParamSpecTestUtils.assertInvalid(SHR, ps, val);
    }
    for (Long val : valids) {
      ParamSpecTestUtils.assertValid(SHR, ps, val);
    }
  }

  /**
   * A custom max on a port spec must make build fail with IllegalStateException.
   */
  @Test(expected = IllegalStateException.class)
  public void testMax() {
    getBuilder().max(123L).build();
  }

  @Test
  public void testVanilla() {
    // With no options: -1, 0 and 65536 are rejected while 2 passes, so the default range excludes
    // zero and stops below 65536.
    PortNumberParamSpec ps = getBuilder().build();
    testPortValues(ps, ImmutableSet.of(-1L, 0L, 65536L),
        ImmutableSet.of(2L));
  }

  @Test
  public void testMin() {
    // The min is inclusive: 122 fails and 123 and 124 pass, and 0 and -1 are still rejected.
    PortNumberParamSpec ps = getBuilder().min(123L).build();
    testPortValues(ps, ImmutableSet.of(-1L, 0L, 122L, 65536L),
        ImmutableSet.of(123L, 124L));
  }

  @Test(expected = IllegalStateException.class)
  public void testMinWithAllowZero() {
    // Setting a min together with allowZero is a builder conflict and build must throw.
    getBuilder().min(123L).allowZero(true).build();
  }

  @Test(expected = IllegalStateException.class)
  public void testMinWithAllowNegativeOne() {
    // Likewise a min combined with allowNegativeOne must make build throw.
    getBuilder().min(123L).allowNegativeOne(true).build();
  }

  @Test
  public void testAllowZero() {
    PortNumberParamSpec ps = getBuilder().allowZero(true).build();
    // allowZero does not open negatives: -1 and 65536 stay invalid.
    testPortValues(ps, ImmutableSet.of(-1L, 65536L), ImmutableSet.of(1L, 10L));
  }

  @Test
  public void testAllowNegativeOne() {
    PortNumberParamSpec ps = getBuilder().allowNegativeOne(true).build();
    // With allowNegativeOne both -1 and 0 are accepted, while 65536 still fails.
    testPortValues(ps, ImmutableSet.of(65536L), ImmutableSet.of(-1L, 0L, 5L));
  }

  @Test
  public void testEphemeralPortsValid() {
    // These values lie in the range the later mocks report as ephemeral, yet pass here because no
    // validation context supplies a host range.
    PortNumberParamSpec ps = getBuilder().build();
    for (Long port : ImmutableSet.of(32768L, 50000L, 60999L)) {
      ParamSpecTestUtils.assertValid(SHR, ps, port);
    }
  }

  /**
   * Builds the mock chain role, host, heartbeat, host status, with the host reporting ports as its
   * ephemeral range; id 1 gives host "TestHost1" and role "ROLE1". The role type "DUMMY" matches
   * the roleTypes used by the service-level tests, and both host and role report the given
   * release.
   */
  private DbRole mockRoleOnHost(int id, List<Long> ports, Release version) {
    Preconditions.checkArgument(ports != null);
    // ports must be exactly [lower, upper], e.g. [30000, 50000].
    Preconditions.checkArgument(ports.size() == 2);

    final String idString = String.valueOf(id);

    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getCluster()).thenReturn(null);
    Mockito.when(host.getHostId()).thenReturn(String.valueOf(idString));
    Mockito.when(host.getName()).thenReturn("TestHost" + String.valueOf(idString));
    Mockito.when(host.getDisplayName()).thenReturn("TestHost" + String.valueOf(idString));
    Mockito.when(host.getConfigRelease()).thenReturn(version);

    DbHostHeartbeat heartBeat = Mockito.mock(DbHostHeartbeat.class);
    Mockito.when(host.getHeartbeat()).thenReturn(heartBeat);

    HostStatus hostStatus = Mockito.mock(HostStatus.class);
    Mockito.when(heartBeat.getHostStatus()).thenReturn(hostStatus);
    // The host status mock stays reachable through the host, so
    // changeHostHearbeatToNoEphemeralPorts can later restub this same call.
    Mockito.when(hostStatus.getEphemeralPortRange()).thenReturn(ImmutableList.of(ports.get(0), ports.get(1)));

    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getHost()).thenReturn(host);
    Mockito.when(role.getRoleType()).thenReturn("DUMMY");
    Mockito.when(role.getName()).thenReturn("ROLE" + idString);
    Mockito.when(role.getConfigRelease()).thenReturn(version);
    return role;

  }

  /**
   * Service-scope context: the flat ports list is split into pairs, role i taking entries 2i and
   * 2i+1. Example: [30000, 50000, 50001, 60999] yields TestHost1 with 30000 to 50000 and TestHost2
   * with 50001 to 60999.
   */
  private ValidationContext mockValidationContextService(PortNumberParamSpec ps, List<Long> ports, Release version) {
    Preconditions.checkArgument(ports != null);
    // A non-empty, even-length list is required so every role gets a full [lower, upper] pair.
    Preconditions.checkArgument(ports.size() > 0 && ports.size() % 2 == 0);

    int numRoles = ports.size() / 2;

    // A hash set gives no fixed role order, which is why the multi-host test accepts a warning
    // naming any host.
    Set<DbRole> roles = Sets.newHashSet();
    for (int i = 0; i < numRoles; i++) {
      roles.add(mockRoleOnHost(i + 1, ports.subList(i * 2, (i + 1) * 2), version));
    }

    DbService svc = Mockito.mock(DbService.class);
    Mockito.when(svc.getServiceVersion()).thenReturn(version);

    Mockito.when(svc.getRoles()).thenReturn(roles);
    // Both all roles and roles of type "DUMMY" return the same set, so whichever lookup the spec
    // uses reaches the same hosts, and helpers that mutate this set affect the context.
    Mockito.when(svc.getRolesWithType("DUMMY")).thenReturn(roles);

    ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
    Mockito.when(vc.getService()).thenReturn(svc);
    // The context reports the spec under test as its own parameter spec.
    Mockito.doReturn(ps).when(vc).getParamSpec();
    return vc;
  }

  /**
   * Same role layout as the service variant, but reached through a role config group that carries
   * the release; no service is stubbed at this scope.
   */
  private ValidationContext mockValidationContextRoleConfigGroup(PortNumberParamSpec ps, List<Long> ports, Release version) {
    Preconditions.checkArgument(ports != null);
    Preconditions.checkArgument(ports.size() > 0 && ports.size() % 2 == 0);

    int numRoles = ports.size() / 2;

    Set<DbRole> roles = Sets.newHashSet();
    for (int i = 0; i < numRoles; i++) {
      roles.add(mockRoleOnHost(i + 1, ports.subList(i * 2, (i + 1) * 2), version));
    }

    DbRoleConfigGroup rcg = Mockito.mock(DbRoleConfigGroup.class);
    Mockito.when(rcg.getRoles()).thenReturn(roles);

    ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    Mockito.when(vc.getRoleConfigGroup()).thenReturn(rcg);
    Mockito.doReturn(ps).when(vc).getParamSpec();

    Mockito.when(rcg.getConfigRelease()).thenReturn(version);

    return vc;
  }

  /**
   * Single-host form of the warning check, wrapping the expected host in a one-element list.
   */
  private void assertEphemeralWarning(
      PortNumberParamSpec ps, ValidationContext vc, Long port,
      Long expectedLower, Long expectedUpper, String expectedHost) {
    assertEphemeralWarningAnyHost(ps, vc, port, expectedLower, expectedUpper, ImmutableList.of(expectedHost));
  }

  private void assertEphemeralWarningAnyHost(
      PortNumberParamSpec ps, ValidationContext vc, Long port,
      Long expectedLower, Long expectedUpper, List<String> expectedHostList) {
    // Exactly one validation result is expected per value, so an extra result or none fails before
    // the state is read.
    Collection<Validation> validations = ps.validate(SHR, vc, port);
    Assert.assertEquals(1, validations.size());
    Validation v = Iterables.getOnlyElement(validations);
    Assert.assertEquals(String.format("'%s' does not trigger the right validation " +
            "state", port), Validation.ValidationState.WARNING, v.getState());
    String err = String.format("'%s' does not trigger the right validation " +
        "message", port);
    MessageWithArgs msg = v.getMessageWithArgs();
    // The message arguments are, in order, the port, range lower bound, range upper bound and host
    // display name; numbers are compared via toUserDisplayString so formatting matches the spec's
    // own output.
    Assert.assertEquals(err, "message.configBound.ephemeralPort", msg.messageId);
    Assert.assertEquals(err, ps.toUserDisplayString(port), msg.args[0]);
    Assert.assertEquals(err, ps.toUserDisplayString(expectedLower), msg.args[1]);
    Assert.assertEquals(err, ps.toUserDisplayString(expectedUpper), msg.args[2]);
    // A list lookup rather than equality, since with several matching hosts the reported one is
    // not fixed.
    Assert.assertTrue(err, expectedHostList.contains(msg.args[3]));

    // The warning is only acceptable if the user can suppress it.
    Assert.assertTrue(ps.isSuppressible());

  }

  /**
   * A single CHECK result is what a port outside any range, a null value, or a disabled check
   * produces.
   */
  private void assertEphemeralValid(PortNumberParamSpec ps, ValidationContext vc, Long port) {
    Collection<Validation> validations = ps.validate(SHR, vc, port);
    Assert.assertEquals(1, validations.size());
    Validation v = Iterables.getOnlyElement(validations);
    Assert.assertEquals(String.format("'%s' does not trigger the right validation " +
        "state", port), Validation.ValidationState.CHECK, v.getState());
  }

  /**
   * Restubs the host mock in place so later validations see no heartbeat; matching is by display
   * name, e.g. "TestHost1".
   */
  private void changeHostHearbeatToNull(Set<DbRole> roles, String hostName) {
    for (DbRole role : roles) {
      if (role.getHost().getDisplayName().equals(hostName)) {
        DbHost host = role.getHost();
        Mockito.when(host.getHeartbeat()).thenReturn(null);
      }
    }
  }

  /**
   * Reads the heartbeat to reach the host status, so it must run before changeHostHearbeatToNull
   * on the same host or it would dereference null.
   */
  private void changeHostHearbeatToNoEphemeralPorts(Set<DbRole> roles, String hostName) {
    for (DbRole role : roles) {
      if (role.getHost().getDisplayName().equals(hostName)) {
        DbHost host = role.getHost();
        HostStatus hb = host.getHeartbeat().getHostStatus();
        Mockito.when(hb.getEphemeralPortRange()).thenReturn(ImmutableList.of());
      }
    }
  }

  @Test
  public void testEphemeralPortsServiceLevelSinceCdh6() {
    // roleTypes "DUMMY" matches the mocked roles, so the service-level check finds them.
    PortNumberParamSpec ps = getBuilder().roleTypes(ImmutableList.of("DUMMY")).build();
    ValidationContext vc = mockValidationContextService(ps, ImmutableList.of(30000L, 50000L, 50001L, 60999L), CdhReleases.CDH6_0_0);

    // Host 1 has configured ephemeral port 30000L to 50000L.
    assertEphemeralWarning(ps, vc, 30001L, 30000L, 50000L, "TestHost1");

    // Host 2 has configured ephemeral port 50001L to 60999L.
    assertEphemeralWarning(ps, vc, 60001L, 50001L, 60999L, "TestHost2");

    // 29999 is below both lower bounds (30000 and 50001), so no host range covers it; a null port
    // is never checked.
    assertEphemeralValid(ps, vc, 29999L);
    assertEphemeralValid(ps, vc, null);


    // allowEphemeralPort turns the check off, so values that warned above now give CHECK.
    PortNumberParamSpec ps2 = getBuilder().roleTypes(ImmutableList.of("DUMMY")).allowEphemeralPort(true).build();
    assertEphemeralValid(ps2, vc, 30001L);
    assertEphemeralValid(ps2, vc, 60001L);

    // Without a heartbeat on host 1 and without an ephemeral port range on host 2, config is valid.
    changeHostHearbeatToNull(vc.getService().getRoles(), "TestHost1");
    changeHostHearbeatToNoEphemeralPorts(vc.getService().getRoles(), "TestHost2");

    // With neither host offering a range any more, the same in-range ports pass.
    assertEphemeralValid(ps, vc, 30001L);
    assertEphemeralValid(ps, vc, 60001L);
  }


  @Test
  public void testEphemeralPortsServiceLevelPriorToCdh6() {
    PortNumberParamSpec ps = getBuilder().roleTypes(ImmutableList.of("DUMMY")).build();
    // Same hosts and ranges, but under CDH5_15_0 in-range ports give no warning.
    ValidationContext vc = mockValidationContextService(ps, ImmutableList.of(30000L, 50000L, 50001L, 60999L), CdhReleases.CDH5_15_0);

    // Host 1 has configured ephemeral port 30000L to 50000L.
    assertEphemeralValid(ps, vc, 30001L);
    // Host 2 has configured ephemeral port 50001L to 60999L.
    assertEphemeralValid(ps, vc, 60001L);

    assertEphemeralValid(ps, vc, 29999L);
    assertEphemeralValid(ps, vc, null);
  }


  @Test
  public void testEphemeralPortsRoleConfigGroupLevelSinceCdh6() {
    // No roleTypes here: the role config group hands its roles to the spec directly.
    PortNumberParamSpec ps = getBuilder().build();
    ValidationContext vc = mockValidationContextRoleConfigGroup(ps, ImmutableList.of(30000L, 50000L, 50001L, 60999L), CdhReleases.CDH6_0_0);

    // Host 1 has configured ephemeral port 30000L to 50000L.
    assertEphemeralWarning(ps, vc, 30001L, 30000L, 50000L, "TestHost1");

    // Host 2 has configured ephemeral port 50001L to 60999L.
    assertEphemeralWarning(ps, vc, 60001L, 50001L, 60999L, "TestHost2");

    assertEphemeralValid(ps, vc, 29999L);
    assertEphemeralValid(ps, vc, null);

    PortNumberParamSpec ps2 = getBuilder().allowEphemeralPort(true).build();
    assertEphemeralValid(ps2, vc, 30001L);
    assertEphemeralValid(ps2, vc, 60001L);

    changeHostHearbeatToNull(vc.getRoleConfigGroup().getRoles(), "TestHost1");
    changeHostHearbeatToNoEphemeralPorts(vc.getRoleConfigGroup().getRoles(), "TestHost2");

    assertEphemeralValid(ps, vc, 30001L);
    assertEphemeralValid(ps, vc, 60001L);
  }

  @Test
  public void testEphemeralPortsRoleConfigGroupLevelPriorToCdh6() {
    PortNumberParamSpec ps = getBuilder().build();
    ValidationContext vc = mockValidationContextRoleConfigGroup(ps, ImmutableList.of(30000L, 50000L, 50001L, 60999L), CdhReleases.CDH5_15_0);

    // Host 1 has configured ephemeral port 30000L to 50000L.
    assertEphemeralValid(ps, vc, 30001L);
    // Host 2 has configured ephemeral port 50001L to 60999L.
    assertEphemeralValid(ps, vc, 60001L);

    assertEphemeralValid(ps, vc, 29999L);
    assertEphemeralValid(ps, vc, null);
  }

  @Test
  public void testEphemeralPortsMultipleRoleConfigGroupLevel() {
    PortNumberParamSpec ps = getBuilder().build();
    // Four hosts share one range 30000 to 50000; a single warning is still expected, naming
    // whichever host comes first.
    ValidationContext vc =
        mockValidationContextRoleConfigGroup(ps, ImmutableList.of(30000L, 50000L, 30000L, 50000L, 30000L, 50000L, 30000L, 50000L), CdhReleases.CDH6_0_0);

    // Hosts have configured ephemeral port 30000L to 50000L.
    assertEphemeralWarningAnyHost(ps, vc, 30001L, 30000L, 50000L,
        ImmutableList.of("TestHost1", "TestHost2", "TestHost3", "TestHost4"));
  }

  @Test
  public void testEphemeralPortsRoleLevelSinceCdh6() {
    final PortNumberParamSpec ps = getBuilder().build();
    // Role scope with range 32768 to 60999: 32769 lies inside, 32767 just below the lower bound.
    final DbRole role = mockRoleOnHost(1, ImmutableList.of(32768L, 60999L), CdhReleases.CDH6_0_0);

    final ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.ROLE);
    Mockito.when(vc.getRole()).thenReturn(role);
    Mockito.doReturn(ps).when(vc).getParamSpec();

    assertEphemeralWarning(ps, vc, 32769L, 32768L, 60999L, "TestHost1");
    assertEphemeralValid(ps, vc, 32767L);
    assertEphemeralValid(ps, vc, null);


    final PortNumberParamSpec ps2 = getBuilder().allowEphemeralPort(true).build();
    assertEphemeralValid(ps2, vc, 32769L);

    // Range emptied first, heartbeat removed second, the order
    // changeHostHearbeatToNoEphemeralPorts needs.
    changeHostHearbeatToNoEphemeralPorts(ImmutableSet.of(role), "TestHost1");
    assertEphemeralValid(ps, vc, 32769L);

    changeHostHearbeatToNull(ImmutableSet.of(role), "TestHost1");
    assertEphemeralValid(ps, vc, 32769L);
  }

  @Test
  public void testEphemeralPortsRoleLevelPriorToCdh6() {
    final PortNumberParamSpec ps = getBuilder().build();
    // The same role and range under CDH5_15_0, where no value warns.
    final DbRole role = mockRoleOnHost(1, ImmutableList.of(32768L, 60999L), CdhReleases.CDH5_15_0);

    final ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.ROLE);
    Mockito.when(vc.getRole()).thenReturn(role);
    Mockito.doReturn(ps).when(vc).getParamSpec();

    assertEphemeralValid(ps, vc, 32769L);
    assertEphemeralValid(ps, vc, 32767L);
    assertEphemeralValid(ps, vc, null);
  }

  @Test
  public void testEphemeralPortsHostLevelSinceCdh6() {
    final PortNumberParamSpec ps = getBuilder().build();
    // The role only serves to build the host; the context exposes just the host, whose stubbed
    // release is CDH6_0_0.
    final DbRole role = mockRoleOnHost(1, ImmutableList.of(32768L, 60999L), CdhReleases.CDH6_0_0);
    final DbHost host = role.getHost();

    final ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.HOST);
    Mockito.when(vc.getHost()).thenReturn(host);
    Mockito.doReturn(ps).when(vc).getParamSpec();

    assertEphemeralWarning(ps, vc, 32769L, 32768L, 60999L, "TestHost1");
    assertEphemeralValid(ps, vc, 32767L);
    assertEphemeralValid(ps, vc, null);


    final PortNumberParamSpec ps2 = getBuilder().allowEphemeralPort(true).build();
    assertEphemeralValid(ps2, vc, 32769L);

    // As at role scope, the empty range is set before the heartbeat is removed.
    changeHostHearbeatToNoEphemeralPorts(ImmutableSet.of(role), "TestHost1");
    assertEphemeralValid(ps, vc, 32769L);

    changeHostHearbeatToNull(ImmutableSet.of(role), "TestHost1");
    assertEphemeralValid(ps, vc, 32769L);
  }

  @Test
  public void testEphemeralPortsHostLevelPriorToCdh6() {
    final PortNumberParamSpec ps = getBuilder().build();
    // Host scope under CDH5_15_0: even 32769, inside the range, passes.
    final DbRole role = mockRoleOnHost(1, ImmutableList.of(32768L, 60999L), CdhReleases.CDH5_15_0);
    final DbHost host = role.getHost();


    final ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.HOST);
    Mockito.when(vc.getHost()).thenReturn(host);
    Mockito.doReturn(ps).when(vc).getParamSpec();

    assertEphemeralValid(ps, vc, 32769L);
    assertEphemeralValid(ps, vc, 32767L);
    assertEphemeralValid(ps, vc, null);
  }
}
