/*
 * Checks the Hue service-level safety-valve validator, which reads the value as INI-style text
 * line by line. Both an unset (null) value and a varied valid text must produce no validations.
 * Each of eight malformed texts must produce exactly one warning, naming the offending line and
 * the kind of problem: bracket format, bracket depth, or a key before any section. A fresh
 * single-host CDH6 cluster with one Hue server is built before each test.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HueSafetyValveINIFormatValidatorTest extends MockBaseTest {

  private MockTestCluster cluster;

  @Before
  public void setupCluster() throws Exception {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH6_RELEASE)
        .services("HUE")
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .build();
  }

  @Test
  public void testValidation() {
    Validator v = HueServiceHandler.hueServiceConfigSafetyValveValidator(sdp);
    DbService hue = cluster.getService("hue1");

    // Accepted forms shown here are blank and comment lines, an empty section name "[]", spaces
    // between nested brackets, leading and trailing spaces around a header, and a triple-bracket
    // section directly after a double-bracket one.
    String valid = "\n"
        + "#comment\n"
        + "[foo]\n"
        + "[]\n"
        + "key=value\n"
        + "[  [foo] ]\n"
        + "[[[foo]]]\n"
        + "key=value\n"
        + "key=value\n"
        + "  [foo] ";
    // An unset value must give an empty list, not a warning.
    createConfig(hue, HueParams.HUE_SERVICE_CONFIG_SAFETY_VALVE, null);
    Assert.assertEquals(ImmutableList.of(),
        v.validate(shr, ValidationContext.of(hue)));
    createConfig(hue, HueParams.HUE_SERVICE_CONFIG_SAFETY_VALVE, valid);
    Assert.assertEquals(ImmutableList.of(),
        v.validate(shr, ValidationContext.of(hue)));

    // Invalid inputs that cause warnings.
    String invalidBracketFormat1 = "\n"
        + "#comment\n"
        + "[foo]\n"
        // Will trigger warning.
        + "[][foo]\n"
        + "key=value";
    String invalidBracketFormat2 = "\n"
        + "#comment\n"
        + "[foo]\n"
        // Will trigger warning.
        + "[x[foo]]\n"
        + "key=value";
    String invalidBracketFormat3 = "\n"
        + "#comment\n"
        + "[foo]\n"
        // Will trigger warning.
        + "[foo]]\n"
        + "key=value";
    String invalidBracketFormat4 = "\n"
        + "#comment\n"
        + "[foo]\n"
        // Will trigger warning.
        + "[foo\n"
        + "key=value";
    String invalidBracketFormat5 = "\n"
        + "#comment\n"
        + "[foo]\n"
        // Will trigger warning.
        + "x[foo]x\n"
        + "key=value";
    String invalidBracketFormat6 = "\n"
        + "#comment\n"
        + "[foo]\n"
        // Will trigger warning.
        + "x[foo]\n"
        + "key=value";
    // The same "[[[foo]]]" line that passes in the valid text warns here. In the valid text it
    // follows a double-bracket section; here it follows the single-bracket "[foo]", so a jump from
    // one level to three is expected to warn.
    String invalidBracketDepth = "\n"
        + "#comment\n"
        + "[foo]\n"
        // Will trigger warning.
        + "[[[foo]]]\n"
        + "key=value";
    // No section header comes before "key=value", so that first non-blank, non-comment line is the
    // one reported.
    String invalidFirstLine = "\n"
        + "#comment\n"
        // Will trigger warning.
        + "key=value\n"
        + "[foo]";
    // Each call passes the line the warning must quote and the key of the expected warning kind.
    // The six bracket-format cases all share BRACKET_FORMAT_WARNING.
    testValidationHelper(v, hue,
        invalidBracketFormat1, "[][foo]", HueSafetyValveINIFormatValidator.I18nKeys.BRACKET_FORMAT_WARNING.getKey()
    );
    testValidationHelper(v, hue,
        invalidBracketFormat2, "[x[foo]]", HueSafetyValveINIFormatValidator.I18nKeys.BRACKET_FORMAT_WARNING.getKey()
    );
    testValidationHelper(v, hue,
        invalidBracketFormat3, "[foo]]", HueSafetyValveINIFormatValidator.I18nKeys.BRACKET_FORMAT_WARNING.getKey()
    );
    testValidationHelper(v, hue,
        invalidBracketFormat4, "[foo", HueSafetyValveINIFormatValidator.I18nKeys.BRACKET_FORMAT_WARNING.getKey()
    );
    testValidationHelper(v, hue,
        invalidBracketFormat5, "x[foo]x", HueSafetyValveINIFormatValidator.I18nKeys.BRACKET_FORMAT_WARNING.getKey()
    );
    testValidationHelper(v, hue,
        invalidBracketFormat6, "x[foo]", HueSafetyValveINIFormatValidator.I18nKeys.BRACKET_FORMAT_WARNING.getKey()
    );
    testValidationHelper(v, hue,
        invalidBracketDepth, "[[[foo]]]", HueSafetyValveINIFormatValidator.I18nKeys.BRACKET_DEPTH_WARNING.getKey()
    );
    testValidationHelper(v, hue,
        invalidFirstLine, "key=value", HueSafetyValveINIFormatValidator.I18nKeys.FIRST_LINE_WARNING.getKey()
    );
  }

  /**
   * Stores input as the service's safety-valve value and validates it. getOnlyElement fails the
   * test unless exactly one validation comes back. That validation must be a warning whose message
   * id is warningMsg and whose only argument is badLine, the offending line exactly as written,
   * with no trimming.
   */
  private void testValidationHelper(Validator v, DbService service, String input,
      String badLine, String warningMsg) {
    createConfig(service, HueParams.HUE_SERVICE_CONFIG_SAFETY_VALVE, input);
    Validation warning = Iterables.getOnlyElement(
        v.validate(shr, ValidationContext.of(service)));
    Assert.assertEquals(Validation.ValidationState.WARNING, warning.getState());
    MessageWithArgs messageWithArgs = warning.getMessageWithArgs();
    Assert.assertEquals(warningMsg, messageWithArgs.messageId);
    Assert.assertEquals(1, messageWithArgs.args.length);
    Assert.assertEquals(badLine, messageWithArgs.args[0]);
  }
}
