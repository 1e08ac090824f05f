package com.wellerix.cmf.tsquery;

import com.google.common.collect.Lists;

/**
 * Raised when a tsquery calls a function that {@link FunctionMetric.MetricFunction} does not
 * know.
 */
public class UnknownTsqueryMetricFunction extends QueryException {

  private static final long serialVersionUID = -3946260937651406187L;

  public UnknownTsqueryMetricFunction(String function) {
    super("tsquery.error.unknown_function", Lists.newArrayList(function));
  }
}
