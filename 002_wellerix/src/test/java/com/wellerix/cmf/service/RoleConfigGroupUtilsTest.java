/*
 * Exercises RoleConfigGroupUtils against a real DbService holding real role config groups, with
 * mocks standing in for the entity manager, handlers and parameter specs. One set of tests swaps
 * the supported role types on a service and checks that base groups are added, kept or removed,
 * including cleanup of their configs and host-template membership. Others check the ordering of
 * groups for a role type and which authority sets the utility accepts when two groups hold
 * different parameter values. The createServiceHandler and assertHasRCGs helpers are shared by the
 * update tests.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Unit tests for RoleConfigGroupUtils.
 */
public class RoleConfigGroupUtilsTest {
  /**
   * Create a mock `ServiceHandler` with the given role types.
   */
  private ServiceHandler createServiceHandler(Collection<String> roletypes) {
    // Each role type gets its own mock role handler, reachable by name and reported as supported,
    // so the utility can look up or test any of the given types.
    ServiceHandler sh = mock(ServiceHandler.class);
    Set<RoleHandler> rhs = Sets.newHashSet();
    for (String rt : roletypes) {
      RoleHandler rh = mock(RoleHandler.class);
      when(rh.getRoleName()).thenReturn(rt);
      when(sh.getRoleHandler(rt)).thenReturn(rh);
      when(sh.isSupported(rt)).thenReturn(true);
      rhs.add(rh);
    }
    // The returned set holds only the handlers made here, so any other role type is one the
    // handler does not know.
    when(sh.getRoleHandlers()).thenReturn(rhs);
    return sh;
  }

