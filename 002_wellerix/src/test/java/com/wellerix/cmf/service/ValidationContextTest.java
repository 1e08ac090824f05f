/*
 * Checks when a config attached to a validation context counts as belonging to that context's own
 * scope. The expected rule is that a config matches only when it was built on the exact owner the
 * context names: a service, a host, a role, or a service together with a role config group. A
 * missing config never matches. Configs from a wider or narrower scope, such as a service config
 * under a role or a role config under its group, do not match either.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.ValidationContext.of;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums.ConfigContainerType;

import org.junit.Test;

public class ValidationContextTest {
  @Test
  public void testDbConfigMatching() {
    DbConfigContainer hostsConfigContainer = new DbConfigContainer(
        ConfigContainerType.ALL_HOSTS);
    DbService s = new DbService("foo", "fooType");
    s.setId(-1L);
    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    hostsConfigContainer.addScope(h);
    h.setId(-1L);
    DbRole r = DbTestUtils.createRole("fooRole", h, "RT", s);
    r.setId(-1L);
    s.addRole(r);
    DbRoleConfigGroup rcg = s.getSingleRoleConfigGroup("RT");
    // The values differ from config to config, but the assertions below vary only the owner each
    // config was built on.
    DbConfig serviceConfig = new DbConfig(s, "KEY", "invalid");
    DbConfig rcgConfig = new DbConfig(s, rcg, "KEY", "1");
    DbConfig roleConfig = new DbConfig(r, "KEY", "4");
    DbConfig hostConfig = new DbConfig(h, "KEY", "5");
    serviceConfig.setService(s);
    rcgConfig.setService(s);
    // roleConfig also names the service, yet it must still fail to match the group context further
    // down, so carrying the service does not make a config match.
    roleConfig.setService(s);

    // Service-level checks
    assertFalse("No config attached.",
        of(s).detail(null, (DbConfig) null).innerConfigMatchesContext());

    // A config built on the service matches a context for that same service.
    assertTrue("Service config attached.",
        of(s).detail(null, serviceConfig).innerConfigMatchesContext());

    assertTrue("Host config attached.",
        of(h).detail(null, hostConfig).innerConfigMatchesContext());

    // Role-level checks
    assertFalse("Service config attached; needed role",
        of(r).detail(null, serviceConfig).innerConfigMatchesContext());

    // A config built on the role matches the role context, unlike the service config just above.
    assertTrue("Role config attached",
        of(r).detail(null, roleConfig).innerConfigMatchesContext());

    // A role config group config does not match a role context.
    assertFalse("Role config group config attached; needed role",
        of(r).detail(null, rcgConfig).innerConfigMatchesContext());

    // Test rcg-level checks
    assertFalse(
        of(s, rcg).detail(null, serviceConfig).innerConfigMatchesContext());

    // A config built with both the service and its group matches the context of(s, rcg), which the
    // plain service config does not.
    assertTrue(
        of(s, rcg).detail(null, rcgConfig).innerConfigMatchesContext());

    // The rcg itself does not include the roles in its scope.
    assertFalse(
        of(s, rcg).detail(null, roleConfig).innerConfigMatchesContext());

  }

}
