/*
 * Tests that JinjaConfigFileGenerator renders a template against the configs returned by its
 * evaluators, which the template reads as globals, and reports the output file name it was given.
 * Each test builds evaluators from fixed maps or a mock and renders through
 * ConfigGeneratorTestHelpers with null context arguments. The tests check that two evaluators'
 * configs merge, that concealed configs are left out, that output has no spaces around "=", that
 * JSON-style key lookups work, and that values are not rendered a second time.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.ini4j.Options;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class JinjaConfigFileGeneratorTest {
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  /**
   * Loops over globals sorted by key and writes one "key=value" line each. "-%}" trims the newline
   * after the for tag, so {name: value} renders as exactly "name=value\n".
   */
  private static final byte[] PROPERTIES_TEMPLATE_BYTES =
      "{% for key, value in globals | dictsort() -%}\n{{ key }}={{ value }}\n{% endfor %}".getBytes(StandardCharsets.UTF_8);

  @Test
  public void testJinjaConfigFileGenerator() throws Exception {
    final Map<String, String> fakeConfigsMap1 = ImmutableMap.of("name1", "value1", "name2", "value2");
    final Map<String, String> fakeConfigsMap2 = ImmutableMap.of("name3", "value3");
    HardcodedIndependentConfigsEvaluator ce1 = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap1);
    HardcodedIndependentConfigsEvaluator ce2 = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap2);

    JinjaConfigFileGenerator generator = new JinjaConfigFileGenerator(ImmutableList.of(ce1, ce2), "test.prop", PROPERTIES_TEMPLATE_BYTES);
    Assert.assertEquals("test.prop", generator.getOutputFileName());

    // Parses the output with ini4j Options. A count of 3 shows that the keys of both evaluators
    // ended up in one file.
    Options opts = new Options(new ByteArrayInputStream(ConfigGeneratorTestHelpers.getBytesFromGenerator(
        null, null, null, null, generator)));
    Set<String> optionNames = opts.keySet();
    Assert.assertTrue(optionNames.size() == 3);
    Assert.assertEquals(fakeConfigsMap1.get("name1"), opts.get("name1"));
    Assert.assertEquals(fakeConfigsMap1.get("name2"), opts.get("name2"));
    Assert.assertEquals(fakeConfigsMap2.get("name3"), opts.get("name3"));
  }

  @Test
  public void testConcealedConfig() throws Exception {
    EvaluatedConfig ec = EvaluatedConfig.builder("foo", "bar").build();
    EvaluatedConfig concealed = EvaluatedConfig.builder("boo", "baz").concealed(true).build();

    // The mock returns one plain and one concealed config for any evaluation context.
    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    Mockito.when(eval.evaluateConfig(Matchers.any(ConfigEvaluationContext.class))).
        thenReturn(ImmutableList.of(ec, concealed));

    JinjaConfigFileGenerator generator = new JinjaConfigFileGenerator(ImmutableList.of(eval), "test.prop",
        PROPERTIES_TEMPLATE_BYTES);
    String generatedConfig =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));

    // Only the plain config is rendered; the concealed "boo" entry is dropped from the output.
    Assert.assertEquals("foo=bar\n", generatedConfig);
  }

  @Test
  public void testNoSpacesAroundEquals() throws ConfigGenException {
    final Map<String, String> fakeConfigsMap = ImmutableMap.of("name", "value");
    HardcodedIndependentConfigsEvaluator ce = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap);

    JinjaConfigFileGenerator generator = new JinjaConfigFileGenerator(ImmutableList.of(ce), "test.prop",
        PROPERTIES_TEMPLATE_BYTES);
    String generatedConfig =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));
    Assert.assertEquals("name=value\n", generatedConfig);
  }

  @Test
  public void testJsonTemplate() throws ConfigGenException {
    // Reads one value by key from globals inside literal JSON-like text.
    byte[] jsonTemplateBytes = "{name: \"{{globals['name']}}\"}".getBytes(StandardCharsets.UTF_8);
    final Map<String, String> fakeConfigsMap = ImmutableMap.of("name", "value");
    HardcodedIndependentConfigsEvaluator ce = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap);

    JinjaConfigFileGenerator generator = new JinjaConfigFileGenerator(ImmutableList.of(ce), "test.json", jsonTemplateBytes);
    String generatedConfig =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));
    Assert.assertEquals("{name: \"value\"}", generatedConfig);
  }

  @Test
  public void testNestedVariableTemplateShouldNotInterpretNested() throws ConfigGenException {
    byte[] jsonTemplateBytes = "{name: \"{{globals['name']}}\"}".getBytes(StandardCharsets.UTF_8);
    // The value itself contains template syntax; it must be emitted literally, not expanded again.
    final Map<String, String> fakeConfigsMap = ImmutableMap.of("name", "value{{nested}}");
    HardcodedIndependentConfigsEvaluator ce = new HardcodedIndependentConfigsEvaluator(fakeConfigsMap);

    JinjaConfigFileGenerator generator = new JinjaConfigFileGenerator(ImmutableList.of(ce), "test.json", jsonTemplateBytes);
    String generatedConfig =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));
    Assert.assertEquals("{name: \"value{{nested}}\"}", generatedConfig);
  }
}
