package com.wellerix.reports;

import org.joda.time.DateTimeConstants;
import org.joda.time.Instant;
import org.joda.time.LocalDate;

/**
 * Time periods of a report, counted in whole days of the default time zone up to the end of
 * today or, for LAST_WEEK, of the week before this one.
 */
public enum TimePeriodType {
  /** Today and the seven days before it. */
  PAST_7_DAYS(7, false),
  /** Today and the thirty days before it. */
  PAST_30_DAYS(30, false),
  /** Thirty days, today being the last of them. */
  PAST_30_DAYS_INCLUSIVE(30, true),
  /** Monday to Sunday of the week before this one. */
  LAST_WEEK(0, false);

  private final int days;
  private final boolean inclusive;

  TimePeriodType(int days, boolean inclusive) {
    this.days = days;
    this.inclusive = inclusive;
  }

  /** The first millisecond of the period's first day. */
  public Instant getStartDate() {
    LocalDate first;
    if (this == LAST_WEEK) {
      first = lastWeekMonday();
    } else {
      first = new LocalDate().minusDays(inclusive ? days - 1 : days);
    }
    return first.toDateTimeAtStartOfDay().toInstant();
  }

  /** The last millisecond of the period's last day. */
  public Instant getEndDate() {
    LocalDate last = this == LAST_WEEK ? lastWeekMonday().plusDays(6) : new LocalDate();
    return last.plusDays(1).toDateTimeAtStartOfDay().toInstant().minus(1);
  }

  private static LocalDate lastWeekMonday() {
    return new LocalDate().withDayOfWeek(DateTimeConstants.MONDAY).minusWeeks(1);
  }
}
