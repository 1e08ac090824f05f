/*
 * Checks how SAMLValidator reports on SCM configuration as the SAML settings are added one step at
 * a time. The test runs inside a rollback transaction, so each config it adds is visible to later
 * validate calls in the same run but is not kept afterwards. First it checks that a plain service,
 * the hosts container and an SCM container with no external auth type all give no validations.
 * Then it switches the auth type to SAML and adds the metadata, keystore and key settings in turn,
 * expecting a single result for the SCM context each time: errors until the key alias and key
 * password complete the set, then a check.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class SAMLValidatorTest extends BaseTest {

  private static final SAMLValidator VALIDATOR = new SAMLValidator();

  private void assertEmpty(Collection<Validation> vs) {
    // Collections.EMPTY_LIST.equals only accepts another List that is empty, so an empty non-List
    // collection from the validator would fail this assertion.
    Assert.assertEquals(Collections.EMPTY_LIST, vs);
  }

  private void assertOne(Collection<Validation> vs, boolean valid,
      ValidationContext expectedCtx) {
    Validation.ValidationState expectedState = valid ? Validation.ValidationState.CHECK :
        Validation.ValidationState.ERROR;
    // The error text is formatted with an empty argument and compared with contains rather than
    // equals, so detail the validator adds to its message does not break the match.
    String expectedMessage = valid ? I18n.t("message.samlValidator.check") :
        I18n.t("message.samlValidator.error", "");
    Assert.assertEquals(1, vs.size());
    Validation v = Iterables.getOnlyElement(vs);
    Assert.assertEquals(expectedState, v.getState());
    Assert.assertTrue(v.getMessage().contains(expectedMessage));
    Assert.assertEquals(expectedCtx, v.getContext());
  }

  private String getKeystorePath() {
    // Resolves test.keystore from the test classpath; if that resource is missing, getResource
    // returns null and this line throws a NullPointerException.
    return getClass().getClassLoader().getResource("test.keystore").getPath();
  }

  @Test
  public void testSAMLValidator() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainerConfigProvider scmProvider = cmfEM.getScmConfigProvider();
        DbConfigContainer scmContainer = scmProvider.getConfigContainer();
        ValidationContext scmContext = ValidationContext.of(scmContainer);

        assertEmpty(VALIDATOR.validate(shr, ValidationContext.of(new DbService("foo", "bar"))));
        assertEmpty(VALIDATOR.validate(shr, ValidationContext.of(cmfEM.getHostsConfigProvider().getConfigContainer())));
        assertEmpty(VALIDATOR.validate(shr, scmContext));

        scmProvider.addConfig(new DbConfig(scmContainer, ScmParams.EXTERNAL_AUTH_TYPE.getTemplateName(),
            ScmParams.ExternalAuthType.SAML.name()));
        // Choosing SAML with none of its settings present must produce exactly one error, tied to
        // the SCM context.
        assertOne(VALIDATOR.validate(shr, scmContext), false, scmContext);

        // The keystore file also stands in as the metadata path, since this step only needs an
        // existing file.
        scmProvider.addConfig(new DbConfig(scmContainer, ScmParams.SAML_METADATA.getTemplateName(), getKeystorePath()));
        assertOne(VALIDATOR.validate(shr, scmContext), false, scmContext);

        scmProvider.addConfig(new DbConfig(scmContainer, ScmParams.SAML_KEYSTORE.getTemplateName(),
            getKeystorePath()));
        scmProvider.addConfig(new DbConfig(scmContainer, ScmParams.SAML_KEYSTORE_PASSWORD.getTemplateName(),
            "test-password"));
        // A keystore and its password without a key alias and key password still give an error.
        assertOne(VALIDATOR.validate(shr, scmContext), false, scmContext);

        scmProvider.addConfig(new DbConfig(scmContainer, ScmParams.SAML_KEY_ALIAS.getTemplateName(),
            "foobar"));
        scmProvider.addConfig(new DbConfig(scmContainer, ScmParams.SAML_KEY_PASSWORD.getTemplateName(),
            "test-password"));
        // Only after all five SAML settings are present does the single result turn into a check.
        assertOne(VALIDATOR.validate(shr, scmContext), true, scmContext);
      }
    });
  }
}
