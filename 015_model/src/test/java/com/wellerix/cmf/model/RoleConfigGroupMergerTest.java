/*
 * Checks that RoleConfigGroupMerger collapses role config groups of the same role type whose
 * configs match, and what the surviving groups keep: roles, configs, base flag, names and display
 * names. Most tests attach groups, configs and roles to one DbService (roles also go on one
 * DbHost), then call assertMerge to check the group count before and after an in-place merge. One
 * test instead passes separate lists of services, groups and configs and checks the returned
 * Results. Another checks that Results sorts groups the same way whatever their input order. The
 * Translator is reset to English messages before each test and restored afterwards.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.RoleConfigGroupMerger.Results;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RoleConfigGroupMergerTest {
  /**
   * One merger is shared by every test, so the tests rely on merge carrying no state from one call
   * to the next.
   */
  private static final RoleConfigGroupMerger MERGER = new RoleConfigGroupMerger();

  /**
   * JUnit makes a new test instance per test method, so each test starts with an empty service and
   * a host with no roles.
   */
  private final DbService service = new DbService("service", "type");
  private final DbHost host = new DbHost("h1", "h1", "1.2.3.4", "/default");

  /**
   * Holds the bundles that were loaded before setup, so teardown can restore them; it stays null
   * if setup never ran.
   */
  private List<String> previouslyLoadedBundles = null;

  @Before
  public void initTranslator() {
    // Reset returns the bundles that were loaded before it, and they are kept for teardown.
    previouslyLoadedBundles = Translator.reset();
    Translator.initializeMessages(SupportedLocale.ENGLISH);
  }

  @After
  public void teardownTranslator() {
    // Clear the messages this test loaded, then reload any earlier bundles so later code in the
    // same JVM sees the translator as it was.
    Translator.reset();
    if (previouslyLoadedBundles != null) {
      Translator.initializeMessages(SupportedLocale.ENGLISH,
          previouslyLoadedBundles);
    }
  }

  /**
   * Fails if the service does not start with the given number of groups, merges in place, then
   * checks the new count; testTwoGroups expects 2 to become 1.
   */
  private void assertMerge(int before, int after) {
    assertEquals(before, service.getRoleConfigGroups().size());
    MERGER.merge(service);
    assertEquals(after, service.getRoleConfigGroups().size());
  }

  @Test
  public void testEmptyNoChange() {
    assertMerge(0, 0);
  }

  @Test
  public void testOneGroupNoChange() {
    service.addRoleConfigGroup(new DbRoleConfigGroup("RT1", "RCG1"));
    assertMerge(1, 1);

    // The sole group is still not a base group
    assertFalse(Iterables.getOnlyElement(service.getRoleConfigGroups()).isBase());
  }

  @Test
  public void testOneBaseGroupNoChange() {
    DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG1");
    group.setBase(true);
    service.addRoleConfigGroup(group);
    assertMerge(1, 1);

    // The sole group is still a base group
    assertTrue(Iterables.getOnlyElement(service.getRoleConfigGroups()).isBase());
  }

  @Test
  public void testTwoGroups() {
    service.addRoleConfigGroup(new DbRoleConfigGroup("RT1", "RCG1"));
    service.addRoleConfigGroup(new DbRoleConfigGroup("RT1", "RCG2"));
    assertMerge(2, 1);

    // The sole group is not a base group
    assertFalse(Iterables.getOnlyElement(service.getRoleConfigGroups()).isBase());
  }

  @Test
  public void testThreeGroupsPickedBase() {
    service.addRoleConfigGroup(new DbRoleConfigGroup("RT1", "RCG1"));

    DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG2");
    group.setBase(true);
    service.addRoleConfigGroup(group);

    service.addRoleConfigGroup(new DbRoleConfigGroup("RT1", "RCG3"));

    assertMerge(3, 1);

    // The sole group is a base group
    assertTrue(Iterables.getOnlyElement(service.getRoleConfigGroups()).isBase());
  }

  /**
   * Assert that exactly one group has the expected value for the key. A null
   * expected value matches a group that lacks the key config.
   */
  private void assertOneGroupConfigIs(DbService service, String key,
      String expected) {
    // A second match fails assertFalse and no match fails the final assertTrue, so exactly one
    // group must carry the expected value.
    boolean seen = false;
    for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
      DbConfig config = service.getServiceConfig(g, key);
      String value = config != null ? config.getValue() : null;
      if (Objects.equal(expected, value)) {
        assertFalse(seen);
        seen = true;
      }
    }
    assertTrue(seen);
  }

  @Test
  public void testTwoGroupsWithDifferentConfigsNoChange() {
    DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG1");
    service.addRoleConfigGroup(group);

    service.addRoleConfigGroup(new DbRoleConfigGroup("RT1", "RCG2"));

    // Only RCG1 gets foo=bar, so the two groups' configs differ and neither may be merged away.
    service.addConfig(new DbConfig(service, group, "foo", "bar"));

    assertMerge(2, 2);
    assertOneGroupConfigIs(service, "foo", "bar");
    assertOneGroupConfigIs(service, "foo", null);
  }

  @Test
  public void testTwoGroupsBaseHasConfigNoChange() {
    DbRoleConfigGroup base = new DbRoleConfigGroup("RT1", "RCG1");
    base.setBase(true);
    service.addRoleConfigGroup(base);

    service.addConfig(new DbConfig(service, base, "foo", "bar"));

    service.addRoleConfigGroup(new DbRoleConfigGroup("RT1", "RCG2"));

    // The base group also gets a role on the host, yet it must stay apart from RCG2 because its
    // foo=bar config differs from RCG2's empty set.
    DbRole role = new DbRole("role", "RT1");
    base.addRole(role);
    host.addRole(role);

    assertMerge(2, 2);
    // After the merge, the base group is looked up by role type and must still hold foo=bar.
    assertEquals("bar",
        service.getServiceConfig(service.getBaseRoleConfigGroup("RT1"), "foo")
            .getValue());
  }

  @Test
  public void testMultipleGroupsWithSameConfigs() {
    for (int i = 0; i < 5; i++) {
      DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG" + i);
      service.addRoleConfigGroup(group);
      // All five groups carry the same single config and no roles.
      service.addConfig(new DbConfig(service, group, "foo", "bar"));
    }

    assertMerge(5, 1);
    // The merged group must hold one copy of foo=bar, not five.
    assertEquals(ImmutableMap.of("foo", "bar"), service.getServiceConfigsMap(Iterables
        .getOnlyElement(service.getRoleConfigGroups())));

    // 5 groups, base status did not unify to true
    assertFalse(Iterables.getOnlyElement(service.getRoleConfigGroups()).isBase());
  }

  @Test
  public void testMultipleGroupsWithDifferentConfigs() {
    Map<String, String> ex1 = ImmutableMap.of("foo", "bar");
    Map<String, String> ex2 = ImmutableMap.of("foo", "notbar");
    Map<String, String> ex3 = ImmutableMap.of("foo", "asdf", "baz", "asdf");
    List<Map<String, String>> allExpected = Lists.newArrayList();
    allExpected.add(ex1);
    allExpected.add(ex2);
    allExpected.add(ex3);
    for (int i = 0; i < 10; i++) {
      DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG" + i);
      service.addRoleConfigGroup(group);

      // Groups cycle through the three maps by i % 3: groups 0, 3, 6 and 9 get ex1, groups 1, 4
      // and 7 get ex2, and groups 2, 5 and 8 get ex3, so ten groups should merge into three.
      Map<String, String> ex = allExpected.get(i % 3);
      for (Entry<String, String> e : ex.entrySet()) {
        service.addConfig(new DbConfig(service, group, e.getKey(), e.getValue()));
      }
    }

    assertMerge(10, 3);

    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      Map<String, String> configs = service.getServiceConfigsMap(group);
      // remove uses map equality, so each merged group must match a distinct expected map exactly;
      // the isEmpty check then proves that all three maps were produced.
      assertTrue(allExpected.remove(configs));
    }
    assertTrue(allExpected.isEmpty());
  }

  @Test
  public void testMultipleGroupsMergeRolesOnePerGroup() {
    for (int i = 0; i < 5; i++) {
      DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG" + i);
      service.addRoleConfigGroup(group);

      // Each group gets one role, so the merged group must end with all five.
      DbRole role = new DbRole("r" + i, "RT1");
      group.addRole(role);
      host.addRole(role);
    }

    assertMerge(5, 1);

    assertFalse(Iterables.getOnlyElement(service.getRoleConfigGroups()).isBase());
    assertEquals(5L, Iterables.getOnlyElement(service.getRoleConfigGroups())
        .getRoles().size());
  }

  @Test
  public void testPickBaseForBiggestMerge() {
    // BASE has no configs and no roles, RCG1 has k1 with 5 roles, and RCG2 has k2 with 10 roles;
    // the test expects three groups to become two, with the base flag on the group holding 10
    // roles.
    DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "BASE");
    group.setBase(true);
    service.addRoleConfigGroup(group);

    group = new DbRoleConfigGroup("RT1", "RCG1");
    service.addRoleConfigGroup(group);
    service.addConfig(new DbConfig(service, group, "k1", "v1"));
    for (int i = 0; i < 5; i++) {
      DbRole role = new DbRole(group.getName() + "r" + i, "RT1");
      group.addRole(role);
      host.addRole(role);
    }

    group = new DbRoleConfigGroup("RT1", "RCG2");
    service.addRoleConfigGroup(group);
    service.addConfig(new DbConfig(service, group, "k2", "v2"));
    for (int i = 0; i < 10; i++) {
      DbRole role = new DbRole(group.getName() + "r" + i, "RT1");
      group.addRole(role);
      host.addRole(role);
    }

    assertMerge(3, 2);

    for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
      if (g.getRoles().size() == 10) {
        assertTrue(g.isBase());
      } else {
        assertFalse(g.isBase());
      }
    }
  }

  @Test
  public void testMultipleGroupsMergeRolesMultiPerGroup() {
    for (int i = 0; i < 5; i++) {
      DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG" + i);
      service.addRoleConfigGroup(group);

      for (int j = 0; j < 10; j++) {
        // The name joins i and j as text, so i=3 and j=7 give "r37"; since j has a single digit,
        // all 50 names are distinct.
        DbRole role = new DbRole("r" + String.valueOf(i) + j, "RT1");
        group.addRole(role);
        host.addRole(role);
      }
    }

    assertMerge(5, 1);

    assertEquals(50L, Iterables.getOnlyElement(service.getRoleConfigGroups())
        .getRoles().size());
  }

  /**
   * Returns the only group with the given role count, and fails if there are none or more than
   * one.
   */
  private DbRoleConfigGroup assertOneGroupRoleCountIs(Set<DbRoleConfigGroup> groups,
      int expectedCount) {
    DbRoleConfigGroup found = null;
    for (DbRoleConfigGroup g : groups) {
      if (g.getRoles().size() == expectedCount) {
        assertNull(found);
        found = g;
      }
    }
    assertNotNull(found);
    return found;
  }

  @Test
  public void testDisconnectedMerge() {
    // Merge across multiple services whose objects are not connected to each
    // other, passing the services, groups and configs as separate lists.
    List<DbService> services =
        Lists.newArrayList(service, new DbService("service2", "type2"));
    // RT3 is the role type without a base group, so it checks that merging works without one.
    List<String> roleTypes = ImmutableList.of("RT1", "RT2", "RT3");
    List<DbRoleConfigGroup> groups = Lists.newArrayList();
    List<DbConfig> configs = Lists.newArrayList();

    for (DbService s : services) {
      // Irrelevant service config
      configs.add(new DbConfig(s, s.getName() + 1, "value"));
      configs.add(new DbConfig(s, s.getName() + 2, "value"));

      for (String rt : roleTypes) {
        if (!rt.equals("RT3")) {
          // Only two of the three role types have a base role config group
          DbRoleConfigGroup base =
              new DbRoleConfigGroup(rt, s.getName() + DbRoleConfigGroup.getBaseName(s, rt));
          base.setBase(true);
          // These groups are tied to their service only through setService; the merge receives
          // them through the groups list, not through the service.
          base.setService(s);
          groups.add(base);
          configs.add(new DbConfig(s, base, "k1", "v1"));
          configs.add(new DbConfig(s, base, "k2", "v2"));
        }
        // Three groups per role type. The first two share their configs and
        // can merge; nothing merges across service/role type boundaries.
        DbRoleConfigGroup g1 = new DbRoleConfigGroup(rt, s.getName() + rt + "_1");
        g1.setService(s);
        groups.add(g1);
        DbRoleConfigGroup g2 = new DbRoleConfigGroup(rt, s.getName() + rt + "_2");
        g2.setService(s);
        groups.add(g2);
        DbRoleConfigGroup g3 = new DbRoleConfigGroup(rt, s.getName() + rt + "_3");
        g3.setService(s);
        groups.add(g3);
        configs.add(new DbConfig(s, g1, "k1", "v1"));
        configs.add(new DbConfig(s, g1, "k2", "v2"));
        configs.add(new DbConfig(s, g2, "k1", "v1"));
        configs.add(new DbConfig(s, g2, "k2", "v2"));
        // This group has different configs, so it stays separate
        configs.add(new DbConfig(s, g3, "k3", "v3"));
        configs.add(new DbConfig(s, g3, "k4", "v4"));

        // 3 groups each with 5 roles.
        for (DbRoleConfigGroup g : ImmutableList.of(g1, g2, g3)) {
          for (int i = 0; i < 5; i++) {
            DbRole role = new DbRole(s.getName() + g.getName() + "r" + i, rt);
            g.addRole(role);
            host.addRole(role);
          }
        }
      }
    }

    RoleConfigGroupMerger.Results results;
    // The list overload returns a Results object instead of changing a service; the fourth
    // argument is left empty here.
    results =
        MERGER.merge(ImmutableList.copyOf(services), ImmutableList.copyOf(groups),
            ImmutableList.copyOf(configs), ImmutableList.of());

    // Index the results by service and group for checking.
    Multimap<DbService, DbRoleConfigGroup> groupsByService = HashMultimap.create();
    for (DbRoleConfigGroup group : results.getGroups()) {
      // put returns false for a pair that is already there, so this fails if Results lists the
      // same group twice.
      assertTrue(groupsByService.put(group.getService(), group));
    }

    Multimap<DbRoleConfigGroup, DbConfig> configsByGroup = HashMultimap.create();
    Multimap<DbService, DbConfig> configsByService = HashMultimap.create();
    for (DbConfig config : results.getConfigs()) {
      // Configs are indexed by scope; any scope other than SERVICE or ROLE_CONFIG_GROUP fails the
      // test.
      switch (config.getConfigScope()) {
        case SERVICE:
          assertTrue(configsByService.put(config.getService(), config));
          break;
        case ROLE_CONFIG_GROUP:
          assertTrue(configsByGroup.put(config.getRoleConfigGroup(), config));
          break;
        default:
          fail("Unknown config scope" + config.getConfigScope());
      }
    }

    for (DbService s : services) {
      // The two irrelevant service configs are still connected to the service
      assertEquals(2L, configsByService.removeAll(s).size());

      for (String rt : roleTypes) {
        Set<DbRoleConfigGroup> relevantGroups = Sets.newHashSet();
        for (DbRoleConfigGroup group : groupsByService.get(s)) {
          if (group.getRoleType().equals(rt)) {
            relevantGroups.add(group);
          }
        }

        // For each service and role type, the base group (where present), g1 and g2 share k1/k2
        // and should collapse into one 10-role group, while g3 stays on its own with 5 roles.
        assertEquals(2L, relevantGroups.size());

        DbRoleConfigGroup big = assertOneGroupRoleCountIs(relevantGroups, 10);
        DbRoleConfigGroup small = assertOneGroupRoleCountIs(relevantGroups, 5);
        // Only RT1 and RT2 had a base group, so only their 10-role group should be base.
        assertEquals(!rt.equals("RT3"), big.isBase());

        // Each remaining group keeps two configs.
        assertEquals(2L, configsByGroup.removeAll(big).size());
        // The merged group should hold k1/k2 once each and g3 should keep k3/k4, which gives two
        // configs apiece.
        assertEquals(2L, configsByGroup.removeAll(small).size());
      }

      // Removing each checked service's groups lets the check below catch any group filed under an
      // unexpected service.
      groupsByService.removeAll(s);
    }

    // Verify that there are no other configs or groups attached to anything
    assertTrue(groupsByService.isEmpty());
    assertTrue(configsByGroup.isEmpty());
    assertTrue(configsByService.isEmpty());
  }

  /**
   * Creates roleCount groups with one role each and identical configs, named from createIndex
   * upward, and returns the next free index; calls of 5, 4 and 3 use RCG0–RCG4, RCG5–RCG8 and
   * RCG9–RCG11 and return 5, 9 and 12.
   */
  private int addRolesInNewGroup(int roleCount, int createIndex,
      Map<String, String> configs) {
    for (int i = 0; i < roleCount; i++) {
      DbRoleConfigGroup group = new DbRoleConfigGroup("RT1", "RCG" + createIndex);
      service.addRoleConfigGroup(group);

      for (Entry<String, String> e : configs.entrySet()) {
        service.addConfig(new DbConfig(service, group, e.getKey(), e.getValue()));
      }

      // The role name includes the index, so roles stay unique across calls.
      DbRole role = new DbRole(service.getName() + group.getName() + "r" + createIndex, "RT1");
      group.addRole(role);
      host.addRole(role);

      createIndex++;
    }

    return createIndex;
  }

  @Test
  public void testGroupNamingAfterMerge() {
    int totalRoleCount = 0;
    totalRoleCount = addRolesInNewGroup(5, totalRoleCount, ImmutableMap.of("k1", "v1"));
    totalRoleCount = addRolesInNewGroup(4, totalRoleCount, ImmutableMap.of("k1", "v2"));
    totalRoleCount = addRolesInNewGroup(3, totalRoleCount, ImmutableMap.of("k1", "v3"));

    // Twelve one-role groups with three distinct k1 values should merge into three groups.
    assertMerge(12, 3);

    Map<String, Integer> expectedRoleCounts = Maps.newHashMap();
    // The expected names are the service name, "-RT1-" and a number, with 1 to 3 given in
    // descending order of role count (5, 4, 3).
    expectedRoleCounts.put(service.getName() + "-RT1-1", 5);
    expectedRoleCounts.put(service.getName() + "-RT1-2", 4);
    expectedRoleCounts.put(service.getName() + "-RT1-3", 3);

    for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
      Integer roleCount = expectedRoleCounts.remove(g.getName());
      assertNotNull(roleCount);
      assertEquals((int)roleCount, g.getRoles().size());
    }
    assertTrue(expectedRoleCounts.isEmpty());
  }

  @Test
  public void testDefaultDisplayNameIsNewName() {
    int totalRoleCount = 0;
    totalRoleCount = addRolesInNewGroup(2, totalRoleCount, ImmutableMap.of("k1", "v1"));
    totalRoleCount = addRolesInNewGroup(1, totalRoleCount, ImmutableMap.of("k1", "v2"));
    // Two groups with v1 merge into one and the single v2 group stays, which leaves two.
    assertMerge(3, 2);

    for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
      // Every remaining group, merged or not, must have a display name equal to its name.
      assertEquals(g.getName(), g.getDisplayName());
    }
  }

  @Test
  public void testResultsDeterministicSortOrdering() {
    // All five groups have no configs and two roles each, so role count alone cannot order them
    // and the sort needs a tie-break.
    for (int i = 0; i < 5; i++) {
      DbRoleConfigGroup g = new DbRoleConfigGroup("RT1", "g" + i);
      service.addRoleConfigGroup(g);

      for (int j = 0; j < 2; j++) {
        DbRole role = new DbRole(g.getName() + "-r" + j, "RT1");
        g.addRole(role);
        host.addRole(role);
      }
    }

    // A seeded Random makes the ten shuffles repeatable while still giving different input orders.
    Random r = new Random(1);
    List<DbRoleConfigGroup> saved = null;
    for (int i = 0; i < 10; i++) {
      // Results is filled directly without merging, so only its sorting is tested.
      Results results = new Results();
      List<DbRoleConfigGroup> groups = Lists.newArrayList(service.getRoleConfigGroups());
      Collections.shuffle(groups, r);
      results.addGroups(groups);
      List<DbRoleConfigGroup> output = results.getGroupsSortedByRoles();
      if (saved == null) {
        saved = output;
      } else {
        // List equality compares element by element, so every shuffled input must give the same
        // order as the first run.
        assertEquals(saved, output);
      }
    }
  }
}
