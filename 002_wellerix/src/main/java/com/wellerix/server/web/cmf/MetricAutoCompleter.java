package com.wellerix.server.web.cmf;

import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.server.web.cmf.charts.LocaleToMetricTypeaheadMap;
import com.wellerix.server.web.cmf.charts.TypeaheadMetricInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * The MetricAutoCompleter provides a list of metrics completions for each token in the current
 * query.
 */
public class MetricAutoCompleter extends AutoCompleter {
  private final LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap;
  private final ImmutableList<AvroFilterMetadata> filterMetadata;

  /**
   *
   * @param localeToMetricTypeaheadMap map of metric typeahead info
   * @param impalaQueryFilterMetadata impala filterable metadata
   * @param yarnFilterMetadata yarn filterable metadata
   */
  public MetricAutoCompleter(
      LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap,
      ImmutableList<AvroFilterMetadata> impalaQueryFilterMetadata,
      ImmutableList<AvroFilterMetadata> yarnFilterMetadata) {
    // Only the typeahead map is null-checked; the two filter metadata lists must also be non-null,
    // since ImmutableList.Builder.addAll rejects null lists and null elements.
    Preconditions.checkNotNull(localeToMetricTypeaheadMap);
    this.localeToMetricTypeaheadMap = localeToMetricTypeaheadMap;
    // Impala entries precede YARN entries, so when completions are built, a YARN entry replaces an
    // Impala entry with the same "name: displayName" label.
    this.filterMetadata = ImmutableList.<AvroFilterMetadata>builder()
        .addAll(impalaQueryFilterMetadata)
        .addAll(yarnFilterMetadata)
        .build();
  }

  @Override
  public List<TypeaheadCompletion> getCompletionsInternal(String queryState, int queryCursor) {
    // Make a map with typeahead labels as keys and metric names as values.
    Map<String, String> metricDescriptions = Maps.newHashMap();
    // The map is rebuilt on every call, so changes in the typeahead map show up in the next
    // completion. If two entries share a label, the later one replaces the earlier one.
    for (TypeaheadMetricInfo info : localeToMetricTypeaheadMap.getMetricTypeaheadMap()) {
      metricDescriptions.put(info.typeaheadLabel, info.metricName);
    }

    // Add metric names as autocompletions for filter metrics.
    for(AvroFilterMetadata metadata : filterMetadata) {
      // The label includes the raw name as well as the display name, so two filters with the same
      // display name still get distinct keys. For example, name "a" with display name "B" gives
      // the label "a: B".
      String metricLabel = metadata.getName()+": "+metadata.getDisplayName();
      metricDescriptions.put(metricLabel, metadata.getName());
    }

    TokenInfo info = getTokenInfo(queryState);

    // Completions are matched against the current token only, not against the whole query string.
    return getCompletions(info.current, metricDescriptions, queryState);
  }
}
