/*
 * Holds a window bounded by two timestamps and prints it back as a starting_at clause followed by
 * an ending_at clause. Each timestamp renders its own text.
 */
package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

/**
 * "starting_at time ending_at time": the window between two times.
 */
public class StartAndEndTimePredicate extends TimePredicate {

  private final TsqueryTimestamp start;
  private final TsqueryTimestamp end;

  public StartAndEndTimePredicate(TsqueryTimestamp start, TsqueryTimestamp end) {
    // Both ends are required; their order is not checked here.
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    this.start = start;
    this.end = end;
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder("starting_at ").append(start.getStringBuilder())
        .append(" ending_at ").append(end.getStringBuilder());
  }
}
