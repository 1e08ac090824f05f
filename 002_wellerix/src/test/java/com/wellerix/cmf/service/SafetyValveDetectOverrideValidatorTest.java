/*
 * Tests a validator that searches the text of a safety-valve string parameter for the name another
 * parameter has in the cluster's version, and reports one validation for each parameter it finds.
 * Before each test a one-host CDH 5.16.0 HDFS cluster is built. Each test then builds its own
 * validator with the safety valve as the validated parameter and a single detected parameter. It
 * writes a value at service, role config group or role level and uses the two helpers at the end
 * to check that validate returns nothing, or exactly one validation with the expected state and
 * message key. The builder is expected to reject detected parameters that are themselves safety
 * valves or hidden.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class SafetyValveDetectOverrideValidatorTest extends MockBaseTest {

  /**
   * Identifier passed to every builder call in this class.
   */
  private static final String ID =  "junit_SafeyValveDetectOverrideValidator";

  /**
   * Assigned by each test before the assertion helpers call it; JUnit makes a new instance per
   * test, so no validator carries over between tests.
   */
  private SafetyValveDetectOverrideValidator validator;
  // Note that this is a safety valve.
  private StringParamSpec safetyValveParam = StringParamSpec.builder().
      templateName("junit_validated_param").
      safetyValve(true).
      i18nKeyPrefix("junit_paramspec").
      build();
  /**
   * Set by setupAll from the mock cluster, so each test writes config to the same HDFS service.
   */
  private DbService service;
  /**
   * The single NameNode role on host1.
   */
  private DbRole role;
  /**
   * The role's config group; a value written here reaches the role, as testRoleLevelInheritingRCG
   * shows.
   */
  private DbRoleConfigGroup rcg;

  /**
   * Returns a fresh builder on each call, so tests can add versions, hidden or safety-valve flags
   * without affecting one another.
   */
  private StringParamSpec.Builder<?> detectedParamBuilder() {
    return StringParamSpec.builder().
        templateName("junit_detected_param").
        i18nKeyPrefix("junit_paramspec2");
  }

  @Before
  public void setupAll() {
    // The CDH version chosen here decides which supportedVersions entry of a detected parameter
    // applies.
    MockTestCluster cluster = MockTestCluster.builder(this).
        cdhVersion(CdhReleases.CDH5_16_0).
        hostCount(1).
        services("HDFS").
        roles("hdfs1", "host1", MockTestCluster.NN_RT).
        build();
    service = cluster.getService("hdfs1");
    role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    rcg = role.getRoleConfigGroup();
  }

  @Test
  public void testBlankSafetyValve() {
    // No supportedVersions are set here; the empty value alone must give no validation.
    StringParamSpec ps = detectedParamBuilder().build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING).
        build();
    createConfig(service, safetyValveParam, "");
    assertValidationSuccess(ValidationContext.of(service));
  }

  @Test
  public void testParameterNotInVersionRange() {
    // "detect_this" is the name only from CDH 6.0.0 on, so it does not apply on this 5.16.0
    // cluster.
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING).
        build();
    // The value contains "detect_this" on its own line, yet no validation is expected, because the
    // name is out of version range.
    createConfig(service, safetyValveParam, "abc=123\ndetect_this\ndef=456");
    assertValidationSuccess(ValidationContext.of(service));
  }

  @Test
  public void testParameterNotInValue() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING).
        build();
    // The name applies in this version but is absent from the value, so nothing is reported.
    createConfig(service, safetyValveParam, "abc=123\ndef=456");
    assertValidationSuccess(ValidationContext.of(service));
  }

  @Test
  public void testParameterDetectedInValue() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING).
        build();
    // "detect_this" appears as the middle line, so exactly one WARNING with the standard message
    // key is expected.
    createConfig(service, safetyValveParam, "abc=123\ndetect_this\ndef=456");
    assertValidationFailed(ValidationContext.of(service), Validation.ValidationState.WARNING,
        "message.safetyValveDetectOverrideValidator.message.standard");
  }

  @Test
  public void testCustomMessage() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING, "custom_message_key").
        build();
    createConfig(service, safetyValveParam, "abc=123\ndetect_this\ndef=456");
    assertValidationFailed(ValidationContext.of(service), Validation.ValidationState.WARNING,
        "custom_message_key");
  }

  @Test
  public void testCustomDetection() {
    // The marker is not in valueToSearch, so only the stubbed detector can produce a hit.
    String valueToFind = "custom_detection_marker";
    String valueToSearch = "foo=789\nbar=654";
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions(valueToFind, Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    // A Mockito mock returns false for any unstubbed call, so detection happens only for the exact
    // arguments stubbed below.
    SafetyValveDetectOverrideValidator.DetectionFunc detector =
        Mockito.mock(SafetyValveDetectOverrideValidator.DetectionFunc.class);
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING, "custom_message_key", detector).
        build();
    // Stubbed after build and before validate; the arguments show the validator passes the
    // version's name first and the whole safety-valve value second.
    Mockito.when(detector.detect(valueToFind, valueToSearch)).thenReturn(true);
    createConfig(service, safetyValveParam, valueToSearch);
    assertValidationFailed(ValidationContext.of(service), Validation.ValidationState.WARNING, "custom_message_key");
    // Mockito.verify defaults to exactly one call with these arguments.
    Mockito.verify(detector).detect(valueToFind, valueToSearch);
  }

  @Test
  public void testErrorMode() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.ERROR).
        build();
    createConfig(service, safetyValveParam, "abc=123\ndetect_this\ndef=456");
    assertValidationFailed(ValidationContext.of(service), Validation.ValidationState.ERROR,
        "message.safetyValveDetectOverrideValidator.message.standard");
  }

  @Test
  public void testRCGLevel() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING, "custom_message_key").
        build();
    // The value lives on the role config group, and the context names both service and group.
    createConfig(rcg, safetyValveParam, "abc=123\ndetect_this\ndef=456");
    assertValidationFailed(ValidationContext.of(service, rcg), Validation.ValidationState.WARNING, "custom_message_key");
  }

  @Test
  public void testSkipDetectionInSafetyValves() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        safetyValve(true).
        build();
    // Assert.fail throws AssertionError, which this catch does not swallow, so the test passes
    // only if build throws IllegalArgumentException.
    try {
      validator = SafetyValveDetectOverrideValidator.builder(ID).
          validatedParam(safetyValveParam).
          addDetectedParam(ps, Validation.ValidationState.WARNING, "custom_message_key").
          build();
      Assert.fail("IllegalArgumentException expected");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void testSkipDetectionInHiddenParams() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        hidden(true).
        build();
    // Same pattern as above, with a hidden detected parameter instead of a safety valve.
    try {
      validator = SafetyValveDetectOverrideValidator.builder(ID).
          validatedParam(safetyValveParam).
          addDetectedParam(ps, Validation.ValidationState.WARNING, "custom_message_key").
          build();
      Assert.fail("IllegalArgumentException expected");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void testRoleLevel() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING, "custom_message_key").
        build();
    // Value set directly on the role and validated with a role-only context.
    createConfig(role, safetyValveParam, "abc=123\ndetect_this\ndef=456");
    assertValidationFailed(ValidationContext.of(role), Validation.ValidationState.WARNING, "custom_message_key");
  }

  @Test
  public void testRoleLevelInheritingRCG() {
    StringParamSpec ps = detectedParamBuilder().
        supportedVersions("detect_this", Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0).
        build();
    validator = SafetyValveDetectOverrideValidator.builder(ID).
        validatedParam(safetyValveParam).
        addDetectedParam(ps, Validation.ValidationState.WARNING, "custom_message_key").
        build();
    // The value is set only on the group, but the context names only the role, so a hit shows that
    // the role's effective value comes from its group.
    createConfig(rcg, safetyValveParam, "abc=123\ndetect_this\ndef=456");
    assertValidationFailed(ValidationContext.of(role), Validation.ValidationState.WARNING, "custom_message_key");
  }

  /**
   * Success means validate returned no validations at all.
   */
  private void assertValidationSuccess(ValidationContext context) {
    Collection<Validation> validations = validator.validate(shr, context);
    Assert.assertEquals(0, validations.size());
  }

  /**
   * Requires exactly one validation; getOnlyElement then takes it, and its state and messageId are
   * compared.
   */
  private void assertValidationFailed(ValidationContext context, Validation.ValidationState expectedState,
      String expectedMessageKey) {
    Collection<Validation> validations = validator.validate(shr, context);
    Assert.assertEquals(1, validations.size());
    Validation val = Iterables.getOnlyElement(validations);
    Assert.assertEquals(expectedState, val.getState());
    Assert.assertEquals(expectedMessageKey, val.getMessageWithArgs().messageId);
  }
}
