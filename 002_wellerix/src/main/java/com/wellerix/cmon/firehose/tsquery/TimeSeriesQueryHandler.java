package com.wellerix.cmon.firehose.tsquery;

import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * Helpers of time-series query handling: the schedule filters ("hour_of_day in [a:b]",
 * "day_of_week in (...)") that leave points out by the time of day or the day of the week.
 */
public class TimeSeriesQueryHandler {

  private TimeSeriesQueryHandler() {
  }

  /**
   * Whether the hour filter "hour_of_day in [startHour:endHour]" leaves out a point of the given
   * hour of the day. A start hour after the end hour spans midnight: [22:3] keeps hours 22 to 3.
   */
  public static boolean filterByHour(int startHour, int endHour, int hourOfDay) {
    if (startHour <= endHour) {
      return hourOfDay < startHour || hourOfDay > endHour;
    }
    return hourOfDay < startHour && hourOfDay > endHour;
  }

  /**
   * Whether the day filter "day_of_week in (days)" leaves out a point of the given day of the
   * week (1 is Monday, 7 Sunday).
   */
  public static boolean filterByDay(Set<Integer> daysOfWeek, int dayOfWeek) {
    Preconditions.checkNotNull(daysOfWeek);
    return !daysOfWeek.contains(dayOfWeek);
  }
}
