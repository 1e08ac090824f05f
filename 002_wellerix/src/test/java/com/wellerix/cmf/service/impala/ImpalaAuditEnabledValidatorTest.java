/*
 * Unit tests for ImpalaAuditEnabledValidator that run it against Mockito mocks rather than a
 * database. before() sets up a default case: the Navigator feature is licensed, the only MGMT
 * service has one NAVIGATOR role, and the Impala service has audit collection set to "true". Each
 * test changes one stub and checks the message list the validator returns. The validation context
 * resolves both the role and the role config group to the same Impala service, so ROLE and
 * ROLE_CONFIG_GROUP scopes read the same config. after() clears the static current entity manager
 * so this mock does not leak into other tests.
 */
package com.wellerix.cmf.service.impala;

import static com.wellerix.cmf.service.Validation.ValidationState.CHECK;
import static com.wellerix.cmf.service.Validation.ValidationState.WARNING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ImpalaAuditEnabledValidatorTest {

  /**
   * Every call uses this one release, so behaviour at other releases is not exercised here.
   */
  private static final Release CDH_RELEASE =
      CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;

  private AppContextTestUtil util = new AppContextTestUtil();

  private FeatureManager fm;
  @Mock private CmfEntityManager cmfEM;
  @Mock private DbService mgmt;
  @Mock private ValidationContext vc;
  @Mock private ServiceHandlerRegistry shr;
  @Mock private DbService impala;
  @Mock private DbRole impalad;
  @Mock private DbRoleConfigGroup rcg;

  private final ImpalaAuditEnabledValidator VALIDATOR =
      new ImpalaAuditEnabledValidator();

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();

    // Stubbing this bean with when() requires the application context to supply it as a Mockito
    // mock.
    fm = AppContext.getBeanByClass(FeatureManager.class);
    when(fm.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(true);

    // performValidation takes no entity manager, so the mock is installed as the static current
    // one, and after() resets it to null.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
    when(cmfEM.findServicesByType("MGMT")).thenReturn(ImmutableList.of(mgmt));
    when(mgmt.getRoleInstanceCountOfRoleType("NAVIGATOR")).thenReturn(1);
    // Enables audit collection at service level, keyed by the param's template name; the shared
    // helper's last case replaces the value with "false".
    when(impala.getServiceConfigsMap()).thenReturn(
        ImmutableMap.of(ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED.getTemplateName(), "true"));

    // The role and the role config group both lead to impala, so the validator reaches the same
    // service config at either scope.
    when(vc.getRole()).thenReturn(impalad);
    when(vc.getRoleConfigGroup()).thenReturn(rcg);
    when(impalad.getService()).thenReturn(impala);
    when(rcg.getService()).thenReturn(impala);
  }

  @After
  public void after() {
    util.after();
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testNoNavigatorPresent() throws ParamParseException {
    // With zero NAVIGATOR roles the result is empty at both scopes, even though the feature is
    // licensed and auditing is on.
    when(mgmt.getRoleInstanceCountOfRoleType("NAVIGATOR")).thenReturn(0);

    when(vc.getLevel()).thenReturn(ConfigScope.ROLE);
    assertTrue(VALIDATOR.performValidation(shr, vc, CDH_RELEASE, ImmutableMap.<String, String>of(),
        null).isEmpty());
    when(vc.getLevel()).thenReturn(ConfigScope.ROLE_CONFIG_GROUP);
    assertTrue(VALIDATOR.performValidation(shr, vc, CDH_RELEASE, ImmutableMap.<String, String>of(),
        null).isEmpty());
  }

  @Test
  public void testNavigatorPresentButUnlicenced() throws ParamParseException {
    // The Navigator role is still present and only the license check fails, which alone gives an
    // empty result.
    when(fm.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(false);

    //NAV present, no feature
    when(vc.getLevel()).thenReturn(ConfigScope.ROLE);
    assertTrue(VALIDATOR.performValidation(shr, vc, CDH_RELEASE, ImmutableMap.<String, String>of(),
        null).isEmpty());
    when(vc.getLevel()).thenReturn(ConfigScope.ROLE_CONFIG_GROUP);
    assertTrue(VALIDATOR.performValidation(shr, vc, CDH_RELEASE, ImmutableMap.<String, String>of(),
        null).isEmpty());
  }

  @Test
  public void testNavigatorPresentAndLicencedForRole() throws ParamParseException {
    when(vc.getLevel()).thenReturn(ConfigScope.ROLE);
    // The scope is set before the shared helper, so the same expectations run once for each scope.
    checkValidatorWithFeatureAndNavigatorPresent();
  }

  @Test
  public void testNavigatorPresentAndLicencedForRCG() throws ParamParseException {
    when(vc.getLevel()).thenReturn(ConfigScope.ROLE_CONFIG_GROUP);
    checkValidatorWithFeatureAndNavigatorPresent();
  }

  /**
   * With the config at "true", the last argument decides the state: null or false yields exactly
   * one WARNING, and true yields exactly one CHECK. getOnlyElement fails if the list holds zero
   * messages or more than one.
   */
  private void checkValidatorWithFeatureAndNavigatorPresent() throws ParamParseException {
    //NAV present, feature

    //explicitly enabled explicitly
    assertEquals(WARNING,
        Iterables.getOnlyElement(VALIDATOR.performValidation(shr, vc, CDH_RELEASE,
            ImmutableMap.<String, String>of(), null)).getState());
    //explicitly enabled explicitly
    assertEquals(WARNING,
        Iterables.getOnlyElement(VALIDATOR.performValidation(shr, vc, CDH_RELEASE,
            ImmutableMap.<String, String>of(), false)).getState());
    //explicitly enabled implicitly
    assertEquals(CHECK,
        Iterables.getOnlyElement(VALIDATOR.performValidation(shr, vc, CDH_RELEASE,
            ImmutableMap.<String, String>of(), true)).getState());

    //explicitly disabled
    when(impala.getServiceConfigsMap()).thenReturn(
        ImmutableMap.of(ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED.getTemplateName(), "false"));
    // Once the service config reads "false", no message is returned at all, not even a CHECK.
    assertTrue(VALIDATOR.performValidation(shr, vc, CDH_RELEASE, ImmutableMap.<String, String>of(),
        null).isEmpty());
  }
}
