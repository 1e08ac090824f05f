/*
 * Checks how a SAML validator for the Navigator Metadata Server role judges that role's
 * external-auth settings, adding one setting at a time. Each test writes config through CLI
 * commands against the single role created in setUp. It then reloads that role inside a rollback
 * transaction and runs the shared validator on it. With nothing set, the validator should return
 * no findings. Partial SAML settings should give one ERROR, and the full set of keystore and key
 * settings should give one CHECK. Every finding is tied to the external auth type parameter.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NavMetaServerSAMLValidatorTest extends BaseTest {
  /**
   * Static and shared by every test; the parameter it is built with is also the one each expected
   * validation context is detailed on.
   */
  private static final NavMetaServerSAMLValidator VALIDATOR =
      new NavMetaServerSAMLValidator(NavMetaServerParams.EXTERNAL_AUTH_TYPE);
  private static final String MGMT_SERVICE_NAME = "mgmt1";

  @After
  public void tearDown() {
    // Drops everything setUp and the CLI commands wrote, so settings from one test never reach the
    // next.
    cleanDatabase();
  }

  @Before
  public void setUp() {
    // Creates service mgmt1, host host1 and role navms of the Navigator Metadata Server type; the
    // CLI strings in the tests target these same names as "mgmt1 navms".
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createServiceString(MGMT_SERVICE_NAME,
            "MGMT"),
        TestUtils.createHostString("host1", "host1", "127.0.0.1"),
        TestUtils.createRoleString(
            "navms",
            MGMT_SERVICE_NAME,
            "host1",
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name())));
  }

  private void assertEmpty(Collection<Validation> vc) {
    // Equality with the empty list means the validator must report nothing at all, not even a
    // passing CHECK.
    Assert.assertEquals(Collections.EMPTY_LIST, vc);
  }

  private void assertOne(Collection<Validation> vc, boolean success,
      ValidationContext expectedContext) {
    Validation.ValidationState expectedState = success ? Validation.ValidationState.CHECK :
        Validation.ValidationState.ERROR;
    String expectedMessage = success ?
        I18n.t("message.samlValidator.check") :
        I18n.t("message.samlValidator.error", "");
    // The int size is widened to long to match 1L; exactly one validation must come back before
    // getOnlyElement is called.
    Assert.assertEquals(1L, vc.size());
    Validation v = Iterables.getOnlyElement(vc);
    Assert.assertEquals(expectedState, v.getState());
    Assert.assertTrue(v.getMessage().contains(expectedMessage));
    Assert.assertEquals(expectedContext, v.getContext());
  }

  private String getKeystorePath() {
    // Resolves test.keystore from the test classpath; if the resource is absent, getResource
    // returns null and this throws.
    return getClass().getClassLoader().getResource("test.keystore").getPath();
  }

  /**
   * The default role has nothing configured. Call the validator and verify that
   * nothing happens.
   */
  @Test
  public void testDefaultSAMLSettings() {
    // The rollback transaction lets the test look up the service and role without keeping any
    // change.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService mgmtService = cmfEM.findServiceByName(MGMT_SERVICE_NAME);
        DbRole navMetaServerRole = mgmtService.getSingleRoleWithType(
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
        ValidationContext context = ValidationContext.of(navMetaServerRole);
        // Without external auth settings, the validator returns an empty result rather than a
        // CHECK.
        assertEmpty(VALIDATOR.validate(shr, context));
      }
    });
  }

  @Test
  public void testSamlNoIDPMetadata() {
    // Turns on SAML as the only auth backend but gives no metadata path, so the validator reports
    // one ERROR.
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createconfig auth_backend_order EXTERNAL_ONLY mgmt1 navms",
        "createconfig external_auth_type SAML mgmt1 navms"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService mgmtService = cmfEM.findServiceByName(MGMT_SERVICE_NAME);
        DbRole navMetaServerRole = mgmtService.getSingleRoleWithType(
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
        ValidationContext context = ValidationContext.of(navMetaServerRole);
        ParamSpec<NavMetaServerParams.ExternalAuthType> ps = NavMetaServerParams.EXTERNAL_AUTH_TYPE;
        // The expected context pairs the external auth type parameter with the role's stored value
        // for it, the one written by the CLI above.
        ValidationContext expectedContext = context.detail(ps,
            navMetaServerRole.getConfig(ps.getTemplateName()));
        assertOne(VALIDATOR.validate(shr, context), false, expectedContext);
      }
    });
  }

  @Test
  public void testIDPMetadataFile() {
    // Adds a metadata path, pointed at the keystore resource, but no keystore settings; the result
    // is still a single ERROR.
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createconfig auth_backend_order EXTERNAL_ONLY mgmt1 navms",
        "createconfig external_auth_type SAML mgmt1 navms",
        "createconfig nav_saml_metadata_path " + getKeystorePath() + " mgmt1 navms"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService mgmtService = cmfEM.findServiceByName(MGMT_SERVICE_NAME);
        DbRole navMetaServerRole = mgmtService.getSingleRoleWithType(
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
        ValidationContext context = ValidationContext.of(navMetaServerRole);
        ParamSpec<NavMetaServerParams.ExternalAuthType> ps = NavMetaServerParams.EXTERNAL_AUTH_TYPE;
        ValidationContext expectedContext = context.detail(ps,
            navMetaServerRole.getConfig(ps.getTemplateName()));
        assertOne(VALIDATOR.validate(shr, context), false, expectedContext);
      }
    });
  }

  @Test
  public void testKeystoreSuccess() {

    // Adds keystore path and password but no key alias or key password; the assertion still
    // expects a single ERROR.
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createconfig auth_backend_order EXTERNAL_ONLY mgmt1 navms",
        "createconfig external_auth_type SAML mgmt1 navms",
        "createconfig nav_saml_metadata_path " + getKeystorePath() + " mgmt1 navms",
        "createconfig nav_saml_keystore_path " + getKeystorePath() + " mgmt1 navms",
        "createconfig nav_saml_keystore_password cloudera mgmt1 navms"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService mgmtService = cmfEM.findServiceByName(MGMT_SERVICE_NAME);
        DbRole navMetaServerRole = mgmtService.getSingleRoleWithType(
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
        ValidationContext context = ValidationContext.of(navMetaServerRole);
        ParamSpec<NavMetaServerParams.ExternalAuthType> ps = NavMetaServerParams.EXTERNAL_AUTH_TYPE;
        ValidationContext expectedContext = context.detail(ps,
            navMetaServerRole.getConfig(ps.getTemplateName()));
        assertOne(VALIDATOR.validate(shr, context), false, expectedContext);
      }
    });
  }

  @Test
  public void testKeySuccesss() {

    // With all seven settings present, including key alias and key password, the validator is
    // expected to return a single CHECK.
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createconfig auth_backend_order EXTERNAL_ONLY mgmt1 navms",
        "createconfig external_auth_type SAML mgmt1 navms",
        "createconfig nav_saml_metadata_path " + getKeystorePath() + " mgmt1 navms",
        "createconfig nav_saml_keystore_path " + getKeystorePath() + " mgmt1 navms",
        "createconfig nav_saml_keystore_password cloudera mgmt1 navms",
        "createconfig nav_saml_key_alias foobar mgmt1 navms",
        "createconfig nav_saml_key_password cloudera mgmt1 navms"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService mgmtService = cmfEM.findServiceByName(MGMT_SERVICE_NAME);
        DbRole navMetaServerRole = mgmtService.getSingleRoleWithType(
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
        ValidationContext context = ValidationContext.of(navMetaServerRole);
        ParamSpec<NavMetaServerParams.ExternalAuthType> ps = NavMetaServerParams.EXTERNAL_AUTH_TYPE;
        ValidationContext expectedContext = context.detail(ps,
            navMetaServerRole.getConfig(ps.getTemplateName()));
        assertOne(VALIDATOR.validate(shr, context), true, expectedContext);
      }
    });
  }
}
