/*
 * Tests that CsdPrincipalEvaluator takes a principal from one of three sources, chosen by the
 * config entry. An external entry uses the service handler's external principals. An entry with no
 * peer role type uses the current role's handler, and one with a peer role type uses the handler
 * of that type's role in the service. Setup wires a mock chain from context through
 * ServiceDataProvider and ServiceHandlerRegistry to a DynamicServiceHandler. Each source returns a
 * map keyed by NAME with its own value, so the single expected EvaluatedConfig shows which source
 * was consulted. A mock CmfEntityManager is set as current for each test and cleared afterwards.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.csd.descriptors.generators.KerberosPrincipalConfigEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link CsdPrincipalEvaluator}
 */
public class CsdPrincipalEvaluatorTest {

  private ConfigEvaluationContext context;
  private KerberosPrincipalConfigEntry entry;

  private static final String PROP = "foo.prop.name";
  private static final String NAME = "foo_princ_name";
  /**
   * Instance wildcard passed to every principal lookup; each stub below matches only when this
   * exact value is passed.
   */
  private static final String WILDCARD = "_WILD";

  @Before
  public void setup() {
    context = mock(ConfigEvaluationContext.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    when(context.getSdp()).thenReturn(sdp);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    DbService s = mock(DbService.class);
    when(context.getService()).thenReturn(s);
    DynamicServiceHandler dsh = mock(DynamicServiceHandler.class);
    when(shr.get(s)).thenReturn(dsh);

    // Make sure the service requires principals
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    // This stub matches only when the evaluator passes this same mock manager, which is the one
    // made current on the next line.
    when(dsh.requiresCredentials(cmfEM, s)).thenReturn(true);
    // The current entity manager is static state, so cleanup must reset it to null or the mock
    // would remain current for later tests.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);

    // make sure dsh returns principal bindings for external principal
    when(dsh.getExternalPrincipals(s, WILDCARD)).thenReturn(ImmutableMap.of(NAME, "externalPrincipal"));

    // setup SAME_ROLE_PRINCIPAL factory
    DbRole r = mock(DbRole.class);
    when(r.getRoleType()).thenReturn("FOO_TYPE");
    when(context.getRole()).thenReturn(r);
    RoleHandler rhFoo = mock(RoleHandler.class);
    when(context.getRh()).thenReturn(rhFoo);
    // The same-role source answers for the context's own role r, giving NAME ->
    // "sameRolePrincipal".
    when(rhFoo.getRequiredPrincipals(r, WILDCARD)).thenReturn(ImmutableMap.of(NAME, "sameRolePrincipal"));

    // setup OTHER_ROLE_PRINCIPAL factory
    DbRole r2 = mock(DbRole.class);
    // The service has exactly one BAR_TYPE role, r2, whose handler comes from the registry and
    // yields "otherRolePrincipal".
    when(s.getRolesWithType("BAR_TYPE")).thenReturn(ImmutableSet.of(r2));
    RoleHandler rhBar = mock(RoleHandler.class);
    when(shr.getRoleHandler(r2)).thenReturn(rhBar);
    when(rhBar.getRequiredPrincipals(r2, WILDCARD)).thenReturn(ImmutableMap.of(NAME, "otherRolePrincipal"));

    // Setup the KerberosPrincipalConfigEntry that will be used in the tests
    entry = mock(KerberosPrincipalConfigEntry.class);
    // The entry's property name, principal name and wildcard are the same in every test; only the
    // external flag and peer role type vary per test.
    when(entry.getPrincipalName()).thenReturn(NAME);
    when(entry.getPropertyName()).thenReturn(PROP);
    when(entry.getInstanceWildcard()).thenReturn(WILDCARD);
  }

  @After
  public void cleanup() {
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testSameRole() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    when(entry.isExternal()).thenReturn(false);
    // A null peer role type selects the context's own role, so "sameRolePrincipal" is expected.
    when(entry.getPeerRoleType()).thenReturn(null);

    assertEquals(ImmutableList.of(
        new EvaluatedConfig(PROP, "sameRolePrincipal")),
        new CsdPrincipalEvaluator(entry).evaluateConfig(context, PROP));
  }

  @Test
  public void testDifferentRole() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    when(entry.isExternal()).thenReturn(false);
    // Peer type BAR_TYPE routes the lookup through s.getRolesWithType and rhBar, giving
    // "otherRolePrincipal".
    when(entry.getPeerRoleType()).thenReturn("BAR_TYPE");

    assertEquals(ImmutableList.of(
        new EvaluatedConfig(PROP, "otherRolePrincipal")),
        new CsdPrincipalEvaluator(entry).evaluateConfig(context, PROP));
  }

  @Test
  public void testExternal() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The peer role type is left unstubbed here, so the mock returns null; the external flag alone
    // must pick the handler's external principals.
    when(entry.isExternal()).thenReturn(true);

    assertEquals(ImmutableList.of(
        new EvaluatedConfig(PROP, "externalPrincipal")),
        new CsdPrincipalEvaluator(entry).evaluateConfig(context, PROP));
  }
}
