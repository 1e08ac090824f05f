package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;

/**
 * This class is a combination of the time-series spec and the tsquery string.
 *
 */
public class TimeSeriesQuery {

  private final QuerySpec spec;

  private final String tsquery;

  /**
   * tsquery keeps the source text, but toString rebuilds the query from the spec, so the two can
   * differ.
   */
  public TimeSeriesQuery(QuerySpec spec, String tsquery) {
    Preconditions.checkNotNull(spec);
    this.spec = spec;
    this.tsquery = tsquery;
  }

  public QuerySpec getSpec() {
    return spec;
  }

  public String getTsquery() {
    return tsquery;
  }

  @Override
  public String toString() {
    return spec.toString();
  }
}
