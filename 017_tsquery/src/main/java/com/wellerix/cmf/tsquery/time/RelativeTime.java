package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

/**
 * The start or the end time of the request that runs the query, moved by an optional offset,
 * e.g. "request_end_time - "PT1H"".
 */
public class RelativeTime extends TsqueryTimestamp {

  private final boolean startTime;
  private final String operator;
  private final TsqueryDuration offset;

  /**
   * @param startTime true for the request's start time, false for its end time.
   * @param operator "+" or "-", or null when there is no offset.
   * @param offset the offset, or null when there is none.
   */
  public RelativeTime(boolean startTime, String operator, TsqueryDuration offset) {
    // The operator and the offset come together or not at all.
    Preconditions.checkArgument((operator == null) == (offset == null));
    Preconditions.checkArgument(operator == null || operator.equals("+") || operator.equals("-"));
    this.startTime = startTime;
    this.operator = operator;
    this.offset = offset;
  }

  @Override
  public StringBuilder getStringBuilder() {
    StringBuilder builder = new StringBuilder(startTime ? "request_start_time" : "request_end_time");
    if (operator != null) {
      builder.append(' ').append(operator).append(' ').append(offset.getStringBuilder());
    }
    return builder;
  }
}
