package com.wellerix.cmf.tsquery.time;

import com.wellerix.cmf.tsquery.InvalidDayPredicateValue;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;

import java.util.List;

import org.joda.time.DateTimeConstants;

/**
 * "day_of_week in (1, 7)": keeps the points whose day of the week is listed. Days are numbered
 * as in Joda, from 1 (Monday) to 7 (Sunday).
 */
public class DayPredicate {

  private final ImmutableSortedSet<Integer> days;

  /**
   * @param days the listed days, in any order and with repeats; a day outside 1..7 throws
   *     InvalidDayPredicateValue.
   */
  public DayPredicate(List<Integer> days) {
    Preconditions.checkNotNull(days);
    for (Integer day : days) {
      if (day < DateTimeConstants.MONDAY || day > DateTimeConstants.SUNDAY) {
        throw new InvalidDayPredicateValue(String.valueOf(day));
      }
    }
    this.days = ImmutableSortedSet.copyOf(days);
  }

  public StringBuilder getStringBuilder() {
    return new StringBuilder("day_of_week in (").append(Joiner.on(", ").join(days)).append(')');
  }

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }
}
