/*
 * Tests the post-role-assignment rules that decide when roles of a CDSW service get SPARK2_ON_YARN
 * gateway roles on their hosts. Each test builds mocked services, role config groups and roles on
 * three fixed mocked hosts using setupVanilla plus any extra setup. It then records the
 * dependency-config and service-assignment facts in extraFacts. runTest feeds the cluster and
 * these facts to the rules engine, gathers the session's roles and merge directives into a
 * TestResult, and compares that with one made by builder(). localSetup installs a mocked entity
 * manager globally before each test, and localCleanup clears it afterwards.
 */
package com.wellerix.cmf.rules;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.MergeIntoExistingGroupDirective;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.csd.components.ThirdPartyCsdServiceTypes;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TooNewCdhException;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MergeIntoExistingGroupDirectivesRoleAssignmentTest extends RulesBaseTest {

  /**
   * Every mocked service, group and role in these tests uses this one release, so release checks
   * in the rules never differ between tests.
   */
  private static final Release RELEASE = CdhReleases.CDH5_13_0;
  private static final String CDSW_ST = "CDSW";
  private static final String SPARK2_ST = "SPARK2_ON_YARN";
  /**
   * Role types of the CDSW service; the expected results give gateways only to hosts holding the
   * application or worker role, never to hosts with only the docker or master role.
   */
  private static final String APP_RT = "CDSW_APPLICATION";
  private static final String DOCKER_RT = "CDSW_DOCKER";
  private static final String MASTER_RT = "CDSW_MASTER";
  private static final String WORKER_RT = "CDSW_WORKER";
  private static final String GW_RT = "GATEWAY";

  private CmfEntityManager em = null;
  private ServiceHandlerRegistry shr;
  private ServiceDataProvider sdp;
  private OperationsManager om;

  private DbCluster cluster = null;
  private DbService cdsw;
  private DbService spark2;
  private ServiceHandler cdswSh;
  private ServiceHandler spark2Sh;
  private DbRoleConfigGroup appRcg;
  private DbRoleConfigGroup workerRcg;
  private DbRole appRole;
  private DbRole workerRole;
  private DbHost h1 = null;
  private DbHost h2 = null;
  private DbHost h3 = null;

  // These are the facts that should change for each test.
  private List<Object> extraFacts = null;
  /**
   * Starts with just the cluster; extraFacts is appended to it only when runRules runs.
   */
  private List<Object> facts = null;

  @Before
  public void localSetup() throws TooNewCdhException {
    em = mock(CmfEntityManager.class);
    // The current entity manager is held globally, so localCleanup resets it to null to keep this
    // mock out of later tests.
    CmfEntityManager.setCurrentCmfEntityManager(em);
    sdp = mock(ServiceDataProvider.class);
    shr = mock(ServiceHandlerRegistry.class);
    om = mock(OperationsManager.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getOperationsManager()).thenReturn(om);
    // Hosts never change.
    cluster = mock(DbCluster.class);
    h1 = mockHost(1L);
    h2 = mockHost(2L);
    h3 = mockHost(3L);
    facts = Lists.newArrayList(cluster);
    extraFacts = Lists.newArrayList();
  }

  @After
  public void localCleanup() {
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Tests expect gateways only when CDSW itself is assigned; assigning only spark2 while the
   * dependency exists still yields none.
   */
  private void trackServiceAssignment(DbService service) {
    extraFacts.add(new ServiceAssignment(service));
  }

  /**
   * Records on cdsw a service config whose template is the SPARK2_ON_YARN dependency and whose
   * value is spark2's name; without this fact the tests expect no gateways at all.
   */
  private void trackServiceDependency(DbService cdsw, DbService spark2) {
    extraFacts.add(createServiceConfig(cdsw,
        ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_SERVICE_DEPENDENCY_TEMPLATE_NAME.getTemplateName(),
        spark2.getName()));
  }

  /**
   * Appends extraFacts, runs the POST_ROLE_ASSIGNMENT agenda group and checks that it emits no
   * configs. It then groups every session role's type by host and maps each directive's role type
   * to its group's display name. For testVanilla this gives h1 → {APPLICATION, GATEWAY}, h2 →
   * {WORKER, GATEWAY} and GATEWAY → the two generated per-host names.
   */
  private TestResult runRules() {
    // The rules under test should only add roles and directives, so the expected set of configs is
    // empty.
    final Set<DbConfig> expectedConfigs = ImmutableSet.of();
    facts.addAll(extraFacts);
    // Assert that the rules produce no configs
    assertResults(ImmutableList.of(RulesEngine.AgendaGroup.POST_ROLE_ASSIGNMENT), shr,
        expectedConfigs, facts.toArray());

    TestResultBuilder actualResultBuilder = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder();
    // The session holds both the mocked roles passed in as facts and any roles the rules created,
    // so expected maps must list both.
    for (DbRole role : session.findAllRoles()) {
      actualResultBuilder.addToRoleTypesByHost(role.getHost(),
          role.getRoleType());
    }
    // Only roles that carry a merge directive appear here, so gateways that already existed add
    // host entries but no group names.
    for (MergeIntoExistingGroupDirective directive : session
        .findAllMergeIntoExistingGroupDirectives()) {
      DbRole role = directive.getRole();
      actualResultBuilder.addToRcgNamesByRoleType(role.getRoleType(),
          role.getRoleConfigGroup().getDisplayName());
    }

    return actualResultBuilder.build();
  }

  private void runTest(TestResult expected) {
    TestResult actual = runRules();
    Assert.assertEquals(expected, actual);
  }

  /**
   * addApp and addWorker take effect only when addCdsw is true. The application role sits on h1
   * and the worker on h2, which leaves h3 for other roles. Fields for parts that are skipped are
   * never assigned, and they are still added to extraFacts in their unset state.
   */
  private void setupVanilla(boolean addCdsw, boolean addApp, boolean addWorker,
      boolean addSpark2) {
    if (addCdsw) {
      cdswSh = mock(ServiceHandler.class);
      cdsw = mockService(cluster, CDSW_ST, "cdsw", RELEASE);
      when(shr.get(cdsw)).thenReturn(cdswSh);
      if (addApp) {
        appRcg = mockBaseGroup(cdsw, APP_RT, null, RELEASE);
        appRole = mockRole(cdsw, appRcg, RELEASE);
        when(appRole.getHost()).thenReturn(h1);
      }
      if (addWorker) {
        workerRcg = mockBaseGroup(cdsw, WORKER_RT, null, RELEASE);
        workerRole = mockRole(cdsw, workerRcg, RELEASE);
        when(workerRole.getHost()).thenReturn(h2);
      }
    }
    if (addSpark2) {
      spark2Sh = mock(ServiceHandler.class);
      spark2 = mockService(cluster, SPARK2_ST, "spark2_on_yarn", RELEASE);
      when(shr.get(spark2)).thenReturn(spark2Sh);
    }
    // The explicit ConfigValueProvider type argument lets services, groups and roles share a
    // single list.
    extraFacts.addAll(Lists.<ConfigValueProvider>newArrayList(cdsw, spark2, appRcg, appRole,
        workerRcg, workerRole));
  }

  @Test
  public void testVanilla() {
    // Everything gets added with the full complement of roles, so all CDSW
    // roles will get an S2 gateway role.
    setupVanilla(true, true, true, true);
    // Both the dependency and CDSW's own assignment are needed for the gateways expected below.
    trackServiceDependency(cdsw, spark2);
    trackServiceAssignment(cdsw);

    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder()
        .addToRoleTypesByHost(h1, APP_RT, GW_RT)
        .addToRoleTypesByHost(h2, WORKER_RT, GW_RT)
        .addToRcgNamesByRoleType(GW_RT, DbRoleNameGenerator.generate(spark2, h1, GW_RT),
            DbRoleNameGenerator.generate(spark2, h2, GW_RT))
        .build();
    runTest(expectedResult);
  }

  @Test
  public void testVanillaWithoutServiceDependency() {
    // Everything gets added with the full complement of roles, but there's no
    // dependency between CDSW and S2, so CDSW does not get an S2 gateway.
    setupVanilla(true, true, true, true);
    trackServiceAssignment(cdsw);

    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder().addToRoleTypesByHost(h1, APP_RT)
        .addToRoleTypesByHost(h2, WORKER_RT).build();
    runTest(expectedResult);
  }

  @Test
  public void testVanillaWithoutCdswServiceAssignment() {
    // Everything gets added with the full complement of roles, but CDSW's
    // dependency on S2 is never validated by assigning CDSW, so CDSW does not
    // get an S2 gateway.
    setupVanilla(true, true, true, true);
    trackServiceDependency(cdsw, spark2);
    trackServiceAssignment(spark2);

    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder().addToRoleTypesByHost(h1, APP_RT)
        .addToRoleTypesByHost(h2, WORKER_RT).build();
    runTest(expectedResult);
  }

  @Test
  public void testVanillaWithExistingGwsOnNonCdswHosts() {
    // Everything gets added with the full complement of CDSW roles and an
    // existing S2 gateway not on a CDSW host, so CDSW gets S2 gateways added on
    // top of that, and the existing S2 gateway is unmodified.
    setupVanilla(true, true, true, true);
    // The existing gateway sits on h3, which has no CDSW role, so it shows up in the host map but
    // gets no directive.
    DbRoleConfigGroup spark2GwRcg = mockGroup(spark2, GW_RT, RELEASE);
    DbRole spark2GwRole1 = mockRole(spark2, spark2GwRcg, RELEASE);
    when(spark2GwRole1.getHost()).thenReturn(h3);
    extraFacts.addAll(Lists.<ConfigValueProvider>newArrayList(spark2GwRcg, spark2GwRole1));
    trackServiceDependency(cdsw, spark2);
    trackServiceAssignment(cdsw);

    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder()
        .addToRoleTypesByHost(h1, APP_RT, GW_RT)
        .addToRoleTypesByHost(h2, WORKER_RT, GW_RT)
        .addToRoleTypesByHost(h3, GW_RT)
        .addToRcgNamesByRoleType(GW_RT, DbRoleNameGenerator.generate(spark2, h1, GW_RT),
            DbRoleNameGenerator.generate(spark2, h2, GW_RT))
        .build();
    runTest(expectedResult);
  }

  @Test
  public void testVanillaWithExistingGwsOnCdswHosts() {
    // Everything gets added with the full complement of CDSW roles and an
    // existing S2 gateway on each CDSW host, so CDSW does not get any S2
    // gateways of its own.
    setupVanilla(true, true, true, true);
    DbRoleConfigGroup spark2GwRcg = mockGroup(spark2, GW_RT, RELEASE);
    DbRole spark2GwRole1 = mockRole(spark2, spark2GwRcg, RELEASE);
    when(spark2GwRole1.getHost()).thenReturn(h1);
    DbRole spark2GwRole2 = mockRole(spark2, spark2GwRcg, RELEASE);
    when(spark2GwRole2.getHost()).thenReturn(h2);
    extraFacts.addAll(Lists.<ConfigValueProvider>newArrayList(spark2GwRcg, spark2GwRole1,
        spark2GwRole2));
    trackServiceDependency(cdsw, spark2);
    trackServiceAssignment(cdsw);

    // The GATEWAY entries on h1 and h2 come from the existing spark2 roles; no directive is
    // expected, so the group-name map stays empty.
    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder().addToRoleTypesByHost(h1, APP_RT, GW_RT)
        .addToRoleTypesByHost(h2, WORKER_RT, GW_RT).build();
    runTest(expectedResult);
  }

  @Test
  public void testVanillaWithIrrelevantCdswRoles() {
    // Everything gets added, including two irrelevant roles, so all CDSW roles
    // will get an S2 gateway role.
    setupVanilla(true, true, true, true);
    // Docker and master roles both go on h3, which the expected result leaves without a gateway.
    DbRoleConfigGroup dockerRcg = mockBaseGroup(cdsw, DOCKER_RT, null, RELEASE);
    DbRole dockerRole = mockRole(cdsw, dockerRcg, RELEASE);
    when(dockerRole.getHost()).thenReturn(h3);
    DbRoleConfigGroup masterRcg = mockBaseGroup(cdsw, MASTER_RT, null, RELEASE);
    DbRole masterRole = mockRole(cdsw, masterRcg, RELEASE);
    when(masterRole.getHost()).thenReturn(h3);
    extraFacts.addAll(Lists.<ConfigValueProvider>newArrayList(dockerRcg, dockerRole, masterRcg,
        masterRole));
    trackServiceDependency(cdsw, spark2);
    trackServiceAssignment(cdsw);

    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder()
        .addToRoleTypesByHost(h1, APP_RT, GW_RT)
        .addToRoleTypesByHost(h2, WORKER_RT, GW_RT)
        .addToRoleTypesByHost(h3, DOCKER_RT, MASTER_RT)
        .addToRcgNamesByRoleType(GW_RT, DbRoleNameGenerator.generate(spark2, h1, GW_RT),
            DbRoleNameGenerator.generate(spark2, h2, GW_RT))
        .build();
    runTest(expectedResult);
  }

  @Test
  public void testPurelyWithIrrelevantCdswRoles() {
    // Everything gets added with two irrelevant roles, so no CDSW roles will
    // get an S2 gateway role.
    setupVanilla(true, false, false, true);
    DbRoleConfigGroup dockerRcg = mockBaseGroup(cdsw, DOCKER_RT, null, RELEASE);
    DbRole dockerRole = mockRole(cdsw, dockerRcg, RELEASE);
    when(dockerRole.getHost()).thenReturn(h3);
    DbRoleConfigGroup masterRcg = mockBaseGroup(cdsw, MASTER_RT, null, RELEASE);
    DbRole masterRole = mockRole(cdsw, masterRcg, RELEASE);
    when(masterRole.getHost()).thenReturn(h3);
    extraFacts.addAll(Lists.<ConfigValueProvider>newArrayList(dockerRcg, dockerRole, masterRcg,
        masterRole));
    trackServiceDependency(cdsw, spark2);
    trackServiceAssignment(cdsw);
    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder().addToRoleTypesByHost(h3, DOCKER_RT, MASTER_RT).build();
    runTest(expectedResult);
  }

  @Test
  public void testWithoutCdsw() {
    // CDSW doesn't get added, so the live S2 gets no additional gateway roles.
    setupVanilla(false, false, false, true);
    DbRoleConfigGroup spark2GwRcg = mockGroup(spark2, GW_RT, RELEASE);
    DbRole spark2GwRole1 = mockRole(spark2, spark2GwRcg, RELEASE);
    when(spark2GwRole1.getHost()).thenReturn(h3);
    extraFacts.addAll(Lists.<ConfigValueProvider>newArrayList(spark2GwRcg, spark2GwRole1));
    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder().addToRoleTypesByHost(h3, GW_RT).build();
    runTest(expectedResult);
  }

  @Test
  public void testWithoutSpark2() {
    // S2 doesn't get added, so CDSW roles assemble without S2 gateways.
    setupVanilla(true, true, true, false);
    trackServiceAssignment(cdsw);
    TestResult expectedResult = MergeIntoExistingGroupDirectivesRoleAssignmentTest
        .builder().addToRoleTypesByHost(h1, APP_RT)
        .addToRoleTypesByHost(h2, WORKER_RT).build();
    runTest(expectedResult);
  }

  /**
   * Equality compares both multimaps. Hosts are mocks compared by identity, so expected results
   * must use the same h1, h2 and h3 instances. Because the builder uses HashMultimap, two
   * identical role types on one host count once, and the order of entries does not matter.
   */
  private static class TestResult {
    private final Multimap<DbHost, String> roleTypesByHost;
    private final Multimap<String, String> rcgNamesByRoleType;
    public TestResult(Multimap<DbHost, String> roleTypesByHost,
        Multimap<String, String> rcgNamesByRoleType) {
      this.roleTypesByHost = roleTypesByHost;
      this.rcgNamesByRoleType = rcgNamesByRoleType;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(roleTypesByHost, rcgNamesByRoleType);
    }

    @Override
    public boolean equals(Object obj) {
      // Comparing exact classes means any subclass instance is never equal to a TestResult.
      if (obj == null || obj.getClass() != this.getClass()) {
        return false;
      }
      final TestResult that = (TestResult) obj;

      return Objects.equal(this.roleTypesByHost, that.roleTypesByHost)
          && Objects.equal(this.rcgNamesByRoleType, that.rcgNamesByRoleType);
    }
  }

  /**
   * Both maps start empty, so a builder with nothing added gives the result expected when no roles
   * and no directives exist.
   */
  public static class TestResultBuilder {
    private Multimap<DbHost, String> roleTypesByHost = HashMultimap.create();
    private Multimap<String, String> rcgNamesByRoleType = HashMultimap.create();

    /**
     * Each vararg becomes a separate value under host; passing none adds nothing for that host.
     */
    public TestResultBuilder addToRoleTypesByHost(DbHost host,
        String... roleType) {
      roleTypesByHost.putAll(host, Lists.newArrayList(roleType));
      return this;
    }

    public TestResultBuilder addToRcgNamesByRoleType(String roleType,
        String... rcgName) {
      rcgNamesByRoleType.putAll(roleType, Lists.newArrayList(rcgName));
      return this;
    }

    /**
     * The built result keeps references to this builder's maps, so later additions to the builder
     * also show up in it.
     */
    public TestResult build() {
      return new TestResult(roleTypesByHost, rcgNamesByRoleType);
    }
  }

  /**
   * Static entry point, so tests can chain the add calls straight into build().
   */
  public static TestResultBuilder builder() {
    return new TestResultBuilder();
  }
}
