/*
 * Tests the Hue LDAP backend validator by building a two-host Hue service in memory, adding
 * configs one at a time, and re-running validate after each change to check how many validations
 * come back, their states and their messages. The three release cases share doValidation. They
 * differ only in the cluster release and in whether the search-bind flag is left unset, set false
 * or set true. The expected counts shift by one depending on whether direct-bind parameters are
 * checked. A separate test hands every message key of the validator to I18nKeyTestHelper.
 */
package com.wellerix.cmf.service.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.web.common.I18n;

import java.util.Collection;
import java.util.Iterator;

import org.junit.Test;

public class LDAPAuthBackendValidatorTest extends LicenseBaseTest {

  @Test
  public void testI18nKeys() {
    // The cast turns the enum's values() array into the I18nKey[] type the helper takes, so every
    // key the validator declares is passed.
    I18nKeyTestHelper.test((I18nKey[]) LDAPAuthBackendValidator.I18nKeys.values());
  }

  @Test
  public void cdh44DirectBinding() {
    // Passing null adds no search-bind config at all, so this case expects the same direct-bind
    // checks as an explicit false.
    doValidation(CdhReleases.CDH4_4_0, null);
  }

  @Test
  public void cdh5DirectBinding() {
    doValidation(CdhReleases.CDH5_0_0, false);
  }

  @Test
  public void cdh5SearchBinding() {
    doValidation(CdhReleases.CDH5_0_0, true);
  }

  /**
   * A null searchAuthBinding skips the search-bind config. False or true is stored as the string
   * "false" or "true".
   */
  private void doValidation(Release cdhVersion, Boolean searchAuthBinding) {
    DbCluster cluster = new DbCluster("default", cdhVersion);
    DbService hue = new DbService(cluster, "huetest", "HUE");

    DbHost hostX = new DbHost("x", "x", "1.1.1.1", "/default");
    DbHost hostY = new DbHost("y", "y", "1.1.1.2", "/default");

    DbRole hueServer1 = new DbRole("hueServer1", hostX, HueServiceHandler.RoleNames.HUE_SERVER.name());
    DbRole hueServer2 = new DbRole("hueServer2", hostY, HueServiceHandler.RoleNames.HUE_SERVER.name());
    hue.addRole(hueServer1);
    hue.addRole(hueServer2);

    LDAPAuthBackendValidator validator = new LDAPAuthBackendValidator();

    if (searchAuthBinding != null) {
      hue.addConfig(new DbConfig(hue, HueParams.SEARCH_BIND_AUTHENTICATION.getTemplateName(),
          String.valueOf(searchAuthBinding)));
    }

    // Direct-bind parameters are expected to be checked when the flag is unset or false. For
    // example, null gives true, FALSE gives true and TRUE gives false; this decides whether each
    // later step expects one more validation.
    boolean checkForDirectBindParams = searchAuthBinding == null || !searchAuthBinding;

    // With no auth backend configured, the test expects no validations at all, even though no LDAP
    // URL is set yet.
    Collection<Validation> validations = ((Validator) validator).validate(null, ValidationContext.of(hue));
    assertTrue(validations.isEmpty());

    hue.addConfig(
        new DbConfig(hue, HueParams.AUTH_BACKEND.getTemplateName(), "desktop.auth.backend.LdapBackend"));

    validations = ((Validator) validator).validate(null, ValidationContext.of(hue));
    // With direct binding 2 errors are expected (no URL, and neither NT domain nor username
    // pattern). With search binding only the URL error is expected, so 1.
    int numExpectedValidationErrors = checkForDirectBindParams ? 2 : 1;
    assertEquals(numExpectedValidationErrors, validations.size()); //no url, both params not present
    // The checks below assume the missing-URL error comes first when the collection is iterated,
    // ahead of the missing-parameters error.
    Iterator<Validation> it = validations.iterator();
    Validation v1 = it.next();
    assertEquals(Validation.ValidationState.ERROR, v1.getState());
    assertEquals(v1.getMessage(),
        I18n.t(LDAPAuthBackendValidator.I18nKeys.NO_URL_PRESENT.getKey()));

    if (numExpectedValidationErrors == 2) {
      Validation v2 = it.next();
      assertEquals(Validation.ValidationState.ERROR, v2.getState());
      assertEquals(v2.getMessage(),
          I18n.t(LDAPAuthBackendValidator.I18nKeys.NO_DB_PARAMS_PRESENT.getKey()));
    }

    // Setting the URL should clear the URL error, leaving only the missing-parameters error under
    // direct binding and nothing under search binding.
    hue.addConfig(new DbConfig(hue, HueParams.LDAP_URL.getTemplateName(), "abc"));
    validations = ((Validator) validator).validate(null, ValidationContext.of(hue));
    numExpectedValidationErrors = checkForDirectBindParams ? 1 : 0;
    assertEquals(numExpectedValidationErrors, validations.size()); //both params not present

    if (!validations.isEmpty()) {
      Validation v = validations.iterator().next();
      assertEquals(Validation.ValidationState.ERROR, v.getState());
      assertEquals(v.getMessage(),
          I18n.t(LDAPAuthBackendValidator.I18nKeys.NO_DB_PARAMS_PRESENT.getKey()));
    }

    // Adding both NT domain and username pattern should replace the missing-parameters error with
    // a both-present error, so the count stays at 1 for direct binding.
    DbConfig ntDomain = new DbConfig(hue, HueParams.NT_DOMAIN.getTemplateName(), "abc");
    DbConfig usernamePattern = new DbConfig(hue, HueParams.LDAP_USERNAME_PATTERN.getTemplateName(), "xyz");

    hue.addConfig(ntDomain);
    hue.addConfig(usernamePattern);
    validations = ((Validator) validator).validate(null, ValidationContext.of(hue));
    numExpectedValidationErrors = checkForDirectBindParams ? 1 : 0;
    assertEquals(numExpectedValidationErrors, validations.size()); //both params present

    if (!validations.isEmpty()) {
      Validation v = validations.iterator().next();
      assertEquals(Validation.ValidationState.ERROR, v.getState());
      assertEquals(v.getMessage(),
          I18n.t(LDAPAuthBackendValidator.I18nKeys.BOTH_DB_PARAMS_PRESENT.getKey()));
    }

    // With only the NT domain left, direct binding expects one validation in CHECK state carrying
    // the success message rather than an error. Search binding still expects none.
    hue.removeConfig(usernamePattern);

    validations = ((Validator) validator).validate(null, ValidationContext.of(hue));
    int numExpectedValidationChecks = checkForDirectBindParams ? 1 : 0;
    assertEquals(numExpectedValidationChecks, validations.size()); //success check

    if (!validations.isEmpty()) {
      Validation v = validations.iterator().next();
      assertEquals(Validation.ValidationState.CHECK, v.getState());
      assertEquals(v.getMessage(),
          I18n.t(LDAPAuthBackendValidator.I18nKeys.SUCCESS.getKey()));
    }
  }
}
