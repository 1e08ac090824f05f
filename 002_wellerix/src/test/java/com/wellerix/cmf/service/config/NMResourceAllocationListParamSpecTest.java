/*
 * Exercises the JSON form of a parameter spec whose value is a list of rules, each with a name and
 * a long value. The tests cover parsing valid input, ignoring unknown properties, rejecting a
 * missing rules array or a non-numeric value, returning an empty list for null or empty text,
 * serializing back to the exact input string, and a rule without a value that parses yet fails
 * validation.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.yarn.NMResourceAllocation;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link NMResourceAllocationListParamSpec}
 */
public class NMResourceAllocationListParamSpecTest extends MockBaseTest {

  private final String VALID_JSON =
      "{\"rules\":[{\"name\":\"super_memory\",\"value\":64}]}";
  /**
   * The extra "foo" property must be ignored, yielding the same rule as VALID_JSON.
   */
  private final String JSON_EXTRA_PROP =
      "{\"rules\": [{\"name\":\"super_memory\",\"value\":64,\"foo\":\"x\"}]}";
  /**
   * No value field: accepted by parse, caught only by validateForConfigGeneration.
   */
  private final String JSON_MISSING_REQ =
      "{\"rules\":[{\"name\":\"super_memory\"}]}";
  private final String JSON_INVALID_NUM =
      "{\"rules\":[{\"name\":\"super_memory\",\"value\":\"64xx\"}]}";

  private NMResourceAllocationListParamSpec ps =
      NMResourceAllocationListParamSpec.builder()
          .i18nKeyPrefix("")
          .templateName("junit_resource_alloc")
          .build();

  @Test
  public void testParse() throws ParamParseException {
    // Valid values.
    assertValidRule(ps.parse(VALID_JSON));
    assertValidRule(ps.parse(JSON_EXTRA_PROP));

    // Missing rules
    try {
      // An object without a rules array is an error, unlike null or empty text, which give an
      // empty list.
      ps.parse("{}");
      Assert.fail("ParamParseException expected");
    } catch (ParamParseException e) {
      // expected
    }

    // Invalid long
    try {
      ps.parse(JSON_INVALID_NUM);
      Assert.fail("ParamParseException expected");
    } catch (ParamParseException expected) {
      // The message quotes the offending text so the bad value can be located.
      Assert.assertTrue(expected.getMessage().contains("\"64xx\": not a valid Long value"));
    }

    // Null and empty string should return an empty list.
    Assert.assertEquals(ImmutableList.of(), ps.parse(""));
    Assert.assertEquals(ImmutableList.of(), ps.parse(null));
  }

  @Test
  public void testToConfigString() {
    NMResourceAllocation res = new NMResourceAllocation("super_memory", 64L);
    String config = ps.toConfigFileString(ImmutableList.of(res));
    // Exact string match: output is compact with no spaces and writes name before value, matching
    // VALID_JSON.
    Assert.assertEquals(VALID_JSON, config);
  }

  @Test
  public void testValidation() throws ParamParseException {
    List<NMResourceAllocation> rules = ps.parse(JSON_MISSING_REQ);
    NMResourceAllocation res = Iterables.getOnlyElement(rules);
    try {
      // Parsing left the value unset, so generation-time validation must reject the rule.
      res.validateForConfigGeneration();
      Assert.fail("ConfigGenException expected");
    } catch (ConfigGenException e) {
      // expected
    }
  }

  private void assertValidRule(List<NMResourceAllocation> rules) {
    Assert.assertEquals(1, rules.size());
    NMResourceAllocation value = Iterables.getOnlyElement(rules);
    Assert.assertEquals("super_memory", value.name);
    Assert.assertEquals(Long.valueOf(64), value.value);
  }
}
