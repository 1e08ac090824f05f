/*
 * Checks that the Hue config file generator writes each section header on its own line followed by
 * name=value lines, in the order the section evaluators are listed, and reports "test.prop" as its
 * output file name. Each test wraps fixed-value evaluators or Mockito mocks in
 * HueConfigSectionEvaluator objects, hands them to a generator, and compares the whole generated
 * text as one string. The cases cover double-bracket headers written as given, sensitive and
 * concealed entries that leave only the header, backslashes passed through unchanged, and a
 * section dropped while its condition predicate returns false.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.ini4j.InvalidFileFormatException;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Tests for the hue configuration file generator.
 */
public class HueConfigFileGeneratorTest {

  /**
   * ImmutableMap keeps insertion order, and the expected strings below rely on it: name1 must come
   * out before name2.
   */
  private static final Map<String, String> FAKE_CONFIGS_MAP1 =
      ImmutableMap.of("name1", "value1", "name2", "value2");
  private static final Map<String, String> FAKE_CONFIGS_MAP1A =
      ImmutableMap.of("name1a", "value1a", "name2a", "value2a");
  private static final Map<String, String> FAKE_CONFIGS_MAP2 =
      ImmutableMap.of("name3", "value3");
  /**
   * The Java literal holds single backslashes, as in 127\.0\.0\.1; the expected output holds the
   * same single backslashes, so any escaping step that doubled them would fail the backslash test.
   */
  private static final Map<String, String> FAKE_CONFIGS_MAP_BACKSLASHES =
      ImmutableMap.of("whitelist",
          "(localhost|127\\.0\\.0\\.1):(50030|50070|50060|50075)");

  /**
   * One evaluator per section, each built on one of the fixed maps above and shared by the tests
   * that expect those entries.
   */
  private static final HardcodedIndependentConfigsEvaluator CE1 =
      new HardcodedIndependentConfigsEvaluator(FAKE_CONFIGS_MAP1);
  private static final HardcodedIndependentConfigsEvaluator CE1A =
      new HardcodedIndependentConfigsEvaluator(FAKE_CONFIGS_MAP1A);
  private static final HardcodedIndependentConfigsEvaluator CE2 =
      new HardcodedIndependentConfigsEvaluator(FAKE_CONFIGS_MAP2);

  /**
   * Every line ends with a newline, including the last, and the "[[section 1a]]" header appears
   * exactly as passed in, between section 1 and section 2.
   */
  private static final String EXPECTED_FILE =
      "[section 1]\nname1=value1\nname2=value2\n[[section 1a]]\nname1a=value1a\nname2a=value2a\n[section 2]\nname3=value3\n";
  /**
   * Same as EXPECTED_FILE without the "[[section 1a]]" header and its two entries, which is the
   * output when that section's condition is false.
   */
  private static final String EXPECTED_FILE_SKIP_SECTION =
      "[section 1]\nname1=value1\nname2=value2\n[section 2]\nname3=value3\n";

  private static final String EXPECTED_FILE_BACKSLASHES =
      "[whitelist]\nwhitelist=(localhost|127\\.0\\.0\\.1):(50030|50070|50060|50075)\n";

  /**
   * Tests that the HueConfigFileGenerator generates a config file correctly given a simple set of
   * parameters.
   */
  @Test
  public void testHueConfigFileGenerator() throws ConfigGenException,
      InvalidFileFormatException, IOException {
    HueConfigSectionEvaluator hse1 = new HueConfigSectionEvaluator("[section 1]",
        ImmutableList.of((GenericConfigEvaluator) CE1));
    HueConfigSectionEvaluator hse1a = new HueConfigSectionEvaluator("[[section 1a]]",
        ImmutableList.of((GenericConfigEvaluator) CE1A));
    HueConfigSectionEvaluator hse2 = new HueConfigSectionEvaluator("[section 2]",
        ImmutableList.of((GenericConfigEvaluator) CE2));

    // The list order sets the file order: hse1, hse1a, hse2 gives section 1, then 1a, then 2.
    assertHueConfigsMatch(ImmutableList.of(hse1, hse1a, hse2), EXPECTED_FILE);
  }

