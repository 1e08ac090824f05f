/*
 * Exercises the auto-TLS configuration rules: with a cluster, two mocked services and their role
 * config groups as facts, running the CONFIGURATION agenda group should produce exactly the
 * expected DbConfig rows. Service A's handler reports an enable flag and a keystore path. Service
 * B's handler and the role-one handlers are left unstubbed, so Mockito gives them empty change
 * maps. B's second and third role handlers report keystore changes. setupAutoTlsMocks wires every
 * handler into the registry before each test, and getExpectedConfigs derives the expected rows
 * from those same stubs.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class AutoTlsTest extends RulesBaseTest {
  private static final Release RELEASE = CdhReleases.CDH5_12_0;
  private static final String A_ST = "SERVICE_A";
  private static final String A_RT1 = "SERVICE_A_ROLE1";
  private static final String B_ST = "SERVICE_B";
  private static final String B_RT1 = "SERVICE_B_ROLE1";
  private static final String B_RT2 = "SERVICE_B_ROLE2";
  private static final String B_RT3 = "SERVICE_B_ROLE3";

  /**
   * Service-level changes that service A's handler reports for type ALL; the placeholder string is
   * expected verbatim as the config value.
   */
  private static final Map<ParamSpec<?>, String> A_CHANGES = ImmutableMap.<ParamSpec<?>, String>of(
      makeEnabledPs(A_ST), Boolean.toString(true),
      makePathPs(A_ST), "{{CM_AUTO_TLS}}"
  );
  /**
   * Role-level changes for SERVICE_B_ROLE2 groups: keystore path and password, with no enable
   * flag, unlike the role-three changes below.
   */
  private static final Map<ParamSpec<?>, String> B_RT2_CHANGES = ImmutableMap.<ParamSpec<?>, String>of(
      makePathPs(B_RT2), "{{CM_AUTO_TLS}}",
      makePasswordPs(B_RT2), "{{CM_AUTO_TLS}}"
  );
  private static final Map<ParamSpec<?>, String> B_RT3_CHANGES = ImmutableMap.<ParamSpec<?>, String>of(
      makeEnabledPs(B_RT3), Boolean.toString(true),
      makePathPs(B_RT3), "{{CM_AUTO_TLS}}"
  );

  private ServiceHandlerRegistry shr;
  private DbService aSvc;
  private DbRoleConfigGroup aRcg1Base;
  private DbService bSvc;
  private DbRoleConfigGroup bRcg1Base;
  private DbRoleConfigGroup bRcg2Base;
  private DbRoleConfigGroup bRcg3Base;

  /**
   * Facts shared by all tests: the cluster and both services; groups, roles and the TLS type are
   * added per test.
   */
  private List<Object> facts;

  @Before
  public void setupAutoTlsMocks() {
    shr = Mockito.mock(ServiceHandlerRegistry.class);
    DbCluster cluster = Mockito.mock(DbCluster.class);

    // The config spec is stubbed because a Mockito mock would otherwise return null from
    // getConfigSpec.
    ServiceHandler aSh = Mockito.mock(AbstractServiceHandler.class);
    Mockito.when(aSh.getConfigSpec()).thenReturn(Mockito.mock(ConfigSpec.class));
    aSvc = mockService(cluster, A_ST, A_ST.toLowerCase() + "-1", RELEASE);
    Mockito.when(shr.get(aSvc))
        .thenReturn(aSh);
    Mockito.when(aSh.getConfigChangesForAutoTls(
        ScmParams.AutoTLSServicesType.ALL, aSvc))
        .thenReturn(A_CHANGES);

    // Not stubbed for auto TLS, so Mockito returns an empty map and groups of this role type
    // expect no configs.
    RoleHandler aRh1 = Mockito.mock(RoleHandler.class);
    aRcg1Base = mockBaseGroup(aSvc, A_RT1, null, RELEASE);
    Mockito.when(shr.getRoleHandler(aRcg1Base))
        .thenReturn(aRh1);

    ServiceHandler bSh = Mockito.mock(AbstractServiceHandler.class);
    Mockito.when(bSh.getConfigSpec()).thenReturn(Mockito.mock(ConfigSpec.class));
    bSvc = mockService(cluster, B_ST, B_ST.toLowerCase() + "-1", RELEASE);
    Mockito.when(shr.get(bSvc))
        .thenReturn(bSh);

    // Also unstubbed for auto TLS, so SERVICE_B_ROLE1 groups contribute no expected rows.
    RoleHandler bRh1 = Mockito.mock(RoleHandler.class);
    bRcg1Base = mockBaseGroup(bSvc, B_RT1, null, RELEASE);
    Mockito.when(shr.getRoleHandler(bRcg1Base))
        .thenReturn(bRh1);

    RoleHandler bRh2 = Mockito.mock(RoleHandler.class);
    bRcg2Base = mockBaseGroup(bSvc, B_RT2, null, RELEASE);
    Mockito.when(shr.getRoleHandler(bRcg2Base))
        .thenReturn(bRh2);
    Mockito.when(bRh2.getConfigChangesForAutoTls(ScmParams.AutoTLSServicesType.ALL, bSvc))
        .thenReturn(B_RT2_CHANGES);

    RoleHandler bRh3 = Mockito.mock(RoleHandler.class);
    bRcg3Base = mockBaseGroup(bSvc, B_RT3, null, RELEASE);
    Mockito.when(shr.getRoleHandler(bRcg3Base))
        .thenReturn(bRh3);
    Mockito.when(bRh3.getConfigChangesForAutoTls(ScmParams.AutoTLSServicesType.ALL, bSvc))
        .thenReturn(B_RT3_CHANGES);

    facts = Lists.<Object>newArrayList(cluster, aSvc, bSvc);
  }

  @Test
  public void testAutoTlsDisabled() {
    // Groups and service configurations are present, but the type fact is NONE, so no config is
    // expected.
    Object[] testFacts = getFacts(aRcg1Base, bRcg1Base, bRcg2Base, bRcg3Base,
        new ServiceConfiguration(aSvc), new ServiceConfiguration(bSvc),
        ScmParams.AutoTLSServicesType.NONE);
    assertAutoTlsResults(ImmutableSet.<DbConfig>of(), testFacts);
  }

  @Test
  public void testAutoTlsTypeNotPresentInSession() {
    // The same facts without any AutoTLSServicesType fact, which should also yield no configs.
    Object[] testFacts = getFacts(aRcg1Base, bRcg1Base, bRcg2Base, bRcg3Base,
        new ServiceConfiguration(aSvc), new ServiceConfiguration(bSvc));
    assertAutoTlsResults(ImmutableSet.<DbConfig>of(), testFacts);
  }

  @Test
  public void testAutoTlsEnabledServicesOnly() {
    // No role config groups at all, so only service A's two service-level changes are expected.
    testAutoTlsEnabled(
        ImmutableList.<DbRoleConfigGroup>of(),
        ImmutableList.<DbRoleConfigGroup>of());
  }

  @Test
  public void testAutoTlsEnabledSomeBaseRcgs() {
    testAutoTlsEnabled(
        ImmutableList.of(aRcg1Base),
        ImmutableList.of(bRcg2Base));
  }

  @Test
  public void testAutoTlsEnabledAllBaseRcgs() {
    testAutoTlsEnabled(
        ImmutableList.of(aRcg1Base),
        ImmutableList.of(bRcg1Base, bRcg2Base, bRcg3Base));
  }

  @Test
  public void testAutoTlsEnabledSomeRcgsNonEmpty() {
    // A count of 1 adds one role-specific group under aRcg1Base and bRcg3Base, so those bases
    // expect nothing, while bRcg2Base, left alone, still expects its two role changes directly.
    testAutoTlsEnabled(
        ImmutableMap.<DbRoleConfigGroup, Integer>of(aRcg1Base, 1),
        ImmutableMap.<DbRoleConfigGroup, Integer>of(bRcg1Base, 0, bRcg2Base, 0, bRcg3Base, 1));
  }

  @Test
  public void testAutoTlsEnabledAllRcgsNonEmpty() {
    // Every base gets one role-specific group, so role changes are expected only on the new
    // groups.
    testAutoTlsEnabled(
        ImmutableMap.<DbRoleConfigGroup, Integer>of(aRcg1Base, 1),
        ImmutableMap.<DbRoleConfigGroup, Integer>of(bRcg1Base, 1, bRcg2Base, 1, bRcg3Base, 1));
  }

  /**
   * Maps each base group to a count of zero, meaning the base group stands alone with no
   * role-specific groups.
   */
  private void testAutoTlsEnabled(List<DbRoleConfigGroup> aBaseRcgs, List<DbRoleConfigGroup> bBaseRcgs) {
    testAutoTlsEnabled(makeEmptyRcgRoleCounts(aBaseRcgs), makeEmptyRcgRoleCounts(bBaseRcgs));
  }

  private ImmutableMap<DbRoleConfigGroup, Integer> makeEmptyRcgRoleCounts(List<DbRoleConfigGroup> rcgs) {
    ImmutableMap.Builder<DbRoleConfigGroup, Integer> b = ImmutableMap.builder();
    for (DbRoleConfigGroup rcg : rcgs) {
      b.put(rcg, 0);
    }
    return b.build();
  }

  private void testAutoTlsEnabled(
      ImmutableMap<DbRoleConfigGroup, Integer> aRcgRoleCounts,
      ImmutableMap<DbRoleConfigGroup, Integer> bRcgRoleCounts) {
    // Both calls append to one fact list, and each returns the handler-to-group multimap that
    // getExpectedConfigs later reads.
    List<Object> extraFacts = Lists.newArrayList();
    Multimap<RoleHandler, DbRoleConfigGroup> aRhRcgs = addRcgFacts(aRcgRoleCounts, extraFacts);
    Multimap<RoleHandler, DbRoleConfigGroup> bRhRcgs = addRcgFacts(bRcgRoleCounts, extraFacts);

    extraFacts.add(new ServiceConfiguration(aSvc));
    extraFacts.add(new ServiceConfiguration(bSvc));
    // Without this ALL fact the rules see the same situation as testAutoTlsTypeNotPresentInSession
    // and produce nothing.
    extraFacts.add(ScmParams.AutoTLSServicesType.ALL);

    // The returned set is a mutable HashSet, so service B's expected rows can be merged into it.
    Set<DbConfig> expectedConfigs = getExpectedConfigs(aSvc, aRhRcgs);
    expectedConfigs.addAll(getExpectedConfigs(bSvc, bRhRcgs));

    assertAutoTlsResults(expectedConfigs, getFacts(extraFacts.toArray()));
  }

  /**
   * Adds facts regarding role config groups to a list and maps each pair of
   * role handler/role config groups.
   *
   * @param rcgRoleCounts A map from base role config groups to the number of role config groups that
   *                      inherit their configurations for each.
   * @param testFacts     Each role, role config group and base role config group are
   *                      added as facts.
   * @return A multimap of role handler to the base and role-specific role config groups that it handles.
   */
  private Multimap<RoleHandler, DbRoleConfigGroup> addRcgFacts(
      ImmutableMap<DbRoleConfigGroup, Integer> rcgRoleCounts, List<Object> testFacts) {
    ImmutableMultimap.Builder<RoleHandler, DbRoleConfigGroup> ret = ImmutableMultimap.builder();
    for (Map.Entry<DbRoleConfigGroup, Integer> e : rcgRoleCounts.entrySet()) {
      DbRoleConfigGroup baseRcg = e.getKey();
      // The registry was stubbed for every base group in setup, so this yields the mocked handler
      // for that role type.
      RoleHandler rh = shr.getRoleHandler(baseRcg);
      DbService service = baseRcg.getService();
      testFacts.add(baseRcg);
      ret.put(rh, baseRcg);

      // Runs once for each index from 1 to the count, so a count of 0 adds only the base group and
      // a count of 2 adds groups suffixed -1 and -2.
      for (int i = 1; i <= e.getValue(); i++) {
        // If the service reported type SERVICE_B and the role type were SERVICE_B_ROLE3, the first
        // name would be service_b-SERVICE_B_ROLE3-1.
        String rcgName = String.format("%s-%s-%d",
            service.getServiceType().toLowerCase(), baseRcg.getRoleType(), i);
        DbRoleConfigGroup roleRcg = mockGroup(service,
            baseRcg.getRoleType(), rcgName, baseRcg.getConfigRelease());
        // New groups share the base group's handler, so a lookup for either returns the same role
        // changes.
        Mockito.when(shr.getRoleHandler(roleRcg))
            .thenReturn(rh);
        testFacts.add(roleRcg);
        ret.put(rh, roleRcg);
        // One role is created for each new group and added as a fact too.
        testFacts.add(mockRole(service, roleRcg, null, roleRcg.getConfigRelease()));
      }
    }

    return ret.build();
  }

  /**
   * Creates the set of auto TLS configs changes that should be expected from a service and its role
   * config groups.
   * @param svc The service.
   * @param rhRcgs A map from role handlers to their role config groups.
   * @return The set of all expected configuration changes.
   */
  private Set<DbConfig> getExpectedConfigs(DbService svc, Multimap<RoleHandler, DbRoleConfigGroup> rhRcgs) {
    Set<DbConfig> expectedConfigs = Sets.newHashSet();
    ServiceHandler sh = shr.get(svc);
    Map<ParamSpec<?>, String> svcChanges = sh.getConfigChangesForAutoTls(
        ScmParams.AutoTLSServicesType.ALL, svc);
    // Service-level changes become service-scoped rows keyed by each param's template name.
    for (Map.Entry<ParamSpec<?>, String> change : svcChanges.entrySet()) {
      expectedConfigs.add(new DbConfig(svc, change.getKey().getTemplateName(), change.getValue()));
    }
    // asMap collects all groups of one handler together, so the size check below sees how many
    // groups share a role type.
    for (Map.Entry<RoleHandler, Collection<DbRoleConfigGroup>> e : rhRcgs.asMap().entrySet()) {
      Map<ParamSpec<?>, String> roleChanges = e.getKey().getConfigChangesForAutoTls(
          ScmParams.AutoTLSServicesType.ALL, svc);
      // Example: with one extra group under bRcg3Base, bRh3 maps to two groups, the base is
      // skipped, and the extra group expects both entries of B_RT3_CHANGES.
      for (DbRoleConfigGroup rcg : e.getValue()) {
        if (rcg.isBase() && e.getValue().size() > 1) {
          // Since there are other configs for these roles, the base
          // config should not be set and the test doesn't expect it to.
          continue;
        }
        for (Map.Entry<ParamSpec<?>, String> change : roleChanges.entrySet()) {
          expectedConfigs.add(new DbConfig(
              svc, rcg, change.getKey().getTemplateName(), change.getValue()));
        }
      }
    }
    return expectedConfigs;
  }

  private void assertAutoTlsResults(Set<DbConfig> expectedConfigs, Object... testFacts) {
      assertResultsStrict(
          ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
          shr, expectedConfigs, testFacts);
  }

  private Object[] getFacts(Object... extraFacts) {
    // Builder.add with an array adds each element, so the result is the shared facts followed by
    // the extra ones as one flat array; ImmutableList rejects null elements.
    return ImmutableList.builder().addAll(facts).add(extraFacts).build().toArray();
  }

  private static BooleanParamSpec makeEnabledPs(String entityType) {
    return SSLParams.sslEnabledBuilder(entityType).build();
  }

  private static PathParamSpec makePathPs(String entityType) {
    return SSLParams.serverJksKeystorePathBuilder(entityType).build();
  }

  private static PasswordParamSpec makePasswordPs(String entityType) {
    return SSLParams.serverJksKeystorePasswordBuilder(entityType).build();
  }
}
