/*
 * Checks that the key/value file generator writes one line per evaluated config, ending each line
 * with a newline. Lines follow evaluator order and then each evaluator's own order. The default
 * delimiter is a space, and "=" is written with no padding. Concealed configs are dropped. Blob
 * output from a HardcodedConfigEvaluator is copied verbatim when the last flag allows it and
 * raises ConfigGenException otherwise.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class KeyValueConfigFileGeneratorTest {
  @Test
  public void testPropertiesConfigFileGenerator() throws Exception {
    // ImmutableMap keeps insertion order, so name1 is written before name2.
    Map<String, String> fakeConfigsMap1 = ImmutableMap.of("name1", "value1",
        "name2", "value2");
    Map<String, String> fakeConfigsMap2 = ImmutableMap.of("name3", "value3");
    HardcodedIndependentConfigsEvaluator ce1 =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap1);
    HardcodedIndependentConfigsEvaluator ce2 =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap2);

    // List order decides file order: ce1's two lines come before ce2's line.
    KeyValueConfigFileGenerator generator = new KeyValueConfigFileGenerator(
        ImmutableList.of(ce1, ce2), "test.prop");

    Assert.assertEquals("test.prop", generator.getOutputFileName());
    // All four context arguments are null; the test relies on these hardcoded evaluators working
    // without a context.
    String config = new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(
        null, null, null, null, generator));
    // The default delimiter is a single space, and every line, including the last, ends with a
    // newline.
    Assert.assertEquals("name1 value1\nname2 value2\nname3 value3\n", config);
  }

  @Test
  public void testConcealedConfig() throws Exception {
    EvaluatedConfig ec = EvaluatedConfig.builder("foo", "bar").build();
    EvaluatedConfig concealed = EvaluatedConfig.builder("boo", "baz")
        .concealed(true).build();
    // The mock returns both configs for any context, so only the concealed flag separates them.
    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    Mockito.when(eval.evaluateConfig(Matchers.any(ConfigEvaluationContext.class))).thenReturn(
        ImmutableList.of(ec, concealed));

    KeyValueConfigFileGenerator generator = new KeyValueConfigFileGenerator(
        ImmutableList.of(eval), "test.prop");
    String generatedConfig = new String(
        ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null,
            null, generator));
    // The concealed boo/baz entry is left out entirely rather than masked.
    Assert.assertEquals("foo bar\n", generatedConfig);
  }

  @Test
  public void testNoSpacesAroundCustomDelimiter() throws ConfigGenException {
    Map<String, String> fakeConfigsMap = ImmutableMap.of("name", "value");
    HardcodedIndependentConfigsEvaluator ce =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap);
    KeyValueConfigFileGenerator generator = new KeyValueConfigFileGenerator(
        ImmutableList.of(ce), "test.prop", "=", false);

    String generatedConfig = new String(
        ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null,
            null, generator));
    Assert.assertEquals("name=value\n", generatedConfig);
  }

  @Test
  public void testBlobs() throws ConfigGenException {
    testBlobsHelper(true);
  }

  /**
   * With a blob evaluator present and blobs disallowed, generation must fail with
   * ConfigGenException.
   */
  @Test(expected=ConfigGenException.class)
  public void testBlobsNotAllowed() throws ConfigGenException {
    testBlobsHelper(false);
  }

  private void testBlobsHelper(boolean allowBlobs) throws ConfigGenException {
    Map<String, String> fakeConfigsMap = ImmutableMap.of("name", "value");
    HardcodedIndependentConfigsEvaluator ce =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap);
    String blob = "I am a blob\nwith multiple lines";
    // This evaluator yields raw multi-line text rather than a name/value pair.
    HardcodedConfigEvaluator blobCe = new HardcodedConfigEvaluator(blob);
    KeyValueConfigFileGenerator generator = new KeyValueConfigFileGenerator(
        ImmutableList.of(ce, blobCe), "test.prop", "=", allowBlobs);

    String generatedConfig = new String(
        ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null,
            null, generator));
    // The blob follows the key lines unchanged, including its inner newline, plus one trailing
    // newline.
    Assert.assertEquals("name=value\n" + blob + "\n", generatedConfig);
  }
}
