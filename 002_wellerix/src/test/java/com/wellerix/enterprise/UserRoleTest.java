/*
 * Checks that every UserRole has translated description and label keys, and that two ScmParams
 * descriptions equal what I18n returns for their keys. LocaleTestBase's class hooks run once
 * around all tests.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.web.common.I18n;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserRoleTest {
  SupportedLocale oldLocale = null;

  @BeforeClass
  public static void setupLocale() {
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void cleanupLocale() {
    LocaleTestBase.afterClass();
  }


  @Test
  public void testAllTranslations() {
    for (UserRole r : UserRole.values()) {
      // With zero arguments the helper requires only a translation distinct from the key and no
      // leftover {n} placeholder.
      I18nKeyTestHelper.t(r.getDescription(), 0);
      I18nKeyTestHelper.t(r.getLabel(), 0);
    }
  }

  @Test
  public void testAuthScriptMessage() {
     String description = ScmParams.AUTH_SCRIPT.getDescription();
    Assert.assertTrue(description.equals(I18n.t("config.scm.authScript.description")));
  }

  @Test
  public void testSamlRoleScriptMessage() {
    String description = ScmParams.SAML_ROLE_SCRIPT.getDescription();
    Assert.assertTrue(description.equals(I18n.t("config.mgmt.navigatormetaserver.saml.roleScript.description")));
  }
}
