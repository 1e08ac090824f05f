/*
 * Unit tests for RedactionPolicyValidator: each test stores the enabled flag and the policy text
 * as configs on a fresh HDFS service, builds a ValidationContext for that service and checks what
 * the validator returns. tryPolicy compares the exact warning and error sets through
 * TestUtils.verifyValidations. tryPolicySimple demands that every result is an error and that
 * there is exactly one distinct message, and it compares only the message id. That lets the
 * expected JSON_PARSE messages carry an empty argument whatever text the parser produced.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RedactionPolicyValidatorTest extends MockBaseTest {

  /**
   * Used wherever no messages are expected. It also fills the set argument that precedes warns in
   * every verifyValidations call.
   */
  private static final Set<MessageWithArgs> EMPTY_SET = Collections.emptySet();

  private static final String HDFS_SERVICE_NAME = "hdfs1";

  private RedactionPolicyValidator validator;

  private DbService hdfs;

  @Before
  public void setupCluster() {
    // @Before runs before each test, so each test starts with its own cluster, service and
    // validator, and no config left over from an earlier test.
    DbCluster cluster = createCluster(1L, "cluster", CdhReleases.CDH5_4_0);
    hdfs = createService(2L, HDFS_SERVICE_NAME, "HDFS", cluster);
    validator = new RedactionPolicyValidator();
  }

  /**
   * The parameter order is errors then warns, but verifyValidations receives warns then errors.
   * Both configs are written before the context is built so that the context sees them.
   */
  private void tryPolicy(boolean enabled, String policy, Set<MessageWithArgs> errors, Set<MessageWithArgs> warns) {
    createConfig(hdfs, (ParamSpec) SecurityParams.REDACTION_POLICY_ENABLED, enabled);
    createConfig(hdfs, (ParamSpec) SecurityParams.REDACTION_POLICY, policy);
    ValidationContext vc = ValidationContext.of(hdfs);
    TestUtils.verifyValidations(vc, validator, shr, EMPTY_SET, warns, errors);
  }

  private void tryPolicySimple(boolean enabled, String policy, MessageWithArgs expectedError) {
    createConfig(hdfs, (ParamSpec) SecurityParams.REDACTION_POLICY_ENABLED, enabled);
    createConfig(hdfs, (ParamSpec) SecurityParams.REDACTION_POLICY, policy);
    ValidationContext vc = ValidationContext.of(hdfs);
    // The validator is called directly here rather than through verifyValidations, so the message
    // arguments can be ignored.
    Collection<Validation> validations = validator.validate(shr, vc);
    Set<MessageWithArgs> actualErrors = Sets.newHashSet();
    // Any state other than ERROR, such as a warning, fails the test at once.
    for (Validation v : validations) {
      switch (v.getState()) {
        case ERROR:
          actualErrors.add(v.getMessageWithArgs());
          break;
        default:
          Assert.fail("Unexpected non-error");
          break;
      }
    }
    // The result is a hash set, so repeated identical messages collapse into one. getOnlyElement
    // then throws if there are zero or two or more distinct messages.
    MessageWithArgs actualMsg = Iterables.getOnlyElement(actualErrors);
    // Only the id is compared, because the expected message was built with an empty argument.
    Assert.assertEquals(expectedError.messageId, actualMsg.messageId);
  }

  @Test
  public void testI18n() {
    // Each key defined in I18nKeys is passed to the helper, so a newly added key is covered
    // automatically.
    for (I18nKey key : RedactionPolicyValidator.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testBlank() {
    // Disabled with an empty policy gives no warnings and no errors.
    tryPolicy(false, "", EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testEnabledBlank() {
    // Enabled with an empty policy gives a single BLANK warning and no error.
    Set<MessageWithArgs> expectedWarn = ImmutableSet.of(MessageWithArgs.of(
        RedactionPolicyValidator.I18nKeys.BLANK));
    tryPolicy(true, "", EMPTY_SET, expectedWarn);
  }

  @Test
  public void testNotJson() {
    tryPolicySimple(true, "This is not JSON",
        MessageWithArgs.of(RedactionPolicyValidator.I18nKeys.JSON_PARSE, ""));
  }

  @Test
  public void testDisabledNotJson() {
    // Unparseable text is still reported as an error when redaction is disabled.
    tryPolicySimple(false, "This is not JSON",
        MessageWithArgs.of(RedactionPolicyValidator.I18nKeys.JSON_PARSE, ""));
  }

  @Test
  public void testNoVersion() {
    // A policy with rules but no "version" key is reported as JSON_PARSE too, not by a separate
    // key.
    tryPolicySimple(true, "{ \"rules\": [] }",
        MessageWithArgs.of(RedactionPolicyValidator.I18nKeys.JSON_PARSE, ""));
  }

  @Test
  public void testNoSearch() {
    // Missing "search" key
    tryPolicySimple(true, "{ \"version\": \"1\", \"rules\": "
        + "[ " +
        "    { " +
        "      \"description\": \"No more vowels\", " +
        "      \"replace\": \"x\", " +
        "      \"trigger\": \"password\" " +
        "    } " +
        "] " +
        "}",
        MessageWithArgs.of(RedactionPolicyValidator.I18nKeys.JSON_PARSE, ""));
  }

  @Test
  public void testNoReplace() {
    // Missing "replace" key
    tryPolicySimple(true, "{\n" +
        "  \"version\": \"1\",\n" +
        "  \"rules\": [\n"
        + "    {\n" +
        "      \"description\": \"No more vowels\",\n" +
        "      \"search\": \"[aeiou]\"\n" +
        "    }\n" +
        "  ]\n" +
        "}\n",
        MessageWithArgs.of(RedactionPolicyValidator.I18nKeys.JSON_PARSE, ""));
  }

  /**
   * Without "description" the rule is still accepted: no messages at all.
   */
  @Test
  public void testNoDescription() {
    // Missing "description" key
    tryPolicy(true, "{\n" +
        "  \"version\": \"1\",\n" +
        "  \"rules\": [\n"
        + "    {\n" +
        "      \"search\": \"[aeiou]\",\n" +
        "      \"replace\": \"x\"\n" +
        "    }\n" +
        "  ]\n" +
        "}\n",
        EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testGoodJson() {
    // The Java literal "\\\\d" becomes the JSON text "\\d", which decodes to the regex \d. So the
    // second rule matches four groups of four digits with one separator character between groups.
    tryPolicy(true, "{\n" +
        "  \"version\": \"1\",\n" +
        "  \"rules\": [\n"
        + "    {\n" +
        "      \"description\": \"No more vowels\",\n" +
        "      \"search\": \"[aeiou]\",\n" +
        "      \"replace\": \"x\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"description\": \"Credit Card numbers (with separator)\",\n" +
        "      \"search\": \"\\\\d{4}.\\\\d{4}.\\\\d{4}.\\\\d{4}\",\n" +
        "      \"replace\": \"XXXX-XXXX-XXXX-XXXX\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"description\": \"Passwords\",\n" +
        "      \"trigger\": \"password\",\n" +
        "      \"search\": \"password=.*\",\n" +
        "      \"replace\": \"password=xxxxx\"\n" +
        "    }\n" +
        "  ]\n" +
        "}\n",
        EMPTY_SET, EMPTY_SET);
  }
}
