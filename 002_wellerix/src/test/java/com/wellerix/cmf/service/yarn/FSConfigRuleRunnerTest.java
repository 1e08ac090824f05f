/*
 * Tests FSConfigRuleRunner's two checks. appliesAtInstant reports whether a rule covers an
 * instant, and computeScheduleForInstant picks a schedule name from several rules. A runner
 * subclass pins the time zone to US/Pacific, so day, week and month boundaries do not depend on
 * the machine's zone. doCommonTimeChecks asserts that a one-hour rule applies at an occurrence,
 * not one second before it, and not one hour after it. The rule tests step day by day through
 * hundreds of days for one-time, daily, weekly, overnight weekly and monthly rules. The final test
 * builds five overlapping daily schedules and checks the pick for each minute of one day.
 */
package com.wellerix.cmf.service.yarn;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.junit.Assert;
import org.junit.Test;

public class FSConfigRuleRunnerTest {

  private static final DateTimeZone PACIFIC = DateTimeZone.forID("US/Pacific");
  private static final int ONE_HOUR_MILLIS = 3600 * 1000;
  /**
   * A 23-hour window that starts on one day runs into the next day, ending one hour before that
   * day's start time.
   */
  private static final int TWENTY_THREE_HOUR_MILLIS = 23 * 3600 * 1000;
  private static final long IDES_TIMESTAMP = 385059600000L;
  /**
   * Adding Period.days to a zoned DateTime keeps the local wall-clock time, so each step lands on
   * the same local time of day.
   */
  private static final DateTime IDES_OF_MARCH = new DateTime(IDES_TIMESTAMP, PACIFIC);

  /**
   * Overriding the package-private zone hook is what makes the runner use the Pacific zone.
   */
  private static final FSConfigRuleRunner RUNNER = new FSConfigRuleRunner() {
    @Override
    DateTimeZone determineDateTimeZone() {
      return PACIFIC;
    }
  };

  /**
   * instant is reassigned in place: first to one second before the start, then back one second and
   * forward one hour, to the end of a one-hour window.
   */
  private void doCommonTimeChecks(FSConfigRule rule, DateTime instant) {
    Assert.assertTrue(instant.toString(), RUNNER.appliesAtInstant(instant, rule));
    instant = instant.minus(Period.seconds(1));
    Assert.assertFalse(instant.toString(), RUNNER.appliesAtInstant(instant, rule));
    instant = instant.plus(Period.seconds(1)).plus(Period.hours(1));
    Assert.assertFalse(instant.toString(), RUNNER.appliesAtInstant(instant, rule));
  }

  @Test
  public void testOneOffRule() {
    DateTime instant = IDES_OF_MARCH;
    FSConfigRule rule = new FSConfigRule("a", IDES_TIMESTAMP,
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.ONE_TIME);
    doCommonTimeChecks(rule, instant);
    // After 365 days the month and day are asserted to be the same date again, and the one-time
    // rule must no longer apply.
    instant = instant.plus(Period.days(365));
    Assert.assertEquals(3, instant.monthOfYear().get());
    Assert.assertEquals(15, instant.dayOfMonth().get());
    Assert.assertFalse(RUNNER.appliesAtInstant(instant, rule));
  }

  @Test
  public void testDailyRule() {
    FSConfigRule rule = new FSConfigRule("a", IDES_TIMESTAMP, ONE_HOUR_MILLIS, FSConfigRule.RepeatType.DAILY);
    // This start value must fall at the rule's local time of day, because the first check requires
    // the rule to apply there.
    DateTime instant = new DateTime(1330534800000L, PACIFIC);
    doCommonTimeChecks(rule, instant);
    // 400 days is more than a year, so the daily rule is checked on every calendar day and across
    // any offset changes in the zone.
    for (int i = 0; i < 400; i++) {
      instant = instant.plus(Period.days(1));
      doCommonTimeChecks(rule, instant);
    }
  }

