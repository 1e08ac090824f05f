package com.wellerix.cmf.tsquery.handler;

import com.wellerix.cmf.tsquery.Comparator;
import com.google.common.collect.ImmutableList;

/**
 * Filters on boolean attributes, which are only compared for equality.
 */
public class QueryBooleanFilterHandler {

  private static final ImmutableList<Comparator> SUPPORTED_FILTER_OPS =
      ImmutableList.of(Comparator.EQUAL, Comparator.NOT_EQUAL);

  private QueryBooleanFilterHandler() {
  }

  public static ImmutableList<Comparator> getSupportedFilterOps() {
    return SUPPORTED_FILTER_OPS;
  }
}
