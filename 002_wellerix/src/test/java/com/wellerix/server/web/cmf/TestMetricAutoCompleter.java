/*
 * Checks the metric-name completer: text that matches no metric gets nothing, and a partial name
 * fills the limit of five with load_15 or swap_free first. A single completer is built before any
 * test over an empty locale-keyed cache map and two empty lists. Each test puts the cursor at the
 * end of the query.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;

import com.wellerix.server.web.cmf.charts.LocaleToMetricTypeaheadMap;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestMetricAutoCompleter {
  private static final int MAX_TIME_SERIES_LOCALE_CACHE_SIZE = 5;
  private static final int TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL = 1;

  private static AutoCompleter completer;

  @BeforeClass
  public static void beforeClass() {
    // The map view of this cache starts empty and is the locale-keyed store handed to the
    // completer.
    CacheBuilder<Object, Object> typeaheadCacheBuilder = CacheBuilder.newBuilder()
        .maximumSize(MAX_TIME_SERIES_LOCALE_CACHE_SIZE)
        .concurrencyLevel(TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL);
    LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap = new LocaleToMetricTypeaheadMap(
        typeaheadCacheBuilder.<java.util.Locale,
            List<com.wellerix.server.web.cmf.charts.TypeaheadMetricInfo>>build().asMap());

    completer = new MetricAutoCompleter(localeToMetricTypeaheadMap, ImmutableList.of(), ImmutableList.of());
  }

  @Test
  public void testNonMetric() {
    String query = "abcdefg";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(0, completions.size());
  }

  @Test
  public void testPartialMetric() {
    String query = "loa";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());
    // Only the first of the five results is checked.
    assertEquals("load_15", completions.get(0).getValue().getTsquery());
  }

  @Test
  public void testPartialCounterMetric() {
    String query = "swap_";
    List<TypeaheadCompletion> completions = completer.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());
    assertEquals("swap_free", completions.get(0).getValue().getTsquery());
  }
}
