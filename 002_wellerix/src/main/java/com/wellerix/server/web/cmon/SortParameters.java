package com.wellerix.server.web.cmon;

import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.SortDirection;

/**
 * Mutable holder for the sort of the context table: a metric selector and a direction.
 */
public class SortParameters {
  SortDirection direction;
  MetricSelectorParameters selector;

  /** Defaults to an ascending sort on the default metric selector. */
  public SortParameters() {
    this.direction = SortDirection.ASC;
    this.selector = new MetricSelectorParameters();
  }

  public SortDirection getDirection() {
    return direction;
  }

  public void setDirection(SortDirection direction) {
    this.direction = direction;
  }

  public MetricSelectorParameters getSelector() {
    return selector;
  }

  public void setSelector(MetricSelectorParameters selector) {
    this.selector = selector;
  }

  /** The nozzle sorts on the metric named by its id. */
  public Sort toAvroSort() {
    return new Sort(selector.getMetricID(), direction);
  }
}
