package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

/**
 * "ending_at time [duration d]" or "duration d": the window ends at the time (the request's end
 * time when none is given) and reaches back the duration.
 */
public class EndAndDurationTimePredicate extends TimePredicate {

  private final TsqueryTimestamp end;
  private final TsqueryDuration duration;

  public EndAndDurationTimePredicate(TsqueryTimestamp end, TsqueryDuration duration) {
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(duration);
    this.end = end;
    this.duration = duration;
  }

  /**
   * A bare "duration d" ends at the request's end time.
   */
  public EndAndDurationTimePredicate(TsqueryDuration duration) {
    this(new RelativeTime(false, null, null), duration);
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder("ending_at ").append(end.getStringBuilder())
        .append(" duration ").append(duration.getStringBuilder());
  }
}
