/*
 * Checks UmaskParamSpec, which parses umask strings as octal and formats values back as
 * three-digit octal text. PS is built once in @BeforeClass and shared by all the tests, which only
 * read from it.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class UmaskParamSpecTest {

  private static UmaskParamSpec PS;

  @BeforeClass
  public static void setup() {
    PS = UmaskParamSpec.builder()
        .i18nKeyPrefix("foo")
        .templateName("foo")
        .build();
  }

  @Test
  public void testOctalParsing() throws ParamParseException {
    // 0010L is a Java octal literal, equal to 8, so "010" must parse to 8.
    assertEquals(0010L, PS.parse("010").longValue());
  }

  @Test
  public void testPadding() {
    // Values are written in octal and padded to three digits: 2 gives "002", 40 (octal 50) gives
    // "050", and 511 (octal 777) gives "777".
    assertEquals("002", PS.toConfigFileString(2L));
    assertEquals("050", PS.toConfigFileString((40L)));
    assertEquals("777", PS.toConfigFileString(511L));
  }

  @Test(expected = ParamParseException.class)
  public void testDecimalParsing() throws ParamParseException {
    // "555" has no leading zero, unlike "010", and the test expects it to be rejected.
    PS.parse("555");
  }

  @Test(expected = ParamParseException.class)
  public void testNullParsing() throws ParamParseException {
    PS.parse(null);
  }

  @Test(expected = ParamParseException.class)
  public void testStringParsing() throws ParamParseException {
    PS.parse("007: My name is Bond");
  }
}
