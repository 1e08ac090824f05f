/*
 * Tests KerberosWizardController's configuration metadata. A fresh controller is built before each
 * test, and its genericConfigHelper is set by hand. One test checks that the JSON written by
 * configMetadata names every Kerberos parameter. Two others open a read-only rollback transaction
 * and check how getBasicConfigs and getAdvConfigs split the parameters into ordered groups, each
 * matching one of the controller's filter constants. The last two feed mocked hosts to
 * getUppercaseHosts and check that only names with capital letters come back.
 */
package com.wellerix.server.web.cmf.wizard.security;

import static com.wellerix.cmf.service.scm.ScmParams.AD_ACCOUNT_PREFIX;
import static com.wellerix.cmf.service.scm.ScmParams.AD_ACCOUNT_PROPERTIES;
import static com.wellerix.cmf.service.scm.ScmParams.AD_DELETE_ON_REGENERATE;
import static com.wellerix.cmf.service.scm.ScmParams.AD_KDC_DOMAIN;
import static com.wellerix.cmf.service.scm.ScmParams.AD_PASSWORD_PROPERTIES;
import static com.wellerix.cmf.service.scm.ScmParams.AD_SET_ENCRYPTION_TYPES;
import static com.wellerix.cmf.service.scm.ScmParams.KDC_ACCOUNT_CREATION_HOST_OVERRIDE;
import static com.wellerix.cmf.service.scm.ScmParams.KDC_ADMIN_HOST;
import static com.wellerix.cmf.service.scm.ScmParams.KDC_HOST;
import static com.wellerix.cmf.service.scm.ScmParams.KDC_TYPE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_DNS_LOOKUP_KDC;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_DOMAIN;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_ENC_TYPES;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_FORWARDABLE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_KDC_TIMEOUT;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_LIBDEFAULTS_SAFETY_VALVE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_MANAGE_KRB5_CONF;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_OTHER_SAFETY_VALVE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_REALMS_SAFETY_VALVE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_RENEW_LIFETIME;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_TICKET_LIFETIME;
import static com.wellerix.cmf.service.scm.ScmParams.MAX_RENEW_LIFE;
import static com.wellerix.cmf.service.scm.ScmParams.SECURITY_REALM;
import static com.wellerix.server.web.cmf.wizard.security.KerberosWizardController.ADV_COMMON_PARAM_SPECS_FILTER;
import static com.wellerix.server.web.cmf.wizard.security.KerberosWizardController.ADV_PARAM_SPECS_FILTER;
import static com.wellerix.server.web.cmf.wizard.security.KerberosWizardController.BASIC_AD_PARAM_SPECS_FILTER;
import static com.wellerix.server.web.cmf.wizard.security.KerberosWizardController.BASIC_COMMON_PARAM_SPECS_FILTER;
import static com.wellerix.server.web.cmf.wizard.security.KerberosWizardController.BASIC_MIT_PARAM_SPECS_FILTER;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.ParamSpecProperty;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Tests for {@link KerberosWizardController}.
 */
@RunWith(MockitoJUnitRunner.class)
public class KerberosWizardControllerTest extends BaseTest {

  /**
   * The controller is rebuilt for every test, so no state carries over between tests.
   */
  private KerberosWizardController kerberosWizardController;

  @Before
  public void setupController() {
    kerberosWizardController = new KerberosWizardController();
    kerberosWizardController.initialize(emf, sdp, cp);
    // Set directly after initialize, because the config-grouping methods use this helper to
    // produce their responses.
    kerberosWizardController.genericConfigHelper = new GenericConfigHelper(sdp);
  }

  @Test
  public void shouldReturnJsonForAllParamSpecs() throws Exception {
    // Setup
    MockHttpServletResponse mockedResponse = new MockHttpServletResponse();

    // Execute
    kerberosWizardController.configMetadata(mockedResponse);

    // Assert
    String jsonResponse = mockedResponse.getContentAsString();
    // The test only checks that each template name appears somewhere in the response text, not
    // where it appears or what value it has.
    List<ParamSpec<?>> expectParamSpecs = ImmutableList.of(
        KDC_TYPE,
        KDC_HOST,
        SECURITY_REALM,
        KRB_ENC_TYPES,
        KDC_ADMIN_HOST,
        KRB_DOMAIN,
        AD_ACCOUNT_PREFIX,
        AD_KDC_DOMAIN,
        KDC_ACCOUNT_CREATION_HOST_OVERRIDE,
        MAX_RENEW_LIFE,
        KRB_TICKET_LIFETIME,
        KRB_RENEW_LIFETIME,
        KRB_DNS_LOOKUP_KDC,
        KRB_FORWARDABLE,
        KRB_KDC_TIMEOUT,
        KRB_LIBDEFAULTS_SAFETY_VALVE,
        KRB_REALMS_SAFETY_VALVE,
        KRB_OTHER_SAFETY_VALVE,
        KRB_MANAGE_KRB5_CONF,
        AD_DELETE_ON_REGENERATE,
        AD_SET_ENCRYPTION_TYPES,
        AD_PASSWORD_PROPERTIES,
        AD_ACCOUNT_PROPERTIES);
    for (final ParamSpec<?> expectedPs : expectParamSpecs) {
      assertThat(jsonResponse, containsString(expectedPs.getTemplateName()));
    }
  }

