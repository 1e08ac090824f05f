/*
 * Lists the comparators a string attribute filter accepts: equal, not equal and regular-expression
 * match. Ordering comparisons are not among them.
 */
package com.wellerix.cmf.tsquery.handler;

import com.wellerix.cmf.tsquery.Comparator;
import com.google.common.collect.ImmutableList;

/**
 * Filters on string attributes: equality and regular expression matches.
 */
public class QueryStringFilterHandler {

  private static final ImmutableList<Comparator> SUPPORTED_FILTER_OPS =
      ImmutableList.of(Comparator.EQUAL, Comparator.NOT_EQUAL, Comparator.RLIKE);

  private QueryStringFilterHandler() {
  }

  public static ImmutableList<Comparator> getSupportedFilterOps() {
    return SUPPORTED_FILTER_OPS;
  }
}
