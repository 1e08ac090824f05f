/*
 * Verifies the text that TextConfigFileGenerator writes from one or more config evaluators. Each
 * test builds evaluators with fixed values, renders the generator through
 * ConfigGeneratorTestHelpers.getBytesFromGenerator, and compares the decoded string with the
 * expected text. The cases cover a single value copied unchanged, sensitive or concealed values
 * that leave the file empty, several evaluators joined by the default or a custom separator, and
 * stripping of carriage returns.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.Test;

public class TextConfigFileGeneratorTest {

  /**
   * Read from the platform, so the expected output of the multi-evaluator tests depends on the OS:
   * "\n" on Unix-like systems and "\r\n" on Windows.
   */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final String FILE_NAME = "config_file.txt";
  /**
   * The blank line and the trailing newline check that the generator keeps empty inner lines and
   * does not trim the end of a value.
   */
  private static final String CONFIG_VALUE = "stuff\nmore stuff\n\neven more stuff\n";
  private static final String SECOND_CONFIG_VALUE =
      "second config stuff\nsecond config more stuff\nsecond config even more stuff\n";
  private static final String THIRD_CONFIG_VALUE =
      "third config stuff\nthird config more stuff\nthird config even more stuff\n";
  /**
   * Same text as THIRD_CONFIG_VALUE except that every line ends in CR LF, so removing each CR
   * yields THIRD_CONFIG_VALUE exactly.
   */
  private static final String THIRD_CONFIG_VALUE_WITH_CTRL_CHARS =
          "third config stuff\r\nthird config more stuff\r\nthird config even more stuff\r\n";

  @Test
  public void testTextConfigFileGenerator() throws ConfigGenException {
    // Only the value reaches the output; the map key is not written to the file.
    ConfigEvaluator ce = new HardcodedIndependentConfigsEvaluator(
        ImmutableMap.of("unused_name", CONFIG_VALUE));

    TextConfigFileGenerator generator = new TextConfigFileGenerator(ce, FILE_NAME);
    assertEquals(FILE_NAME, generator.getOutputFileName());
    // new String(byte[]) decodes with the platform default charset. These values are ASCII only,
    // so they decode unchanged.
    String configFile =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));

    assertEquals(CONFIG_VALUE, configFile);
  }

  @Test
  public void testSensitive() throws ConfigGenException {
    GenericConfigEvaluator ce = new GenericConfigEvaluator() {
      @Override
      public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context) throws ConfigGenException {
        return ImmutableList.of(EvaluatedConfig.builder("foo", "bar").sensitive(true).build());
      }
    };

    TextConfigFileGenerator generator = new TextConfigFileGenerator(ce, FILE_NAME);
    // Only the sensitive and concealed tests pass the extra true argument. With it, the single
    // flagged value is left out and the file comes out empty.
    String configFile =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator, true));
    assertEquals("", configFile);
  }

  @Test
  public void testConcealed() throws ConfigGenException {
    GenericConfigEvaluator ce = new GenericConfigEvaluator() {
      @Override
      public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context) throws ConfigGenException {
        return ImmutableList.of(EvaluatedConfig.builder("foo", "bar").concealed(true).build());
      }
    };

    TextConfigFileGenerator generator = new TextConfigFileGenerator(ce, FILE_NAME);
    // A concealed value is treated like a sensitive one here: the only value is dropped, leaving
    // an empty file.
    String configFile =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator, true));
    assertEquals("", configFile);
  }

  @Test
  public void testTextConfigFileGeneratorMultipleInputs() throws ConfigGenException {
    ConfigEvaluator ce = new HardcodedIndependentConfigsEvaluator(
        ImmutableMap.of("unused_name", CONFIG_VALUE));
    ConfigEvaluator secondCe = new HardcodedIndependentConfigsEvaluator(
        ImmutableMap.of("unused_name", SECOND_CONFIG_VALUE));
    ConfigEvaluator thirdCe = new HardcodedIndependentConfigsEvaluator(
        ImmutableMap.of("unused_name", THIRD_CONFIG_VALUE));
    List<ConfigEvaluator> evaluators = ImmutableList.of(ce, secondCe, thirdCe);

    TextConfigFileGenerator generator = new TextConfigFileGenerator(evaluators, FILE_NAME);
    assertEquals(FILE_NAME, generator.getOutputFileName());
    String configFile =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));

    // Separators go only between values, never after the last one, so three values give two
    // LINE_SEPARATORs.
    assertEquals(CONFIG_VALUE + LINE_SEPARATOR +
        SECOND_CONFIG_VALUE + LINE_SEPARATOR + THIRD_CONFIG_VALUE, configFile);
  }

  @Test
  public void testTextConfigFileGeneratorCustomSeparator() throws ConfigGenException {
    String separator = "---";
    ConfigEvaluator ce = new HardcodedIndependentConfigsEvaluator(
        ImmutableMap.of("unused_name", CONFIG_VALUE));
    ConfigEvaluator secondCe = new HardcodedIndependentConfigsEvaluator(
        ImmutableMap.of("unused_name", SECOND_CONFIG_VALUE));
    List<ConfigEvaluator> evaluators = ImmutableList.of(ce, secondCe);

    // An empty StripChars set means nothing is stripped, so the output is exactly CONFIG_VALUE,
    // then "---", then SECOND_CONFIG_VALUE.
    TextConfigFileGenerator generator
        = new TextConfigFileGenerator(evaluators, FILE_NAME, separator,
            ImmutableSet.<TextConfigFileGenerator.StripChars>of());
    String configFile =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));

    assertEquals(CONFIG_VALUE + separator + SECOND_CONFIG_VALUE, configFile);
  }

  @Test
  public void testTextConfigFileGeneratorStripCtlrChars() throws ConfigGenException {
    ConfigEvaluator ce = new HardcodedIndependentConfigsEvaluator(
            ImmutableMap.of("unused_name", CONFIG_VALUE));
    ConfigEvaluator secondCe = new HardcodedIndependentConfigsEvaluator(
            ImmutableMap.of("unused_name", SECOND_CONFIG_VALUE));
    ConfigEvaluator thirdCe = new HardcodedIndependentConfigsEvaluator(
            ImmutableMap.of("unused_name", THIRD_CONFIG_VALUE_WITH_CTRL_CHARS));
    List<ConfigEvaluator> evaluators = ImmutableList.of(ce, secondCe, thirdCe);

    // Stripping CR turns the third value's CR LF endings into plain LF. The joined result
    // therefore equals that of the multi-input test, even though one of the inputs differs.
    TextConfigFileGenerator generator = new TextConfigFileGenerator(
            evaluators, FILE_NAME, LINE_SEPARATOR, ImmutableSet.of(TextConfigFileGenerator.StripChars.CR));
    assertEquals(FILE_NAME, generator.getOutputFileName());
    String configFile =
            new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null, null, null, generator));

    assertEquals(CONFIG_VALUE + LINE_SEPARATOR +
            SECOND_CONFIG_VALUE + LINE_SEPARATOR + THIRD_CONFIG_VALUE, configFile);
  }

}
