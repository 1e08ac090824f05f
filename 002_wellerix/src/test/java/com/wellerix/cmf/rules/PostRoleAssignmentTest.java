/*
 * Checks that the POST_ROLE_ASSIGNMENT rules add roles for always-with pairs of one service and
 * leave the decoy service alone. Each test records always-with pairs and role mocks in extraFacts
 * through trackAlwaysWith and createAndTrackRoles, then calls runTest. runTest calls runRules,
 * which merges those facts with the fixed ones from getFacts, runs the agenda group with an empty
 * expected config set, and groups the session's roles by host. localSetup rebuilds the mocks and
 * empties extraFacts before every test, so the helpers must be called after it and before runTest.
 */
package com.wellerix.cmf.rules;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests the POST_ROLE_ASSIGNMENT rules.
 */
public class PostRoleAssignmentTest extends RulesBaseTest {
  private static final String SVC_TYPE = "TEST_SVC_TYPE";
  private static final String DECOY_SVC_TYPE = "TEST_DECOY_SVC_TYPE";

  private static final String MAIN_RT = "MAIN_ROLE_TYPE";
  private static final String CHILD_RT = "CHILD_ROLE_TYPE";
  private static final String GRANDCHILD_RT = "GRANDCHILD_ROLE_TYPE";
  private static final String CHILD_2_RT = "CHILD_2_ROLE_TYPE";
  private static final String GRANDCHILD_2_RT = "GRANDCHILD_2_ROLE_TYPE";

  // the role type of a decoy role from another service
  private static final String DECOY_RT = "DECOY_RT";

  /**
   * Registry mock that runRules stubs so that every role lookup returns the same role handler.
   */
  private ServiceHandlerRegistry shr;
  private DbService svc;
  private DbService decoySvc;
  private DbRole decoySvcRole;
  private DbHost h1;
  private DbHost h2;
  private DbHost h3;

  /**
   * Per-test facts added by trackAlwaysWith, createAndTrackRoles or a test directly; emptied in
   * localSetup so one test's roles and pairs never reach another.
   */
  private List<Object> extraFacts;

  /**
   * Fact order is the fixed objects, then the per-test extras, then a ServiceAssignment for each
   * of the two services, then the decoy pair for DECOY_SVC_TYPE.
   */
  private Object[] getFacts() {
    List<Object> facts = Lists.newArrayList(
        svc, decoySvc, decoySvcRole, h1, h2, h3);
    facts.addAll(extraFacts);
    // Only svc and decoySvc get a ServiceAssignment; dupSvc in testWithColocationRules gets none.
    facts.add(new ServiceAssignment(svc));
    facts.add(new ServiceAssignment(decoySvc));

    // make sure there are extra always-with assignments in the fact set.
    // if the rules are broken, making the DECOY_RT role will cause a bad
    // assignment for the empty service
    facts.add(new AlwaysWithAssignment(
        ConfigLocator.getConfigLocator(DECOY_SVC_TYPE, CHILD_RT),
        ConfigLocator.getConfigLocator(DECOY_SVC_TYPE, MAIN_RT)));
    return facts.toArray();
  }

  @Before public void localSetup() {
    shr = mock(ServiceHandlerRegistry.class);
    svc = mock(DbService.class);
    when(svc.getServiceType()).thenReturn(SVC_TYPE);
    when(svc.getName()).thenReturn("svc1");
    decoySvc = mock(DbService.class);
    when(decoySvc.getServiceType()).thenReturn(DECOY_SVC_TYPE);
    when(decoySvc.getName()).thenReturn("decoy_svc1");
    h1 = mockHost(1L);
    h2 = mockHost(2L);
    h3 = mockHost(3L);
    // The decoy role sits on h1, which is why runTest expects DECOY_RT on h1 in every test.
    decoySvcRole = makeRole(decoySvc, DECOY_RT, h1);


    extraFacts = Lists.newArrayList();
  }

  /**
   * Builds a role mock for any service; used for roles that do not belong to svc.
   */
  private DbRole makeRole(DbService service, String roleType, DbHost host) {
    DbRole role = mock(DbRole.class);
    when(role.getService()).thenReturn(service);
    when(role.getRoleType()).thenReturn(roleType);
    when(role.getHost()).thenReturn(host);
    return role;
  }

