/*
 * Mutable holder for a metric id and a selector type, with a no-argument constructor and setters
 * so it can be filled field by field and then turned into a MetricSelector.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.SelectorType;

public class MetricSelectorParameters {
  int metricID;
  SelectorType selectorType;
  
  /**
   * Defaults are metric id 0 and the AVERAGE selector.
   */
  public MetricSelectorParameters() {
    this.metricID = 0;
    this.selectorType = SelectorType.AVERAGE;
  }
  
  public MetricSelectorParameters(int metricID, SelectorType selectorType) {
    this.metricID = metricID;
    this.selectorType = selectorType;
  }
  
  public int getMetricID() {
    return metricID;
  }
  public void setMetricID(int metricID) {
    this.metricID = metricID;
  }
  public SelectorType getSelectorType() {
    return selectorType;
  }
  public void setSelectorType(SelectorType selectorType) {
    this.selectorType = selectorType;
  }
  
  /**
   * Builds a new selector from the current field values on each call, so later setter calls leave
   * selectors already returned untouched.
   */
  public MetricSelector toMetricSelector() {
    return new MetricSelector(metricID, selectorType);
  }
}
