package com.wellerix.server.web.cmf;

import com.wellerix.cmf.tsquery.FunctionMetric.MetricFunction;
import com.wellerix.cmf.tsquery.TimeSeriesQueryLexer;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.server.web.cmf.charts.LocaleToMetricTypeaheadMap;
import com.wellerix.server.web.cmf.charts.TypeaheadMetricInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.antlr.runtime.Token;

/**
 * Completes the select clause of a tsquery: the SELECT keyword, then metrics and functions, then,
 * after a complete value, an arithmetic operator or the keyword of the next clause.
 */
public class SelectAutoCompleter extends AutoCompleter {

  private static final ImmutableMap<String, String> SELECT_KEYWORD =
      ImmutableMap.of(TsqueryAutoCompleter.SELECT, TsqueryAutoCompleter.SELECT);

  /** What may follow a metric, a number or a closed function call. */
  private static final ImmutableMap<String, String> AFTER_VALUE =
      ImmutableMap.<String, String>builder()
          .put("+", "+")
          .put("-", "-")
          .put("*", "*")
          .put("/", "/")
          .put(TsqueryAutoCompleter.WHERE, TsqueryAutoCompleter.WHERE)
          .put(TsqueryAutoCompleter.FROM, TsqueryAutoCompleter.FROM)
          .build();

  private static final ImmutableMap<String, String> FUNCTIONS;

  static {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    for (MetricFunction function : MetricFunction.values()) {
      builder.put(function.getFunctionString(), function.getFunctionString());
    }
    FUNCTIONS = builder.build();
  }

  private final LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap;
  private final ImmutableList<AvroFilterMetadata> filterMetadata;
  private final MetricAutoCompleter metricAutoCompleter;

  /**
   * @param localeToMetricTypeaheadMap map of metric typeahead info
   * @param impalaQueryFilterMetadata impala filterable metadata
   * @param yarnFilterMetadata yarn filterable metadata
   */
  public SelectAutoCompleter(LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap,
      ImmutableList<AvroFilterMetadata> impalaQueryFilterMetadata,
      ImmutableList<AvroFilterMetadata> yarnFilterMetadata) {
    Preconditions.checkNotNull(localeToMetricTypeaheadMap);
    this.localeToMetricTypeaheadMap = localeToMetricTypeaheadMap;
    this.filterMetadata = ImmutableList.<AvroFilterMetadata>builder()
        .addAll(impalaQueryFilterMetadata)
        .addAll(yarnFilterMetadata)
        .build();
    this.metricAutoCompleter = new MetricAutoCompleter(localeToMetricTypeaheadMap,
        impalaQueryFilterMetadata, yarnFilterMetadata);
  }

  @Override
  public List<TypeaheadCompletion> getCompletionsInternal(String query, int limit) {
    TokenInfo info = getTokenInfo(query);
    // The complete tokens are those before the word being typed.
    int complete = info.tokens.size() - (info.current == null ? 0 : 1);

    boolean afterSelect = false;
    for (int i = 0; i < complete; i++) {
      if (info.tokens.get(i).getType() == TimeSeriesQueryLexer.SELECT) {
        afterSelect = true;
      }
    }
    if (!afterSelect) {
      // Only the keyword can start a query.
      if (complete == 0) {
        return getCompletions(info.current, SELECT_KEYWORD, query);
      }
      return Lists.newArrayList();
    }

    Token previous = info.tokens.get(complete - 1);
    List<TypeaheadCompletion> completions = Lists.newArrayList();
    switch (previous.getType()) {
      case TimeSeriesQueryLexer.SELECT:
      case TimeSeriesQueryLexer.COMMA:
      case TimeSeriesQueryLexer.PLUS:
      case TimeSeriesQueryLexer.MINUS_OR_DASH:
      case TimeSeriesQueryLexer.MULTI_OR_ALL:
      case TimeSeriesQueryLexer.DIV:
        completions.addAll(metricAutoCompleter.getCompletionsInternal(query, limit));
        completions.addAll(getCompletions(info.current, FUNCTIONS, query));
        break;
      case TimeSeriesQueryLexer.LP:
        // Function arguments are metrics.
        completions.addAll(metricAutoCompleter.getCompletionsInternal(query, limit));
        break;
      case TimeSeriesQueryLexer.LONG:
      case TimeSeriesQueryLexer.DOUBLE:
      case TimeSeriesQueryLexer.RP:
        completions.addAll(getCompletions(info.current, AFTER_VALUE, query));
        break;
      case TimeSeriesQueryLexer.NAME:
        // A name that is no metric can't be told apart from a typo, so nothing is offered.
        if (getMetricNames().contains(previous.getText().toLowerCase(Locale.ENGLISH))) {
          completions.addAll(getCompletions(info.current, AFTER_VALUE, query));
        }
        break;
      default:
        break;
    }
    return completions;
  }

  /** The lower-cased names of all metrics that can be selected. */
  private Set<String> getMetricNames() {
    Set<String> names = Sets.newHashSet();
    for (TypeaheadMetricInfo info : localeToMetricTypeaheadMap.getMetricTypeaheadMap()) {
      names.add(info.metricName.toLowerCase(Locale.ENGLISH));
    }
    for (AvroFilterMetadata metadata : filterMetadata) {
      names.add(metadata.getName().toLowerCase(Locale.ENGLISH));
    }
    return names;
  }
}
