/*
 * Describes a configuration parameter whose value is a point in time, read and written as
 * month/day/year hour:minute text in the JVM's default time zone.
 */
package com.wellerix.cmf.service.config;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Parameter spec for a date and time, written as M/d/yyyy H:mm.
 */
public class DateTimeParamSpec extends ParamSpecImpl<Instant> {

  /**
   * Month, day and hour print without padding, the year as four digits and the minute always as
   * two; for example, 3/5/2012 9:07.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER =
      new DateTimeFormatterBuilder()
          .appendMonthOfYear(1)
          .appendLiteral('/')
          .appendDayOfMonth(1)
          .appendLiteral('/')
          .appendYear(4, 4)
          .appendLiteral(' ')
          .appendHourOfDay(1)
          .appendLiteral(':')
          .appendMinuteOfHour(2)
          .toFormatter();

  public DateTimeParamSpec(DateTimeParamSpec.Builder<?> builder) {
    super(builder);
  }

  public static DateTimeParamSpec.Builder<?> builder() {
    return new DateTimeParamSpec.Builder<>();
  }

  /**
   * Builder for DateTimeParamSpecs.
   */
  public static class Builder<S extends DateTimeParamSpec.Builder<S>>
      extends ParamSpecImpl.Builder<S, Instant> {
    public DateTimeParamSpec build() {
      return new DateTimeParamSpec(this);
    }
  }

  @Override
  public Instant parse(String value) throws ParamParseException {
    try {
      // The formatter carries no zone, so the fields are read in the JVM default zone. Malformed
      // text raises IllegalArgumentException, which is wrapped below.
      return Instant.parse(value, DATE_TIME_FORMATTER);
    } catch (IllegalArgumentException e) {
      throw new ParamParseException(this, value,
          "a datetime in format MM/dd/yyyy HH:mm (like 10/29/2012 13:18)");
    }
  }

  @Override
  public String toConfigFileString(Instant value) {
    // An Instant alone would print in UTC, so the default zone is set here to match parse and keep
    // the round trip stable.
    return DATE_TIME_FORMATTER.withZone(DateTimeZone.getDefault()).print(value);
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }
}