  @Test
  public void testWeeklyRule() {
    FSConfigRule rule = new FSConfigRule("a", IDES_TIMESTAMP,
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.WEEKLY, Arrays.asList(1, 3, 5));
    DateTime instant = IDES_OF_MARCH;
    doCommonTimeChecks(rule, instant);
    for (int i = 0; i < 800; i++) {
      instant = instant.plus(Period.days(1));
      int dayOfWeek = instant.dayOfWeek().get();
      // Joda numbers days of the week from 1 for Monday to 7 for Sunday, so the list 1, 3, 5 means
      // Monday, Wednesday and Friday.
      if (rule.daysOfWeek.contains(dayOfWeek)) {
        doCommonTimeChecks(rule, instant);
      } else {
        Assert.assertFalse(RUNNER.appliesAtInstant(instant, rule));
      }
    }
  }

  private void checkDayOfWeekAndTime(FSConfigRule rule, DateTime instant, int dayOfWeek) {
    if (rule.daysOfWeek.contains(dayOfWeek)) {
      Assert.assertTrue(instant.toString(), RUNNER.appliesAtInstant(instant, rule));
    } else {
      Assert.assertFalse(RUNNER.appliesAtInstant(instant, rule));
    }
  }

  private void runWeeklyCheckAround9AM(FSConfigRule rule, int deltaInMinutes) {
    int dayOfWeek;
    // The offset is minutes times 60,000; for example -90 gives -5,400,000 ms, which is 7:30
    // according to the callers' notes.
    DateTime instant = IDES_OF_MARCH.plus(deltaInMinutes * 60 * 1000);
    for (int i = 0; i < 800; i++) {
      instant = instant.plus(Period.days(1));
      // After the start time a 23-hour window opened today covers the instant only if today is a
      // listed day.
      if (deltaInMinutes > 0) {
        checkDayOfWeekAndTime(rule, instant, instant.dayOfWeek().get());
      } else if (deltaInMinutes >= -60) {
        Assert.assertFalse(RUNNER.appliesAtInstant(instant, rule));
      } else {
        dayOfWeek = instant.dayOfWeek().get() - 1;
        if (dayOfWeek == 0) {
          dayOfWeek = 7;
        }
        checkDayOfWeekAndTime(rule, instant, dayOfWeek);
      }
    }
  }

  @Test
  public void testWeeklyRuleWithOvernightCoverage() {
    FSConfigRule rule = new FSConfigRule("a", IDES_TIMESTAMP,
        TWENTY_THREE_HOUR_MILLIS, FSConfigRule.RepeatType.WEEKLY, Arrays.asList(1, 3, 5));
    runWeeklyCheckAround9AM(rule, 30); // Start at 9:30
    runWeeklyCheckAround9AM(rule, -90); // Start at 7:30
    runWeeklyCheckAround9AM(rule, -30); // Start at 8:30
  }

  @Test
  public void testDateOfMonthRule() {
    DateTime reference = IDES_OF_MARCH;
    // Rules on the 1st, 15th and 29th of the month test that each fires only on its own date,
    // including the 29th in months that lack one.
    FSConfigRule firstOfMonth = new FSConfigRule("a", reference.withDayOfMonth(1).getMillis(),
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.MONTHLY_BY_DATE);
    FSConfigRule fifteenthOfMonth = new FSConfigRule("a", reference.getMillis(),
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.MONTHLY_BY_DATE);
    FSConfigRule twentyNinthOfMonth = new FSConfigRule("a", reference.withDayOfMonth(29).getMillis(),
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.MONTHLY_BY_DATE);
    List<FSConfigRule> rules = Arrays.asList(firstOfMonth, fifteenthOfMonth, twentyNinthOfMonth);
    DateTime instant = new DateTime(1330534800000L, PACIFIC);
    // The start value is checked against the 29th rule, so it must fall on a 29th at the rule's
    // time of day.
    doCommonTimeChecks(twentyNinthOfMonth, instant);
    for (int i = 0; i < 400; i++) {
      instant = instant.plus(Period.days(1));
      int dayOfMonth = instant.dayOfMonth().get();
      for (FSConfigRule rule : rules) {
        // The expected day comes from each rule's first occurrence, read in the same Pacific zone
        // that the runner uses.
        if (new DateTime(rule.firstOccurrence, PACIFIC).dayOfMonth().get() == dayOfMonth) {
          doCommonTimeChecks(rule, instant);
        } else {
          Assert.assertFalse(RUNNER.appliesAtInstant(instant, rule));
        }
      }
    }
  }

