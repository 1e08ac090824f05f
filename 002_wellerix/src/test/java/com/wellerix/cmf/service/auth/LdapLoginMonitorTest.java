/*
 * Tests LdapLoginMonitor in two areas: how it splits a space-separated LDAP server URL and decides
 * on SSL, and how initLoginCredentials sets initState from the LDAP feature flag, the auth backend
 * order and the configured bind values. The credential tests all go through buildLdapLoginMonitor.
 * It wires mocked collaborators so that each configuration lookup returns the value a test passes
 * in. Each test then makes one initLoginCredentials call and checks whether the resulting state is
 * STOP_RUNNING or READY_TO_MEASURE.
 */
package com.wellerix.cmf.service.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.auth.AbstractExternalServerLoginMonitor.InitializationState;
import com.wellerix.cmf.service.scm.ScmConfigValueProvider;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmParams.AuthBackendOrder;
import com.wellerix.server.cmf.FeatureManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class LdapLoginMonitorTest {

  /**
   * Tests check only whether these values are present and non-empty, so their content does not
   * matter.
   */
  private static final String NON_EMPTY_LDAP_URL = "ldap:url";
  private static final String NON_EMPTY_LDAP_BIND_DN = "ldapBindDn";
  private static final String NON_EMPTY_LDAP_BIND_PW = "ldapBindPw";

  @Test
  public void splitLdapServerUrl_splitSpaceSeparatedUrls() {
    // Passing null for every collaborator shows that splitLdapServerUrl and useSSL are expected to
    // work without the feature manager, config provider or entity manager helper.
    LdapLoginMonitor loginMonitor = new LdapLoginMonitor(null, null, null);
    String emptyAddress = "";
    String nonSecureLdapAddress = "ldap://myldapserver.com";
    String secureLdapAddress = "ldaps://mysecureldapserver.com";
    String fullCapitalSecureLdapAddress = "LDAPS://MYNOTVALIDSECURELDAPSERVER.COM";
    String fullCapitalNonSecureLdapAddress = "LDAP://MYNOTVALIDSECURELDAPSERVER.COM";
    String notAnLdapAddress = "notALdapServerAddressFormatString";
    String nonSecureLdapAddresses = "ldap://myldapserver.com ldap://mysecureldapserver.com";
    String secureLdapAddresses = "ldaps://myldapserver.com ldaps://mysecureldapserver.com";
    String mixedLdapAddresses = "ldap://myldapserver.com ldaps://mysecureldapserver.com";

    // The expected sizes are: zero for an empty string, and one for any single token, even an
    // upper-case scheme or a string with no LDAP scheme at all.
    assertEquals(0, loginMonitor.splitLdapServerUrl(emptyAddress).size());
    assertEquals(1, loginMonitor.splitLdapServerUrl(nonSecureLdapAddress).size());
    assertEquals(1, loginMonitor.splitLdapServerUrl(secureLdapAddress).size());
    assertEquals(1, loginMonitor.splitLdapServerUrl(fullCapitalSecureLdapAddress).size());
    assertEquals(1, loginMonitor.splitLdapServerUrl(fullCapitalNonSecureLdapAddress).size());
    assertEquals(1, loginMonitor.splitLdapServerUrl(notAnLdapAddress).size());

    assertEquals(2, loginMonitor.splitLdapServerUrl(nonSecureLdapAddresses).size());
    assertEquals(2, loginMonitor.splitLdapServerUrl(secureLdapAddresses).size());
    // Two URLs of the same scheme count as two entries, but this mixed ldap/ldaps pair is expected
    // to give one entry, not two.
    assertEquals(1, loginMonitor.splitLdapServerUrl(mixedLdapAddresses).size());
  }

  @Test
  public void useSSL_onlyReturnsTrueWhenSecureLdapAddressProvided() {
    LdapLoginMonitor loginMonitor = new LdapLoginMonitor(null, null, null);
    String nonSecureLdapAddress = "ldap://myldapserver.com";
    String secureLdapAddress = "ldaps://mysecureldapserver.com";
    String fullCapitalSecureLdapAddress = "LDAPS://MYNOTVALIDSECURELDAPSERVER.COM";
    String fullCapitalNonSecureLdapAddress = "LDAP://MYNOTVALIDSECURELDAPSERVER.COM";
    String nonSecureLdapAddresses = "ldap://myldapserver.com ldap://mysecureldapserver.com";
    String secureLdapAddresses = "ldaps://myldapserver.com ldaps://mysecureldapserver.com";

    // The input lists are built with a plain split on spaces, so useSSL is tested apart from
    // splitLdapServerUrl. The upper-case LDAPS case is expected to count as secure, so the scheme
    // check ignores case.
    assertFalse(loginMonitor.useSSL(Arrays.asList(nonSecureLdapAddress.split(" "))));
    assertTrue(loginMonitor.useSSL(Arrays.asList(secureLdapAddress.split(" "))));
    assertTrue(loginMonitor.useSSL(Arrays.asList(fullCapitalSecureLdapAddress.split(" "))));
    assertFalse(loginMonitor.useSSL(Arrays.asList(fullCapitalNonSecureLdapAddress.split(" "))));

    assertFalse(loginMonitor.useSSL(Arrays.asList(nonSecureLdapAddresses.split(" "))));
    assertTrue(loginMonitor.useSSL(Arrays.asList(secureLdapAddresses.split(" "))));
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifAuthBackendOrderIsDbOnly() {
    // The URL and bind values are all null here, but LDAP is enabled, so the DB_ONLY backend order
    // alone is expected to stop monitoring.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.DB_ONLY, null, null, null, null, null);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifLdapDisabled() {
    // LDAP_ONLY is chosen so that the disabled LDAP feature is the only reason for STOP_RUNNING.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(false, AuthBackendOrder.LDAP_ONLY, null, null, null, null, null);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifLdapServerUrlMissing() {
    // The URL is null while every bind value, including the monitoring pair, is set. This isolates
    // the missing URL as the reason to stop.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, null, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifLdapBindDnMissing() {
    // The main and monitoring DNs are both null, so no fallback DN can be used.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, null, NON_EMPTY_LDAP_BIND_PW, null, NON_EMPTY_LDAP_BIND_PW);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifLdapBindPwMissing() {
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, NON_EMPTY_LDAP_BIND_DN, null, NON_EMPTY_LDAP_BIND_DN, null);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifLdapServerUrlEmpty() {
    // The empty-string cases mirror the null cases above and are expected to stop in the same way.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, "", NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifLdapBindDnEmpty() {
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, "", NON_EMPTY_LDAP_BIND_PW, "", NON_EMPTY_LDAP_BIND_PW);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToStopRunning_ifLdapBindPwEmpty() {
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, NON_EMPTY_LDAP_BIND_DN, "", NON_EMPTY_LDAP_BIND_DN, "");
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsStateToReadyToMeasure_ifEveryParamProvided() {
    // This is the baseline: all five values are non-empty and the backend order allows LDAP.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.READY_TO_MEASURE, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_reusesBindPw_ifBindPwMonNotProvided() {
    // A monitoring DN is given without a monitoring password. The monitor is still expected to
    // become ready, which the test name attributes to reusing the main bind password.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW, NON_EMPTY_LDAP_BIND_DN, "");
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.READY_TO_MEASURE, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_refusesMonitoringPasswordOnly() {
    // A monitoring password without a monitoring DN is rejected outright rather than paired with
    // the main DN.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW, "", NON_EMPTY_LDAP_BIND_PW);
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_fallsBackToAuthBindCredentials_byDefault() {
    // With both monitoring values empty, the main bind DN and password are expected to be enough
    // to become ready.
    LdapLoginMonitor loginMonitor = buildLdapLoginMonitor(true, AuthBackendOrder.LDAP_ONLY, NON_EMPTY_LDAP_URL, NON_EMPTY_LDAP_BIND_DN, NON_EMPTY_LDAP_BIND_PW, "", "");
    loginMonitor.initLoginCredentials();
    assertEquals(InitializationState.READY_TO_MEASURE, loginMonitor.initState);
  }

  /**
   * Builds a monitor whose configuration lookups return the given values. Null and empty strings
   * are passed through unchanged, so tests can cover both missing and blank settings.
   */
  private static LdapLoginMonitor buildLdapLoginMonitor(boolean ldapEnabled, AuthBackendOrder authBackendOrder, String ldapUrl, String ldapBindDn,
      String ldapBindPw, String ldapBindDnMon, String ldapBindPwMon) {
    // Arrange
    ScmConfigValueProvider scmConfigValueProvider = mock(ScmConfigValueProvider.class);
    FeatureManager featureManager = mock(FeatureManager.class);
    // The LDAP feature check is the only FeatureManager call stubbed here; any other feature query
    // returns Mockito's default of false.
    when(featureManager.hasFeature(ProductState.Feature.LDAP)).thenReturn(ldapEnabled);
    LdapLoginMonitor.CmfEntityManagerHelper entityManagerHelper = mock(LdapLoginMonitor.CmfEntityManagerHelper.class);
    LdapLoginMonitor loginMonitor = new LdapLoginMonitor(featureManager, scmConfigValueProvider, entityManagerHelper);
    DbConfigContainerConfigProvider provider = mock(DbConfigContainerConfigProvider.class);
    CmfEntityManager entityManager = mock(CmfEntityManager.class);
    // The helper returns the entity manager, which returns this one provider instance. The
    // per-parameter stubs below match that exact instance, so the monitor must obtain its provider
    // through this chain for them to apply.
    doReturn(provider).when(entityManager).getScmConfigProvider();
    doReturn(entityManager).when(entityManagerHelper).getCmfEntityManager();
    // Mockito requires every argument to be a matcher once any argument is, which is why eq wraps
    // the parameter. Matching any provider here means the backend order is returned whichever
    // provider the monitor passes.
    doReturn(authBackendOrder).when(scmConfigValueProvider).getScmConfigValue(eq(ScmParams.AUTH_BACKEND_ORDER),
        Matchers.any(DbConfigContainerConfigProvider.class));
    // doReturn records the stub without calling the mocked method. Unlike when, it also skips the
    // compile-time check of the return type.
    doReturn(ldapUrl).when(scmConfigValueProvider).getScmConfigValue(ScmParams.LDAP_URL, provider);
    doReturn(ldapBindDn).when(scmConfigValueProvider).getScmConfigValue(ScmParams.LDAP_BIND_DN, provider);
    doReturn(ldapBindPw).when(scmConfigValueProvider).getScmConfigValue(ScmParams.LDAP_BIND_PW, provider);
    doReturn(ldapBindDnMon).when(scmConfigValueProvider).getScmConfigValue(ScmParams.LDAP_BIND_DN_MONITORING, provider);
    doReturn(ldapBindPwMon).when(scmConfigValueProvider).getScmConfigValue(ScmParams.LDAP_BIND_PW_MONITORING, provider);
    return loginMonitor;
  }
}
