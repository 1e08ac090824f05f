package com.wellerix.enterprise;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Shared Joda-Time formatters.
 */
public class JodaUtil {

  /** Date and time for people and logs, e.g. "2024-03-01 13:45:10,123". */
  public static final DateTimeFormatter FORMATTER =
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss,SSS");

  /** ISO 8601 in UTC, e.g. "2024-03-01T13:45:10.123Z". */
  public static final DateTimeFormatter FORMATTER_ISO =
      ISODateTimeFormat.dateTime().withZoneUTC();

  /** Date and time without blanks or colons, for file names. */
  public static final DateTimeFormatter FORMATTER_NO_SPACE =
      DateTimeFormat.forPattern("yyyy-MM-dd_HH-mm-ss");

  private JodaUtil() {
  }
}
