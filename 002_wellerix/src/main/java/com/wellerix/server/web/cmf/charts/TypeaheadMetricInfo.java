package com.wellerix.server.web.cmf.charts;

import com.google.common.base.Preconditions;

/**
 * Common shared information about a metric that is relevant to the server-side/client-side
 * interaction for charting.
 */
public class TypeaheadMetricInfo {
  /**
   * The metric label, a human label that is shown to the user if the metric
   * is autocompleted.
   */
  public final String typeaheadLabel;

  /**
   * typeaheadLabel.toLowerCase()
   */
  public final String lowerCaseTypeaheadLabel;

  /**
   * The full internal metric name
   */
  public final String metricName;

  TypeaheadMetricInfo(String typeaheadLabel, String metricName) {
    Preconditions.checkNotNull(typeaheadLabel);
    Preconditions.checkNotNull(metricName);
    this.typeaheadLabel = typeaheadLabel;
    this.lowerCaseTypeaheadLabel = typeaheadLabel.toLowerCase();
    this.metricName = metricName;
  }
}
