/*
 * Checks the rules that ScmParams constants must follow, using reflection and sample values. The
 * reflection tests scan every declared field whose type is a ParamSpec. They require each such
 * constant to be public static final and a member of SCM_PARAMS, and every password-named constant
 * to be marked sensitive. Other tests pin down the AD domain pattern and check the paid parcel
 * repo in the defaults.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.service.LdapParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.ParamSpecTestUtils;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.server.cmf.BaseTest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Assert;
import org.junit.Test;

public class ScmParamsTest extends BaseTest {

  @Test
  public void allParamsAreInEnum() throws IllegalAccessException {
    for (Field field : ScmParams.class.getDeclaredFields()) {
      if (ParamSpec.class.isAssignableFrom(field.getType())) {
        int modifier = field.getModifiers();
        String name = field.getName();
        Assert.assertTrue("All Param Specification constants should be public, " +
            name + " isn't.", Modifier.isPublic(modifier));
        Assert.assertTrue("All Param Specification constants should be static, " +
            name + " isn't.", Modifier.isStatic(modifier));
        Assert.assertTrue("All Param Specification constants should be final, " +
            name + " isn't.", Modifier.isFinal(modifier));
        Assert.assertTrue("All Param Specification constants should be added " +
            "to the SCM_PARAMS Set, " + name + " hasn't been.",
            ScmParams.SCM_PARAMS.contains(field.get(null)));
      }
    }
  }

  @Test
  public void passwordParamsAreSensitive() throws IllegalAccessException {
    for (Field field : ScmParams.class.getDeclaredFields()) {
      if (ParamSpec.class.isAssignableFrom(field.getType())) {
        String name = field.getName();
        // Names are matched case-insensitively on the substring "password". The listed exceptions
        // are parameters whose names contain that word but which hold properties or length/count
        // rules, so they are not required to be sensitive.
        if (name.toLowerCase().contains("password") &&
            !name.toLowerCase().contains("ad_password_properties") &&
            !name.toLowerCase().contains("password_min_length") &&
            !name.toLowerCase().contains("password_min_no_of_letters") &&
            !name.toLowerCase().contains("password_min_no_of_digits") &&
            !name.toLowerCase().contains("password_min_no_of_special_chars")) {
          ParamSpec spec = (ParamSpec) field.get(null);
          Assert.assertTrue("Param Specifications that are passwords should be" +
              " sensitive, " + name + " isn't.", spec.isSensitive());
        }
      }
    }
  }

  @Test
  public void testNtDomain() throws ParamParseException {
    // The pattern accepts dot-separated labels made of letters and digits, where a label may also
    // contain '-' or '_' between its first and last characters. "ad()_corp.example" fails on the
    // parentheses, and a trailing dot would leave an empty last label.
    Assert.assertTrue("ad.corp.example".matches(
            "^(([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])\\.)*" +
            "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])$"));
    Assert.assertTrue("ad_corp.example".matches(
            "^(([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])\\.)*" +
            "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])$"));
    Assert.assertFalse("ad()_corp.example".matches(
            "^(([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])\\.)*" +
            "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])$"));
    ParamSpecTestUtils.assertValid(shr, LdapParams.adDomain().
        templateName("nt_domain").build(),
        "ad_corp.example");

    // The adDomain spec is expected to reject a trailing dot, in line with the pattern above, even
    // though "ad_corp.example" is accepted.
    ParamSpecTestUtils.assertInvalid(shr, LdapParams.adDomain().
        templateName("nt_domain").build(),
        "ad_corp.");


    ParamSpecTestUtils.assertValid(shr, LdapParams.adDomain().
            templateName("nt_domain").build(),
        "ad.corp.example");
    ParamSpecTestUtils.assertValid(shr, LdapParams.adDomain().
            templateName("nt_domain").build(),
        "ad-corp.example");
    ParamSpecTestUtils.assertValid(shr, LdapParams.adDomain().
            templateName("nt_domain").build(),
        "adcorp.example");

    ParamSpecTestUtils.assertInvalid(shr, LdapParams.adDomain().
            templateName("nt_domain").build(),
        "ad()Y_");
  }

  /**
   * Checks that the default parcel repos include the latest paid CDH parcel repo.
   */
  @Test
  public void testDefaultParcelRepoHavingTheLatestVersion() {
    // The "{latest_supported}" placeholder is kept literally, so with a major release of 6 the
    // expected entry is BASE_ARCHIVE_URL + "/p/cdh6/{latest_supported}/parcels/".
    String cdhParcelPathSuffix = "/cdh" + VersionData.getRelease().major() +
        "/" + "{latest_supported}" + "/parcels/";
    String latestPaidParcel = CDHResources.BASE_ARCHIVE_URL + "/p" + cdhParcelPathSuffix;

    Assert.assertTrue(ScmParams.PARCEL_DEFAULT_REPOS.contains(latestPaidParcel));
  }

}
