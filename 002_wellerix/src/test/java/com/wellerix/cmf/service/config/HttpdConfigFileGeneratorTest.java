/*
 * Renders nested httpd-style sections through the file generator and compares the output text
 * exactly. Sections contain config evaluators or further sections. One test nests a named section
 * inside an unnamed one; the other checks that a concealed config is left out of the file.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HttpdConfigFileGeneratorTest {

  private static final Map<String, String> FAKE_CONFIGS_MAP1 =
      ImmutableMap.of("name1", "value1", "name2", "value2");

  private static final Map<String, String> FAKE_CONFIGS_MAP1A =
      ImmutableMap.of("name1a", "value1a", "name2a", "value2a");

  private static final HardcodedIndependentConfigsEvaluator CE1 =
      new HardcodedIndependentConfigsEvaluator(FAKE_CONFIGS_MAP1);

  private static final HardcodedIndependentConfigsEvaluator CE1A =
      new HardcodedIndependentConfigsEvaluator(FAKE_CONFIGS_MAP1A);

  /**
   * Each config is written as "name value". The unnamed outer section emits its entries with no
   * tags, the inner section is wrapped in "<thing> " and "</thing> " with a trailing space, and
   * the file ends with an extra blank line.
   */
  private static final String EXPECTED_FILE =
      "name1 value1\n" + "name2 value2\n" + "<thing> \n" + "name1a value1a\n"
      + "name2a value2a\n" + "</thing> \n" + "\n";

  @Test
  public void testHttpdConfigFileGenerator() throws ConfigGenException {
    // An empty section name produces no open or close tags, which is why name1 and name2 appear
    // bare in the expected file.
    HttpdConfigSectionEvaluator hse1 = new HttpdConfigSectionEvaluator(
        "", ImmutableList.of(
            CE1,
            new HttpdConfigSectionEvaluator("thing", ImmutableList.of(CE1A))));
    assertHttpdConfigsMatch(ImmutableList.of(hse1), EXPECTED_FILE);
  }

  @Test
  public void testConcealedConfigs() throws ConfigGenException {
    ConfigEvaluationContext ctx = Mockito.mock(ConfigEvaluationContext.class);
    GenericConfigEvaluator eval =
        Mockito.mock(GenericConfigEvaluator.class);
    EvaluatedConfig concealed = EvaluatedConfig.builder("boo", "baz").concealed(true).build();
    Mockito.when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.of(concealed));
    HttpdConfigSectionEvaluator hse1 = new HttpdConfigSectionEvaluator(
        "dir1", ImmutableList.of(eval));
    // Only the empty dir1 tags remain in the expected text, so the concealed boo entry must not be
    // written.
    assertHttpdConfigsMatch(ImmutableList.of(hse1), "<dir1> \n</dir1> \n" + "\n");
  }

  private void assertHttpdConfigsMatch(List<HttpdConfigSectionEvaluator> httpdEvaluators,
      String expectedFile) throws ConfigGenException {
    HttpdConfigFileGenerator generator = new HttpdConfigFileGenerator(httpdEvaluators, "test.prop");
    Assert.assertEquals("test.prop", generator.getOutputFileName());
    // Null is passed for every context argument; the evaluators used here are hardcoded or mocked.
    String configs = new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));
    Assert.assertEquals(expectedFile, configs);
  }

}
