package com.wellerix.api;

import com.google.common.base.Preconditions;

import java.util.Date;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date parsing and printing and paging checks shared by the API's resources and DAOs.
 */
public final class ApiUtils {
  /** Stands for the current time where the API takes a time. */
  public static final String NOW = "now";

  private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser();
  private static final DateTimeFormatter PRINTER = ISODateTimeFormat.dateTime().withZoneUTC();

  private ApiUtils() {
  }

  /**
   * Parses an ISO-8601 date or date and time, epoch milliseconds written as digits, or "now"
   * (also for null). Anything else throws IllegalArgumentException.
   */
  public static Instant newInstantFromString(String value) {
    if (value == null || NOW.equalsIgnoreCase(value.trim())) {
      return new Instant();
    }
    String v = value.trim();
    if (v.matches("\\d+")) {
      return new Instant(Long.parseLong(v));
    }
    return PARSER.parseDateTime(v).toInstant();
  }

  public static Date newDateFromString(String value) {
    return newInstantFromString(value).toDate();
  }

  public static Date newDateFromMillis(long millis) {
    return new Date(millis);
  }

  /**
   * The start of a time window that ends at toDate: the parsed "from" value, or toDate less the
   * default window when no "from" is given. The start may not lie after the end.
   */
  public static Date getFromDate(String from, Date toDate, Duration defaultWindow) {
    Date fromDate = from == null
        ? new Date(toDate.getTime() - defaultWindow.getMillis())
        : newDateFromString(from);
    Preconditions.checkArgument(!fromDate.after(toDate),
        "'from' (%s) must be before 'to' (%s).", printDate(fromDate), printDate(toDate));
    return fromDate;
  }

  public static String printDate(Date date) {
    return PRINTER.print(date.getTime());
  }

  public static String printDate(ReadableInstant instant) {
    return PRINTER.print(instant);
  }

  public static void checkOffsetAndLimit(int offset, int limit) {
    Preconditions.checkArgument(offset >= 0, "offset must be non-negative: %s", offset);
    checkLimit(limit);
  }

  /**
   * A limit, when given, must be positive.
   */
  public static void checkLimit(Integer limit) {
    Preconditions.checkArgument(limit == null || limit > 0, "limit must be positive: %s", limit);
  }
}
