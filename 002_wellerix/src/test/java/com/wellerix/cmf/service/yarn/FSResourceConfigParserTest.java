/*
 * Checks the regex text that FSResourceConfigParser.getPatternForSearch builds from its two flags
 * and an optional resource name.
 */
package com.wellerix.cmf.service.yarn;

import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for the FSResourceConfigParser class.
 */
public class FSResourceConfigParserTest {

  @Test
  public void TestPatternCreatorNewStyle() {
    Pattern pattern = FSResourceConfigParser.getPatternForSearch(true, false,
        "custom_resource");
    // Name, optional whitespace, '=', then an integer in group 1; for example "custom_resource =
    // 4" captures "4".
    Assert.assertEquals("custom_resource\\s*=\\s*(\\d+)", pattern.pattern());
  }

  @Test
  public void TestPatternCreatorNewStylePercentage() {
    Pattern pattern = FSResourceConfigParser.getPatternForSearch(true, true,
        "custom_resource");
    // Group 1 is the whole number, group 2 its integer part and group 3 an optional dot with
    // digits, followed by optional whitespace and '%'.
    Assert.assertEquals("custom_resource\\s*=\\s*((\\d+)(\\.\\d*)?)\\s*%",
        pattern.pattern());
  }

  @Test
  public void TestPatternCreatorOldStyle() {
    // With the first flag false and a null name, the pattern has no name prefix and matches a
    // number, '%', and trailing whitespace.
    Pattern pattern = FSResourceConfigParser.getPatternForSearch(false, true,
        null);
    Assert.assertEquals("((\\d+)(\\.\\d*)?)\\s*%\\s*", pattern.pattern());
  }
}
