/*
 * Tests RoleConfigGroupMerger by building services, role config groups and roles around mocked
 * hosts, then running merge with directives that each name one generated role. runMerge flattens
 * the groups returned by the merge into a multimap from group name to role names, and runTest
 * compares that with an expected TestResult made by TestResultBuilder. Fresh mock hosts are
 * created before every test. The cases cover empty input, a base group with and without roles, a
 * larger non-base group winning over the base group, a tie going to the base group, a repeatable
 * pick between non-base groups, and an IllegalStateException when the generated group's own
 * service is passed in.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit tests for handling merge of generatedRcgs into other RoleConfigGroups
 */
public class MergeIntoExistingGroupDirectiveTest {

  /**
   * Empty inputs, reused by tests that need nothing of a given kind.
   */
  private static final ImmutableList<DbConfig> EMPTY_CONFIGS
      = ImmutableList.of();
  private static final ImmutableList<DbService> EMPTY_SERVICES
      = ImmutableList.of();
  private static final ImmutableList<DbRoleConfigGroup> EMPTY_GROUPS
      = ImmutableList.of();
  private static final ImmutableList<MergeIntoExistingGroupDirective>
      EMPTY_DIRECTIVES = ImmutableList.of();
  /**
   * One merger instance is shared by all tests, and each merge call passes it every input it
   * needs.
   */
  private static final RoleConfigGroupMerger MERGER
      = new RoleConfigGroupMerger();
  private static final String SVC_TYPE_1 = "TEST_SVC_TYPE_1";
  private static final String SVC_TYPE_2 = "TEST_SVC_TYPE_2";
  private static final String GW_RT = "GW_ROLE_TYPE";

  /**
   * Replaced with new mocks by setup before each test, so stubbing never carries over between
   * tests.
   */
  private DbHost h1 = null;
  private DbHost h2 = null;
  private DbHost h3 = null;
  private DbHost h4 = null;

  @Before
  public void setup () {
    h1 = mockHost(1L);
    h2 = mockHost(2L);
    h3 = mockHost(3L);
    h4 = mockHost(4L);
  }

  /**
   * Only group names and role names from results.getGroups() are kept, so the comparison ignores
   * configs and every other role attribute. A returned group with no roles adds no key, because a
   * multimap has no key without values.
   */
  private TestResult runMerge (List<DbService> services,
      List<DbRoleConfigGroup> groups, List<DbConfig> configs,
      List<MergeIntoExistingGroupDirective> directives) {
    RoleConfigGroupMerger.Results results
        = MERGER.merge(services, groups, configs, directives);

    // HashMultimap keeps a set of names per group, so role order is ignored and a repeated
    // group/role pair counts once.
    TestResultBuilder actualResultBuilder = builder();
    for (DbRoleConfigGroup group : results.getGroups()) {
      for (DbRole role : group.getRoles()) {
        actualResultBuilder.addToRoleNamesByRcg(group.getName(),
            role.getName());
      }
    }

    return actualResultBuilder.build();
  }

  /**
   * If merge throws, the exception leaves this method before the assertion runs.
   */
  private void runTest (List<DbService> services,
      List<DbRoleConfigGroup> groups, List<DbConfig> configs,
      List<MergeIntoExistingGroupDirective> directives,
      TestResult expected) {
    TestResult actual
        = runMerge(services, groups, configs, directives);
    Assert.assertEquals(expected, actual);
  }

