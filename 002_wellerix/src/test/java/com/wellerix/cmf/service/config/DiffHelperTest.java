/*
 * Compares DiffHelper.generateDiff output with expected diff texts stored as test resources. The
 * cases cover two edited XML files, an empty previous file, a change only in carriage returns, and
 * two key/value maps. All inputs and expected outputs are read once when the class is initialised
 * and shared by the tests.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Splitter;

import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

public class DiffHelperTest {
  private static final String BEFORE_FILE =
      ConfigGeneratorHelpers.loadFileToString("test-config-old.xml");
  private static final String AFTER_FILE =
      ConfigGeneratorHelpers.loadFileToString("test-config-new.xml");
  private static final String CONF_FILE_WITH_CR =
      ConfigGeneratorHelpers.loadFileToString("test-config-with-cr.xml");
  private static final String CONF_FILE_WITHOUT_CR =
      ConfigGeneratorHelpers.loadFileToString("test-config-without-cr.xml");
  private static final String FILE_DIFF =
      ConfigGeneratorHelpers.loadFileToString("test-config-diff");
  private static final String CR_DIFF =
      ConfigGeneratorHelpers.loadFileToString("test-config-cr-diff");
  private static final String NEW_FILE_DIFF =
      ConfigGeneratorHelpers.loadFileToString("test-config-diff-new");

  /**
   * Splits a properties-style resource on LF or CRLF line ends, trims each line, drops blank lines
   * and splits each remaining line at '=', so the line "k=v" becomes the entry k to v; Guava
   * rejects a duplicate key or a line without exactly one '='.
   */
  private static final Splitter.MapSplitter PROP_MAP_SPLITTER =
      Splitter.on(Pattern.compile("\r?\n")).trimResults().omitEmptyStrings().withKeyValueSeparator('=');
  private static final Map<String, String> OLD_MAP =
      PROP_MAP_SPLITTER.split(ConfigGeneratorHelpers.loadFileToString("test-map-old.prop"));
  private static final Map<String, String> NEW_MAP =
      PROP_MAP_SPLITTER.split(ConfigGeneratorHelpers.loadFileToString("test-map-new.prop"));
  private static final String MAP_DIFF =
      ConfigGeneratorHelpers.loadFileToString("test-map-diff");

  private static final DiffHelper DIFF_HELPER = new DiffHelper();

  @Test
  public void testStringDiff() {
    assertEquals(FILE_DIFF,
        DIFF_HELPER.generateDiff("name", BEFORE_FILE, AFTER_FILE));
  }

  @Test
  public void testEmptyFile() {
    // Old content is the empty string, so the expected output is the separate new-file fixture
    // rather than the plain diff fixture.
    assertEquals(NEW_FILE_DIFF,
        DIFF_HELPER.generateDiff("name", "", AFTER_FILE));
  }

  @Test
  public void testCRDiff() {
    // The two inputs differ in line endings, and the expected result is its own fixture, so any
    // change in how CR characters are handled shows up here.
    assertEquals(CR_DIFF,
        DIFF_HELPER.generateDiff("name", CONF_FILE_WITH_CR, CONF_FILE_WITHOUT_CR));
  }

  @Test
  public void testMapDiff() {
    assertEquals(MAP_DIFF,
        DIFF_HELPER.generateDiff("name", OLD_MAP, NEW_MAP));
  }
}
