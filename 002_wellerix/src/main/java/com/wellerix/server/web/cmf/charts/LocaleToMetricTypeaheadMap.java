package com.wellerix.server.web.cmf.charts;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.server.web.common.I18n;
import com.wellerix.cmon.MetricSchema;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps, per locale, the list of metric typeahead entries. Each entry pairs a display
 * string made of the metric name and its translated name with the metric's user-facing
 * name, so that a selected display string can be mapped back to the metric.
 */
public class LocaleToMetricTypeaheadMap {
  /**
   * Holds one immutable-by-convention list per locale; the map is passed in so it can be shared
   * across instances.
   */
  private final ConcurrentMap<Locale, List<TypeaheadMetricInfo>> localeToMetricTypeaheadMap;

  public LocaleToMetricTypeaheadMap(ConcurrentMap<Locale, List<TypeaheadMetricInfo>> localeMap) {
    this.localeToMetricTypeaheadMap = localeMap;
  }

  /**
   * Get the current locale's metric typeahead map. This generates it on demand, memoizes it
   * in a concurrent hash map for subsequent lookups.
   */
  public List<TypeaheadMetricInfo> getMetricTypeaheadMap() {
    Locale currentLocale = I18n.getLocale();

    List<TypeaheadMetricInfo> metricTypeaheadInfo = localeToMetricTypeaheadMap.get(
        currentLocale);
    if (metricTypeaheadInfo != null) {
      return metricTypeaheadInfo;
    }

    // Two threads may both generate a list for the same locale; putIfAbsent keeps the first stored
    // one and everyone returns that, discarding the extra work.
    metricTypeaheadInfo = generateTypeaheadMetricMap();
    List<TypeaheadMetricInfo> previous = localeToMetricTypeaheadMap.putIfAbsent(currentLocale,
        metricTypeaheadInfo);
    if (previous != null) {
      return previous;
    }

    return metricTypeaheadInfo;
  }

  private List<TypeaheadMetricInfo> generateTypeaheadMetricMap() {
    List<TypeaheadMetricInfo> metricList = Lists.newArrayList();

    // Prefix each translated description with the metric name, and keep the metric name
    // alongside so the entry can be mapped back to the metric
    for (MetricInfo metricInfo : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      // Exclude metric names that are hidden or are meant only for activities
      if (metricInfo.isHidden()) {
        continue;
      }

      if (MetricSchema.getCurrentSchema().isActivityOnlyRelatedMetric(metricInfo)) {
        continue;
      }

      // Uses the locale current on this thread, so the list cached under a locale is built in that
      // same locale's language.
      String translatedName = I18n.t(metricInfo.getNameI18NDetails());

      // For example, metric "cpu_user" with translation "CPU User" becomes "cpu_user: CPU User",
      // paired with "cpu_user".
      String metricString = metricInfo.getNameForUserFacingReadPath() + ": " + translatedName;
      metricList.add(new TypeaheadMetricInfo(metricString, metricInfo.getNameForUserFacingReadPath()));
    }

    return metricList;
  }
}
