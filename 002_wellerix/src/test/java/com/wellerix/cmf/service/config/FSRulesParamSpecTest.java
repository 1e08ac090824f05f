/*
 * Tests the parameter spec that holds a list of FSConfigRule values as JSON. It covers a parse
 * failure on non-JSON text and an exact round trip through a fixture holding one rule. Validation
 * is tested with the shared spec and with anonymous subclasses whose getValidator returns a stub.
 * One stub reports a fixed error for each rule and the other throws, so the tests can see how the
 * spec reports validator output and validator failures.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.FSConfigRuleValidator;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class FSRulesParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * Optional, with an empty list as default; makeParamSpecWithValidator repeats these builder
   * settings so the stubbed specs differ only in their validator.
   */
  private static final FSRulesParamSpec PARAM_SPEC = FSRulesParamSpec.builder()
      .i18nKeyPrefix("config.yarn.resourcemanager.fs_schedule_rules")
      .templateName("resourcemanager_fs_schedule_rules")
      .required(false)
      .defaultValue(Lists.<FSConfigRule>newArrayList())
      .build();

  private static final long MARCH_15_1982 = 385059600000L;

  /**
   * 1000 * 60 * 60 = 3,600,000 milliseconds, well within int range.
   */
  private static final int ONE_HOUR_MILLIS = 1000 * 60 * 60;

  @Test(expected = ParamParseException.class)
  public void testDeserializingGibberish() throws ParamParseException {
    PARAM_SPEC.parse("I am a butterfly");
  }

  @Test
  public void testToAndFromValidString() throws IOException, ParamParseException {
    String validJson = getFileAsString("fs-rules-config-fixture.json");
    List<FSConfigRule> rules = PARAM_SPEC.parse(validJson);
    Assert.assertNotNull(rules);
    // The expected rule is built from "a", MARCH_15_1982, ONE_HOUR_MILLIS and ONE_TIME, and
    // getOnlyElement also fails if the fixture parses to zero rules or to more than one.
    FSConfigRule rule = new FSConfigRule("a", MARCH_15_1982, ONE_HOUR_MILLIS,
        FSConfigRule.RepeatType.ONE_TIME);
    Assert.assertEquals(rule, Iterables.getOnlyElement(rules));
    String asJson = PARAM_SPEC.toConfigFileString(rules);
    // The serialized text must equal the fixture byte for byte, so any change to whitespace or
    // field order in the fixture or the serializer breaks this test.
    Assert.assertEquals(validJson, asJson);
  }

  private String getFileAsString(String filename) throws IOException {
    return IOUtils.toString(this.getClass().getResourceAsStream(filename));
  }

  @Test
  public void testValidation() {
    // Both null and an empty list must validate, matching the spec being optional.
    ParamSpecTestUtils.assertValid(SHR, PARAM_SPEC, null);
    ParamSpecTestUtils.assertValid(SHR, PARAM_SPEC,
        Collections.<FSConfigRule>emptyList());
  }

  @Test
  public void testValidatorResponseRespected() {
    FSRulesParamSpec paramSpec = makeParamSpecWithValidator(makeDummyValidator());
    // A single default-constructed rule is enough to make the validator run once, and its
    // "dummyError" string must come through as the message.
    ParamSpecTestUtils.assertInvalid(SHR, paramSpec, Arrays.asList(new FSConfigRule()),
        MessageWithArgs.of("dummyError"));
  }

  private FSConfigRuleValidator makeDummyValidator() {
    return new FSConfigRuleValidator() {
      @Override
      public List<String> getValidationErrors(FSConfigRule rule) {
        return Arrays.asList("dummyError");
      }
    };
  }

  private FSRulesParamSpec makeParamSpecWithValidator(
      final FSConfigRuleValidator validator) {
    // The spec is built through the builder-taking constructor as an anonymous subclass so that
    // getValidator can be overridden.
    return new FSRulesParamSpec(FSRulesParamSpec.builder()
        .i18nKeyPrefix("config.yarn.resourcemanager.fs_schedule_rules")
        .templateName("resourcemanager_fs_schedule_rules")
        .required(false)
        .defaultValue(Lists.<FSConfigRule>newArrayList())) {
      @Override
      public FSConfigRuleValidator getValidator() {
        return validator;
      }
    };
  }

  @Test
  public void testWithExceptingValidator() {
    FSRulesParamSpec paramSpec = makeParamSpecWithValidator(makeExceptingValidator());
    // The validator throws for the one rule, and the spec must report the value as invalid; no
    // message is checked.
    ParamSpecTestUtils.assertInvalid(SHR, paramSpec, Arrays.asList(new FSConfigRule()));
  }

  private FSConfigRuleValidator makeExceptingValidator() {
    return new FSConfigRuleValidator() {
      @Override
      public List<String> getValidationErrors(FSConfigRule rule) {
        throw new RuntimeException("BOOM!");
      }
    };
  }
}