  /**
   * Assert that the given service has exactly one RCG for each of the
   * given role types, and that the display names are set correctly.
   */
  private void assertHasRCGs(DbService service, Set<String> rts) {
    // The size check together with the containment check below means the groups match the role
    // types one to one only if the types are distinct, which holds because every group is a base
    // group keyed by role type.
    assertEquals(rts.size(), service.getRoleConfigGroups().size());
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      assertTrue(rts.contains(group.getRoleType()));
      // Compares against the humanized generator's name for a base group, so the test expects each
      // group created by the update to carry that generated display name.
      assertEquals(RoleConfigGroupUtils.HUMANIZED_GENERATOR.getDisplayNameForBaseGroup(group),
          group.getDisplayName());
    }
  }

  /**
   * Unit test for updateRoleConfigGroups.
   */
  @Test
  public void testUpdateRoleConfigGroups() {
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);

    // The two sets overlap only in rt3, so switching from sh1 to sh2 must delete rt1 and rt2, add
    // rt4 and rt5, and keep rt3.
    Set<String> rts1 = ImmutableSet.of("rt1", "rt2", "rt3");
    Set<String> rts2 = ImmutableSet.of("rt3", "rt4", "rt5");
    ServiceHandler sh1 = createServiceHandler(rts1);
    ServiceHandler sh2 = createServiceHandler(rts2);
    DbService service = new DbService("foo", "fooType");

    // A freshly built DbService is expected to start with no role config groups.
    assertHasRCGs(service, Collections.<String>emptySet());
    RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, sh1, service);
    assertHasRCGs(service, rts1);
    DbRoleConfigGroup sharedRCG1 = service.getBaseRoleConfigGroup("rt3");
    RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, sh2, service);
    assertHasRCGs(service, rts2);
    // make sure that rt3's RCG didn't change
    DbRoleConfigGroup sharedRCG2 = service.getBaseRoleConfigGroup("rt3");
    // Same instance, not just an equal one, so the overlapping role type's group must be kept as
    // is rather than recreated.
    assertSame(sharedRCG1, sharedRCG2);

    // Add an RCG for a role type the handler doesn't support.
    service.addRoleConfigGroup(new DbRoleConfigGroup("other rt", "name"));
    // make sure the service's RCGs still match rts2
    RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, sh2, service);
    // The group for "other rt" is expected to be removed, since sh2 does not report that type as
    // supported.
    assertHasRCGs(service, rts2);

    // Add configs to the rt4 and rt5 RCGs. When those RCGs get deleted,
    // the configs tied to them should be removed too.
    DbConfig c1 = new DbConfig(service, service.getBaseRoleConfigGroup("rt4"), "key", "val");
    // Each config is tied both to the service and to one base group that the next update will
    // delete.
    DbConfig c2 = new DbConfig(service, service.getBaseRoleConfigGroup("rt5"), "key", "val");
    service.addConfig(c1);
    service.addConfig(c2);
    // Switching back to sh1 drops rt4 and rt5, so both configs must be removed from the service
    // and deleted through the entity manager.
    RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, sh1, service);
    // rt4 and rt5 are removed, which means we're
    // removing all roleconfigroup configs
    assertTrue(service.getImmutableConfigs().isEmpty());
    // Checked on the mocked entity manager, since the deletion has to reach the persistence layer
    // as well as the in-memory service.
    verify(cmfEM).deleteConfig(c1);
    verify(cmfEM).deleteConfig(c2);
  }

  /**
   * Runs updateRoleConfigGroups on a service with a now unsupported RCG in
   * a host template.
   */
  @Test
  public void testUpdateRoleConfigGroupsRemoveFromHT() {
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    DbService s = new DbService("s", "stype");
    // Creates a base group for rt1 directly on the service, outside any handler.
    DbRoleConfigGroup rt1B = s.getOrCreateRoleConfigGroup("rt1");
    DbHostTemplate t = mock(DbHostTemplate.class);

    // The mock reports one host template that contains the rt1 group; that is the only template
    // the utility can find.
    when(cmfEM.findAllHostTemplatesWithGroup(rt1B))
        .thenReturn(ImmutableList.of(t));

    // The handler supports only rt2, so the rt1 group is now unsupported and must be dropped.
    RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM,
        createServiceHandler(ImmutableSet.of("rt2")), s);
    // Removing a group must also detach it from every host template that references it.
    verify(t).removeRoleConfigGroup(rt1B);
  }

  /**
   * Test that getOrderedRoleConfigGroups actually orders the RCGs correctly.
   */
  @Test
  public void testGetOrderedRoleConfigGroups() {
    DbService s = new DbService("hdfs", "HDFS");
    DbRoleConfigGroup dn1 = new DbRoleConfigGroup("DATANODE", "dn1");
    DbRoleConfigGroup dn2 = new DbRoleConfigGroup("DATANODE", "dn2");

    DbRoleConfigGroup nnBase = new DbRoleConfigGroup("NAMENODE", "nnBase");
    nnBase.setBase(true);
    DbRoleConfigGroup dnBase = new DbRoleConfigGroup("DATANODE", "dnBase");
    dnBase.setBase(true);

    // Added in a mixed order, with non-base groups first and a group of another role type in
    // between, so the result cannot come from insertion order alone.
    s.addRoleConfigGroup(dn1);
    s.addRoleConfigGroup(dn2);
    s.addRoleConfigGroup(nnBase);
    s.addRoleConfigGroup(dnBase);

    List<DbRoleConfigGroup> orderedDNGroups = RoleConfigGroupUtils
        .getOrderedRoleConfigGroups(s, "DATANODE");
    // Three, not four, because the NAMENODE base group has to be filtered out.
    assertEquals(3, orderedDNGroups.size());
    // Expected order: the base group of the role type first, then the other groups (dn1 before
    // dn2).
    assertEquals(dnBase, orderedDNGroups.get(0));
    assertEquals(dn1, orderedDNGroups.get(1));
    assertEquals(dn2, orderedDNGroups.get(2));
  }

  /**
   * Unit test to verify checkUnauthorizedParamValues.
   */
  @Test
  public void testCheckUnauthorizedParamValues() throws ParamParseException {
    // Mock service and RCG
    DbService s = mock(DbService.class);
    // The service version is stubbed because the config lookups take a Release, and each group
    // points back to this service.
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    // Compared pairwise, g1 and g2 differ only in c, g1 and g3 differ only in a, and g2 and g3
    // differ in both a and c.
    Map<String, String> g1Configs = ImmutableMap.of("a", "1", "b", "1", "c","1");
    Map<String, String> g2Configs = ImmutableMap.of("a", "1", "b", "1", "c","2");
    Map<String, String> g3Configs = ImmutableMap.of("a", "2", "b", "1", "c","1");
    DbRoleConfigGroup g1 = mock(DbRoleConfigGroup.class);
    when(g1.getConfigsMap()).thenReturn(g1Configs);
    when(g1.getService()).thenReturn(s);

    DbRoleConfigGroup g2 = mock(DbRoleConfigGroup.class);
    when(g2.getConfigsMap()).thenReturn(g2Configs);
    when(g2.getService()).thenReturn(s);

    DbRoleConfigGroup g3 = mock(DbRoleConfigGroup.class);
    when(g3.getConfigsMap()).thenReturn(g3Configs);
    when(g3.getService()).thenReturn(s);

    // Mock param specs: a, b, c and each has different authority level.
    ParamSpec<?> a = mock(ParamSpec.class);
    when(a.getAuthority()).thenReturn("authorityA");
    // The cast to raw ParamSpec lets thenReturn take a String despite the wildcard type; with eq
    // on the map, each stub returns the value that param has in that specific group.
    when(((ParamSpec) a).extractFromStringMap(eq(g1Configs), any(Release.class)))
        .thenReturn(g1Configs.get("a"));
    when(((ParamSpec) a).extractFromStringMap(eq(g2Configs), any(Release.class)))
        .thenReturn(g2Configs.get("a"));
    when(((ParamSpec) a).extractFromStringMap(eq(g3Configs), any(Release.class)))
        .thenReturn(g3Configs.get("a"));

    ParamSpec<?> b = mock(ParamSpec.class);
    when(b.getAuthority()).thenReturn("authorityB");
    when(((ParamSpec) b).extractFromStringMap(eq(g1Configs), any(Release.class)))
        .thenReturn(g1Configs.get("b"));
    when(((ParamSpec) b).extractFromStringMap(eq(g2Configs), any(Release.class)))
        .thenReturn(g2Configs.get("b"));
    when(((ParamSpec) b).extractFromStringMap(eq(g3Configs), any(Release.class)))
        .thenReturn(g3Configs.get("b"));

    ParamSpec<?> c = mock(ParamSpec.class);
    when(c.getAuthority()).thenReturn("authorityC");
    when(((ParamSpec) c).extractFromStringMap(eq(g1Configs), any(Release.class)))
        .thenReturn(g1Configs.get("c"));
    when(((ParamSpec) c).extractFromStringMap(eq(g2Configs), any(Release.class)))
        .thenReturn(g2Configs.get("c"));
    when(((ParamSpec) c).extractFromStringMap(eq(g3Configs), any(Release.class)))
        .thenReturn(g3Configs.get("c"));

    // Mock config spec.
    ConfigSpec cs = mock(ConfigSpec.class);
    when(cs.getParams()).thenReturn(ImmutableSet.of(a, b, c));
    // Built by calling the stubs above, so it is the set of all three authorities.
    Set<String> allAuths = ImmutableSet.of(a.getAuthority(), b.getAuthority(), c.getAuthority());
    when(cs.getAuthorities()).thenReturn(allAuths);

    // Mock role handler
    RoleHandler rh = mock(RoleHandler.class);
    // The utility reaches the params and authorities only through the role handler's config spec.
    when(rh.getConfigSpec()).thenReturn(cs);

    // Check one authority alone
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g2, ImmutableSet.of("authorityA")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g3, ImmutableSet.of("authorityA")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g2, g3, ImmutableSet.of("authorityA")));
    // No pair differs in b, so authorityB alone never covers any difference.
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g2, ImmutableSet.of("authorityB")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g3, ImmutableSet.of("authorityB")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g2, g3, ImmutableSet.of("authorityB")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g2, ImmutableSet.of("authorityC")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g3, ImmutableSet.of("authorityC")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g2, g3, ImmutableSet.of("authorityC")));

    // Check two authorities
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g2, ImmutableSet.of("authorityA", "authorityB")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g3, ImmutableSet.of("authorityA", "authorityB")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g2, g3, ImmutableSet.of("authorityA", "authorityB")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g2, ImmutableSet.of("authorityA", "authorityC")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g3, ImmutableSet.of("authorityA", "authorityC")));
    // With authorityA and authorityC together, every pair's differences (a, c, or both) are
    // covered, so all three are true.
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g2, g3, ImmutableSet.of("authorityA", "authorityC")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g2, ImmutableSet.of("authorityB", "authorityC")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g3, ImmutableSet.of("authorityB", "authorityC")));
    assertFalse(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g2, g3, ImmutableSet.of("authorityB", "authorityC")));

    // Check three authorities
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g2, ImmutableSet.of("authorityA", "authorityB", "authorityC")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g1, g3, ImmutableSet.of("authorityA", "authorityB", "authorityC")));
    assertTrue(RoleConfigGroupUtils.checkUnauthorizedParamValues(rh, g2, g3, ImmutableSet.of("authorityA", "authorityB", "authorityC")));
  }
}
