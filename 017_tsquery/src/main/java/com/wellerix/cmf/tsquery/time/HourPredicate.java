package com.wellerix.cmf.tsquery.time;

import com.wellerix.cmf.tsquery.InvalidHourPredicateValue;

/**
 * "hour_of_day in [9:17]": keeps the points whose hour of the day lies between the two hours. A
 * first hour above the second, as in [22:3], spans midnight.
 */
public class HourPredicate {

  private final int startHour;
  private final int endHour;

  /**
   * An hour outside 0..23 throws InvalidHourPredicateValue.
   */
  public HourPredicate(int startHour, int endHour) {
    checkHour(startHour);
    checkHour(endHour);
    this.startHour = startHour;
    this.endHour = endHour;
  }

  private static void checkHour(int hour) {
    if (hour < 0 || hour > 23) {
      throw new InvalidHourPredicateValue(String.valueOf(hour));
    }
  }

  public StringBuilder getStringBuilder() {
    return new StringBuilder("hour_of_day in [").append(startHour).append(':').append(endHour)
        .append(']');
  }

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }
}
