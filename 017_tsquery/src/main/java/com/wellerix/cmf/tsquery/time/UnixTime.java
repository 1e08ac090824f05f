package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

/**
 * A time written as a number, e.g. "starting_at 1356998400".
 */
public class UnixTime extends TsqueryTimestamp {

  private final long time;

  /**
   * @param time the digits of the LONG token; a value beyond the long range throws
   *     NumberFormatException.
   */
  public UnixTime(String time) {
    Preconditions.checkNotNull(time);
    this.time = Long.parseLong(time);
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder().append(time);
  }
}
