package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;

/**
 * Root metric is a result of a select clause. In select list, items are separated by comma. Root
 * metric list is a comma separated list of Metrics
 *
 */
public class RootMetricExpression {

  /**
   * Public and mutable so QueryBuilder can swap in converted metrics in place.
   */
  public Metric metric;
  public String alias; // aliases are set by the user for display name purpose

  public RootMetricExpression(Metric metric, String alias) {
    Preconditions.checkNotNull(metric);
    this.metric = metric;
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }

  public Metric getMetric() {
    return metric;
  }

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }

  public StringBuilder getStringBuilder() {
    StringBuilder builder = new StringBuilder();
    builder.append(metric.toString());
    if (alias != null) {
      // Appended without quotes, unlike the quoted alias form QueryBuilder emits.
      builder.append(" as " + alias);
    }
    return builder;
  }

  /**
   * @return the alias if it exists, otherwise the display name of the Metric.
   */
  public String getDisplayName() {
    if (alias != null) {
      return alias;
    } else {
      return metric.getDisplayName();
    }
  }
}
