/*
 * Checks the SELECT statement completer: it offers SELECT itself for empty or partial input, then
 * metrics and functions such as dt, and, after a complete term, operators and keywords like WHERE
 * and FROM. The completer is built once over an empty locale-keyed cache map and two empty lists
 * and is shared by every test. Each test passes a cursor, mostly at the end of the query, and a
 * result limit. Input the completer cannot place, such as an unknown identifier or a number still
 * being typed, gets no completions.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.server.web.cmf.charts.LocaleToMetricTypeaheadMap;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestSelectAutoCompleter {
  private static final int MAX_TIME_SERIES_LOCALE_CACHE_SIZE = 5;
  private static final int TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL = 1;

  private static AutoCompleter completer;

  @BeforeClass
  public static void beforeClass() {
    // This Guava cache is capped at five entries with concurrency level one; its map view starts
    // empty and is the locale-keyed store handed to the completer.
    CacheBuilder<Object, Object> typeaheadCacheBuilder = CacheBuilder.newBuilder()
        .maximumSize(MAX_TIME_SERIES_LOCALE_CACHE_SIZE)
        .concurrencyLevel(TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL);
    LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap = new LocaleToMetricTypeaheadMap(
        typeaheadCacheBuilder.<java.util.Locale,
            List<com.wellerix.server.web.cmf.charts.TypeaheadMetricInfo>>build().asMap());
    completer = new SelectAutoCompleter(localeToMetricTypeaheadMap, ImmutableList.of(), ImmutableList.of());
  }

  @Test
  public void testEmpty() {
    List<TypeaheadCompletion> completions = completer.getCompletions("", 0, 5);
    // With nothing typed, only the SELECT keyword is offered, even with room for five.
    assertEquals(1, completions.size());
    assertEquals("SELECT", completions.get(0).getValue().getTsquery());
  }

  @Test
  public void testInSelect() {
    List<TypeaheadCompletion> completions = completer.getCompletions("SEL", 3, 5);
    assertEquals(1, completions.size());
    // The partial SEL is replaced by the whole keyword.
    assertEquals("SELECT", completions.get(0).getValue().getTsquery());
  }

  @Test
  public void testAfterSelect() {
    String query = "SELECT";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    // While the cursor still touches SELECT, the keyword itself is the only completion.
    assertEquals(1, completions.size());
    assertEquals("SELECT", completions.get(0).getValue().getTsquery());

    query = "SELECT ";
    completions = completer.getCompletions(query, query.length(), 5);
    // Once a space follows, the limit of five is filled.
    assertEquals(5, completions.size());
  }

  @Test
  public void testPartialMetric() {
    String query = "select loa";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());
    // The lower-case select as typed is kept, and only the partial metric name after it is
    // replaced.
    assertEquals("select load_15", completions.get(0).getValue().getTsquery());
  }

  @Test
  public void testPartialCounterMetric() {
    String query = "select swap_";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());
    assertEquals("select swap_free", completions.get(0).getValue().getTsquery());
  }

  @Test
  public void testPartialDescription() {
    String query = "select 15";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    // Only a lower bound is asserted on the count, but the first result must be
    // csv_15min_rate_reqs_per_second.
    assertTrue(completions.size() >= 1);
    assertEquals("select csv_15min_rate_reqs_per_second", completions.get(0).getValue().getTsquery());
  }

  @Test
  public void testAfterMetric() {
    String query = "select cpu_percent ";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 10);
    // Six results under a limit of ten means the list after a term is complete, and it includes +,
    // WHERE and FROM.
    assertEquals(6, completions.size());

    boolean hasPlus = false;
    boolean hasWhere = false;
    boolean hasFrom = false;

    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("+")) {
        hasPlus = true;
      }
      if (completion.getLabel().equals("WHERE")) {
        hasWhere = true;
      }
      if (completion.getLabel().equals("FROM")) {
        hasFrom = true;
      }
    }

    assertTrue(hasPlus);
    assertTrue(hasWhere);
    assertTrue(hasFrom);
  }

  @Test
  public void testAfterComma() {
    String query = "select cpu_percent, ";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());
    boolean hasMetric = false;
    for (TypeaheadCompletion completion : completions) {
      // A metric label is the name, a colon and the display name, while testPartialMetric shows
      // that the query text gets the name alone.
      if (completion.getLabel().equals("abandon_block_avg_time: Abandon Block Average Time")) {
        hasMetric = true;
      }
    }
    assertTrue(hasMetric);
  }

  @Test
  public void testAfterCommaNoSpace() {
    String query = "select cpu_percent,";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 0);
    assertEquals(0, completions.size());
  }

  @Test
  public void testFunctions() {
    String query = "select dt";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 2);
    // Both slots under the limit of two are taken, and dt0 must be one of them.
    assertEquals(2, completions.size());

    boolean hasDtZero = false;

    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("dt0")) {
        hasDtZero = true;
      }
    }

    assertTrue(hasDtZero);
  }

  @Test
  public void testAfterFunction() {
    String query = "select dt(";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());
    boolean hasMetric = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("abandon_block_avg_time: Abandon Block Average Time")) {
        hasMetric = true;
      }
    }
    assertTrue(hasMetric);
  }

  @Test
  public void testNoTwoDts() {
    String query = "select dt(";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());
    for (TypeaheadCompletion completion : completions) {
      // Inside dt( no label contains dt, so dt functions are not offered nested.
      assertFalse(completion.getLabel().contains("dt"));
    }
  }

  @Test
  public void testInUnknown() {
    String query  = "select 42";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    // A number still being typed, with no space after it, gets nothing; compare testAfterNumber.
    assertEquals(0, completions.size());

    query  = "thiswillneverbematched";
    // Text that cannot start a SELECT gets nothing.
    completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(0, completions.size());
  }

  @Test
  public void testAfterNumber() {
    String query = "select 4 ";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 10);
    // A number followed by a space is treated like a finished term, with the same count of six as
    // after cpu_percent.
    assertEquals(6, completions.size());

    boolean hasPlus = false;
    boolean hasWhere = false;
    boolean hasFrom = false;


    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("+")) {
        hasPlus = true;
      }
      if (completion.getLabel().equals("WHERE")) {
        hasWhere = true;
      }
      if (completion.getLabel().equals("FROM")) {
        hasFrom = true;
      }
    }

    assertTrue(hasPlus);
    assertTrue(hasWhere);
    assertTrue(hasFrom);
  }

  @Test
  public void testAfterParen() {
    String query = "select dt(load_15)";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 10);
    // Directly after the closing parenthesis, with no space, nothing is offered.
    assertEquals(0, completions.size());
  }

  @Test
  public void testNoSuggestions() {
    // cannot make suggestions for identifiers that are not recognized
    String query = "SELECT foo123 ";
    // The query has the same shape as the cpu_percent query in testAfterMetric, which gets six
    // results, but the unknown name leaves none.
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 10);
    assertEquals(0, completions.size());
  }
}
