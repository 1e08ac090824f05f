package com.wellerix.reports;

import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The days a report covers, from the start of the start day to the end of the end day in the
 * default time zone. The days are kept as "yyyy-MM-dd" text, the form in which the report pages
 * send them as the "start" and "end" request parameters.
 */
public class TimeRange {
  private static final DateTimeFormatter DAY_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

  private String start;
  private String end;

  public TimeRange() {
  }

  public static TimeRange from(TimePeriodType timePeriod) {
    TimeRange timeRange = new TimeRange();
    timeRange.setStartDate(timePeriod.getStartDate());
    timeRange.setEndDate(timePeriod.getEndDate());
    return timeRange;
  }

  public String getStart() {
    return start;
  }

  public void setStart(String start) {
    this.start = start;
  }

  public String getEnd() {
    return end;
  }

  public void setEnd(String end) {
    this.end = end;
  }

  /** The first millisecond of the start day. */
  public Instant getStartDate() {
    return parse(start).toDateTimeAtStartOfDay().toInstant();
  }

  /** Sets the start day to the day of the given instant. */
  public void setStartDate(Instant startDate) {
    this.start = DAY_FORMAT.print(startDate);
  }

  /** The last millisecond of the end day. */
  public Instant getEndDate() {
    return parse(end).plusDays(1).toDateTimeAtStartOfDay().toInstant().minus(1);
  }

  /** Sets the end day to the day of the given instant. */
  public void setEndDate(Instant endDate) {
    this.end = DAY_FORMAT.print(endDate);
  }

  /**
   * Whether both days are given in "yyyy-MM-dd" form and the start day is not after the end day.
   */
  public boolean isValid() {
    try {
      return !parse(start).isAfter(parse(end));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** @throws IllegalArgumentException if the text is no "yyyy-MM-dd" day */
  private static LocalDate parse(String day) {
    if (day == null) {
      throw new IllegalArgumentException("No day given");
    }
    return DAY_FORMAT.parseLocalDate(day);
  }
}