  @Test
  public void testAppropriateSchedulePicked() {
    // Schedule "A" runs from midnight-2AM
    // Schedule "B" runs from 2AM-4AM
    // The default schedule runs in between
    // Schedule "C" runs from 5AM-7AM
    // Schedule "D" runs from 6AM-8AM (overlaps with C!)
    // Schedule "E" runs from 7AM-midnight
    FSConfigRule a = makeDailySchedule("A", 0, 2);
    FSConfigRule b = makeDailySchedule("B", 2, 4);
    FSConfigRule c = makeDailySchedule("C", 5, 7);
    FSConfigRule d = makeDailySchedule("D", 6, 8);
    FSConfigRule e = makeDailySchedule("E", 7, 24);
    List<FSConfigRule> rules = Lists.newArrayList(a, b, c, d, e);

    // Keys are minutes of the day in half-open ranges. From 4:00 to 5:00 no rule applies, so
    // "default" is expected. C is expected over D from 6:00 to 7:00, and D over E from 7:00 to
    // 8:00.
    RangeMap<Integer, String> expectedValues = TreeRangeMap.create();
    expectedValues.put(Range.closedOpen(0 * 60, 2 * 60), "A");
    expectedValues.put(Range.closedOpen(2 * 60, 4 * 60), "B");
    expectedValues.put(Range.closedOpen(4 * 60, 5 * 60), "default");
    expectedValues.put(Range.closedOpen(5 * 60, 7 * 60), "C");
    expectedValues.put(Range.closedOpen(7 * 60, 8 * 60), "D");
    expectedValues.put(Range.closedOpen(8 * 60, 24 * 60), "E");

    // Checks all 1,440 minutes, and the message names the first minute that fails.
    for (int i = 0; i < 24 * 60; i++) {
      Assert.assertEquals("Failed at minute " + i + " of day",
          expectedValues.get(i),
          RUNNER.computeScheduleForInstant(makeInstantWithMinuteOfDay(i), rules));
    }
  }

  private FSConfigRule makeDailySchedule(String scheduleName, int startHour, int endHour) {
    DateTime instant = IDES_OF_MARCH;
    // The cast to int is lossless because 24 hours is 86,400,000 ms.
    int startMillisOfDay = (int)Duration.standardHours(startHour).getMillis();
    long firstOccurrenceMillis = instant.withMillisOfDay(startMillisOfDay).getMillis();
    // For E, 24 - 7 gives a 17-hour window that reaches midnight.
    int durationMillis = (int)Duration.standardHours(endHour-startHour).getMillis();
    return new FSConfigRule(scheduleName, firstOccurrenceMillis, durationMillis, FSConfigRule.RepeatType.DAILY);
  }

  private DateTime makeInstantWithMinuteOfDay(int desiredMinuteOfDay) {
    DateTime instant = new DateTime(IDES_TIMESTAMP, PACIFIC);
    int minuteOfDay = instant.minuteOfDay().get();
    // The shift is the difference in minutes from the base instant; for example, a desired 0 moves
    // the base back to midnight of the same day.
    instant = instant.plus(Period.minutes(desiredMinuteOfDay - minuteOfDay));
    return instant;
  }

}