  /**
   * The first argument is the role type that should be added and the second is the role type it
   * must sit with, both under SVC_TYPE. For example, (CHILD_RT, MAIN_RT) with MAIN_RT on h1 and h3
   * leads the tests to expect CHILD_RT on h1 and h3.
   */
  private void trackAlwaysWith(String toAssign, String assignWith) {
    extraFacts.add(
        new AlwaysWithAssignment(
          ConfigLocator.getConfigLocator(SVC_TYPE, toAssign),
          ConfigLocator.getConfigLocator(SVC_TYPE, assignWith)));
  }

  /**
   * Adds one svc role of the given type per host argument; a host listed twice yields two separate
   * mocks.
   */
  private void createAndTrackRoles(String roleType, DbHost ... hosts) {
    for (DbHost host: hosts) {
      DbRole role = mock(DbRole.class);
      when(role.getRoleType()).thenReturn(roleType);
      when(role.getService()).thenReturn(svc);
      when(role.getHost()).thenReturn(host);
      extraFacts.add(role);
    }
  }

  private Multimap<DbHost, String> runRules() {
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    // any(DbRole.class) makes every role, including ones the rules create, resolve to rh and
    // through it to rmh.
    when(shr.getRoleHandler(any(DbRole.class))).thenReturn(rh);

    // Empty on purpose: these rules should change roles only, never emit configs.
    Set<DbConfig> expectedConfigs = ImmutableSet.of();
    assertResults(ImmutableList.of(RulesEngine.AgendaGroup.POST_ROLE_ASSIGNMENT),
        shr, expectedConfigs, getFacts());

    Multimap<DbHost, String> actualRoleTypesByHost =
        HashMultimap.create();
    // session is set up by the base class during assertResults, so this must run after that call.
    for (DbRole role : session.findAllRoles()) {
      // HashMultimap keeps each host and role type pair once, so the comparison checks which role
      // types sit on each host, not how many roles of a type exist.
      actualRoleTypesByHost.put(role.getHost(), role.getRoleType());
    }
    return actualRoleTypesByHost;
  }

  private void runTest(
      Multimap<DbHost, String> expectedRoleTypesByHost) {
    // if everything is working properly, this role shouldn't foul up anything
    Multimap<DbHost, String> actualRoleTypesByHost = runRules();
    // Mutates the caller's map so that each test's expectation also covers the untouched decoy
    // role.
    expectedRoleTypesByHost.put(h1, DECOY_RT);
    assertEquals(expectedRoleTypesByHost, actualRoleTypesByHost);
  }

  /**
   * Only MAIN_RT roles exist, so the decoy pair (CHILD_RT with MAIN_RT under DECOY_SVC_TYPE) must
   * not add CHILD_RT to svc's hosts.
   */
  @Test public void testWithoutColocationRules() {
    createAndTrackRoles(MAIN_RT, h1, h2, h3);
    Multimap<DbHost, String> expectedRoleTypesByHost = HashMultimap.create();
    expectedRoleTypesByHost.put(h1, MAIN_RT);
    expectedRoleTypesByHost.put(h2, MAIN_RT);
    expectedRoleTypesByHost.put(h3, MAIN_RT);
    runTest(expectedRoleTypesByHost);
  }

  @Test public void testIrrelevantColocationRules() {
    // help ensure the rules don't make assignments without a main role to drive it
    trackAlwaysWith(GRANDCHILD_RT, CHILD_RT);
    // Neither CHILD_RT nor CHILD_2_RT has a role, so no grandchild role should appear.
    trackAlwaysWith(GRANDCHILD_2_RT, CHILD_2_RT);

    createAndTrackRoles(MAIN_RT, h1, h2, h3);
    Multimap<DbHost, String> expectedRoleTypesByHost = HashMultimap.create();
    expectedRoleTypesByHost.put(h1, MAIN_RT);
    expectedRoleTypesByHost.put(h2, MAIN_RT);
    expectedRoleTypesByHost.put(h3, MAIN_RT);
    runTest(expectedRoleTypesByHost);
  }

