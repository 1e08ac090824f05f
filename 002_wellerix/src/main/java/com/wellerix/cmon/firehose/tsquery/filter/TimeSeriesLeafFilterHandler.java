package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.handler.QueryStringFilterHandler;
import com.google.common.collect.ImmutableList;

/**
 * The leaf filters of a time-series query's select clause, such as {@code hostname = "a"} or
 * {@code roleType RLIKE "DATA.*"}: comparisons of an entity attribute with a value.
 */
public class TimeSeriesLeafFilterHandler {

  private TimeSeriesLeafFilterHandler() {
  }

  /** The comparisons a leaf filter may use: those of strings, as attribute values are. */
  public static ImmutableList<Comparator> getSupportedFilterOps() {
    return QueryStringFilterHandler.getSupportedFilterOps();
  }
}
