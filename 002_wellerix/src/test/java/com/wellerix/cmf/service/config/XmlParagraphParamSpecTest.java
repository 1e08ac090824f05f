/*
 * Checks how XmlParagraphParamSpec validates values, through ParamSpecTestUtils.assertValid and
 * assertWarning. Problems are reported as warnings carrying a message key or text plus arguments,
 * not as exceptions. buildSpec varies two switches. Snippet mode accepts fragments without a
 * declaration, an empty value and several top-level property stanzas. Hadoop schema validation
 * additionally checks the structure of each property. The remaining cases cover malformed XML and
 * unusual Unicode characters, which are reported even when the XML is otherwise well-formed.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;

import org.junit.Test;

public class XmlParagraphParamSpecTest {

  /**
   * One registry, built with no arguments, is shared by every validation call in this class.
   */
  private static final ServiceHandlerRegistry SHR
          = new ServiceHandlerRegistry();

  /**
   * Two top-level stanzas with a comment between them and no common root. In the first, value
   * comes before name. The second has final written as "True" plus description elements. All of
   * this passes with both switches on.
   */
  private static final String VALID_HADOOP_SAFETY_VALVE =
      "  <property>\n" +
          "    <value>app,user</value>\n" +
          "    <name>hadoop.proxyuser.app.groups</name>\n" +
          "    <description>Allow the superuser app to impersonate any members of the group app and user</description>\n" +
          "  </property>\n" +
          "<!-- This is an awesome property -->" +
          "  <property>\n" +
          "    <name>hadoop.proxyuser.app.hosts</name>\n" +
          "    <value>*</value>\n" +
          "    <final>True</final>" +
          "    <description>The superuser can connect from any host to impersonate a user</description>\n" +
          "  </property>";

  /**
   * Well-formed as a snippet, but the first property has no name element, so only the Hadoop
   * schema check can raise the warning.
   */
  private static final String INVALID_HADOOP_SAFETY_VALVE =
          "<property>\n" + "<value>c_prop1_value</value>\n" + "</property>\n" +
          "<property>\n" + "<name>c_prop2_name</name>\n" +
          "<value> x</value>\n" + "<final>true</final>\n" +
          "</property>";

  /**
   * A whole property stanza sits inside the text of the outer name element.
   */
  private static final String INVALID_HADOOP_SAFETY_VALVE_WITH_NESTING =
          "<property>\n"
          + "<name>c_prop1_name         <property>\n"
          + "    <name>c_prop2_name</name>\n"
          + "    <value> z</value>\n"
          + "    <final>true</final>\n"
          + "  </property></name>\n"
          + "<value>c_prop1_value</value>\n"
          + "</property>\n";

  @Test
  public void testGoodXml() {
    ParamSpecTestUtils.assertValid(SHR,
            (ParamSpecImpl) buildSpec(false, false),
            "<?xml version=\"1.0\"?><b>foo</b>");
  }

  @Test
  public void testGoodXmlWithDoctype() {
    // The declared DTD is not read.
    ParamSpecTestUtils.assertValid(SHR,
            (ParamSpecImpl) buildSpec(false, false),
            "<?xml version=\"1.0\"?><!DOCTYPE b SYSTEM \"b.dtd\"><b>foo</b>");
  }

  /**
   * A closing tag appears before any root element. The parser's message is passed through after an
   * "Invalid XML: " prefix, with no arguments.
   */
  @Test
  public void testBadXml() {
    ParamSpecTestUtils.assertWarning(SHR,
            (ParamSpecImpl) buildSpec(false, false),
            "<?xml version=\"1.0\"?></bad>foo</bad>",
            MessageWithArgs.of("Invalid XML: The markup in the document preceding the root element must be well-formed.", new String[0]));
  }

  /**
   * Snippet mode accepts a bare fragment without an XML declaration.
   */
  @Test
  public void testGoodSnippet() {
    ParamSpecTestUtils.assertValid(SHR,
            (ParamSpecImpl) buildSpec(true, false), "<b>snippet</b>");
  }

  /**
   * An empty value counts as valid in snippet mode.
   */
  @Test
  public void testEmptySnippet() {
    ParamSpecTestUtils.assertValid(SHR,
            (ParamSpecImpl) buildSpec(true, false),
            "");
  }

  /**
   * The end tag does not match the open tag, so the parser's message names the expected "</not>".
   */
  @Test
  public void testBadSnippet() {
    ParamSpecTestUtils.assertWarning(SHR,
            (ParamSpecImpl) buildSpec(true, false),
            "<not></xml>",
            MessageWithArgs.of("Invalid XML: The element type \"not\" must be terminated by the matching end-tag \"</not>\".", new String[0]));
  }

  /**
   * The warning here comes from the Unicode punctuation check, not from XML parsing. Its arguments
   * are the offending character itself and "10".
   */
  @Test
  public void testBadSnippetWithNonBreakingSpace() {
    // this will be a non-breaking space
    String nonBreakingSpace = "\u00A0";

    // should get a warning with the non-breaking space included
    ParamSpecTestUtils.assertWarning(SHR,
            (ParamSpecImpl) buildSpec(false, false),
            "<property>" + nonBreakingSpace + nonBreakingSpace + "<name>foo</name><value>bar</value></property>",
            MessageWithArgs.of("message.paramSpecValidator.unicodePunctuation", nonBreakingSpace, "10"));
  }

  /**
   * Code point 8232 is appended as one char. Unlike the non-breaking space case, the warning
   * argument is the text "U+2028" rather than the raw character.
   */
  @Test
  public void testUnicodeUnprintable() throws ParamParseException {
    StringBuilder sb = new StringBuilder();
    // open XML tag: out of a tag -> should warn
    sb.append("<property>");
    sb.appendCodePoint(8232);
    sb.append("<name>foo</name><value>bar");
    sb.append("</value></property>");
    String str = sb.toString();

    // should get a warning with 'U+2028' included
    ParamSpecTestUtils.assertWarning(SHR,
            (ParamSpecImpl) buildSpec(false, false),
            str,
            MessageWithArgs.of("message.paramSpecValidator.unicodePunctuation", "U+2028", "10"));
  }

  @Test
  public void testGoodSnippetWithTwoStanzas() {
    ParamSpecTestUtils.assertValid(SHR,
            (ParamSpecImpl) buildSpec(true, true),
            VALID_HADOOP_SAFETY_VALVE);
  }

  /**
   * Tabs, newlines and spaces around and inside an otherwise empty property are accepted.
   */
  @Test
  public void testGoodSnippetWithLotsOfWhitespace() {
    ParamSpecTestUtils.assertValid(SHR,
            (ParamSpecImpl) buildSpec(true, false),
            "\t\n <property>\n</property>\t\n ");
  }

  /**
   * Three values must each warn under full validation. The last is the valid two-stanza value with
   * one stray ">" in front.
   */
  @Test
  public void testBadHadoopSafetyValve() {
    ParamSpecTestUtils.assertWarning(SHR,
        (ParamSpecImpl) buildSpec(true, true),
        INVALID_HADOOP_SAFETY_VALVE);

    // This case is considered invalid XML and the well formed check will fail.
    ParamSpecTestUtils.assertWarning(SHR,
        (ParamSpecImpl) buildSpec(true, true),
        INVALID_HADOOP_SAFETY_VALVE_WITH_NESTING);

    ParamSpecTestUtils.assertWarning(SHR,
        (ParamSpecImpl) buildSpec(true, true),
        ">" + VALID_HADOOP_SAFETY_VALVE);
  }

  /**
   * Only the snippet and schema-validation switches vary between tests; the three keys are the
   * same "x" for every spec.
   */
  XmlParagraphParamSpec buildSpec(boolean isSnippet,
      boolean validateHadoopConfigSchema) {
    return XmlParagraphParamSpec.builder()
        .templateName("x")
        .descriptionKey("x")
        .displayNameKey("x")
        .setSnippet(isSnippet)
        .setHadoopConfigSchemaValidation(validateHadoopConfigSchema)
        .build();
  }
}
