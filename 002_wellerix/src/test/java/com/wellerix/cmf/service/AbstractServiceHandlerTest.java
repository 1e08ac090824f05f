/*
 * Unit tests for the shared service-handler logic, driven almost entirely through Mockito mocks.
 * Before each test, setup builds one service with three roles on two commissioned hosts and two
 * client configs, each linked both ways to one host. It also installs the mocked entity manager as
 * the static current one, and tearDown clears it again. Staleness and TLS tests run a single real
 * method on a mock with thenCallRealMethod, so each call that method makes on its own handler
 * reaches a stub. Other tests cover running-role sufficiency, connector factories, parcel tags,
 * uninstall fan-out and colocation-rule validation.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AbstractServiceHandlerTest {

  /**
   * The service under staleness checks; it owns role1 to role3 and both client configs.
   */
  @Mock
  DbService service1;

  /**
   * host1 carries role1 and the gateway role2 and has clientConfig2 as its effective config; host2
   * carries role3 and has clientConfig1.
   */
  @Mock
  DbHost host1;
  @Mock
  DbHost host2;

  @Mock
  DbRole role1;
  @Mock
  DbRole role2;
  @Mock
  DbRole role3;

  /**
   * clientConfig1 is deployed to host2 and clientConfig2 to host1; only clientConfig2 is tied to a
   * gateway role.
   */
  @Mock
  DbClientConfig clientConfig1;
  @Mock
  DbClientConfig clientConfig2;

  /**
   * Installed as the current entity manager in setup; its effective-client-config lookups are
   * stubbed per host set.
   */
  @Mock
  CmfEntityManager cmfEM;

  @Mock
  ServiceHandlerRegistry shr;

  /**
   * A mock whose getClientConfigStalenessStatus alone runs real code, so its own
   * getClientConfigHandler and getRoleHandler calls reach the stubs below.
   */
  @Mock
  AbstractServiceHandler sh1;

  @Mock
  AbstractGatewayRoleHandler gatewayRH;

  @Mock
  RoleHandler rh;

  @Mock
  ClientConfigHandler cch;

  /**
   * JUnit builds a new test instance per test method, so each test gets a fresh spy with no
   * connector factories registered; that is why testConnectors sees none at first and
   * testConnectorsDuplicate starts clean.
   */
  private AbstractServiceHandler sh = Mockito.spy(new TestAbstractServiceHandler());

  @Before
  public void setup() {
    // Two roles share host1 and one sits on host2, so each host holds at least one role.
    when(role1.getHost()).thenReturn(host1);
    when(role2.getHost()).thenReturn(host1);
    when(role3.getHost()).thenReturn(host2);

    // Both configs start FRESH; individual tests switch one of them to STALE.
    when(clientConfig1.getConfigStalenessStatus()).thenReturn(
        ConfigStalenessStatus.FRESH);
    when(clientConfig2.getConfigStalenessStatus()).thenReturn(
        ConfigStalenessStatus.FRESH);

    // clientConfig1 keeps Mockito's default null gateway; only clientConfig2 is linked to role2.
    when(clientConfig2.getGateway()).thenReturn(role2);

    when(clientConfig1.getService()).thenReturn(service1);
    when(clientConfig2.getService()).thenReturn(service1);

    // Host-to-config links are stubbed from both sides, so the missing-config tests must clear
    // both the host's effective configs and the config's host set.
    when(clientConfig1.getHosts()).thenReturn(ImmutableSet.of(host2));
    when(clientConfig2.getHosts()).thenReturn(ImmutableSet.of(host1));

    when(host1.getEffectiveClientConfigs()).thenReturn(
        ImmutableSet.of(clientConfig2));
    // Both hosts start commissioned; the decommission tests flip host2 only.
    when(host1.isCommissioned()).thenReturn(true);
    when(host2.getEffectiveClientConfigs()).thenReturn(
        ImmutableSet.of(clientConfig1));
    when(host2.isCommissioned()).thenReturn(true);

    when(service1.getRoles()).thenReturn(ImmutableSet.of(role1, role2, role3));
    when(service1.getClientConfigs()).thenReturn(ImmutableSet.of(clientConfig1,
        clientConfig2));

    // The handler reports cch, and cch says client configs can be created for service1; the
    // staleness tests depend on this availability.
    when(sh1.getClientConfigHandler()).thenReturn(cch);
    when(cch.isCreateClientConfigAvailable(eq(cmfEM), eq(service1))).thenReturn(
        true);

    // role2's type "gateway" resolves through sh1 to gatewayRH, linking the gateway role to a
    // gateway role handler.
    when(role2.getRoleType()).thenReturn("gateway");
    when(sh1.getRoleHandler("gateway")).thenReturn(
        gatewayRH);

    // Only this method on the mock runs its real body; every other method it calls on the same
    // object returns the stubs or Mockito defaults.
    when(sh1.getClientConfigStalenessStatus(any(DbService.class))).thenCallRealMethod();
    when(shr.get(service1)).thenReturn(sh1);
    when(shr.getRoleHandler(role2)).thenReturn(gatewayRH);

    when(rh.getRoleName()).thenReturn("some_role");
    when(gatewayRH.getRoleName()).thenReturn(
        "gateway_role");

    // Mockito matches these set arguments by equals, and Set equality compares contents, so any
    // set with these hosts hits the stub; other host sets get Mockito's empty-map default.
    when(
        cmfEM.getEffectiveServiceClientConfig(service1,
            ImmutableSet.of(host1, host2))).thenReturn(
        ImmutableMap.of(host1, clientConfig2, host2, clientConfig1));
    when(
        cmfEM.getEffectiveServiceClientConfig(service1, ImmutableSet.of(host1)))
        .thenReturn(ImmutableMap.of(host1, clientConfig2));
    when(
        cmfEM.getEffectiveServiceClientConfig(service1, ImmutableSet.of(host2)))
        .thenReturn(ImmutableMap.of(host2, clientConfig1));

    // The entity manager is static, shared state, which is why tearDown resets it.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
  }

  @After
  public void tearDown() {
    // Clearing it prevents the mock from leaking into later tests that read the current entity
    // manager.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testNothingStale() {
    // Baseline: every commissioned host has its config, none are stale, and the gateway link
    // exists, so the result is FRESH.
    assertEquals(ConfigStalenessStatus.FRESH,
        sh1.getClientConfigStalenessStatus(service1));
  }

  @Test
  public void testStaleConfigsOneHost() {
    // One stale config on a commissioned host is enough to make the whole service STALE.
    when(clientConfig1.getConfigStalenessStatus()).thenReturn(
        ConfigStalenessStatus.STALE);
    assertEquals(ConfigStalenessStatus.STALE,
        sh1.getClientConfigStalenessStatus(service1));
  }

  @Test
  public void testClientConfigsNotStaleWhenNotAvailable() {
    when(cch.isCreateClientConfigAvailable(eq(cmfEM), eq(service1))).thenReturn(
        false);
    assertEquals(ConfigStalenessStatus.FRESH,
        sh1.getClientConfigStalenessStatus(service1));

    // A null client config handler must also yield FRESH rather than an exception.
    when(sh1.getClientConfigHandler()).thenReturn(null);
    assertEquals(ConfigStalenessStatus.FRESH,
        sh1.getClientConfigStalenessStatus(service1));
  }

  @Test
  public void testMissingConfigs() {
    // host2 now has no effective config and clientConfig1 no longer lists host2, so host2 lacks a
    // client config and the service counts as STALE.
    when(host2.getEffectiveClientConfigs()).thenReturn(
        ImmutableSet.<DbClientConfig> of());
    when(clientConfig1.getHosts()).thenReturn(ImmutableSet.<DbHost> of());
    assertEquals(ConfigStalenessStatus.STALE,
        sh1.getClientConfigStalenessStatus(service1));
  }

  @Test
  public void testStaleMissingGatewayConfigs() {
    // Removing clientConfig2's gateway link is on its own enough to report STALE.
    when(clientConfig2.getGateway()).thenReturn(null);
    assertEquals(ConfigStalenessStatus.STALE,
        sh1.getClientConfigStalenessStatus(service1));
  }

  @Test
  public void testStaleConfigsOnDecommissionedHost() {
    when(clientConfig1.getConfigStalenessStatus()).thenReturn(
        ConfigStalenessStatus.STALE);
    when(host2.isCommissioned()).thenReturn(false);
    // The stale config sits only on decommissioned host2, so it is ignored and the result stays
    // FRESH.
    assertEquals(ConfigStalenessStatus.FRESH,
        sh1.getClientConfigStalenessStatus(service1));
  }

  @Test
  public void testMissingConfigsOnDecommissionedHost() {
    when(host2.getEffectiveClientConfigs()).thenReturn(
        ImmutableSet.<DbClientConfig> of());
    when(host2.isCommissioned()).thenReturn(false);
    when(clientConfig1.getHosts()).thenReturn(ImmutableSet.<DbHost> of());
    // A host missing its config is likewise ignored once it is decommissioned.
    assertEquals(ConfigStalenessStatus.FRESH,
        sh1.getClientConfigStalenessStatus(service1));
  }

  @Test
  public void testHasSufficientRunningRoles() {
    // A null result means enough roles are running; a non-null result reports a shortfall.
    AbstractServiceHandler sh = mock(AbstractServiceHandler.class);
    when(sh.getServiceType()).thenReturn("fooType");
    DbService svc = mock(DbService.class);
    when(svc.getServiceType()).thenReturn("fooType");

    DaemonRoleHandler rh = mock(DaemonRoleHandler.class);
    when(rh.isDaemon()).thenReturn(true);
    when(rh.getRoleName()).thenReturn("fooRoleType");
    when(rh.getMinRunningInstanceCount()).thenReturn(0);
    // The cast makes ImmutableList.of produce a list of RoleHandler rather than DaemonRoleHandler,
    // matching getRoleHandlers' return type.
    when(sh.getRoleHandlers()).thenReturn(ImmutableList.of((RoleHandler)rh));

    DbRole r1 = mock(DbRole.class);
    when(svc.getRolesWithType("fooRoleType")).thenReturn(ImmutableSet.of(r1));
    when(r1.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(rh.getHealthAndReason(r1)).thenReturn(ScmHealthAndReason.unknown());

    // With a minimum of zero, the stopped role is still sufficient.
    assertNull(sh.hasSufficientRunningRoles(svc));

    when(rh.getMinRunningInstanceCount()).thenReturn(1);
    // With a minimum of one, a stopped role does not count.
    assertNotNull(sh.hasSufficientRunningRoles(svc));

    when(r1.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    // A configured RUNNING state with unknown health still does not count.
    assertNotNull(sh.hasSufficientRunningRoles(svc));

    when(rh.getHealthAndReason(r1)).thenReturn(ScmHealthAndReason.good());
    // Only a role that is RUNNING and in good health meets the minimum of one, so the result
    // becomes null.
    assertNull(sh.hasSufficientRunningRoles(svc));
  }

  @Test
  public void testConnectors() {
    DbService service = mock(DbService.class);

    // No connector factory registered yet.
    assertFalse(sh.supportsConnectorType(DfsConnector.TYPE,
            ConnectorContext.of(service)));

    // Register a factory that handles DfsConnector.TYPE with a mocked
    // DfsConnector.
    sh.registerConnectorFactory(new TestFactory());

    // After registration, the connector type is supported for any service context.
    assertTrue(sh.supportsConnectorType(DfsConnector.TYPE,
            ConnectorContext.of(service)));

    // createConnector delegates to TestFactory.create, which returns a fresh mock.
    DfsConnector actualConn = sh.createConnector(DfsConnector.TYPE, service1);
    assertNotNull(actualConn);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCreateConnectorNotExists() {
    // Creating a connector whose type has no registered factory throws IllegalArgumentException.
    sh.createConnector(DfsConnector.TYPE, service1);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testConnectorsDuplicate() {
    sh.registerConnectorFactory(new TestFactory());
    // Registering a second factory for the same connector type throws IllegalArgumentException.
    sh.registerConnectorFactory(new TestFactory());
  }

  /**
   * A connector factory keyed by DfsConnector.TYPE; each create call returns a new mock, whatever
   * the service.
   */
  public static class TestFactory
          extends AbstractServiceConnector.Factory<DfsConnector> {
    public TestFactory() {
      super(DfsConnector.TYPE);
    }

    @Override
    public DfsConnector create(DbService service) {
      return mock(DfsConnector.class);
    }
  }

  /**
   * A minimal concrete handler with an empty role-handler map and, optionally, one required HDFS
   * dependency parameter, used to exercise base-class behaviour.
   */
  public static class TestAbstractServiceHandler
          extends AbstractServiceHandler {

    /**
     * A required dependency parameter that accepts DfsConnector.TYPE; the parcel-tag tests show
     * that declaring it adds "hdfs-client-plugin" to the optional tags.
     */
    public static final ServiceConnectorParamSpec DFS_CONNECTOR =
            ServiceConnectorParamSpec.builder()
                    .i18nKeyPrefix("config.common.name_of_service_dependency")
                    .displayNameArguments("HDFS")
                    .templateName("hdfs_service")
                    .descriptionArguments("HDFS", "FOO")
                    .required(true)
                    .addServiceConnectorType(DfsConnector.TYPE)
                    .build();

    /**
     * Empty unless setRoleHandlers replaces it, hence not final.
     */
    private ImmutableMap<String, RoleHandler> roleHandlerMap = ImmutableMap.of();
    private final boolean dependDfs;

    public TestAbstractServiceHandler() {
      this(true);
    }

    /**
     * Passing false skips initialize(), so a test can install role handlers first.
     */
    public TestAbstractServiceHandler(boolean initialize) {
      this(initialize, false);
    }

    /**
     * dependDfs is assigned before initialize() runs, so any override consulted during
     * initialization sees the requested value.
     */
    public TestAbstractServiceHandler(boolean initialize, boolean dependDfs) {
      super(MockUtil.mockSdp(), CdhReleases.CDH4_0_0, "FOO", "FOOID");
      this.dependDfs = dependDfs;
      if (initialize) {
        initialize();
      }
    }

    @Override
    protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
      if (dependDfs) {
        return ImmutableSet.of(DFS_CONNECTOR);
      }
      return ImmutableSet.of();
    }

    /**
     * Replaces the map wholesale; testOnUninstall passes two handlers with distinct role names.
     */
    private void setRoleHandlers(RoleHandler... rhs) {
      roleHandlerMap = HandlerUtil.makeRoleHandlerMap(rhs);
    }

    protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
      return roleHandlerMap;
    }

    /**
     * Contributes no tags of its own, so the "hdfs-client-plugin" tag asserted below does not come
     * from here.
     */
    public List<String> getOptionalParcelTagsImpl() {
      return ImmutableList.of();
    }
  }

  @Test
  public void testGetOptionalParcelTagsDependDfs() {
    // With the DFS dependency declared, the optional parcel tags include "hdfs-client-plugin".
    TestAbstractServiceHandler sh = new TestAbstractServiceHandler(true, true);
    assertTrue(sh.getOptionalParcelTags().contains("hdfs-client-plugin"));
  }

  @Test
  public void testGetOptionalParcelTagsNoDependDfs() {
    TestAbstractServiceHandler sh = new TestAbstractServiceHandler(true, false);
    // Without the dependency, the tag is absent.
    assertFalse(sh.getOptionalParcelTags().contains("hdfs-client-plugin"));
  }

  @Test
  public void testOnUninstall() {
    // Built uninitialized so the role handlers set next are the only ones present.
    TestAbstractServiceHandler sh = new TestAbstractServiceHandler(false);
    sh.setRoleHandlers(rh, gatewayRH);
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    sh.onUninstall(em);

    // onUninstall must forward the same entity manager to every role handler exactly once.
    Mockito.verify(rh, times(1)).onUninstall(em);
    Mockito.verify(gatewayRH, times(1)).onUninstall(em);
  }

  @Test
  public void testColocationValidationSuccess() {
    // The mockRh arguments are the role name, the alwaysWith target, the owning service handler,
    // then any neverWith roles.
    ServiceHandler sh = mockSh("FOO_SVC");

    // No colocation rules, success.
    AbstractServiceHandler.validateColocationRuleConsistency(
        ImmutableList.of(mockRh("GATEWAY", null, sh)));

    // A > B rules, single alwaysWith success.
    RoleHandler main = mockRh("MAIN", null, sh);
    // CHILD must share a host with MAIN; a one-level tree is accepted.
    RoleHandler child = mockRh("CHILD", main, sh);
    Set<RoleHandler> alwaysWithRhs = Sets.newHashSet(main, child);
    AbstractServiceHandler.validateColocationRuleConsistency(alwaysWithRhs);

    // Add some more alwaysWith rules.
    RoleHandler child2 = mockRh("CHILD2", main, sh);
    // Deeper alwaysWith chains (GRANDCHILD to CHILD to MAIN) are still acyclic and accepted.
    RoleHandler grandChild = mockRh("GRANDCHILD", child, sh);
    alwaysWithRhs.add(child2);
    alwaysWithRhs.add(grandChild);
    AbstractServiceHandler.validateColocationRuleConsistency(alwaysWithRhs);

    // A != B rules, single neverWith success.
    RoleHandler noisy = mockRh("NOISY", null, sh);
    // SENSITIVE refuses to share a host with NOISY; neither has an alwaysWith target.
    RoleHandler sensitive = mockRh("SENSITIVE", null, sh, noisy);
    Set<RoleHandler> neverWithRhs = Sets.newHashSet(noisy, sensitive);
    AbstractServiceHandler.validateColocationRuleConsistency(neverWithRhs);

    // Add some more neverWith rules.
    RoleHandler irritable = mockRh("IRRITABLE", null, sh, noisy, sensitive);
    neverWithRhs.add(irritable);
    AbstractServiceHandler.validateColocationRuleConsistency(neverWithRhs);

    // Combined A > B, A != B success.
    AbstractServiceHandler.validateColocationRuleConsistency(
            Sets.union(alwaysWithRhs, neverWithRhs));
  }

  /**
   * An alwaysWith rule pointing at a role from a different service handler is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testColocationValidationCrossServiceAlwaysWithFailure() {
    ServiceHandler sh = mockSh("FOO_SVC");
    ServiceHandler otherSh = mockSh("OTHER_SVC");
    RoleHandler rhA = mockRh("A", null, sh);
    AbstractServiceHandler.validateColocationRuleConsistency(
            ImmutableSet.of(rhA, mockRh("A", rhA, otherSh)));
  }

  /**
   * A neverWith rule naming a role from another service handler is rejected too.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testColocationValidationCrossServiceNeverWithFailure() {
    ServiceHandler sh = mockSh("FOO_SVC");
    ServiceHandler otherSh = mockSh("OTHER_SVC");
    RoleHandler rhA = mockRh("A", null, sh);
    AbstractServiceHandler.validateColocationRuleConsistency(
            ImmutableSet.of(rhA, mockRh("A", null, otherSh, rhA)));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testColocationValidationAlwaysWithSelfFailure() {
    ServiceHandler sh = mockSh("FOO_SVC");
    RoleHandler a = mockRh("A", null, sh);
    // Re-stubbing makes A colocate with itself, which validation rejects.
    when(a.alwaysWith(null)).thenReturn(a);
    AbstractServiceHandler.validateColocationRuleConsistency(ImmutableSet.of(a));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testColocationValidationCycleFailure() {
    ServiceHandler sh = mockSh("FOO_SVC");
    RoleHandler a = mockRh("A", null, sh);
    RoleHandler b = mockRh("B", a, sh);
    // A and B now require each other, a two-node cycle.
    when(a.alwaysWith(null)).thenReturn(b);
    AbstractServiceHandler.validateColocationRuleConsistency(ImmutableSet.of(a, b));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testColocationValidationIndirectCycleFailure() {
    ServiceHandler sh = mockSh("FOO_SVC");
    RoleHandler a = mockRh("A", null, sh);
    RoleHandler b = mockRh("B", a, sh);
    RoleHandler c = mockRh("C", b, sh);
    // A to C to B to A forms a three-node cycle, detected even though no single pair points both
    // ways.
    when(a.alwaysWith(null)).thenReturn(c);
    AbstractServiceHandler.validateColocationRuleConsistency(ImmutableSet.of(a, b, c));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testColocationValidationNeverWithSelfFailure() {
    ServiceHandler sh = mockSh("FOO_SVC");
    RoleHandler a = mockRh("A", null, sh);
    // A role that refuses to share a host with itself is rejected.
    when(a.neverWith(null)).thenReturn(ImmutableList.of(a));
    AbstractServiceHandler.validateColocationRuleConsistency(ImmutableSet.of(a));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testColocationValidationImpossibleNeverWithFailure() {
    ServiceHandler sh = mockSh("FOO_SVC");
    RoleHandler a = mockRh("A", null, sh);
    RoleHandler b = mockRh("B", a, sh);
    // B must be placed with A while A refuses B, so the rules cannot both hold.
    when(a.neverWith(null)).thenReturn(ImmutableList.of(b));
    AbstractServiceHandler.validateColocationRuleConsistency(ImmutableSet.of(a, b));
  }

  @Test
  public void testIsTlsEnabledOnService() {
    // When nothing is set anywhere.
    AbstractServiceHandler sh = mock(AbstractServiceHandler.class);
    when(sh.getServiceType()).thenReturn("fooType");

    DbService service1 = mock(DbService.class);
    when(service1.getServiceType()).thenReturn("fooType");
    // Only isTlsEnabled runs real code; its calls to getConfigSpec and getRoleHandlers on the mock
    // return stubs or defaults.
    when(sh.isTlsEnabled(service1)).thenCallRealMethod();

    // With no config spec (null) and no role handlers (empty list), TLS reads as disabled.
    assertFalse(sh.isTlsEnabled(service1));

    // When set at service level.
    ConfigSpec cs = mock(ConfigSpec.class);
    when(cs.getParams()).thenReturn(
        ImmutableSet.of(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED));
    // The service's config spec now declares the SSL parameter, and the service config map sets it
    // to "true" under its template name.
    when(sh.getConfigSpec()).thenReturn(cs);

    when(service1.getServiceConfigsMap()).thenReturn(
        ImmutableMap.of(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED
                .getTemplateName(),
            "true"));
    assertTrue(sh.isTlsEnabled(service1));

    // Role setup on a second service.
    DbService svc = mock(DbService.class);
    when(svc.getServiceType()).thenReturn("fooType");

    DaemonRoleHandler rh = mock(DaemonRoleHandler.class);
    when(rh.getRoleName()).thenReturn("fooRoleType");
    when(sh.getRoleHandlers()).thenReturn(ImmutableList.of((RoleHandler) rh));

    DbRole r1 = mock(DbRole.class);
    when(svc.getRolesWithType("fooRoleType"))
        .thenReturn(ImmutableSet.of(r1));
  }

  @Test
  public void testIsTlsEnabledOnRole() {
    AbstractServiceHandler sh = mock(AbstractServiceHandler.class);
    when(sh.getServiceType()).thenReturn("fooType");

    DbService service1 = mock(DbService.class);
    when(service1.getServiceType()).thenReturn("fooType");
    when(sh.isTlsEnabled(service1)).thenCallRealMethod();

    assertFalse(sh.isTlsEnabled(service1));

    // When set at role level of specific role.
    DaemonRoleHandler rh = mock(DaemonRoleHandler.class);
    when(rh.getRoleName()).thenReturn("fooRoleType");
    when(sh.getRoleHandlers()).thenReturn(ImmutableList.of((RoleHandler) rh));

    ConfigSpec cs = mock(ConfigSpec.class);
    when(cs.getParams()).thenReturn(
        ImmutableSet.of(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED));
    when(rh.getConfigSpec()).thenReturn(cs);

    DbRole r1 = mock(DbRole.class);
    when(service1.getRolesWithType("fooRoleType"))
        .thenReturn(ImmutableSet.of(r1));

    when(r1.getConfigsMap()).thenReturn(
        ImmutableMap.of(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED
                .getTemplateName(),
            "true"));

    // A single role with the parameter set to "true" makes the service report TLS enabled.
    assertTrue(sh.isTlsEnabled(service1));
  }

  @Test
  public void testIsTlsEnabledOnRCG() {
    AbstractServiceHandler sh = mock(AbstractServiceHandler.class);
    when(sh.getServiceType()).thenReturn("fooType");

    DbService service1 = mock(DbService.class);
    when(service1.getServiceType()).thenReturn("fooType");
    // This test pins a service version; the other TLS tests leave it as Mockito's null default.
    when(service1.getServiceVersion()).thenReturn(CdhReleases.CDH7_1_1);
    when(sh.isTlsEnabled(service1)).thenCallRealMethod();

    assertFalse(sh.isTlsEnabled(service1));

    DaemonRoleHandler rh = mock(DaemonRoleHandler.class);
    when(rh.getRoleName()).thenReturn("fooRoleType");
    when(sh.getRoleHandlers()).thenReturn(ImmutableList.of((RoleHandler) rh));

    DbRole r1 = mock(DbRole.class);
    when(service1.getRolesWithType("fooRoleType"))
        .thenReturn(ImmutableSet.of(r1));

    ConfigSpec cs = mock(ConfigSpec.class);
    when(cs.getParams()).thenReturn(
        ImmutableSet.of(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED));
    when(rh.getConfigSpec()).thenReturn(cs);

    // When set on a role config group of the role.
    DbRoleConfigGroup rcg = mock(DbRoleConfigGroup.class);
    when(rcg.getRoles()).thenReturn(ImmutableSet.of(r1));
    // The argument evaluates to the stubbed "fooRoleType" before the getRoleConfigGroups call that
    // when() records.
    when(service1.getRoleConfigGroups(rh.getRoleName()))
        .thenReturn(ImmutableSet.of(rcg));

    // r1's own configs map is Mockito's empty default, so a true result here can only come from
    // the group.
    when(rcg.getConfigsMap()).thenReturn(
        ImmutableMap.of(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED
                .getTemplateName(),
            "true"));
    assertTrue(sh.isTlsEnabled(service1));

    // With no role config groups listed, only the base group is consulted.
    when(service1.getRoleConfigGroups(rh.getRoleName())).thenReturn(ImmutableSet.of());
    // With the group list empty and no base group stubbed, the setting is no longer found.
    assertFalse(sh.isTlsEnabled(service1));

    when(service1.getBaseRoleConfigGroup(rh.getRoleName())).thenReturn(rcg);
    // Returning the same group as the base group restores the enabled result.
    assertTrue(sh.isTlsEnabled(service1));
  }

  /**
   * Only the service type is stubbed; the colocation checks compare role handlers' service
   * handlers.
   */
  private ServiceHandler mockSh(String type) {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    when(sh.getServiceType()).thenReturn(type);
    return sh;
  }

  /**
   * The alwaysWith and neverWith stubs match only a null argument, so the validation must query
   * them that way to see these rules. An empty varargs gives an empty neverWith list, never null.
   */
  private RoleHandler mockRh(
      String type, RoleHandler alwaysWith, ServiceHandler sh,
      RoleHandler... neverWith) {
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    when(rh.getRoleName()).thenReturn(type);
    when(rh.getServiceHandler()).thenReturn(sh);
    when(rh.alwaysWith(null)).thenReturn(alwaysWith);
    when(rh.neverWith(null)).thenReturn(ImmutableList.copyOf(neverWith));
    return rh;
  }
}
