package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

/**
 * "starting_at time [duration d]": the window begins at the time and lasts the duration (the
 * request's duration when none is given).
 */
public class StartAndDurationTimePredicate extends TimePredicate {

  private final TsqueryTimestamp start;
  private final TsqueryDuration duration;

  public StartAndDurationTimePredicate(TsqueryTimestamp start, TsqueryDuration duration) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(duration);
    this.start = start;
    this.duration = duration;
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder("starting_at ").append(start.getStringBuilder())
        .append(" duration ").append(duration.getStringBuilder());
  }
}
