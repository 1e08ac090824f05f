/*
 * Checks the Humanize formatter's output for numbers, percentages, dates, time zones, byte sizes,
 * durations, translation-key coverage, log-level ordering, configuration parameter values and role
 * links. Many tests change the shared I18n locale, so each saves the current locale first and sets
 * it back at the end. The class-level hooks hand setup and teardown to LocaleTestBase.
 * Parameter-value tests go through two private helpers that turn the value into a string and
 * compare either the plain or the rounded rendering. The XML-snippet tests use a Mockito mock of a
 * sensitive snippet spec, and its disabled flag decides whether the value comes back masked.
 */
package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.sqoop.SqoopServiceHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HumanizeTest extends LicenseBaseTest {
  /**
   * Hands one-time locale setup to LocaleTestBase; afterClass below calls the matching teardown on
   * the same base.
   */
  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  /**
   * Precision 3 with padding means exactly three fraction digits: 1 is filled out to 1.000,
   * 1.11051 rounds up to 1.111, and 1.1101 rounds down to 1.110.
   */
  @Test
  public void testHumanizeNumberPrecisionPadding() {
    // The current locale is kept so it can be set back after the English and German passes.
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1.000", Humanize.humanizeNumber(1, 3));
    assertEquals("1.100", Humanize.humanizeNumber(1.1, 3));
    assertEquals("1.110", Humanize.humanizeNumber(1.11, 3));
    assertEquals("1.110", Humanize.humanizeNumber(1.1101, 3));
    assertEquals("1.111", Humanize.humanizeNumber(1.11051, 3));

    // The integer part gets grouping separators, so 1111.1101 becomes 1,111.110 in English.
    assertEquals("1,111.110", Humanize.humanizeNumber(1111.1101, 3));

    // German swaps the separators (comma for decimals, dot for grouping), so the same inputs give
    // 1,000 and 1.111,110.
    I18n.setLocale(Locale.GERMAN);
    assertEquals("1,000", Humanize.humanizeNumber(1, 3));
    assertEquals("1,100", Humanize.humanizeNumber(1.1, 3));
    assertEquals("1,110", Humanize.humanizeNumber(1.11, 3));
    assertEquals("1,110", Humanize.humanizeNumber(1.1101, 3));
    assertEquals("1,111", Humanize.humanizeNumber(1.11051, 3));


    assertEquals("1.111,110", Humanize.humanizeNumber(1111.1101, 3));
    I18n.setLocale(l);
  }

  /**
   * Without a precision argument, two fraction digits are used and padded, so 1 is 1.00 and 1.116
   * rounds to 1.12.
   */
  @Test
  public void testHumanizeNumberDefaultPrecisionPadding() {
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1.00", Humanize.humanizeNumber(1));
    assertEquals("1.10", Humanize.humanizeNumber(1.1));
    assertEquals("1.11", Humanize.humanizeNumber(1.11));
    assertEquals("1.11", Humanize.humanizeNumber(1.111));
    assertEquals("1.12", Humanize.humanizeNumber(1.116));

    assertEquals("1,111.11", Humanize.humanizeNumber(1111.11));

    I18n.setLocale(Locale.GERMAN);
    assertEquals("1,00", Humanize.humanizeNumber(1));
    assertEquals("1,10", Humanize.humanizeNumber(1.1));
    assertEquals("1,11", Humanize.humanizeNumber(1.11));
    assertEquals("1,11", Humanize.humanizeNumber(1.111));
    assertEquals("1,12", Humanize.humanizeNumber(1.116));

    assertEquals("1.111,11", Humanize.humanizeNumber(1111.11));

    I18n.setLocale(l);
  }


  /**
   * humanizePercentage formats its input like humanizeNumber and appends a percent sign. The value
   * is not scaled, so 1 gives 1.000% rather than 100%.
   */
  @Test
  public void testHumanizePercentagePrecisionPadding() {
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1.000%", Humanize.humanizePercentage(1, 3));
    assertEquals("1.100%", Humanize.humanizePercentage(1.1, 3));
    assertEquals("1.110%", Humanize.humanizePercentage(1.11, 3));
    assertEquals("1.110%", Humanize.humanizePercentage(1.1101, 3));
    assertEquals("1.111%", Humanize.humanizePercentage(1.11051, 3));

    assertEquals("1,111.110%", Humanize.humanizePercentage(1111.1101, 3));

    I18n.setLocale(Locale.GERMAN);
    assertEquals("1,000%", Humanize.humanizePercentage(1, 3));
    assertEquals("1,100%", Humanize.humanizePercentage(1.1, 3));
    assertEquals("1,110%", Humanize.humanizePercentage(1.11, 3));
    assertEquals("1,110%", Humanize.humanizePercentage(1.1101, 3));
    assertEquals("1,111%", Humanize.humanizePercentage(1.11051, 3));


    assertEquals("1.111,110%", Humanize.humanizePercentage(1111.1101, 3));
    I18n.setLocale(l);
  }

  @Test
  public void testHumanizePercentageDefaultPrecisionPadding() {
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1.00%", Humanize.humanizePercentage(1));
    assertEquals("1.10%", Humanize.humanizePercentage(1.1));
    assertEquals("1.11%", Humanize.humanizePercentage(1.11));
    assertEquals("1.11%", Humanize.humanizePercentage(1.111));
    assertEquals("1.12%", Humanize.humanizePercentage(1.116));

    assertEquals("1,111.11%", Humanize.humanizePercentage(1111.11));

    I18n.setLocale(Locale.GERMAN);
    assertEquals("1,00%", Humanize.humanizePercentage(1));
    assertEquals("1,10%", Humanize.humanizePercentage(1.1));
    assertEquals("1,11%", Humanize.humanizePercentage(1.11));
    assertEquals("1,11%", Humanize.humanizePercentage(1.111));
    assertEquals("1,12%", Humanize.humanizePercentage(1.116));

    assertEquals("1.111,11%", Humanize.humanizePercentage(1111.11));

    I18n.setLocale(l);
  }

  /**
   * Passing false turns off padding, so trailing zeros are dropped after rounding. For example, 1
   * stays 1, 1.1 stays 1.1, and 1.1101 rounds to 1.110 and then prints as 1.11.
   */
  @Test
  public void testHumanizeNumberPrecisionNoPadding() {
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1", Humanize.humanizeNumber(1, 3, false));
    assertEquals("1.1", Humanize.humanizeNumber(1.1, 3, false));
    assertEquals("1.11", Humanize.humanizeNumber(1.11, 3, false));
    assertEquals("1.11", Humanize.humanizeNumber(1.1101, 3, false));
    assertEquals("1.111", Humanize.humanizeNumber(1.11051, 3, false));

    // Dropping trailing zeros keeps grouping: 1111.1101 rounds to 1,111.110 and prints as
    // 1,111.11.
    assertEquals("1,111.11", Humanize.humanizeNumber(1111.1101, 3, false));

    I18n.setLocale(Locale.GERMAN);
    assertEquals("1", Humanize.humanizeNumber(1, 3, false));
    assertEquals("1,1", Humanize.humanizeNumber(1.1, 3, false));
    assertEquals("1,11", Humanize.humanizeNumber(1.11, 3, false));
    assertEquals("1,11", Humanize.humanizeNumber(1.1101, 3, false));
    assertEquals("1,111", Humanize.humanizeNumber(1.11051, 3, false));


    assertEquals("1.111,11", Humanize.humanizeNumber(1111.1101, 3, false));
    I18n.setLocale(l);
  }

  /**
   * With the default precision of two and no padding, 1.116 still rounds to 1.12, but 1.1 is not
   * padded to 1.10.
   */
  @Test
  public void testHumanizeNumberDefaultPrecisionNoPadding() {
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1", Humanize.humanizeNumber(1, false));
    assertEquals("1.1", Humanize.humanizeNumber(1.1, false));
    assertEquals("1.11", Humanize.humanizeNumber(1.11, false));
    assertEquals("1.11", Humanize.humanizeNumber(1.111, false));
    assertEquals("1.12", Humanize.humanizeNumber(1.116, false));

    assertEquals("1,111.11", Humanize.humanizeNumber(1111.11, false));

    I18n.setLocale(Locale.GERMAN);
    assertEquals("1", Humanize.humanizeNumber(1, false));
    assertEquals("1,1", Humanize.humanizeNumber(1.1, false));
    assertEquals("1,11", Humanize.humanizeNumber(1.11, false));
    assertEquals("1,11", Humanize.humanizeNumber(1.111, false));
    assertEquals("1,12", Humanize.humanizeNumber(1.116, false));

    assertEquals("1.111,11", Humanize.humanizeNumber(1111.11, false));

    I18n.setLocale(l);
  }


  /**
   * Follows the same unpadded rules as numbers, with a percent sign appended; 1.11051 at precision
   * 3 gives 1.111%.
   */
  @Test
  public void testHumanizePercentagePrecisionNoPadding() {
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1%", Humanize.humanizePercentage(1, 3, false));
    assertEquals("1.1%", Humanize.humanizePercentage(1.1, 3, false));
    assertEquals("1.11%", Humanize.humanizePercentage(1.11, 3, false));
    assertEquals("1.11%", Humanize.humanizePercentage(1.1101, 3, false));
    assertEquals("1.111%", Humanize.humanizePercentage(1.11051, 3, false));

    assertEquals("1,111.11%", Humanize.humanizePercentage(1111.1101, 3, false));

    I18n.setLocale(Locale.GERMAN);
    assertEquals("1%", Humanize.humanizePercentage(1, 3, false));
    assertEquals("1,1%", Humanize.humanizePercentage(1.1, 3, false));
    assertEquals("1,11%", Humanize.humanizePercentage(1.11, 3, false));
    assertEquals("1,11%", Humanize.humanizePercentage(1.1101, 3, false));
    assertEquals("1,111%", Humanize.humanizePercentage(1.11051, 3, false));


    assertEquals("1.111,11%", Humanize.humanizePercentage(1111.1101, 3, false));
    I18n.setLocale(l);
  }

  /**
   * Default precision without padding for percentages: 1 gives 1% and 1.116 gives 1.12%.
   */
  @Test
  public void testHumanizePercentageDefaultPrecisionNoPadding() {
    Locale l = I18n.getLocale();

    I18n.setLocale(Locale.ENGLISH);
    assertEquals("1%", Humanize.humanizePercentage(1, false));
    assertEquals("1.1%", Humanize.humanizePercentage(1.1, false));
    assertEquals("1.11%", Humanize.humanizePercentage(1.11, false));
    assertEquals("1.11%", Humanize.humanizePercentage(1.111, false));
    assertEquals("1.12%", Humanize.humanizePercentage(1.116, false));

    assertEquals("1,111.11%", Humanize.humanizePercentage(1111.11, false));

    I18n.setLocale(Locale.GERMAN);
    assertEquals("1%", Humanize.humanizePercentage(1, false));
    assertEquals("1,1%", Humanize.humanizePercentage(1.1, false));
    assertEquals("1,11%", Humanize.humanizePercentage(1.11, false));
    assertEquals("1,11%", Humanize.humanizePercentage(1.111, false));
    assertEquals("1,12%", Humanize.humanizePercentage(1.116, false));

    assertEquals("1.111,11%", Humanize.humanizePercentage(1111.11, false));

    I18n.setLocale(l);
  }


  /**
   * A null instant gives an empty string instead of a formatted date.
   */
  @Test
  public void testHumanizeEmptyDate() {
    assertEquals("", Humanize.humanizeDateTimeMedium(null));
  }

  /**
   * Instant(100) is 100 ms after the epoch. The expected text is the English medium date-time
   * style in the run's default time zone, which the offset test below puts eight hours behind GMT
   * at this instant.
   */
  @Test
  public void testHumanizeDateTimeMedium() {
    testHumanizeDateTimeHelper(new Instant(100), Locale.ENGLISH,
            "Dec 31, 1969 4:00:00 PM");
  }

  /**
   * For the same instant in simplified Chinese, the medium style switches to a numeric
   * year-month-day layout with a 24-hour clock.
   */
  @Test
  public void testHumanizeDateTimeMediumInChinese() {
    testHumanizeDateTimeHelper(new Instant(100), Locale.SIMPLIFIED_CHINESE,
            "1969-12-31 16:00:00");
  }

  /**
   * Set the locale to the given locale, call humanizeDateTimeMedium on the
   * given instant and confirm it's the same as the expected string.
   */
  private void testHumanizeDateTimeHelper(Instant instant, Locale locale,
                                          String expected) {
    // The previous locale is stored so the helper can restore it after the assertion.
    Locale currLocale = I18n.getLocale();
    I18n.setLocale(locale);

    String actual = Humanize.humanizeDateTimeMedium(instant);
    assertEquals(expected, actual);

    I18n.setLocale(currLocale);
  }

  /**
   * The no-argument form is compared with the short style at the current moment, so both must
   * resolve the same zone and daylight-saving state.
   */
  @Test
  public void testGetTimezoneDisplayName() {
    Instant instant = Instant.now();
    assertEquals(Humanize.getTimezoneDisplayNameWithStyle(instant, TimeZone.SHORT),
        Humanize.getTimezoneDisplayName());
  }

  /**
   * Only checks that a null instant does not throw; the return value is ignored.
   */
  @Test
  public void testGetTimezoneDisplayNameWithStyleNull() {
    Humanize.getTimezoneDisplayNameWithStyle(null, TimeZone.SHORT);
  }

  /**
   * The one-argument form must match the short style for the same instant.
   */
  @Test
  public void testGetTimezoneDisplayNameWithArgs() {
    Instant instant = new Instant(100);
    assertEquals(Humanize.getTimezoneDisplayNameWithStyle(instant, TimeZone.SHORT),
        Humanize.getTimezoneDisplayName(instant));
  }

  /**
   * The full display name must match the long style for the same instant.
   */
  @Test
  public void testGetTimezoneFullDisplayName() {
    Instant instant = new Instant(100);
    assertEquals(Humanize.getTimezoneDisplayNameWithStyle(instant, TimeZone.LONG),
        Humanize.getTimezoneFullDisplayName(instant));
  }

  /**
   * At instant 1336000000000L the offset test expects seven hours behind GMT, so this case covers
   * the daylight-saving form of the short name.
   */
  @Test
  public void testGetTimezoneDisplayNameInSummer() {
    Instant instant = new Instant(1336000000000L);
    assertEquals(Humanize.getTimezoneDisplayNameWithStyle(instant, TimeZone.SHORT),
        Humanize.getTimezoneDisplayName(instant));
  }

  /**
   * Long-style counterpart of the previous test, at the same daylight-saving instant.
   */
  @Test
  public void testGetTimezoneFullDisplayNameInSummer() {
    Instant instant = new Instant(1336000000000L);
    assertEquals(Humanize.getTimezoneDisplayNameWithStyle(instant, TimeZone.LONG),
        Humanize.getTimezoneFullDisplayName(instant));
  }

  /**
   * Offsets are returned in milliseconds and are negative for zones behind GMT: -8 × 60 × 60 ×
   * 1000 = -28,800,000.
   */
  @Test
  public void testGetTimezoneOffset() {
    int expectedOffset = -1 * 8 * 60 * 60 * 1000; // GMT - 8 hours
    assertEquals(expectedOffset, Humanize.getTimezoneOffset(new Instant(100)));
  }

  /**
   * At the later instant the expected offset is one hour less negative, -25,200,000 ms, so the
   * zone in effect observes daylight saving.
   */
  @Test
  public void testGetTimezoneOffsetInSummer() {
    int expectedOffset = -1 * 7 * 60 * 60 * 1000; // GMT - 7 hours
    assertEquals(expectedOffset, Humanize.getTimezoneOffset(
        new Instant(1336000000000L)));
  }


  /**
   * Values are scaled by powers of 1024 to the largest binary unit and shown with one decimal,
   * except plain bytes, which stay whole. For example, 1536 / 1024 = 1.5 KiB. 2000 PiB divided by
   * 1024 is about 1.95 EiB, which rounds to 2.0 EiB, and a negative input keeps its sign.
   */
  @Test
  public void testHumanizeBytes() {
    assertEquals("13 B", Humanize.humanizeBytes(13L));
    assertEquals("1.0 KiB", Humanize.humanizeBytes(1024L));
    assertEquals("1.5 KiB", Humanize.humanizeBytes(1536L));
    assertEquals("5.0 PiB", Humanize.humanizeBytes(5L * 1024L * 1024L * 1024L *
      1024L * 1024L));
    assertEquals("2.0 EiB", Humanize.humanizeBytes(1024L * 1024 * 1024 * 1024 *
      1024 * 2000));
    assertEquals("-2.0 EiB", Humanize.humanizeBytes(-1 * 1024L * 1024 * 1024 *
      1024 * 1024 * 2000));
  }

  /**
   * This variant never rounds. It moves up a unit only while the value divides evenly by 1024, so
   * 1536 stays 1536 B.
   */
  @Test
  public void testHumanizeBytesWithoutRounding() {
    assertEquals("13 B", Humanize.humanizeBytesWithoutRounding(13L));
    assertEquals("1 KiB", Humanize.humanizeBytesWithoutRounding(1024L));
    assertEquals("1536 B", Humanize.humanizeBytesWithoutRounding(1536L));
    assertEquals("5 PiB", Humanize.humanizeBytesWithoutRounding(5629499534213120L));  // 5PiB
    // 5 PiB plus 1 GiB divides by 1024^3 but not by 1024^4, so it stops at GiB: 5 × 1024^2 + 1 =
    // 5242881.
    assertEquals("5242881 GiB", Humanize.humanizeBytesWithoutRounding(
        5629500607954944L)); // 5PiB + 1GiB, rolls up to 5242881GiB.
    // 2000 PiB is not a multiple of 1024 PiB, so there is no step to EiB even though the value
    // exceeds one EiB.
    assertEquals("2000 PiB", Humanize.humanizeBytesWithoutRounding(
        2251799813685248000L)); // 2000PiB
    assertEquals("-2000 PiB", Humanize.humanizeBytesWithoutRounding(
        -1 * 2251799813685248000L));
  }

  /**
   * Smaller totals print as grouped whole byte seconds. The last case converts to byte hours: 3.4
   * × 1024^4 / 3600 ≈ 0.967 × 1024^3, shown with one decimal as 1.0 GiB hours.
   */
  @Test
  public void testHumanizeByteSeconds() {
    assertEquals("34 byte seconds", Humanize.humanizeByteSeconds(34));
    assertEquals("340,000 byte seconds", Humanize.humanizeByteSeconds(340000));
    assertEquals("3,400,000 byte seconds", Humanize.humanizeByteSeconds(3400000));
    assertEquals("34,000,000 byte seconds", Humanize.humanizeByteSeconds(34000000));
    assertEquals("340,000,000 byte seconds", Humanize.humanizeByteSeconds(340000000));
    assertEquals("3,400,000,000 byte seconds", Humanize.humanizeByteSeconds(3400000000l));
    assertEquals("1.0 GiB hours", Humanize.humanizeByteSeconds(3.4 * Math.pow(1024, 4)));
  }

  /**
   * Under a minute, the value shows two decimals with an s suffix. Larger values move to minutes,
   * hours or days with one decimal; for example, 7200 seconds gives 2.0h.
   */
  @Test
  public void testHumanizeSeconds() {
    assertEquals("13.00s", Humanize.humanizeSeconds(13l));
    // = 2m
    assertEquals("2.0m", Humanize.humanizeSeconds(2l * 60));
    // = 2h
    assertEquals("2.0h", Humanize.humanizeSeconds(2l * 3600));
    // = 2d
    assertEquals("2.0d", Humanize.humanizeSeconds(2 * 24 * 3600));
  }

  /**
   * Below a second the result is whole milliseconds; 1234 ms becomes 1.23s with two decimals.
   */
  @Test
  public void testHumanizeMilliseconds() {
    assertEquals("13ms", Humanize.humanizeMilliseconds(13l));
    assertEquals("1.23s", Humanize.humanizeMilliseconds(1234l));
  }

  /**
   * 23456 ns is 23.456 microseconds, rounded to two decimals as 23.46us. 2000050 ns is 2.00005 ms
   * and prints as 2ms.
   */
  @Test
  public void testHumanizeNanoseconds() {
    assertEquals("123ns", Humanize.humanizeNanoseconds(123l));
    assertEquals("23.46us", Humanize.humanizeNanoseconds(23456l));
    assertEquals("2ms", Humanize.humanizeNanoseconds(2000050l));
  }

  /**
   * Tests that Duration objects are correctly humanized.
   */
  @Test
  public void testHumanizeDuration() {
    // Whole and fractional seconds print on their own, and 125000 ms splits into 2m and 5s. Later
    // cases: 3661500 ms is 1h 1m 1.5s, and the seconds are dropped once hours are present.
    // 108120000 ms is 30h 2m, split as 1d, 6h, 2m.
    assertEquals("13s", Humanize.humanizeDuration(new Duration(13000)));
    assertEquals("13.5s", Humanize.humanizeDuration(new Duration(13500)));
    assertEquals("2m, 5s", Humanize.humanizeDuration(new Duration(125000)));
    // Zero components are left out, so an exact hour prints as just 1h.
    assertEquals("1h", Humanize.humanizeDuration(new Duration(3600000)));
    assertEquals("1h, 1m", Humanize.humanizeDuration(new Duration(3660000)));
    // round to nearest minute
    assertEquals("1h, 1m", Humanize.humanizeDuration(new Duration(3661500)));
    // days, hours and minutes
    assertEquals("1d, 6h, 2m", Humanize.humanizeDuration(new Duration(108120000)));
    // sub-second resolution
    assertEquals("0.1s", Humanize.humanizeDuration(new Duration(100)));
  }

  /**
   * Tests that Duration objects are correctly humanized.
   */
  @Test
  public void testHumanizeDurationLong() {
    // The long format spells out unit names with a (s) suffix and splits values the same way.
    // Exactly 86400000 ms prints as 1 day(s) with no zero hours or minutes. 100 ms switches to
    // milliseconds rather than showing 0.1 second(s).
    assertEquals("13 second(s)", Humanize.humanizeDurationWithLongFormat(new Duration(13000)));
    assertEquals("13.5 second(s)", Humanize.humanizeDurationWithLongFormat(new Duration(13500)));
    assertEquals("2 minute(s), 5 second(s)", Humanize.humanizeDurationWithLongFormat(new Duration(125000)));
    assertEquals("1 hour(s)", Humanize.humanizeDurationWithLongFormat(new Duration(3600000)));
    assertEquals("1 hour(s), 1 minute(s)", Humanize.humanizeDurationWithLongFormat(new Duration(3660000)));
    // round to nearest minute
    assertEquals("1 hour(s), 1 minute(s)", Humanize.humanizeDurationWithLongFormat(new Duration(3661500)));
    // days, hours and minutes
    assertEquals("1 day(s), 6 hour(s), 2 minute(s)", Humanize.humanizeDurationWithLongFormat(new Duration(108120000)));
    // exactly one day
    assertEquals("1 day(s)", Humanize.humanizeDurationWithLongFormat(new Duration(86400000L)));
    // sub-second resolution
    assertEquals("100 millisecond(s)", Humanize.humanizeDurationWithLongFormat(new Duration(100)));
  }

  /**
   * Tests that each EventAttribute has an associated translation.
   */
  @Test
  public void testEventAttributeCoverage() {
    // Relies on a missing translation coming back as its lookup key: the constant name in lower
    // camel case with a label. prefix, so FOO_BAR becomes label.fooBar. A result equal to that key
    // means no English text exists.
    for (EventAttribute e : EventAttribute.values()) {
      String humanized = Humanize.humanizeAttributeName(e);
      String label = "label." + CaseFormat.UPPER_UNDERSCORE.to(
          CaseFormat.LOWER_CAMEL, e.toString());
      assertFalse("EventAttribute." + e.toString() + " does not have " +
          "an English translation", humanized.equals(label));
    }
  }

  /**
   * Tests that each EventSeverity has an associated translation.
   */
  @Test
  public void testEventSeverityCoverage() {
    for (EventSeverity e : EventSeverity.values()) {
      // Severity values are looked up through the SEVERITY attribute so that the value's own key
      // is used.
      String humanized = Humanize.humanizeAttributeValue(EventAttribute.SEVERITY, e.toString());
      String label = "label." + CaseFormat.UPPER_UNDERSCORE.to(
          CaseFormat.LOWER_CAMEL, e.toString());
      assertFalse("EventSeverity." + e.toString() + " does not have " +
          "an English translation", humanized.equals(label));
    }
  }

  /**
   * Tests that each EventCategory has an associated translation.
   */
  @Test
  public void testEventCategoryCoverage() {
    for (EventCategory e : EventCategory.values()) {
      // Runs the same key-fallback check for every category value, looked up under the CATEGORY
      // attribute.
      String humanized = Humanize.humanizeAttributeValue(EventAttribute.CATEGORY, e.toString());
      String label = "label." + CaseFormat.UPPER_UNDERSCORE.to(
          CaseFormat.LOWER_CAMEL, e.toString());
      assertFalse("EventCategory." + e.toString() + " does not have " +
          "an English translation", humanized.equals(label));
    }
  }

  /**
   * Tests that each EventCode has an associated translation.
   */
  @Test
  public void testEventCodeCoverage() {
    for (EventCode e : EventCode.values()) {
      // Runs the same check for every event code; the failure message names the key that is
      // missing.
      String humanized = Humanize.humanizeAttributeValue(EventAttribute.EVENTCODE, e.toString());
      String label = "label." + CaseFormat.UPPER_UNDERSCORE.to(
          CaseFormat.LOWER_CAMEL, e.toString());
      assertFalse("EventCode." + e.toString() + " does not have " +
          "an English translation (add " + label + ")", humanized.equals(label));
    }
  }

  /**
   * Tests LogLevel string sorting
   */
  @Test
  public void testLogLevelSorting() {
    // The list deliberately holds a null entry to show where missing levels sort.
    final List<String> logLevels = Lists.newArrayList();
    logLevels.add(null);
    logLevels.add(LogLevel.WARN.name());
    logLevels.add(LogLevel.DEBUG.name());

    // With true, nulls sort after the real levels, and DEBUG sorts ahead of WARN.
    Collections.sort(logLevels, new Comparator<String>() {
        @Override
        public int compare(final String arg0, final String arg1) {
          return Humanize.compareLogLevels(arg0, arg1, true);
        }
      });
    assertEquals(LogLevel.DEBUG.name(), logLevels.get(0));
    assertEquals(LogLevel.WARN.name(), logLevels.get(1));
    assertEquals(null, logLevels.get(2));

    // Sorting [DEBUG, WARN, null] again with false moves the null to the front, while DEBUG and
    // WARN keep the same relative order.
    Collections.sort(logLevels, new Comparator<String>() {
        @Override
        public int compare(final String arg0, final String arg1) {
          return Humanize.compareLogLevels(arg0, arg1, false);
        }
      });
    assertEquals(null, logLevels.get(0));
    assertEquals(LogLevel.DEBUG.name(), logLevels.get(1));
    assertEquals(LogLevel.WARN.name(), logLevels.get(2));
  }

  /**
   * Tests that each service type and each role type have humanized services
   * types associated with them.
   */
  @Test
  public void testServiceAndRoleTypesAllHumanized() {
    // The service type names are listed by hand, so a type missing from this set is never checked.
    ImmutableSet<String> serviceTypesFromHandlers = ImmutableSet.of(
        "HDFS", "MAPREDUCE",
        "ZOOKEEPER", "HBASE",
        "OOZIE", "HUE",
        "MGMT",
        "FLUME",
        "IMPALA",
        "HIVE",
        "SQOOP",
        "SOLR",
        "YARN",
        "KS_INDEXER"
    );

    // I18n.present is asserted on the key each process method returns, so both the singular and
    // plural labels need translations.
    for (String serviceType : serviceTypesFromHandlers) {
      assertTrue(serviceType + " missing humanizing property",
          I18n.present(Humanize.processServiceType(serviceType)));
      assertTrue(serviceType + " missing humanizing plural property",
          I18n.present(Humanize.processServiceTypePlural(serviceType)));
    }

    // role types come from the RoleNames enums in the handlers
    ImmutableSet.Builder<String> builder = new ImmutableSet.Builder<String>();
    // Role names from every handler's RoleNames enum are merged into a set, so a name shared by
    // two handlers is checked once.
    for (HdfsServiceHandler.RoleNames roleName : HdfsServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (MapReduceServiceHandler.RoleNames roleName : MapReduceServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (ZooKeeperServiceHandler.RoleNames roleName : ZooKeeperServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (HbaseServiceHandler.RoleNames roleName : HbaseServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (OozieServiceHandler.RoleNames roleName : OozieServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (HueServiceHandler.RoleNames roleName : HueServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (MgmtServiceHandler.RoleNames roleName : MgmtServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (YarnServiceHandler.RoleNames roleName : YarnServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (FlumeServiceHandler.RoleNames roleName : FlumeServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (ImpalaServiceHandler.RoleNames roleName : ImpalaServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (HiveServiceHandler.RoleNames roleName : HiveServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (SqoopServiceHandler.RoleNames roleName : SqoopServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (SolrServiceHandler.RoleNames roleName : SolrServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }
    for (KeystoreIndexerServiceHandler.RoleNames roleName : KeystoreIndexerServiceHandler.RoleNames.values()) {
      builder.add(roleName.name());
    }

    // Each collected role type must have both a singular and a plural translated label.
    for (String roleType : builder.build()) {
      assertTrue(roleType + " missing humanizing property",
          I18n.present(Humanize.processRoleType(roleType)));
      assertTrue(roleType + " missing humanizing plural property",
          I18n.present(Humanize.processRoleTypePlural(roleType)));
    }
  }


  /**
   * Make sure we get the given result for the given value of the given spec.
   */
  private void testParamSpecValueAndAssert(String expected, ParamSpec<?> paramSpec,
                                           Object value) {
    // The value is passed as its toString form, so numbers such as 5.5 or 90 reach Humanize as
    // text.
    String actual = Humanize.humanizeParamSpecValue(paramSpec, value.toString());
    assertEquals(expected, actual);
  }

  /**
   * Make sure we get the given result for the given value of the given spec.
   */
  private void testParamSpecValueRoundingAndAssert(String expected, ParamSpec<?> paramSpec,
      Object value) {
    // In the rounding variant, a value moves to a larger unit and shows one decimal; it does not
    // have to divide exactly.
    String actual = Humanize.humanizeParamSpecValueWithRounding(paramSpec, value.toString());
    assertEquals(expected, actual);
  }

  @Test
  public void testUnitBytes() {
    // This spec's values are in bytes. Without rounding, a unit is used only when it divides
    // exactly, so 1025 MiB (not a multiple of 1024 MiB) stays in MiB. A non-numeric value is
    // passed through with the unit suffix appended.
    ParamSpec<?> ps = HdfsParams.NAMENODE_HEAPSIZE;
    testParamSpecValueAndAssert("127 B", ps, 127);
    testParamSpecValueAndAssert("256 KiB", ps, 256 * 1024L);
    testParamSpecValueAndAssert("128 MiB", ps, 128 * 1024 * 1024L);
    testParamSpecValueAndAssert("1025 MiB", ps, 1025 * 1024 * 1024L);
    testParamSpecValueAndAssert("1 GiB", ps, 1 * 1024 * 1024 * 1024L);
    testParamSpecValueAndAssert("foo B", ps, "foo");
  }

  @Test
  public void testUnitBytesWithRounding() {
    // With rounding, 2000 B ≈ 1.95 KiB shows as 2.0 KiB, and 1500 KiB ≈ 1.46 MiB shows as 1.5 MiB.
    // Zero stays 0 B with no decimal, and non-numeric text still passes through.
    ParamSpec<?> ps = HdfsParams.NAMENODE_HEAPSIZE;
    //Rounded up to 2KiB
    testParamSpecValueRoundingAndAssert("2.0 KiB", ps, 2000);
    // Rounded up to 1.5 Mib
    testParamSpecValueRoundingAndAssert("1.5 MiB", ps, 1500 * 1024L);
    // Exactly 500 Mib
    testParamSpecValueRoundingAndAssert("500.0 MiB", ps, 500 * 1024 * 1024L);
    // Zero
    testParamSpecValueRoundingAndAssert("0 B", ps, 0L);
    // Exactly 1 GiB
    testParamSpecValueRoundingAndAssert("1.0 GiB", ps, 1024 * 1024 * 1024L);
    testParamSpecValueRoundingAndAssert("foo B", ps, "foo");
  }

  @Test
  public void testUnitKB() {
    // This spec stores kibibytes, so a raw 127 already reads as 127 KiB, and each exact factor of
    // 1024 moves up one unit.
    ParamSpec<?> ps = MapReduceParams.CLIENT_MAPRED_CHILD_ULIMIT;
    testParamSpecValueAndAssert("127 KiB", ps, 127);
    // 128 MiB = (128 * 1024) KB
    testParamSpecValueAndAssert("128 MiB", ps, 128 * 1024L);
    // 1025 MiB = (1025 * 1024)
    testParamSpecValueAndAssert("1025 MiB", ps, 1025 * 1024L);
    // 1 GiB = (1 * 1024 * 1024)
    testParamSpecValueAndAssert("1 GiB", ps, 1024 * 1024L);
  }

  @Test
  public void testUnitKBWithRounding() {
    // 1280 × 1024 KiB is 1.25 GiB and shows as 1.2 GiB. Values under 1024 KiB still gain a .0
    // decimal in this mode.
    ParamSpec<?> ps = MapReduceParams.CLIENT_MAPRED_CHILD_ULIMIT;
    // 400KiB is rounded to 400KiB
    testParamSpecValueRoundingAndAssert("400.0 KiB", ps, 400);
    // (1280 * 1024) KB is shown as 1.2GiB
    testParamSpecValueRoundingAndAssert("1.2 GiB", ps, 1280 * 1024L);
    // (2000 * 1024) KB is rounded to 2 GiB
    testParamSpecValueRoundingAndAssert("2.0 GiB", ps, 2000 * 1024L);
    // 1 GiB = (1 * 1024 * 1024)
    testParamSpecValueRoundingAndAssert("1.0 GiB", ps, 1024 * 1024L);
  }

  @Test
  public void testUnitMB() {
    // This spec stores mebibytes, so a raw 127 is 127 MiB and 1024 × 1024 is exactly one TiB.
    ParamSpec<?> ps = MR2Params.AM_RESOURCE_MB;
    testParamSpecValueAndAssert("127 MiB", ps, 127);
    // 128 GiB = 128 * 1024 MB
    testParamSpecValueAndAssert("128 GiB", ps, 128 * 1024L);
    // 1025 GiB = 1025 * 1024 MB
    testParamSpecValueAndAssert("1025 GiB", ps, 1025 * 1024L);
    // 1 TiB = 1 * (1024 * 1024) MB
    testParamSpecValueAndAssert("1 TiB", ps, 1024 * 1024L);

  }

  @Test
  public void testUnitMBWithRounding() {
    // In rounding mode, 1025 GiB is about 1.001 TiB, so it shows as 1.0 TiB rather than staying in
    // GiB.
    ParamSpec<?> ps = MR2Params.AM_RESOURCE_MB;
    testParamSpecValueRoundingAndAssert("127.0 MiB", ps, 127);
    // 128 GiB = 128 * 1024 MB
    testParamSpecValueRoundingAndAssert("128.0 GiB", ps, 128 * 1024L);
    // 1025 GiB = 1025 * 1024 MB
    testParamSpecValueRoundingAndAssert("1.0 TiB", ps, 1025 * 1024L);
    // 1 TiB = 1 * (1024 * 1024) MB
    testParamSpecValueRoundingAndAssert("1.0 TiB", ps, 1024 * 1024L);
  }


  @Test
  public void testUnitMS() {
    // Values in milliseconds are shown as long-form durations; 25000 ms is 25 second(s).
    ParamSpec<?> ps = HdfsParams.DFS_SAFEMODE_EXTENSION;
    testParamSpecValueAndAssert("25 second(s)", ps, 25000L);
    testParamSpecValueAndAssert("1 minute(s)", ps, 1000L * 60);
    testParamSpecValueAndAssert("1 hour(s)", ps, 1000L * 3600);
    testParamSpecValueAndAssert("1 day(s)", ps, 1000L * 86400);
  }

  @Test
  public void testUnitSec() {
    // A spec in seconds; fractional input such as 5.5 keeps its fraction.
    ParamSpec<?> ps = HdfsParams.SECONDARY_NAMENODE_CHECKPOINT_PERIOD;
    testParamSpecValueAndAssert("25 second(s)", ps, 25);
    testParamSpecValueAndAssert("1 minute(s)", ps, 60L);
    testParamSpecValueAndAssert("1 hour(s)", ps, 3600L);
    testParamSpecValueAndAssert("5.5 second(s)", ps, 5.5);
  }

  @Test
  public void testUnitMin() {
    // A spec in minutes: 90 splits into one hour and 30 minutes. Math.round returns a long, so the
    // text passed is 90 rather than 90.0.
    ParamSpec<?> ps = HdfsParams.FS_TRASH_INTERVAL;
    testParamSpecValueAndAssert("25 minute(s)", ps, 25);
    testParamSpecValueAndAssert("1 hour(s)", ps, 60L);
    testParamSpecValueAndAssert("1 hour(s), 30 minute(s)", ps, Math.round(90.0));
  }

  @Test
  public void testUnitThreshold1() {
    // DualThreshold.toString serializes the pair, and the humanizer renders each side in exact
    // byte units; 10 × 1024^3 prints as 10 GiB.
    ParamSpec<?> ps = MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(
        MonitoringTypes.DATANODE_SUBJECT_TYPE);
    DualThreshold dualThreshold = new DualThreshold(10.0 * 1024 * 1024 * 1024,
        5.0 * 1024 * 1024 * 1024, DualThreshold.Relation.CRITICAL_LESS);

    testParamSpecValueAndAssert("Warning: 10 GiB, Critical: 5 GiB", ps, dualThreshold.toString());
  }

  @Test
  public void testUnitThreshold2() {
    ParamSpec<?> ps = MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(
        MonitoringTypes.DATANODE_SUBJECT_TYPE);
    // The warning level is 10 GiB plus 10 MiB, about 10.0098 GiB, which the rounding path shows as
    // 10.0 GiB.
    DualThreshold dualThreshold = new DualThreshold(10.0 * 1024 * 1024 * 1024 + 1024 * 1024 * 10,
        5.0 * 1024 * 1024 * 1024, DualThreshold.Relation.CRITICAL_LESS);

    testParamSpecValueRoundingAndAssert("Warning: 10.0 GiB, Critical: 5.0 GiB", ps, dualThreshold.toString());
  }

  @Test
  public void testUnitThreshold3() {
    ParamSpec<?> ps = MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(
        MonitoringTypes.DATANODE_SUBJECT_TYPE);
    // Percentage thresholds keep one decimal, followed by a space and a percent sign.
    DualThreshold dualThreshold = new DualThreshold(20.0, 10.0,
        DualThreshold.Relation.CRITICAL_LESS);
    testParamSpecValueAndAssert("Warning: 20.0 %, Critical: 10.0 %", ps, dualThreshold.toString());

  }

  @Test
  public void testPasswordValue() {
    // A password spec masks the value with a fixed run of asterisks.
    ParamSpec<?> ps = OozieParams.OOZIE_DATABASE_PASSWORD;
    testParamSpecValueAndAssert("******", ps, "a_secret");
  }

  @Test
  public void testSensitiveValue() {
    // A spec flagged sensitive is masked the same way.
    ParamSpec<?> ps = HdfsParams.FC_AUTHORIZATION_SECRET_KEY;
    testParamSpecValueAndAssert("******", ps, "a_secret");
  }

  @Test
  public void testNoUnit() {
    // A spec with no unit returns the value unchanged.
    ParamSpec<?> ps = HdfsParams.HDFS_SUPERUSER_GROUP;
    testParamSpecValueAndAssert("agroup", ps, "agroup");
  }

  @Test
  public void testHumanizeValueAndUnit() {
    // In exact mode, 1024 converts to 1 KiB, but 1025 is not a multiple of 1024 and stays in
    // bytes.
    assertEquals("1 KiB", Humanize.humanizeValueAndUnit("1024", ParamUnits.BYTES));
    assertEquals("1025 B", Humanize.humanizeValueAndUnit("1025", ParamUnits.BYTES));
  }

  @Test
  public void testHumanizeValueAndUnitWithRounding() {
    // In rounding mode, 1025 is about 1.001 KiB and shows as 1.0 KiB.
    assertEquals("1.0 KiB", Humanize.humanizeValueAndUnitWithRounding("1024", ParamUnits.BYTES));
    assertEquals("1.0 KiB", Humanize.humanizeValueAndUnitWithRounding("1025", ParamUnits.BYTES));
  }

  /**
   * Builds a mock of a sensitive, safety-valve XML snippet spec, using doReturn to stub the unit,
   * value format and flags. The disabled argument sets both the AUTHORITY disabled reason (null
   * when false) and what isDisabled returns for any AuthScope. The tests below vary it to get
   * plain or masked output.
   */
  private XmlParagraphParamSpec getSensitiveXmlParagraphParmaSpec(boolean disabled) {
    // mock the sensitive safety valve param spec
    XmlParagraphParamSpec configParam = mock(XmlParagraphParamSpec.class);
    doReturn(ParamUnits.NONE).when(configParam).getUnit();
    doReturn(true).when(configParam).isSensitive();
    doReturn(true).when(configParam).isSafetyValve();
    doReturn(disabled ? ParamSpec.DisabledReason.AUTHORITY : null)
        .when(configParam).getDisabledReason();
    doReturn(true).when(configParam).isSnippet();
    doReturn(ParamSpec.ValueFormat.HADOOP_XML).when(configParam).getValueFormat();

    when(configParam.isDisabled(any(AuthScope.class)))
        .thenReturn(disabled);

    return configParam;
  }

  @Test
  public void testComplexHumanizeValue() {
    // When the spec is not disabled, the XML paragraph is reformatted with each element on its own
    // line, and the value stays readable.
    XmlParagraphParamSpec configParam = getSensitiveXmlParagraphParmaSpec(false);

    String result = Humanize.humanizeParamSpecValue(configParam,
        "<property><name>password</name><value>secret</value></property>");
    assertEquals("<property>\n" +
        "<name>password</name>\n" +
        "<value>secret</value>\n" +
        "</property>",
        result);
  }

  @Test
  public void testComplexHumanizeValueWithRedaction() {
    // First sets up an application context with the param spec beans and an authorized user. after
    // runs in finally, so the context is torn down even when the assertion fails.
    AppContextTestUtil ctx = new AppContextTestUtil();
    try {
      ctx.before();
      ctx.addParamSpecBeans();
      ctx.setAuthorized(true);

      // With a disabled spec, the XML is reformatted the same way, but the value element's text is
      // replaced with asterisks while the name stays visible.
      XmlParagraphParamSpec configParam = getSensitiveXmlParagraphParmaSpec(true);
      String result = Humanize.humanizeParamSpecValue(configParam,
          "<property><name>password</name><value>secret</value></property>");
      assertEquals("<property>\n" +
          "<name>password</name>\n" +
          "<value>******</value>\n" +
          "</property>",
          result);
    } finally {
      ctx.after();
    }
  }

  @Test
  public void testXMLParamSpecAndEmptyValue() {
    XmlParagraphParamSpec configParam = getSensitiveXmlParagraphParmaSpec(true);
    // Empty input to the XML spec comes back as an empty string.
    String result = Humanize.humanizeParamSpecValue(configParam, "");

    assertEquals("", result);
  }

  @Test
  public void testXMLParamSpecAndNullValue() {
    XmlParagraphParamSpec configParam = getSensitiveXmlParagraphParmaSpec(true);
    // Null input comes back as null, not as an empty string.
    String result = Humanize.humanizeParamSpecValue(configParam, null);

    assertNull(result);
  }

  @Test
  public void testJsonParamSpecAndEmptyValue() {
    // The scheduling-rules spec, which holds JSON, follows the same empty and null rules as the
    // XML spec.
    String result = Humanize.humanizeParamSpecValue(YarnParams.YARN_FS_SCHEDULE_RULES, "");
    assertEquals("", result);
  }

  @Test
  public void testJsonParamSpecAndNullValue() {
    String result = Humanize.humanizeParamSpecValue(YarnParams.YARN_FS_SCHEDULE_RULES, null);
    assertNull(result);
  }

  @Test
  public void testTranslateToId() {
    // Null maps to an empty id. Other text is lowercased, with spaces and colons turned into
    // hyphens.
    assertEquals("", Humanize.translateToId(null));
    assertEquals("cat-in-the-pants", Humanize.translateToId("Cat In The Pants"));
    assertEquals("cat-in-pants", Humanize.translateToId("Cat:In:Pants"));
  }


  @Test
  public void testProcessRoleLink() {
    // The link key is label. followed by the lowercased service and role names and then the link
    // name, joined by dots.
    HumanizeBase.PreTranslatedResult result = Humanize.processRoleLink("HDFS",
        HdfsServiceHandler.RoleNames.NAMENODE.toString(), "foobar");
    assertEquals("label.hdfs.namenode.foobar", result.key);
  }

  @Test
  public void testHumanizeRoleLinkPresent() {
    // When the built key has a translation, its text is returned.
    assertEquals("NameNode Web UI",
          Humanize.humanizeRoleLink("HDFS",
            HdfsServiceHandler.RoleNames.NAMENODE.toString(),
            "status",
            "status"));
  }

  @Test
  public void testHumanizeRoleLinkNotPresent() {
    // With no translation for the key, the plain text foobar is returned.
    assertEquals("foobar",
          Humanize.humanizeRoleLink("HDFS",
            HdfsServiceHandler.RoleNames.NAMENODE.toString(),
            "foobar",
            "foobar"));
  }

  @Test
  public void testAbbreviateRoleType() {
    // A role type maps to its short abbreviation, here two letters.
    assertEquals("NN", Humanize.abbreviateRoleType(HdfsServiceHandler.RoleNames.NAMENODE.toString()));
  }
}
