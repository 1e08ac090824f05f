/*
 * Checks the role-name generator using static Mockito mocks of a service, a host and a role that
 * are built once for the whole class. The same inputs must give the same name, and different hosts
 * or services must give different names. validate must accept a generated name and reject altered
 * or malformed ones. Each case runs with both a short and a very long service name. Because the
 * mocks are shared, each test stubs ROLE.getName again just before it validates.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Map.Entry;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test rolename generation/validation
 */
public class DbRoleNameGeneratorTest {

  private static DbService SERVICE;
  private static DbService LONG_SERVICE;

  private static DbHost HOST;
  private static DbHost HOST2;

  private static String ROLE_TYPE = "FAILOVERCONTROLLER";

  private static DbRole ROLE;
  private static DbRole LONG_ROLE;

  @BeforeClass
  public static void setup() {
    SERVICE = mock(DbService.class);
    when(SERVICE.getName()).thenReturn("hdfs1");

    // Host names are usually generated uuid-like tokens (only specialized systems would use hostnames)
    HOST = mock(DbHost.class);
    when(HOST.getHostId()).thenReturn("host1.foo.com"); // as a sanity check make hostid != hostname
    when(HOST.getName()).thenReturn("SOME-UUID-VALUE");

    HOST2 = mock(DbHost.class);
    when(HOST2.getName()).thenReturn("host2.foo.com");
    when(HOST2.getHostId()).thenReturn("host2.foo.com"); // as a sanity check make hostid == hostname

    ROLE = mock(DbRole.class);
    when(ROLE.getHost()).thenReturn(HOST);
    when(ROLE.getService()).thenReturn(SERVICE);
    when(ROLE.getRoleType()).thenReturn(ROLE_TYPE);

    LONG_SERVICE = mock(DbService.class);
    // The long name checks that generation and validation still hold for a service name far longer
    // than usual; no test asserts the length of the output.
    when(LONG_SERVICE.getName()).thenReturn("hdfs1_service_with_an_extremely_long_name_to_test_self_imposing_sixty_four_character_limit");

    LONG_ROLE = mock(DbRole.class);
    when(LONG_ROLE.getHost()).thenReturn(HOST);
    when(LONG_ROLE.getService()).thenReturn(LONG_SERVICE);
    when(LONG_ROLE.getRoleType()).thenReturn(ROLE_TYPE);
  }

  @Test
  public void testDeterministic() {
    testDeterministic(SERVICE);
  }

  @Test
  public void testDeterministicWithLongName() {
    testDeterministic(LONG_SERVICE);
  }

  /**
   * Calls generate twice with identical arguments and compares the two results, then passes the
   * first one through validateIdentifier, where any exception fails the test.
   */
  private void testDeterministic(DbService service) {
    final String first = DbRoleNameGenerator.generate(service, HOST, ROLE_TYPE);
    final String second = DbRoleNameGenerator.generate(service, HOST, ROLE_TYPE);
    assertEquals("Role name generator is not deterministic", first, second);
    DbService.validateIdentifier("role", first);
  }

  @Test
  public void testCollision() {
    // First, check that two hosts will not have collisions
    final String roleHost1 = DbRoleNameGenerator.generate(LONG_SERVICE, HOST, ROLE_TYPE);
    // The host case uses the long service name, so distinct names are required even for the longer
    // input.
    final String roleHost2 = DbRoleNameGenerator.generate(LONG_SERVICE, HOST2, ROLE_TYPE);
    assertNotEquals("Role collision on different hosts", roleHost1, roleHost2);

    // Next, check that two services do not have collisions
    final String roleService1 = DbRoleNameGenerator.generate(SERVICE, HOST, ROLE_TYPE);
    final String roleService2 = DbRoleNameGenerator.generate(LONG_SERVICE, HOST, ROLE_TYPE);
    assertNotEquals("Role collision from different services", roleService1, roleService2);
  }


  @Test
  public void testValidation() {
    testValidation(ROLE);
  }

  @Test
  public void testValidationWithLongName() {
    testValidation(LONG_ROLE);
  }

  private void testValidation(DbRole role) {
    // The name is generated from the role's own service but with the fixed HOST, which is also the
    // host that both ROLE and LONG_ROLE return.
    final String validRoleName = DbRoleNameGenerator.generate(role.getService(), HOST, ROLE_TYPE);
    DbService.validateIdentifier("roleName", validRoleName); // sanity check role name
    // Maps each candidate name to whether validate should accept it; ImmutableMap.Builder.build
    // throws on duplicate keys, so a generated name equal to one of the literals would break the
    // table before any check runs.
    Map<String, Boolean> testCases = ImmutableMap.<String, Boolean> builder()
        .put(validRoleName, true)
        .put("foo-bar-1", true)
        .put("&*^invalidIdentifier", false)
        .put("foo-bar-baz", false)
        .put(validRoleName+"A", false)
        .build();

    for (Entry<String, Boolean> testCase : testCases.entrySet()) {
      final String roleName = testCase.getKey();
      final boolean validRolename = testCase.getValue();

      // Re-stubbing replaces the previous answer, so validate sees only the current candidate.
      when(role.getName()).thenReturn(roleName);
      try {
        DbRoleNameGenerator.validate(role);
        if (!validRolename) {
          fail(String.format("Rolename '%s' succeeded and should have failed", roleName));
        }
      } catch (Exception e) {
        if (validRolename) {
          fail(String.format("Rolename '%s' failed but should have succeeded.", roleName));
        }
      }
    }
  }

  /**
   * Tests hostname and host-id validation upgrade path.
   */
  @Test
  public void testValidationWithHostname() {
    final DbRole role = ROLE;

    // Sanity check that we're using hostnames different from ids
    final DbHost host = role.getHost();
    assertNotEquals("Hostname and HostID should be different", host.getHostId(), host.getName());

    // Builds the name two ways: with the DbHost overload, and with the string overload that takes
    // service name, role type and host name in that order; validate must accept both names for the
    // same role.
    final String newRoleName = DbRoleNameGenerator.generate(role.getService(), host, role.getRoleType());
    final String oldRoleName = DbRoleNameGenerator.generate(role.getService().getName(), role.getRoleType(), host.getName());
    try {
      when(role.getName()).thenReturn(oldRoleName);
      DbRoleNameGenerator.validate(role);
    } catch (Exception e) {
      fail(String.format("Rolename '%s' failed but should have succeeded.", oldRoleName));
    }

    try {
      when(role.getName()).thenReturn(newRoleName);
      DbRoleNameGenerator.validate(role);
    } catch (Exception e) {
      fail(String.format("Rolename '%s' failed but should have succeeded.", newRoleName));
    }
   }
}
