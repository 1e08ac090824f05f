/*
 * Tests ResourceTypeListParamSpec, which turns a JSON object with a "rules" array into a list of
 * ResourceType and back again. The parse cases accept extra keys and reject a missing rules array
 * or a non-numeric bound. Empty or null input becomes an empty list. Serializing must give compact
 * JSON with keys in sorted order and unset fields left out. A rule without a name still parses and
 * is rejected later, by validateForConfigGeneration.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.yarn.ResourceType;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ResourceTypeListParamSpecTest extends MockBaseTest {
  private final String SIMPLE_JSON = "{\"rules\":[{\"name\":\"foo\"}]}";
  // note: keys are sorted lexically
  private final String FULL_JSON =
      "{\"rules\":[{\"description\":\"super memory\",\"max\":64,\"min\":1," +
          "\"name\":\"mem\",\"unit\":\"G\"}]}";
  /**
   * The unknown "foo" key must be ignored: testParse expects this input to yield the same rule as
   * FULL_JSON.
   */
  private final String JSON_EXTRA_PROP =
      "{\"rules\": [{\"name\":\"mem\",\"description\":\"super memory\"," +
      "\"unit\":\"G\",\"min\":1,\"max\":64,\"foo\":\"x\"}]}";
  /**
   * The "name" key is absent. testValidation shows that parse accepts this and only
   * validateForConfigGeneration rejects it.
   */
  private final String JSON_MISSING_REQ =
      "{\"rules\":[{\"description\":\"super memory\",\"unit\":\"G\",\"min\":1,"+
          "\"max\":64}]}";
  private final String JSON_DEFAULT_TYPE =
      "{\"rules\":[{\"name\":\"mem\",\"description\":\"super memory\"," +
      "\"unit\":\"G\",\"min\":1,\"max\":64}]}";
  /**
   * max is the string "64efg" instead of a number. The parse error must quote that value.
   */
  private final String JSON_INVALID_NUM =
      "{\"rules\":[{\"description\":\"super memory\",\"unit\":\"G\",\"min\":1,"+
          "\"max\":\"64efg\"}]}";

  /**
   * The spec is built once per test instance with an empty i18n prefix and a template name used
   * only by these tests.
   */
  private ResourceTypeListParamSpec ps =
      ResourceTypeListParamSpec.builder().i18nKeyPrefix("")
        .templateName("junit_resource_types").build();

  @Test
  public void testParse() throws ParamParseException {
    assertValidRule(ps.parse(FULL_JSON));
    assertValidRule(ps.parse(JSON_EXTRA_PROP));
    assertValidRule(ps.parse(JSON_DEFAULT_TYPE));
    // "{}" has no rules array and must throw, unlike "" and null below, which give an empty list.
    try {
      ps.parse("{}");
      Assert.fail("ParamParseException expected");
    } catch (ParamParseException e) {
      // expected
    }
    try {
      ps.parse(JSON_INVALID_NUM);
      Assert.fail("ParamParseException expected");
    } catch (ParamParseException expected) {
      Assert.assertTrue(expected.getMessage().
        contains("\"64efg\": not a valid Long value"));
    }
    Assert.assertEquals(ImmutableList.of(), ps.parse(""));
    Assert.assertEquals(ImmutableList.of(), ps.parse(null));
  }

  @Test
  public void testToConfigString() {
    // Only the name is set. The null fields must be left out of the output to match SIMPLE_JSON
    // exactly.
    ResourceType res = new ResourceType("foo");
    Assert.assertEquals(SIMPLE_JSON, ps.toConfigFileString(
        ImmutableList.of(res)));

    res = new ResourceType("mem");
    res.description = "super memory";
    res.unit = "G";
    res.min = 1L;
    res.max = 64L;
    // With every field set, the keys must come out in the order FULL_JSON spells.
    String config = ps.toConfigFileString(ImmutableList.of(res));
    Assert.assertEquals(FULL_JSON, config);
  }

  @Test
  public void testValidation() throws ParamParseException {
    List<ResourceType> rules = ps.parse(JSON_MISSING_REQ);
    ResourceType res = Iterables.getOnlyElement(rules);
    try {
      res.validateForConfigGeneration();
      Assert.fail("ConfigGenException expected");
    } catch (ConfigGenException e) {
      // expected
    }
  }

  /**
   * Every accepted JSON variant must yield exactly one rule named mem, with description, unit G
   * and bounds 1 and 64 as Long values.
   */
  private void assertValidRule(List<ResourceType> rules) {
    Assert.assertEquals(1, rules.size());
    ResourceType value = Iterables.getOnlyElement(rules);
    Assert.assertEquals("mem", value.name);
    Assert.assertEquals("super memory", value.description);
    Assert.assertEquals("G", value.unit);
    Assert.assertEquals(Long.valueOf(1), value.min);
    Assert.assertEquals(Long.valueOf(64), value.max);
  }
}
