/*
 * Exercises template evaluation with mustache. A JsonSearchTemplate holding an input map, output
 * templates and a weight is wrapped in a SearchTemplate built from the manager's mustache factory.
 * process then renders each output template against a data map into the attributes of a
 * SearchDocument. Other tests load the real templates through readSearchItems and initialize, and
 * check that every i18n key they use has a translation.
 */
package com.wellerix.server.web.cmf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.server.web.common.I18n;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.TemplateFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Test the {@link SearchTemplateManager} and {@link SearchTemplate} classes to ensure that
 * our uses of mustache behave as expected.
 */
public class SearchTemplateManagerTest {

  /**
   * JUnit creates a new test instance for each test method, so each test gets its own manager.
   * Only some tests call initialize on it; the rest use just its mustache factory.
   */
  SearchTemplateManager ns = new SearchTemplateManager();

  @Test
  public void testReadingJson() throws IOException {
    List<JsonSearchTemplate> out = ns.readSearchItems();
    // There are many of these, but this should always be true.
    assertTrue(out.size() > 0);
  }

  @Test
  public void testTemplateEvaluationWithArray() {
    // Test that whitespace is handled appropriately.
    JsonSearchTemplate raw = new JsonSearchTemplate();
    raw.input = ImmutableMap.<String, Object>of("type", "global");
    // The double space after {{x}} is kept. The section repeats once per list element with {{.}}
    // as the element, and the comment renders nothing, giving "z  a b c ".
    raw.output = ImmutableMap.<String, Object>of("a", "{{x}}  {{#y}}{{.}} {{! comment }}{{/y}}");
    raw.weight = 10;
    SearchTemplate si = new SearchTemplate(ns.mustacheFactory, 0, raw);

    Map<String, Object> data = ImmutableMap.<String, Object>of(
      "x", "z",
      "y", ImmutableList.<String>of("a", "b", "c")
    );
    SearchDocument out = si.process(null, data);
    assertEquals("z  a b c ", out.attributes.get("a"));
  }

  @Test
  public void testTemplateEvaluation() {
    JsonSearchTemplate raw = new JsonSearchTemplate();
    raw.input = ImmutableMap.<String, Object>of("type", "global");
    raw.output = ImmutableMap.<String, Object>of("a", "{{x}} and {{y}}", "b", "{{z}}");
    raw.weight = 10;
    SearchTemplate si = new SearchTemplate(ns.mustacheFactory, 0, raw);

    Map<String, Object> data = ImmutableMap.<String, Object>of("x", "alice", "y", "bob", "z",
        "charlie");
    SearchDocument out = si.process(null, data);
    assertEquals("alice and bob", out.attributes.get("a"));
    assertEquals("charlie", out.attributes.get("b"));
    // process leaves one attribute beyond the two rendered outputs, hence three.
    assertEquals(3, out.attributes.size());
  }

  @Test
  public void testI18nEvaluation() {
    // Set up the locale for the translations.
    LocaleTestBase.beforeClass();
    // The locale setup is undone in finally, so a failed assertion does not leave it in place for
    // later tests.
    try {
      JsonSearchTemplate raw = new JsonSearchTemplate();
      raw.input = ImmutableMap.<String, Object>of("type", "global");
      // Test the i18n mechanism itself.
      raw.output = ImmutableMap.<String, Object>of("a", "{{#i18n}}label.property{{/i18n}}");
      raw.weight = 10;
      SearchTemplate si = new SearchTemplate(ns.mustacheFactory, 0, raw);

      Map<String, Object> data = ImmutableMap.<String, Object>of();
      // Empty data is enough because the i18n section only translates its literal key.
      SearchDocument out = si.process(null, data);
      // "label.property" maps to "Property".
      assertEquals("Should have been translated.", "Property", out.attributes.get("a"));
    } finally {
      LocaleTestBase.afterClass();
    }
  }

  @Test
  public void testSpaceNumbersEvaluation() {
    JsonSearchTemplate raw = new JsonSearchTemplate();
    raw.input = ImmutableMap.<String, Object>of("type", "global");
    // The plain {{hostName}} copies the name unchanged. The space_numbers section then pads its
    // digit run with spaces, so "foo123.baz.com" also yields "foo 123 .baz.com".
    raw.output = ImmutableMap.<String, Object>of("a", "{{hostName}} " +
        "{{#space_numbers}}{{hostName}}{{/space_numbers}}");
    raw.weight = 10;
    SearchTemplate si = new SearchTemplate(ns.mustacheFactory, 0, raw);
    Map<String, Object> data = ImmutableMap.<String, Object>of("hostName", "foo123.baz.com");
    SearchDocument out = si.process(null, data);
    assertEquals("foo123.baz.com foo 123 .baz.com", out.attributes.get("a"));
  }

  @Test
  public void testAllI18n() throws IOException {
    // Validates that all of the i18n keys used by the templates have translations.
    //
    // Iterates over all templates and evaluates them with a function that
    // checks every translation for a reasonable result.
    //
    SearchTemplateManager stm = new SearchTemplateManager();
    stm.initialize();
    for (SearchTemplate t : stm.templates.values()) {
      for (Mustache m : t.templates.values()) {
        StringWriter sw = new StringWriter();
        // Only the i18n function is supplied as data, so each template runs just far enough to
        // hand every key it uses to the checking function. The rendered text itself is discarded.
        m.execute(sw, ImmutableMap.<String, TemplateFunction>of(
          "i18n",
          new TemplateFunction() {
            @Override public String apply(String input) {
              // A missing key translates to itself.
              String translated = I18n.t(input);
              // A translation equal to its key fails the test and names that key in the message.
              assertFalse("Missing key: " + input, input.equals(translated));
              // The returned text is not used; only the assertion above matters.
              return "";
            }
          }));
      }
    }
  }

  @Test
  public void testTemplateError() {
    JsonSearchTemplate raw = new JsonSearchTemplate();
    raw.output = ImmutableMap.<String, Object>of("a", "{{doesnotexist}}");
    raw.input = ImmutableMap.<String, Object>of("type", "global");
    raw.weight = 10;
    SearchTemplate si = new SearchTemplate(ns.mustacheFactory, 0, raw);
    Map<String, Object> data = ImmutableMap.<String, Object>of();
    // A variable absent from the data renders as the empty string, and process records a debug
    // attribute, giving exactly two attributes.
    SearchDocument out = si.process(SearchEntityType.GLOBAL, data);
    // No value.
    assertEquals("", out.attributes.get("a"));
    // Include the debug message.
    assertNotNull(out.attributes.get("__entity_debug"));
    assertEquals(2, out.attributes.size());
  }

  @Test
  public void testTemplateInitialization() throws IOException {
    // initialize fills the templates map, the same map that testAllI18n walks.
    ns.initialize();
    assertTrue(ns.templates.size() > 0);
  }
}
