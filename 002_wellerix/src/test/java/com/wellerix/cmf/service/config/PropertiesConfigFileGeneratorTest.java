/*
 * Tests PropertiesConfigFileGenerator by giving it fixed config evaluators and rendering its
 * output to bytes through ConfigGeneratorTestHelpers, with every context argument null. Each test
 * then checks either the exact text or the values parsed back with ini4j Options. The cases cover
 * keys merged from several evaluators, concealed entries being left out, key=value with no spaces
 * around the equals sign, and raw blobs accepted or rejected by a constructor flag. A final case
 * covers de-duplication, where later evaluators override earlier ones and leave comment lines
 * explaining each replacement.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.ini4j.Options;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class PropertiesConfigFileGeneratorTest {
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Test
  public void testPropertiesConfigFileGenerator() throws Exception {
    //
    // Create independent evaluators
    //
    Map<String, String> fakeConfigsMap1 =
        ImmutableMap.of("name1", "value1", "name2", "value2");
    // name2 is in both maps with different values, so the two evaluators overlap on exactly one
    // key.
    Map<String, String> fakeConfigsMap2 =
        ImmutableMap.of("name2", "value3", "name3", "value3");
    HardcodedIndependentConfigsEvaluator ce1 =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap1);
    HardcodedIndependentConfigsEvaluator ce2 =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap2);

    //
    // Feed results into props file generator and write to a string
    //
    PropertiesConfigFileGenerator generator
        = new PropertiesConfigFileGenerator(ImmutableList.of(ce1, ce2),
            "test.prop");

    // The file name given to the constructor comes back unchanged.
    Assert.assertEquals("test.prop", generator.getOutputFileName());

    // Parsing the output with ini4j Options lets the checks compare values per key regardless of
    // line order; Options keeps every value written for a repeated key.
    Options opts = new Options(new ByteArrayInputStream(
          ConfigGeneratorTestHelpers.getBytesFromGenerator(
                  null, null, null, null, generator)));

    // Verify the results contain the proper keys
    Set<String> optionNames = opts.keySet();
    // Three distinct keys (name1, name2, name3), even though four entries were written.
    Assert.assertEquals(3, optionNames.size());

    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name1"),
        ImmutableList.of(fakeConfigsMap1.get("name1"))));
    // Without the override flag, name2 is written once per evaluator, so value2 and value3 both
    // survive as separate values of the same key.
    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name2"),
        ImmutableList.of(fakeConfigsMap1.get("name2"),
            fakeConfigsMap2.get("name2"))));
    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name3"),
        ImmutableList.of(fakeConfigsMap2.get("name3"))));
  }

  @Test
  public void testConcealedConfig() throws Exception {
    //
    // Create a regular value config and a concealed config (using a mock)
    //
    EvaluatedConfig ec =
        EvaluatedConfig.builder("foo", "bar").build();
    // The builder's concealed flag marks baz as a value that must not appear in the file.
    EvaluatedConfig concealed =
        EvaluatedConfig.builder("boo", "baz").concealed(true).build();
    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    // Any context matches, so the mock returns both configs even though the helper passes null
    // arguments.
    Mockito.when(eval.evaluateConfig(Matchers.any(ConfigEvaluationContext.class))).thenReturn(
        ImmutableList.of(ec, concealed));

    //
    // Feed results into props file generator and write to a string
    //
    PropertiesConfigFileGenerator generator
        = new PropertiesConfigFileGenerator(ImmutableList.of(eval),
            "test.prop");

    String generatedConfig =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(
            null, null, null, null, generator));

    // Only the regular config is written; the concealed one is left out entirely rather than
    // masked.
    Assert.assertEquals("foo=bar\n", generatedConfig);
  }

  @Test
  public void testNoSpacesAroundEquals() throws ConfigGenException {
    //
    // Create independent evaluators
    //
    Map<String, String> fakeConfigsMap = ImmutableMap.of("name", "value");

    HardcodedIndependentConfigsEvaluator ce =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap);

    //
    // Feed results into props file generator and write to a string
    //
    PropertiesConfigFileGenerator generator
        = new PropertiesConfigFileGenerator(ImmutableList.of(ce), "test.prop");

    String generatedConfig =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(
            null, null, null, null, generator));

    // Exact text comparison pins the format: no spaces around '=' and a trailing newline.
    Assert.assertEquals("name=value\n", generatedConfig);
  }

  /** Tests that blobs can be specified when the generator is configured to
   * allow it. */
  @Test
  public void testBlobs() throws ConfigGenException {
    testBlobsHelper(true);
  }

  /** Tests that trying to add a blob to a generator that doesn't allow blobs
   * will fail. */
  @Test
  public void testBlobsNotAllowed() throws ConfigGenException {
    expectedException.expect(ConfigGenException.class);
    // With blobs disallowed, the expected message shows the blob is rejected as an entry without a
    // key.
    expectedException.expectMessage("null key not allowed");
    testBlobsHelper(false);
  }

  /**
   * Shared by both blob tests; renders a normal name=value entry followed by a multi-line blob
   * from HardcodedConfigEvaluator, passing allowBlobs straight to the generator.
   */
  public void testBlobsHelper(boolean allowBlobs)
      throws ConfigGenException {
    //
    // Create independent evaluators
    //
    Map<String, String> fakeConfigsMap = ImmutableMap.of("name", "value");

    HardcodedIndependentConfigsEvaluator ce =
        new HardcodedIndependentConfigsEvaluator(fakeConfigsMap);
    String blob = "I am a blob\nwith multiple lines";
    HardcodedConfigEvaluator blobCe = new HardcodedConfigEvaluator(blob);

    //
    // Feed results into props file generator and write to a string
    //
    PropertiesConfigFileGenerator generator
        = new PropertiesConfigFileGenerator(ImmutableList.of(ce, blobCe),
            "test.prop", allowBlobs);

    String generatedConfig =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(
            null, null, null, null, generator));

    // When allowed, the blob is copied verbatim, embedded newline included, after the regular
    // entry and followed by its own newline.
    Assert.assertEquals("name=value\n" + blob + "\n", generatedConfig);
  }
  /**
   * Evaluators run in the order standard, override, safety, safetyRedux; built with the extra true
   * flag, the test expects later entries for a key to replace earlier ones, with each replaced
   * value recorded as a comment line.
   */
  @Test
  public void testDeDup() throws Exception {
    //
    // Create configs for: standard, override, safety
    //
    Map<String, String> standardConfigsMap =
        ImmutableMap.of("name1", "value1", "name2 ", "overridden",
            "name3", "will be overridden", "name4", "value4");
    // 'name2 ' has a trailing space here and in the standard map, while the safety map uses plain
    // 'name2'; the expected comments show both spaced entries being overridden by it.
    Map<String, String> overrideConfigsMap =
        ImmutableMap.of("name2 ", "just toying with you");

    Map<String, String> safetyConfigsMap =
        ImmutableMap.of("name3", "value3",
            "name2", "value2",
            "name5", "value5");
    Map<String, String> safetyReduxConfigsMap =
        ImmutableMap.of("name1", "value1");

    HardcodedIndependentConfigsEvaluator standard
        = new HardcodedIndependentConfigsEvaluator(standardConfigsMap, true);
    HardcodedIndependentConfigsEvaluator override =
        new HardcodedIndependentConfigsEvaluator(overrideConfigsMap, true);
    HardcodedIndependentConfigsEvaluator safety =
        new HardcodedIndependentConfigsEvaluator(safetyConfigsMap, true);
    HardcodedIndependentConfigsEvaluator safetyRedux =
        new HardcodedIndependentConfigsEvaluator(
            safetyReduxConfigsMap, true);
    //
    // Feed results into props file generator and write to a string
    //
    PropertiesConfigFileGenerator generator
        = new PropertiesConfigFileGenerator(
            ImmutableList.of(standard, override, safety, safetyRedux),
            "test.prop");

    String generatedFile =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(
            null, null, null, null, generator));
    // Each overwritten entry gets a comment quoting its original key and value. For example,
    // name3's 'will be overridden' from standard is replaced by safety's value3. name1 is also
    // reported, even though safetyRedux sets the same value1.
    List<String> overriddenComments = ImmutableList.of(
        "#'name1', originally set to 'value1' "
            + "(non-final), is overridden below by a safety valve",
        "#'name2 ', originally set to 'overridden' "
            + "(non-final), is overridden below by a safety valve",
        "#'name3', originally set to 'will be overridden' "
            + "(non-final), is overridden below by a safety valve",
        "#'name2 ', originally set to 'just toying with you' "
            + "(non-final), is overridden below by a safety valve");

    // Verify the comments appear in the string output
    for (String comment : overriddenComments) {
      // Only presence is checked, not the order or position of the comments.
      Assert.assertTrue(generatedFile.contains(comment));
    }

    // Verify the final results are written out properly
    Options opts = new Options(new ByteArrayInputStream(
          ConfigGeneratorTestHelpers.getBytesFromGenerator(
                  null, null, null, null, generator)));

    // Verify the results contain the proper keys
    Set<String> optionNames = opts.keySet();
    // Five keys, name1 through name5, each now with a single value.
    Assert.assertEquals(5, optionNames.size());

    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name1"),
        ImmutableList.of(safetyReduxConfigsMap.get("name1"))));
    // name2 ends up with only safety's value2, not either value set under 'name2 '.
    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name2"),
        ImmutableList.of(safetyConfigsMap.get("name2"))));
    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name3"),
        ImmutableList.of(safetyConfigsMap.get("name3"))));
    // name4 appears only in the standard map, so its original value stands.
    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name4"),
        ImmutableList.of(standardConfigsMap.get("name4"))));
    Assert.assertTrue(CollectionUtils.isEqualCollection(opts.getAll("name5"),
        ImmutableList.of(safetyConfigsMap.get("name5"))));
  }
}