  /**
   * For id 1 the mock returns getId() 1, getHostId() "hostId1" and getName() "host1"; every other
   * method returns Mockito's default value.
   */
  private DbHost mockHost (long id) {
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getId()).thenReturn(id);
    Mockito.when(host.getHostId()).thenReturn("hostId" + id);
    Mockito.when(host.getName()).thenReturn("host" + id);
    return host;
  }

  /**
   * Sets the role's host, service and group but does not add the role to the group; callers call
   * addRole themselves.
   */
  private DbRole createRole (String roleName, String roleType,
      DbHost host, DbService service, DbRoleConfigGroup rcg) {
    DbRole role = new DbRole(roleName, roleType);
    role.setHost(host);
    role.setService(service);
    role.setRoleConfigGroup(rcg);
    return role;
  }

  /**
   * Links the group to its service without registering it there; existing groups are registered
   * with addRoleConfigGroup or setRoleConfigGroups, while generated groups reach the merge only
   * through the groups list.
   */
  private DbRoleConfigGroup createRcg (String roleType, String name,
      DbService service) {
    DbRoleConfigGroup rcg = new DbRoleConfigGroup(roleType, name);
    rcg.setService(service);
    return rcg;
  }

  /**
   * Same as createRcg, with the base flag set.
   */
  private DbRoleConfigGroup createBaseRcg (String roleType, String name,
      DbService service) {
    DbRoleConfigGroup rcg = createRcg(roleType, name, service);
    rcg.setBase(true);
    return rcg;
  }

  private DbService createService (String name, String serviceType) {
    DbService service = new DbService(name, serviceType);
    return service;
  }

  /**
   * With no services, groups, configs or directives, the merge must return nothing with roles.
   */
  @Test
  public void testEmpty () {
    runTest(EMPTY_SERVICES, EMPTY_GROUPS, EMPTY_CONFIGS, EMPTY_DIRECTIVES,
        builder().build());
  }


  @Test
  public void testSimple () {
    // gwBase has no roles yet, so the expected result holds only the generated role under gwBase,
    // and generatedGroup1 must not appear with any role.
    DbService svc1 = createService("svc1", SVC_TYPE_1);

    // group with base group
    DbRoleConfigGroup gwBaseRcg = createBaseRcg(GW_RT, "gwBase", svc1);
    svc1.addRoleConfigGroup(gwBaseRcg);

    // our group
    DbRoleConfigGroup generatedGw1Rcg
        = createRcg(GW_RT, "generatedGroup1", svc1);
    DbRole generatedGw1
        = createRole("generatedGw1", GW_RT, h1, svc1, generatedGw1Rcg);
    generatedGw1Rcg.addRole(generatedGw1);

    List<MergeIntoExistingGroupDirective> directives =
        Lists.newArrayList(
            new MergeIntoExistingGroupDirective(generatedGw1));

    TestResult expectedResult
        = builder()
        .addToRoleNamesByRcg("gwBase", "generatedGw1")
        .build();

    // The services list is empty, and gwBase is registered only on svc1, which the generated group
    // points to.
    runTest(EMPTY_SERVICES, Lists.newArrayList(generatedGw1Rcg), EMPTY_CONFIGS,
        directives, expectedResult);
  }

  /**
   * Same setup as testSimple except that svc1 is also passed as a service; merge is expected to
   * throw, so expectedResult is never compared.
   */
  @Test (expected = IllegalStateException.class)
  public void testInvalidDirective () {
    DbService svc1 = createService("svc1", SVC_TYPE_1);

    // group with base group
    DbRoleConfigGroup gwBaseRcg = createBaseRcg(GW_RT, "gwBase", svc1);
    svc1.addRoleConfigGroup(gwBaseRcg);

    // our group
    DbRoleConfigGroup generatedGw1Rcg
        = createRcg(GW_RT, "generatedGroup1", svc1);
    DbRole generatedGw1
        = createRole("generatedGw1", GW_RT, h1, svc1, generatedGw1Rcg);
    generatedGw1Rcg.addRole(generatedGw1);

    List<MergeIntoExistingGroupDirective> directives =
        Lists.newArrayList(
            new MergeIntoExistingGroupDirective(generatedGw1));

    TestResult expectedResult
        = builder()
        .addToRoleNamesByRcg("gwBase", "generatedGw1")
        .build();

    // passing the group's own service in the service list should trigger the
    // exception
    runTest(Lists.newArrayList(svc1), Lists.newArrayList(generatedGw1Rcg),
        EMPTY_CONFIGS, directives, expectedResult);
  }

  /**
   * gwBase already holds existingGwRole1 on h1, and the generated role is on h2; afterwards both
   * are expected in gwBase.
   */
  @Test
  public void testRcgWithExistingRoles () {
    DbService svc1 = createService("svc1", SVC_TYPE_1);

    // group with base group
    DbRoleConfigGroup gwBaseRcg = createBaseRcg(GW_RT, "gwBase", svc1);
    DbRole existingGwRole1 = createRole("existingGwRole1", GW_RT, h1, svc1,
        gwBaseRcg);
    gwBaseRcg.addRole(existingGwRole1);
    svc1.addRoleConfigGroup(gwBaseRcg);

    // our group
    DbRoleConfigGroup generatedGw1Rcg
        = createRcg(GW_RT, "generatedGroup1", svc1);
    DbRole generatedGw1
        = createRole("generatedGw1", GW_RT, h2, svc1, generatedGw1Rcg);
    generatedGw1Rcg.addRole(generatedGw1);

    List<MergeIntoExistingGroupDirective> directives =
        Lists.newArrayList(
            new MergeIntoExistingGroupDirective(generatedGw1));

    TestResult expectedResult
        = builder()
        .addToRoleNamesByRcg("gwBase", "generatedGw1",
            "existingGwRole1")
        .build();

    runTest(EMPTY_SERVICES, Lists.newArrayList(generatedGw1Rcg), EMPTY_CONFIGS,
        directives, expectedResult);
  }

  // the generated role goes into the larger group, not the smaller base group
  @Test
  public void testSmallerBaseRcg () {
    // gwBase has one role and gwLarge has two, so the role goes to gwLarge. The expected mapping
    // lists only gwLarge, so gwBase and its role must also be absent from the groups the merge
    // returns.
    final String roleType = GW_RT;

    DbService svc1 = createService("svc1", SVC_TYPE_1);

    // base rcg with one role
    DbRoleConfigGroup gwBaseRcg = createBaseRcg(roleType, "gwBase", svc1);
    DbRole existingGwRole1 = createRole("existingGwRole1", roleType, h1, svc1,
        gwBaseRcg);
    gwBaseRcg.addRole(existingGwRole1);

    // larger rcg with roles
    DbRoleConfigGroup gwLargeRcg = createRcg(roleType, "gwLarge", svc1);
    DbRole existingGwRole2 = createRole("existingGwRole2", roleType, h2, svc1,
        gwLargeRcg);
    DbRole existingGwRole3 = createRole("existingGwRole3", roleType, h3, svc1,
        gwLargeRcg);
    gwLargeRcg.addRole(existingGwRole2);
    gwLargeRcg.addRole(existingGwRole3);

    // HashSet order is unspecified, so the result must not depend on the order in which the
    // service's groups are iterated.
    svc1.setRoleConfigGroups(Sets.newHashSet(gwBaseRcg, gwLargeRcg));

    // our group
    DbRoleConfigGroup generatedGw1Rcg
        = createRcg(roleType, "generatedGroup1", svc1);
    DbRole generatedGw1
        = createRole("generatedGw1", roleType, h4, svc1, generatedGw1Rcg);
    generatedGw1Rcg.addRole(generatedGw1);

    List<MergeIntoExistingGroupDirective> directives =
        Lists.newArrayList(
            new MergeIntoExistingGroupDirective(generatedGw1));

    TestResult expectedResult
        = builder()
        .addToRoleNamesByRcg("gwLarge", "existingGwRole2",
            "existingGwRole3",
            "generatedGw1")
        .build();

    runTest(EMPTY_SERVICES, Lists.newArrayList(generatedGw1Rcg), EMPTY_CONFIGS,
        directives, expectedResult);
  }

  /**
   * gwBase and gwNonBase each hold one role; with equal counts the base group is expected to win.
   */
  @Test
  public void testRcgsOnTie () {
    final String roleType = GW_RT;
    DbService svc1 = createService("svc1", SVC_TYPE_1);

    // group with base group
    DbRoleConfigGroup gwBaseRcg = createBaseRcg(roleType, "gwBase", svc1);
    DbRole existingGwRole1 = createRole("existingGwRole1", roleType, h1, svc1,
        gwBaseRcg);
    gwBaseRcg.addRole(existingGwRole1);

    // non-base rcg with same number of roles as base group
    DbRoleConfigGroup gwNonBaseRcg = createRcg(roleType, "gwNonBase", svc1);
    DbRole existingGwRole2 = createRole("existingGwRole2", roleType, h2, svc1,
        gwNonBaseRcg);
    gwNonBaseRcg.addRole(existingGwRole2);

    svc1.setRoleConfigGroups(Sets.newHashSet(gwBaseRcg, gwNonBaseRcg));

    // our group
    DbRoleConfigGroup generatedGw1Rcg
        = createRcg(roleType, "generatedGroup1", svc1);
    DbRole generatedGw1
        = createRole("generatedGw1", roleType, h4, svc1, generatedGw1Rcg);
    generatedGw1Rcg.addRole(generatedGw1);

    List<MergeIntoExistingGroupDirective> directives =
        Lists.newArrayList(
            new MergeIntoExistingGroupDirective(generatedGw1));

    TestResult expectedResult
        = builder()
        // on a tie the base group is chosen
        .addToRoleNamesByRcg("gwBase", "existingGwRole1", "generatedGw1")
        .build();

    runTest(EMPTY_SERVICES, Lists.newArrayList(generatedGw1Rcg), EMPTY_CONFIGS,
        directives, expectedResult);
  }


  /**
   * No base group exists and both non-base groups hold one role, so the pick must rest on
   * something other than size.
   */
  @Test
  public void testNonBaseRcgs () {
    final String roleType = GW_RT;
    DbService svc1 = createService("svc1", SVC_TYPE_1);

    // non-base rcg with one role
    DbRoleConfigGroup gwNonBaseRcgA = createRcg(roleType, "gwNonBaseRcgA",
        svc1);
    DbRole existingGwRoleA = createRole("existingGwRoleA", roleType, h2, svc1,
        gwNonBaseRcgA);
    gwNonBaseRcgA.addRole(existingGwRoleA);

    DbRoleConfigGroup gwNonBaseRcgB = createRcg(roleType, "gwNonBaseRcgB",
        svc1);
    DbRole existingGwRoleB = createRole("existingGwRoleB", roleType, h2, svc1,
        gwNonBaseRcgB);
    gwNonBaseRcgB.addRole(existingGwRoleB);

    // our group
    DbRoleConfigGroup generatedGw1Rcg
        = createRcg(roleType, "generatedGroup1", svc1);
    DbRole generatedGw1
        = createRole("generatedGw1", roleType, h4, svc1, generatedGw1Rcg);
    generatedGw1Rcg.addRole(generatedGw1);

    // add rcgs in reverse name order
    LinkedHashSet<DbRoleConfigGroup> svc1Rcgs = Sets.newLinkedHashSet();
    // B is inserted before A, yet A, which comes first by name, is expected, so insertion order
    // must not decide the pick.
    svc1Rcgs.add(gwNonBaseRcgB);
    svc1Rcgs.add(gwNonBaseRcgA);
    svc1.setRoleConfigGroups(svc1Rcgs);

    List<DbRoleConfigGroup> groups
        = Lists.newArrayList(generatedGw1Rcg);

    List<MergeIntoExistingGroupDirective> directives =
        Lists.newArrayList(
            new MergeIntoExistingGroupDirective(generatedGw1));

    TestResult expectedResult
        = builder()
        .addToRoleNamesByRcg("gwNonBaseRcgA", "existingGwRoleA",
            "generatedGw1")
        .build();

    // run this a few times to make sure we always get the same result
    for (int i = 0; i < 5; i++) {
      // The same inputs go through the merge five times, and each pass must produce the same
      // mapping.
      runTest(EMPTY_SERVICES, groups, EMPTY_CONFIGS, directives, expectedResult);
    }
  }


  /**
   * gwBase has three roles, gwAdditionalRcg1 has one and gwAdditionalRcg2 has none, so both
   * generated roles are expected in gwBase. The only service passed is svc2, which has another
   * type and owns none of these groups.
   */
  @Test
  public void testComplex () {
    final String roleType = GW_RT;
    DbService svc1 = createService("svc1", SVC_TYPE_1);

    // base rcg with three roles
    DbRoleConfigGroup gwBaseRcg = createBaseRcg(roleType, "gwBase", svc1);
    DbRole existingGwRole1 = createRole("existingGwRole1", roleType, h1, svc1,
        gwBaseRcg);
    DbRole existingGwRole2 = createRole("existingGwRole2", roleType, h2, svc1,
        gwBaseRcg);
    DbRole existingGwRole3 = createRole("existingGwRole3", roleType, h3, svc1,
        gwBaseRcg);
    gwBaseRcg.addRole(existingGwRole2);
    gwBaseRcg.addRole(existingGwRole3);
    // Roles are added in a different order from creation; the multimap comparison ignores order.
    gwBaseRcg.addRole(existingGwRole1);

    DbRoleConfigGroup gwAdditionalRcg1 = createRcg(roleType, "gwAdditionalRcg1",
        svc1);
    DbRole existingGwRole4 = createRole("existingGwRole4", roleType, h2, svc1,
        gwAdditionalRcg1);
    gwAdditionalRcg1.addRole(existingGwRole4);

    DbRoleConfigGroup gwAdditionalRcg2 = createRcg(roleType,
        "gwAdditionalRcg2", svc1);

    svc1.setRoleConfigGroups(Sets.newHashSet(gwBaseRcg, gwAdditionalRcg1, gwAdditionalRcg2));

    // generated group 1
    DbRoleConfigGroup generatedGw1Rcg
        = createRcg(roleType, "generatedGroup1", svc1);
    DbRole generatedGw1
        = createRole("generatedGw1", roleType, h4, svc1, generatedGw1Rcg);
    generatedGw1Rcg.addRole(generatedGw1);

    // generated group 2
    DbRoleConfigGroup generatedGw2Rcg
        = createRcg(roleType, "generatedGroup2", svc1);
    DbRole generatedGw2
        = createRole("generatedGw2", roleType, h4, svc1, generatedGw2Rcg);
    generatedGw2Rcg.addRole(generatedGw2);

    List<DbRoleConfigGroup> groups
        = Lists.newArrayList(generatedGw1Rcg, generatedGw2Rcg);

    List<MergeIntoExistingGroupDirective> directives =
        Lists.newArrayList(
            new MergeIntoExistingGroupDirective(generatedGw1),
            new MergeIntoExistingGroupDirective(generatedGw2));

    // a second service, the only one passed to the merge
    DbService svc2 = createService("svc2", SVC_TYPE_2);

    TestResult expectedResult
        = builder()
        .addToRoleNamesByRcg("gwBase", "existingGwRole1", "existingGwRole2",
            "existingGwRole3", "generatedGw1", "generatedGw2")
        .build();

    runTest(Lists.newArrayList(svc2), groups, EMPTY_CONFIGS, directives,
        expectedResult);
  }

  /**
   * Holds the flattened result; two results are equal when they map the same group names to the
   * same sets of role names.
   */
  private static class TestResult {
    private final Multimap<String, String> roleNamesByRcg;

    private TestResult (Multimap<String, String> roleNamesByRcg) {
      this.roleNamesByRcg = roleNamesByRcg;
    }

    @Override
    public int hashCode ()
    {
      return Objects.hashCode(roleNamesByRcg);
    }

    @Override
    public boolean equals (Object obj)
    {
      // Requires the exact same class, so a subclass instance is never equal.
      if (obj == null || !(obj.getClass() == getClass())) {
        return false;
      }
      TestResult that = (TestResult) obj;
      return Objects.equal(this.roleNamesByRcg, that.roleNamesByRcg);
    }
  }

  /**
   * build hands this same multimap to the TestResult, so adds made after build also change the
   * built result.
   */
  public static class TestResultBuilder {
    private final Multimap<String, String> roleNamesByRcg
        = HashMultimap.create();

    public TestResultBuilder addToRoleNamesByRcg (String rcg,
        String... roleName) {
      // Calling this twice with one group name adds to that group's names, and a duplicate role
      // name within a group is kept once.
      roleNamesByRcg.putAll(rcg, Lists.newArrayList(roleName));
      return this;
    }

    public TestResult build () {
      return new TestResult(this.roleNamesByRcg);
    }
  }

  /**
   * Each call returns a new builder with an empty mapping.
   */
  public static TestResultBuilder builder () {
    return new TestResultBuilder();
  }
}