  @Test
  public void testSensitive()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    ConfigEvaluationContext ctx = Mockito.mock(ConfigEvaluationContext.class);

    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    EvaluatedConfig ignored = EvaluatedConfig.builder("boo", "baz").sensitive(true).build();
    Mockito.when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.of(ignored));

    HueConfigSectionEvaluator hse1 = new HueConfigSectionEvaluator("[section 1]",
        ImmutableList.of(eval));
    // The expected text is the header alone, so no boo=baz line may be written for the sensitive
    // entry.
    assertHueConfigsMatch(ImmutableList.of(hse1), "[section 1]\n");
  }

  @Test
  public void testConcealed()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    ConfigEvaluationContext ctx = Mockito.mock(ConfigEvaluationContext.class);

    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    // The concealed flag is set instead of sensitive, and the expected output is again the bare
    // header.
    EvaluatedConfig concealed = EvaluatedConfig.builder("boo", "baz").concealed(true).build();
    Mockito.when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.of(concealed));

    HueConfigSectionEvaluator hse1 = new HueConfigSectionEvaluator("[section 1]",
        ImmutableList.of(eval));
    assertHueConfigsMatch(ImmutableList.of(hse1), "[section 1]\n");
  }

  /**
   * Make sure that backslashes are NOT escaped.
   */
  @Test
  public void testEscapingDisabledConfigFileGenerator() throws ConfigGenException,
      InvalidFileFormatException, IOException {
    HardcodedIndependentConfigsEvaluator ce =
        new HardcodedIndependentConfigsEvaluator(FAKE_CONFIGS_MAP_BACKSLASHES);
    HueConfigSectionEvaluator hse = new HueConfigSectionEvaluator("[whitelist]",
        ImmutableList.of((GenericConfigEvaluator) ce));
    // The generator is built directly here rather than through assertHueConfigsMatch, but the
    // steps and checks match that helper.
    HueConfigFileGenerator generator =
        new HueConfigFileGenerator(ImmutableList.of(hse), "test.prop");
    Assert.assertEquals("test.prop", generator.getOutputFileName());
    // new String uses the platform default charset, which is enough here because the output is
    // ASCII.
    String configs =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null,
            null, null, generator));
    Assert.assertEquals(EXPECTED_FILE_BACKSLASHES, configs);
  }

  /**
   * Test that sections are properly skipped when the conditions are not met.
   */
  @Test
  public void testSkippingSectionsBasedOnCondition() throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    // Mock the conditional evaluator
    ConfigEvaluationPredicate mockCondEvaluator = Mockito.mock(ConfigEvaluationPredicate.class);
    // A Mockito boolean stub returns false by default, so section 1a is skipped whatever arguments
    // the generator passes, not only these nulls.
    Mockito.when(mockCondEvaluator.checkCondition(null /* sdp */, null /* service */, null /* role */,
        null /* rh */, null /* conf */)).thenReturn(false);

    // Create the section evaluators: the first and the second should be included, the 1a section
    // should not. We expect the config file with the 1a section disabled.
    HueConfigSectionEvaluator hse1 = new HueConfigSectionEvaluator("[section 1]",
        ImmutableList.of((GenericConfigEvaluator) CE1));
    // Only this section takes a predicate; the two-argument constructor used for the other
    // sections gives no condition, and both runs expect those sections to be written.
    HueConfigSectionEvaluator hse1a = new HueConfigSectionEvaluator("[[section 1a]]",
        mockCondEvaluator, ImmutableList.of((GenericConfigEvaluator) CE1A));
    HueConfigSectionEvaluator hse2 = new HueConfigSectionEvaluator("[section 2]",
        ImmutableList.of((GenericConfigEvaluator) CE2));
    assertHueConfigsMatch(ImmutableList.of(hse1, hse1a, hse2), EXPECTED_FILE_SKIP_SECTION);

    // Set the conditional evaluator to return a positive result and make sure the 1a section now
    // gets added in
    Mockito.when(mockCondEvaluator.checkCondition(Matchers.any(ServiceDataProvider.class),
        Matchers.any(DbService.class), Matchers.any(DbRole.class), Matchers.any(RoleHandler.class),
        Matchers.any()))
            .thenReturn(true);
    // After the predicate is re-stubbed to return true for any arguments, a new 1a evaluator is
    // built while hse1 and hse2 are reused, and the full EXPECTED_FILE is now required.
    hse1a = new HueConfigSectionEvaluator("[[section 1a]]",
        mockCondEvaluator, ImmutableList.of((GenericConfigEvaluator) CE1A));
    assertHueConfigsMatch(ImmutableList.of(hse1, hse1a, hse2), EXPECTED_FILE);
  }

  /**
   * Creates a HueConfigFileGenerator with the given {@code HueConfigSectionEvaluator}s and asserts
   * that the resulting file matches the expectation.
   *
   * @param hueEvaluators the {@code HueConfigSectionEvaluator}s to use
   * @param expectedFile the expected file contents
   */
  private void assertHueConfigsMatch(List<HueConfigSectionEvaluator> hueEvaluators,
      String expectedFile)
          throws ConfigGenException {
    // Shared check used by most tests: build the generator, confirm the file name, render the
    // bytes, and compare them with the expected text.
    HueConfigFileGenerator generator =
        new HueConfigFileGenerator(hueEvaluators, "test.prop");
    Assert.assertEquals("test.prop", generator.getOutputFileName());
    // The first four arguments are null, so the output depends only on the section evaluators.
    String configs =
        new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(null, null,
            null, null, generator));
    Assert.assertEquals(expectedFile, configs);
  }

}
