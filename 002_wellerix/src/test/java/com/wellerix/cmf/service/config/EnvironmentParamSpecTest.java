/*
 * Tests that EnvironmentParamSpec.parse turns newline-separated key=value text into a map. It
 * expects parse to reject input lacking '=', a key, a value, or a legal name, and to accept CR,
 * LF, CRLF or mixed line endings and extra blank lines. Every test shares the single static spec
 * instance. The last test also expects the validator helper to warn about a non-breaking space
 * inside a value.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class EnvironmentParamSpecTest {

  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  private static final EnvironmentParamSpec ps =
      EnvironmentParamSpec.builder()
      .displayNameKey("param spec")
      .descriptionKey("my param spec")
      .templateName("param_spec")
      .build();

  /**
   * The three line terminators the parser is expected to accept; doTestForNewline picks among them
   * either for a fixed style or at random per line.
   */
  private enum NewlineStyle {
    CR("\r"),
    LF("\n"),
    CRLF("\r\n");

    private final String newline;

    private NewlineStyle(String newline) {
      this.newline = newline;
    }

    private String getNewline() {
      return newline;
    }
  }

  private static final String[] WORDS = new String[] {"foo", "bar", "baz"};

  @Test(expected=ParamParseException.class)
  public void testNoEquals() throws ParamParseException {
    ps.parse("foobar");
  }

  @Test(expected=ParamParseException.class)
  public void testNoKey() throws ParamParseException {
    ps.parse("=foobar");
  }

  @Test(expected=ParamParseException.class)
  public void testNoValue() throws ParamParseException {
    ps.parse("foobar=");
  }

  @Test(expected=ParamParseException.class)
  public void testIllegalName() throws ParamParseException {
    // A key starting with '-' and containing ':' is expected to be rejected even though it has
    // both a key and a value.
    ps.parse("-XX:MaxPermSize=128m");
  }

  private void assertOneElem(Map<String, String> results) {
    Assert.assertEquals(1, results.size());
    Assert.assertEquals("1", results.get("asdf"));
  }

  @Test
  public void testNoNewline() throws ParamParseException {
    assertOneElem(ps.parse("asdf=1"));
  }

  @Test
  public void testExtraNewlines() throws ParamParseException {
    // Runs of CR and LF before and after the only entry must be skipped, leaving just asdf=1.
    assertOneElem(ps.parse("\r\r\n\nasdf=1\r\n\n\r\n"));
  }

  /**
   * For i from 0 to 2, builds i lines "WORDS[j]=j", each ended by the given style or, when style
   * is null, by a style chosen at random for that line. For example, i=2 with CRLF gives
   * "foo=0\r\nbar=1\r\n", expected to parse to {foo=0, bar=1}. i=0 gives an empty string, expected
   * to parse to an empty map.
   */
  private void doTestForNewline(NewlineStyle style) throws ParamParseException {
    Random r = new Random();
    NewlineStyle[] allStyles = NewlineStyle.values();
    for (int i = 0; i < WORDS.length; i++) {
      StringBuilder sb = new StringBuilder();
      for (int j = 0; j < i; j++) {
        sb.append(WORDS[j]);
        sb.append('=');
        sb.append(j);
        NewlineStyle styleToUse = (style != null) ? style :
          allStyles[r.nextInt(allStyles.length)];
        sb.append(styleToUse.getNewline());
      }
      Map<String, String> results = ps.parse(sb.toString());
      Assert.assertEquals(i, results.size());
      for (int j = 0; j < i; j++) {
        Assert.assertEquals(String.valueOf(j), results.get(WORDS[j]));
      }
    }
  }

  @Test
  public void testNewlines() throws ParamParseException {
    for (NewlineStyle style : NewlineStyle.values()) {
      doTestForNewline(style);
    }
  }

  @Test
  public void testMixedNewlines() throws ParamParseException {
    // Passing null makes each line choose its own terminator, so one input can mix styles; the
    // Random is unseeded, so the mix differs between runs.
    doTestForNewline(null);
  }

  @Test
  public void testUnicodePunctuation() throws ParamParseException {
    // The value holds a non-breaking space (U+00A0) between the two words.
    String value = "hello\u00A0world";
    String input = "foo=" + value;
    Map<String, String> env = ps.parse(input);
    ParamSpecTestUtils.assertWarning(SHR, (ParamSpecImpl) ps, env,
        MessageWithArgs.of("message.paramSpecValidator.unicodePunctuationInContext",
            "\u00A0", value, "5")); // 5 is the index of the unicode char.
  }
}
