/*
 * Holds one aggregation request as a context type, a metric selector and a set of context keys,
 * copying the keys at construction so later changes to the caller's set do not reach it.
 */
package com.wellerix.cmon;

import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.ContextType;

import java.util.HashSet;
import java.util.Set;

public class Aggregation {
  final HashSet<String> contextKeys;
  final ContextType contextType;
  final MetricSelector metricSelector;

  public Aggregation(ContextType contextType, MetricSelector metricSelector,
      Set<String> contextKeys) {
    this.contextType = contextType;
    this.metricSelector = metricSelector;
    this.contextKeys = new HashSet<String>(contextKeys);
  }

  /**
   * Returns the internal copy itself, not a view.
   */
  public Set<String> getContextKeys() {
    return contextKeys;
  }

  public ContextType getContextType() {
    return contextType;
  }

  public MetricSelector getMetricSelector() {
    return metricSelector;
  }

}
