/*
 * Runs KeystoreValidator against a real SCM config container inside a rolled-back transaction, so
 * the configs added here do not persist past the test. Contexts that are not the SCM give an empty
 * result, and so does SCM with web TLS off. SCM with web TLS on gives one error until a keystore
 * path and password are set, and then one check. The helpers compare the result's state, message
 * and context.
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

public class KeystoreValidatorTest extends BaseTest {

  private static final KeystoreValidator VALIDATOR = new KeystoreValidator();

  private void assertEmpty(Collection<Validation> vc) {
    // This compares against the raw empty list, so the result must be an empty List to be equal;
    // an empty Set would not equal it.
    Assert.assertEquals(Collections.EMPTY_LIST, vc);
  }

  private void assertOne(Collection<Validation> vc, boolean success,
      ValidationContext expectedContext) {
    Validation.ValidationState expectedState = success ? Validation.ValidationState.CHECK
        : Validation.ValidationState.ERROR;
    // The error text is rendered with an empty argument, and the check uses contains. So the
    // message the validator returns must include that rendered text.
    String expectedMessage = success ? I18n.t("message.keystoreValidator.check") :
        I18n.t("message.keystoreValidator.error", new String[]{""});
    Assert.assertEquals(1, vc.size());
    Validation v = Iterables.getOnlyElement(vc);
    Assert.assertEquals(expectedState, v.getState());
    Assert.assertTrue(v.getMessage().contains(expectedMessage));
    Assert.assertEquals(expectedContext, v.getContext());
  }

  private String getKeystorePath() {
    // The keystore is resolved from the test classpath. getResource returns null when the file is
    // missing, which makes this throw NullPointerException.
    return getClass().getClassLoader().getResource("test.keystore").getPath();
  }

  @Test
  public void testKeystoreValidator() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainerConfigProvider scmProvider = cmfEM.getScmConfigProvider();
        DbConfigContainer scmContainer = scmProvider.getConfigContainer();
        ValidationContext scmContext = ValidationContext.of(scmContainer);

        // Test that we bypass everything that's not the SCM.
        assertEmpty(VALIDATOR.validate(shr, ValidationContext.of(
            new DbService("foo", "bar"))));
        assertEmpty(VALIDATOR.validate(shr, ValidationContext.of(
            cmfEM.getHostsConfigProvider().getConfigContainer())));

        // Bypass when WEB_TLS is not enabled.
        assertEmpty(VALIDATOR.validate(shr, scmContext));

        // Add WEB_TLS configuration parameter with value of true (still missing keystore).
        scmProvider.addConfig(new DbConfig(scmContainer,
            ScmParams.WEB_TLS.getTemplateName(), "true"));
        // With WEB_TLS on and no keystore path yet, the result is one ERROR tied to the SCM
        // context.
        assertOne(VALIDATOR.validate(shr, scmContext), false /* success */, scmContext);

        // Add keystore path.
        scmProvider.addConfig(new DbConfig(scmContainer,
            ScmParams.KEYSTORE_PATH.getTemplateName(), getKeystorePath()));

        // Add keystore password. Now the keystore _should_ exist, be a real keystore,
        // and we should be able to unlock it with the password.
        scmProvider.addConfig(new DbConfig(scmContainer,
            ScmParams.KEYSTORE_PASSWORD.getTemplateName(), "cloudera"));
        assertOne(VALIDATOR.validate(shr, scmContext), true /* success */, scmContext);
      }

      });
    }
}
