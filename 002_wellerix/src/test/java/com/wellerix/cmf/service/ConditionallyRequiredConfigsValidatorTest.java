/*
 * Tests how ConditionallyRequiredConfigsValidator flags a target parameter as required when a
 * condition holds. The HttpFS tests give a role an SSL flag and empty keystore settings, then fill
 * the settings in one at a time. At each step, testValidation runs a pair of equivalent validators
 * and compares their output with the message each validator builds for the parameter expected to
 * be missing. The testBool and testString cases use constant true/false predicates and parameter
 * specs built in this class. They run on a role with no configs, so each spec's default value
 * decides the outcome, and they show how failIfTargetParamPositive and warnOnly change the result.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConditionallyRequiredConfigsValidatorTest extends MockBaseTest {

  private static final String HDFS_ST = "HDFS";
  /**
   * Role type string taken from the HttpFS enum constant's name, so roles created here match the
   * type HdfsServiceHandler registers.
   */
  private static final String HTTPFS_RT = HdfsServiceHandler.RoleNames.HTTPFS.name();

  private static final Long HDFS_ID = 1L;
  private static final Long HTTPFS_ID = 1L;

  private static final Set<MessageWithArgs> EMPTY_MESSAGE_SET = ImmutableSet.of();
  private static final Set<StringParamSpec> EMPTY_PARAM_SET = ImmutableSet.of();

  /**
   * Short aliases for the SSL switch and the two keystore settings whose requirement depends on
   * it.
   */
  private static final BooleanParamSpec USE_SSL_PS = HdfsParams.HTTPFS_USE_SSL;
  private static final PathParamSpec KEYSTORE_FILE_PS = HdfsParams.HTTPFS_HTTPS_KEYSTORE_FILE;
  private static final PasswordParamSpec KEYSTORE_PASS_PS =
      HdfsParams.HTTPFS_HTTPS_KEYSTORE_PASSWORD;

  /**
   * Validators 1 and 2 for each keystore setting encode the same rule: ifOtherParamEquals here,
   * and an explicit ConditionalEvaluator predicate below. testValidation checks that both forms
   * give identical results.
   */
  private static final ConditionallyRequiredConfigsValidator VALIDATOR_KS_FILE1 =
      ConditionallyRequiredConfigsValidator.builder(sdp, HdfsParams.HTTPFS_HTTPS_KEYSTORE_FILE,
          "notificationProducerId",
          "message.conditionallyRequiredConfigsValidator.hdfs.usessl.configRequiredError")
          .ifOtherParamEquals(HdfsParams.HTTPFS_USE_SSL, Boolean.TRUE)
          .build();

  private static final ConditionallyRequiredConfigsValidator VALIDATOR_KS_PASS1 =
      ConditionallyRequiredConfigsValidator.builder(sdp, HdfsParams.HTTPFS_HTTPS_KEYSTORE_PASSWORD,
          "notificationProducerId",
          "message.conditionallyRequiredConfigsValidator.hdfs.usessl.configRequiredError")
          .ifOtherParamEquals(HdfsParams.HTTPFS_USE_SSL, Boolean.TRUE)
          .build();

  /**
   * Same rule as VALIDATOR_KS_FILE1, with the condition supplied as a
   * ConditionalEvaluator.paramEvaluatesToValue predicate instead of the shorthand builder method.
   */
  private static final ConditionallyRequiredConfigsValidator VALIDATOR_KS_FILE2 =
      ConditionallyRequiredConfigsValidator.builder(sdp, HdfsParams.HTTPFS_HTTPS_KEYSTORE_FILE,
          "notificationProducerId",
          "message.conditionallyRequiredConfigsValidator.hdfs.usessl.configRequiredError")
          .condition(ConditionalEvaluator.paramEvaluatesToValue(
              HdfsParams.HTTPFS_USE_SSL, Boolean.TRUE))
          .build();

  private static final ConditionallyRequiredConfigsValidator VALIDATOR_KS_PASS2 =
      ConditionallyRequiredConfigsValidator.builder(sdp, HdfsParams.HTTPFS_HTTPS_KEYSTORE_PASSWORD,
          "notificationProducerId",
          "message.conditionallyRequiredConfigsValidator.hdfs.usessl.configRequiredError")
          .condition(ConditionalEvaluator.paramEvaluatesToValue(
              HdfsParams.HTTPFS_USE_SSL, Boolean.TRUE))
          .build();

  private DbCluster cluster;
  private DbHost h1;
  private DbService hdfs;
  private DbRole httpfs2;

  /**
   * Runs before each test, so each test starts from a fresh cluster with one host, one HDFS
   * service and role httpfs2. httpfs2 gets no configs, which is why testBool and testString see
   * only the defaults of their specs.
   */
  @Before
  public void setupCluster() {
    cluster = createCluster(1L, "cluster", CdhReleases.CDH5_2_0);
    h1 = createHost(1L, "h1", "h1", cluster);
    hdfs = createService(HDFS_ID, "hdfs1", HDFS_ST, cluster);
    httpfs2 = createRole(2L, HTTPFS_RT, h1, hdfs);
  }

  /**
   * Creates a second HttpFS role, with id HTTPFS_ID, that the keystore tests look up. The keystore
   * file and password are stored as empty strings, which the validators count as unset. The SSL
   * flag decides whether they are required at all.
   */
  private DbCluster setupHttpFSRole(boolean httpfsUseSSL) {
    DbRole httpfs = createRole(HTTPFS_ID, HTTPFS_RT, h1, hdfs);
    createConfig(httpfs, USE_SSL_PS, httpfsUseSSL);
    createConfig(httpfs, KEYSTORE_FILE_PS, "");
    createConfig(httpfs, KEYSTORE_PASS_PS, "");
    return cluster;
  }

  @Test
  public void testMissingParams() {
    // SSL on, so both keystore settings are required from here on.
    setupHttpFSRole(true);

    // 1st scenario: both params are missing
    // -> Cannot save changes
    testValidation(KEYSTORE_FILE_PS, VALIDATOR_KS_FILE1, VALIDATOR_KS_FILE2);
    testValidation(KEYSTORE_PASS_PS, VALIDATOR_KS_PASS1, VALIDATOR_KS_PASS2);

    // 2nd scenario: one of the params is missing
    // -> Cannot save changes
    createConfig(em.findRole(HTTPFS_ID), KEYSTORE_FILE_PS, "/etc/foo.jks");
    // Once the keystore file has a value, the file validators pass (null means no error expected),
    // while the password validators still report the password.
    testValidation(null, VALIDATOR_KS_FILE1, VALIDATOR_KS_FILE2);
    testValidation(KEYSTORE_PASS_PS, VALIDATOR_KS_PASS1, VALIDATOR_KS_PASS2);

    // 3rd scenario: both params are set
    // -> Can save changes
    createConfig(em.findRole(HTTPFS_ID), KEYSTORE_PASS_PS, "foo");
    // Both settings are now non-empty, so none of the four validators reports an error.
    testValidation(null, VALIDATOR_KS_FILE1, VALIDATOR_KS_FILE2);
    testValidation(null, VALIDATOR_KS_PASS1, VALIDATOR_KS_PASS2);
  }

  @Test
  public void testConditionNotSatisfied() {
    // With SSL off, the condition is false, so the empty keystore settings raise no validation at
    // all.
    setupHttpFSRole(false);
    // Don't need keystore file/password when ssl is turned off
    // -> Can save changes
    testValidation(null, VALIDATOR_KS_FILE1, VALIDATOR_KS_FILE2);
    testValidation(null, VALIDATOR_KS_PASS1, VALIDATOR_KS_PASS2);
  }

  /**
   * Runs both validators against the role with id HTTPFS_ID. A null expectedMissingParam means
   * neither validator may report anything. Otherwise, each must report exactly one message, the
   * one it builds itself through makeValidationErrorMessage. The expected message comes from the
   * validator, so a change to the message format does not break these tests.
   */
  private void testValidation(StringParamSpec expectedMissingParam,
                              ConditionallyRequiredConfigsValidator crValidator1,
                              ConditionallyRequiredConfigsValidator crValidator2) {
    // The role is looked up again on every call, so configs created with createConfig between
    // calls are part of the context.
    ValidationContext vc = ValidationContext.of(em.findRole(HTTPFS_ID));
    Set<MessageWithArgs> expectedErrors = Sets.newHashSet();
    if (expectedMissingParam != null) {
      MessageWithArgs msg = crValidator1.makeValidationErrorMessage(expectedMissingParam);
      expectedErrors.add(msg);
    }
    // The two empty sets say nothing else of those kinds may be produced; only the errors in
    // expectedErrors are allowed.
    TestUtils.verifyValidations(
        vc, crValidator1, shr, EMPTY_MESSAGE_SET, EMPTY_MESSAGE_SET, expectedErrors);

    // The set is reused for the second validator, so it must be emptied first; otherwise a message
    // from validator 1 would also be expected from validator 2.
    expectedErrors.clear();
    if (expectedMissingParam != null) {
      MessageWithArgs msg = crValidator2.makeValidationErrorMessage(expectedMissingParam);
      expectedErrors.add(msg);
    }
    Collection<Validation> validations = TestUtils.verifyValidations(
        vc, crValidator2, shr, EMPTY_MESSAGE_SET, EMPTY_MESSAGE_SET, expectedErrors);

    // Besides the message, each validation returned by the predicate-based validator must point at
    // the missing parameter in its context.
    if (expectedMissingParam != null) {
      for (Validation v : validations) {
        Assert.assertEquals(expectedMissingParam, v.getContext().getParamSpec());
      }
    }
  }

  /**
   * Predicates that ignore all inputs, so testBool and testString exercise only the check on the
   * target parameter's value.
   */
  private static final ConfigEvaluationPredicate TRUE_CONDITION = new ConfigEvaluationPredicate() {
    @Override
    public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                  DbRole role, RoleHandler rh, Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
      return true;
    }
  };

  private static final ConfigEvaluationPredicate FALSE_CONDITION = new ConfigEvaluationPredicate() {
    @Override
    public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                  DbRole role, RoleHandler rh, Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
      return false;
    }
  };

  /**
   * Specs built here and attached to no role. BOOL_PS_T defaults to true and BOOL_PS_F to false,
   * so on httpfs2, which has no configs, these defaults are the values being checked.
   */
  private static BooleanParamSpec BOOL_PS_T = BooleanParamSpec.builder()
      .templateName("test")
      .i18nKeyPrefix("BOOL_PS_T")
      .supportedVersions("output", Constants.SERVICE_ALL_VERSIONS_SET)
      .displayGroupKey("Group")
      .defaultValue(true)
      .build();

  private static BooleanParamSpec BOOL_PS_F = BooleanParamSpec.builder()
      .templateName("test")
      .i18nKeyPrefix("BOOL_PS_F")
      .supportedVersions("output", Constants.SERVICE_ALL_VERSIONS_SET)
      .displayGroupKey("Group")
      .defaultValue(false)
      .build();

  /**
   * No default value, so on httpfs2 this parameter reads as unset. STRING_PS_FOO below defaults to
   * "Foo" and so reads as set.
   */
  private static StringParamSpec STRING_PS_EMPTY = StringParamSpec.builder()
      .templateName("test")
      .i18nKeyPrefix("STRING_PS_EMPTY")
      .supportedVersions("output", Constants.SERVICE_ALL_VERSIONS_SET)
      .displayGroupKey("Group")
      .build();

  private static StringParamSpec STRING_PS_FOO = StringParamSpec.builder()
      .templateName("test")
      .i18nKeyPrefix("STRING_PS_FOO")
      .supportedVersions("output", Constants.SERVICE_ALL_VERSIONS_SET)
      .displayGroupKey("Group")
      .defaultValue("Foo")
      .build();

  /**
   * ensureParamOwnership(false) is needed throughout because these specs are built here rather
   * than taken from the HttpFS role's config spec.
   */
  @Test
  public void testBool() {
    ValidationContext vc = ValidationContext.of(httpfs2);

    Collection<Validation> vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_T,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    // Default mode, condition true: a true value counts as present, so nothing is reported.
    Assert.assertEquals(vals.size(), 0);

    // failIfTargetParamPositive inverts the check. The same true value now produces one ERROR
    // whose message holds the i18n key and the spec's display name key.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_T,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Validation err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.ERROR);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", BOOL_PS_T.getDisplayNameKey()));

    // warnOnly keeps the same message and lowers the state to WARNING.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_T,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .warnOnly()
        .build()
        .validate(shr, vc);
    err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.WARNING);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", BOOL_PS_T.getDisplayNameKey()));

    // A false condition suppresses the check entirely, in both modes.
    vals = ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_T,
        "notificationProducerId",
        "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_T,
            "notificationProducerId",
            "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    // A false value counts as missing, so the default mode reports an ERROR when the condition
    // holds.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_F,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.ERROR);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", BOOL_PS_F.getDisplayNameKey()));

    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_F,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .warnOnly()
        .build()
        .validate(shr, vc);
    err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.WARNING);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", BOOL_PS_F.getDisplayNameKey()));

    // Inverted mode with a false value has nothing positive to complain about, so no validation is
    // produced.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_F,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    // Condition false again: no output in either mode, whatever the value.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_F,
            "notificationProducerId",
            "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, BOOL_PS_F,
            "notificationProducerId",
            "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);
  }

  /**
   * Mirrors testBool with strings: "Foo" plays the role of true and the unset spec plays the role
   * of false.
   */
  @Test
  public void testString() {
    ValidationContext vc = ValidationContext.of(httpfs2);

    Collection<Validation> vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_FOO,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    // A non-empty string counts as positive, so the inverted mode reports it as an ERROR.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_FOO,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Validation err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.ERROR);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", STRING_PS_FOO.getDisplayNameKey()));

    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_FOO,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .warnOnly()
        .build()
        .validate(shr, vc);
    err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.WARNING);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", STRING_PS_FOO.getDisplayNameKey()));

    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_FOO,
            "notificationProducerId",
            "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_FOO,
            "notificationProducerId",
            "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    // Default mode treats the unset string as missing and reports an ERROR.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_EMPTY,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.ERROR);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", STRING_PS_EMPTY.getDisplayNameKey()));

    // warnOnly lowers the same report to WARNING.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_EMPTY,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .warnOnly()
        .build()
        .validate(shr, vc);
    err = Iterables.getOnlyElement(vals);
    Assert.assertEquals(err.getState(), Validation.ValidationState.WARNING);
    Assert.assertEquals(err.getMessageWithArgs(), MessageWithArgs.of(
        "i18n", STRING_PS_EMPTY.getDisplayNameKey()));

    // The inverted mode accepts an unset string, so nothing is reported.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_EMPTY,
            "notificationProducerId",
            "i18n")
        .condition(TRUE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    // With the condition false, the empty spec passes in both modes.
    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_EMPTY,
            "notificationProducerId",
            "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);

    vals =
        ConditionallyRequiredConfigsValidator.builder(sdp, STRING_PS_EMPTY,
            "notificationProducerId",
            "i18n")
        .condition(FALSE_CONDITION)
        .ensureParamOwnership(false)
        .failIfTargetParamPositive()
        .build()
        .validate(shr, vc);
    Assert.assertEquals(vals.size(), 0);
  }
}