  @Test public void testWithColocationRules() {
    trackAlwaysWith(CHILD_RT, MAIN_RT);
    createAndTrackRoles(MAIN_RT, h1, h3);

    // this role belongs to a different service of the same type
    DbService dupSvc = mock(DbService.class);
    when(dupSvc.getServiceType()).thenReturn(SVC_TYPE);
    // dupSvc has the same type as svc and the same name as decoySvc, but its MAIN_RT role on h2
    // must not pull in CHILD_RT; only h1 and h3 gain it.
    when(dupSvc.getName()).thenReturn("decoy_svc1");
    DbRole dupSvcRole2 = makeRole(dupSvc, MAIN_RT, h2);
    extraFacts.add(dupSvcRole2);

    Multimap<DbHost, String> expectedRoleTypesByHost = HashMultimap.create();
    expectedRoleTypesByHost.putAll(h1,
        Lists.newArrayList(MAIN_RT, CHILD_RT));
    expectedRoleTypesByHost.putAll(h2, Lists.newArrayList(MAIN_RT));
    expectedRoleTypesByHost.putAll(h3,
        Lists.newArrayList(MAIN_RT, CHILD_RT));

    runTest(expectedRoleTypesByHost);
  }

  /**
   * Two independent pairs, each driven by roles on all three hosts, so every host ends with both
   * children and both grandchildren.
   */
  @Test public void testMultipleColocations() {
    trackAlwaysWith(GRANDCHILD_RT, CHILD_RT);
    createAndTrackRoles(CHILD_RT, h1, h2, h3);
    trackAlwaysWith(GRANDCHILD_2_RT, CHILD_2_RT);
    createAndTrackRoles(CHILD_2_RT, h1, h2, h3);

    Multimap<DbHost, String> expectedRoleTypesByHost = HashMultimap.create();
    expectedRoleTypesByHost.putAll(h1, Lists.newArrayList(
        CHILD_RT, GRANDCHILD_RT,
        CHILD_2_RT, GRANDCHILD_2_RT));
    expectedRoleTypesByHost.putAll(h2, Lists.newArrayList(
        CHILD_RT, GRANDCHILD_RT,
        CHILD_2_RT, GRANDCHILD_2_RT));
    expectedRoleTypesByHost.putAll(h3, Lists.newArrayList(
        CHILD_RT, GRANDCHILD_RT,
        CHILD_2_RT, GRANDCHILD_2_RT));

    runTest(expectedRoleTypesByHost);
  }

  /**
   * GRANDCHILD_RT is driven by MAIN_RT on h1 and by CHILD_RT on h2, so it appears on both hosts.
   */
  @Test public void testMultipleSeparateColocations() {
    trackAlwaysWith(GRANDCHILD_RT, MAIN_RT);
    createAndTrackRoles(MAIN_RT, h1);

    trackAlwaysWith(GRANDCHILD_RT, CHILD_RT);
    createAndTrackRoles(CHILD_RT, h2);

    Multimap<DbHost, String> expectedRoleTypesByHost = HashMultimap.create();
    expectedRoleTypesByHost.putAll(h1, Lists.newArrayList(MAIN_RT, GRANDCHILD_RT));
    expectedRoleTypesByHost.putAll(h2, Lists.newArrayList(CHILD_RT, GRANDCHILD_RT));

    runTest(expectedRoleTypesByHost);
  }

  /**
   * The pairs chain: MAIN_RT on h3 brings CHILD_RT, which in turn brings GRANDCHILD_RT, so the
   * rules must apply to roles they have just created.
   */
  @Test public void testColocationChainTree() {
    trackAlwaysWith(CHILD_RT, MAIN_RT);
    trackAlwaysWith(GRANDCHILD_RT, CHILD_RT);
    createAndTrackRoles(MAIN_RT, h3);

    Multimap<DbHost, String> expectedRoleTypesByHost = HashMultimap.create();
    expectedRoleTypesByHost.putAll(h3,
        Lists.newArrayList(MAIN_RT, CHILD_RT, GRANDCHILD_RT));
    runTest(expectedRoleTypesByHost);
  }

  @Test public void testColocationChainGraph() {
    trackAlwaysWith(CHILD_RT, MAIN_RT);
    // GRANDCHILD_RT can be reached directly from MAIN_RT and again through CHILD_RT; the expected
    // map lists it once per host.
    trackAlwaysWith(GRANDCHILD_RT, MAIN_RT);
    trackAlwaysWith(GRANDCHILD_RT, CHILD_RT);
    createAndTrackRoles(MAIN_RT, h1, h3);

    Multimap<DbHost, String> expectedRoleTypesByHost = HashMultimap.create();
    expectedRoleTypesByHost.putAll(h1,
        Lists.newArrayList(MAIN_RT, CHILD_RT, GRANDCHILD_RT));
    expectedRoleTypesByHost.putAll(h3,
        Lists.newArrayList(MAIN_RT, CHILD_RT, GRANDCHILD_RT));
    runTest(expectedRoleTypesByHost);
  }
}
