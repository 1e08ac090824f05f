package com.wellerix.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;

public class TestTimeRange {

  @Test
  public void testEndDate() {
    // the end date is moved to the last millisecond of that day
    TimeRange timeRange = new TimeRange();
    Instant now = new Instant();
    // Last millisecond of today in the default time zone: start of tomorrow minus 1 ms, which is
    // 23:59:59.999.
    Instant eod = now.toDateTime()
      .plusDays(1).withMillisOfDay(0).minusMillis(1).toInstant();
    timeRange.setEndDate(now);
    assertEquals(eod, timeRange.getEndDate());

    // set an explicit end date
    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
    // Parsed at local midnight. setEndDate moves it to 2012-01-17T23:59:59.999, one millisecond
    // before 2012-01-18.
    Instant day = fmt.parseDateTime("2012-01-17").toInstant();
    timeRange.setEndDate(day);
    // end dates should always follow the date with 23:59:59.999
    assertEquals(fmt.parseDateTime("2012-01-18").minusMillis(1).toInstant(),
                 timeRange.getEndDate());

    // getEnd formats the date back as yyyy-MM-dd, so it shows the chosen day rather than the next
    // one.
    assertEquals("2012-01-17", timeRange.getEnd());

    // the past week range ends at the end of today
    TimeRange lastWeek = TimeRange.from(TimePeriodType.PAST_7_DAYS);
    assertEquals(lastWeek.getEndDate(), eod);
  }

  @Test
  public void testIsValid() {
    TimeRange timeRange = new TimeRange();
    // legal start end dates
    timeRange.setStart("2013-01-01");
    timeRange.setEnd("2013-01-11");
    assertTrue(timeRange.isValid());

    // illegal start date
    timeRange.setStart("invalid date");
    assertFalse(timeRange.isValid());

    // A real date in a different format still counts as invalid; only the yyyy-MM-dd form passes.
    timeRange.setStart("12/12/2013");
    assertFalse(timeRange.isValid());
  }
}