  @Test
  public void shouldGroupBasicParamSpecs() {
    // Each grouping test opens its own read-only transaction meant for rollback and closes it in
    // finally, so nothing is persisted even if the call throws.
    CmfEntityManager cmfEm = new CmfEntityManager(emf);
    cmfEm.beginForRollbackAndReadonly();
    List<GenericConfigResponse> basicConfigs;
    try {
      basicConfigs = kerberosWizardController.getBasicConfigs(cmfEm);
    } finally {
      cmfEm.close();
    }
    
    // Check we got three configs
    assertEquals(3, basicConfigs.size());

    // Check that the param specs are properly grouped
    assertThatResponseContainsProperties(BASIC_COMMON_PARAM_SPECS_FILTER.getParamSpecsToMatch(), basicConfigs.get(0));
    // The order of the groups matters: index 0 holds the common basic parameters, 1 the AD ones
    // and 2 the MIT ones.
    assertThatResponseContainsProperties(BASIC_AD_PARAM_SPECS_FILTER.getParamSpecsToMatch(), basicConfigs.get(1));
    assertThatResponseContainsProperties(BASIC_MIT_PARAM_SPECS_FILTER.getParamSpecsToMatch(), basicConfigs.get(2));
  }

  @Test
  public void shouldGroupAdvancedParamSpecs() {
    CmfEntityManager cmfEm = new CmfEntityManager(emf);
    cmfEm.beginForRollbackAndReadonly();
    List<GenericConfigResponse> advancedConfigs;
    try {
      advancedConfigs = kerberosWizardController.getAdvConfigs(cmfEm);
    } finally {
      cmfEm.close();
    }

    // Check we got two configs
    assertEquals(2, advancedConfigs.size());

    // Check that the param specs are properly grouped
    assertThatResponseContainsProperties(ADV_COMMON_PARAM_SPECS_FILTER.getParamSpecsToMatch(), advancedConfigs.get(0));
    // The advanced groups come back common first, then the remaining advanced parameters.
    assertThatResponseContainsProperties(ADV_PARAM_SPECS_FILTER.getParamSpecsToMatch(), advancedConfigs.get(1));
  }
  
  @Test
  public void testLowercaseHost() {
    // Mocks stand in for the cluster and hosts; only getName and getHosts are stubbed, which is
    // all getUppercaseHosts is given to work with here.
    DbCluster cluster = mock(DbCluster.class);
    DbHost host1 = mock(DbHost.class);
    when(host1.getName()).thenReturn("host1");
    DbHost host2 = mock(DbHost.class);
    when(host2.getName()).thenReturn("host2");
    DbHost host3 = mock(DbHost.class);
    when(host3.getName()).thenReturn("host3");
    DbHost host4 = mock(DbHost.class);
    when(host4.getName()).thenReturn("host4");
    Set<DbHost> hostsC = ImmutableSet.of(host1, host2, host3, host4);
    when(cluster.getHosts()).thenReturn(hostsC);

    // All four names are lowercase, so the result is expected to be empty.
    List<String> hosts = kerberosWizardController.getUppercaseHosts(cluster);
    assertTrue(hosts.isEmpty());
  }
  
  @Test
  public void testUppercaseHost() {
    DbCluster cluster = mock(DbCluster.class);
    DbHost host1 = mock(DbHost.class);
    when(host1.getName()).thenReturn("Host1");
    DbHost host2 = mock(DbHost.class);
    when(host2.getName()).thenReturn("host2");
    DbHost host3 = mock(DbHost.class);
    when(host3.getName()).thenReturn("host3");
    DbHost host4 = mock(DbHost.class);
    when(host4.getName()).thenReturn("host4");
    Set<DbHost> hostsC = ImmutableSet.<DbHost>of(host1, host2, host3, host4);
    when(cluster.getHosts()).thenReturn(hostsC);

    List<String> hosts = kerberosWizardController.getUppercaseHosts(cluster);
    // Of "Host1", "host2", "host3" and "host4", only "Host1" has a capital letter, so it is the
    // single name returned.
    assertEquals(ImmutableList.of("Host1"), hosts);
  }

  /**
   * A group matches its filter when the two have the same size and each property's ParamSpec is in
   * the filter's set. The check fails as soon as one property falls outside the set.
   */
  private static void assertThatResponseContainsProperties(Set<ParamSpec<?>> expectedParamSpecs,
      GenericConfigResponse response) {
    List<ParamSpecProperty> properties = response.getParamSpecProperties();
    assertEquals(properties.size(), expectedParamSpecs.size());
    for (ParamSpecProperty property : properties) {
      assertTrue(expectedParamSpecs.contains(property.getParamSpec()));
    }
  }
}
