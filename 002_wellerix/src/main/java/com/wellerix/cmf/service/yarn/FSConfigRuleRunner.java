package com.wellerix.cmf.service.yarn;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public class FSConfigRuleRunner {
  public static final String DEFAULT_FS_SCHEDULE_NAME = "default";

  /**
   * Returns the schedule name of the first rule that applies at the given instant, or the
   * default schedule name if none applies.
   */
  public String computeScheduleForInstant(DateTime instant, List<FSConfigRule> rules) {
    Preconditions.checkNotNull(instant);
    Preconditions.checkNotNull(rules);
    for (FSConfigRule rule: rules) {
      if (appliesAtInstant(instant, rule)) {
        return rule.scheduleName;
      }
    }

    // If no other rule applies, "default" is the default scheduleName.
    return DEFAULT_FS_SCHEDULE_NAME;
  }

  /**
   * Returns true if the given rule applies at the given instant, false otherwise.
   */
  @VisibleForTesting
  boolean appliesAtInstant(DateTime instant, FSConfigRule rule) {
    Preconditions.checkNotNull(instant);
    Preconditions.checkNotNull(rule);

    // First as an optimization, if the instant is before this rule's first occurrence,
    // this ruleset cannot apply.
    DateTime firstOccurrence = new DateTime(rule.firstOccurrence, determineDateTimeZone());
    if (instant.isBefore(firstOccurrence)) {
      return false;
    }

    // Now compute the most recent occurrence of the event and compare with the instant.
    // If the instant is after the latest period of time in the range, return false.
    // If the instant is within the duration, then the rule applies.
    DateTime mostRecentOccurrence =
        getMostRecentOccurrence(rule, firstOccurrence, instant);
    // The interval includes its start and excludes its end: start + duration no longer applies.
    return instant.isBefore(mostRecentOccurrence.plus(new Period(rule.duration)));
  }

  /** Returns the most recent occurrence of an event, given a first occurrence and a instant. */
  public DateTime getMostRecentOccurrence(
      FSConfigRule rule, DateTime firstOccurrence, DateTime instant) {
    switch(FSConfigRule.RepeatType.valueOf(rule.repeatType)) {
      case ONE_TIME:
        return firstOccurrence;
      case DAILY:
        return mostRecentDailyOccurrence(firstOccurrence, instant);
      case WEEKLY:
        return mostRecentWeeklyOccurrence(firstOccurrence, instant, rule);
      case MONTHLY_BY_DATE:
        return mostRecentMonthlyOccurrence(firstOccurrence, instant);
      default:
        throw new IllegalArgumentException(
            "Unexpected value for repeat type: " + rule.repeatType);
    }
  }

  /**
   * Returns the most recent occurrence of a rule set occurring on the same day of each month.
   *
   * Searches backward from the instant, day by day, for the matching day of month.
   */
  @VisibleForTesting
  DateTime mostRecentMonthlyOccurrence(DateTime firstOccurrence, DateTime instant) {
    // The search starts at the instant and goes back at most 366 days. If the first occurrence
    // falls on a day such as the 31st that is missing from recent months, it lands on an earlier
    // month that has that day.
    DateTime modifiable = new DateTime(instant.getMillis(), determineDateTimeZone());
    int i = 0;
    // Search back 1 year for a day on which this rule might occur.
    while (i < 366 &&
        modifiable.dayOfMonth().get() != firstOccurrence.dayOfMonth().get()) {
      modifiable = modifiable.minus(Period.days(1));
      i++;
    }

    if (modifiable.dayOfMonth().get() != firstOccurrence.dayOfMonth().get()) {
      throw new IllegalStateException("Unable to find most recent day of month with first occurrence "
          + firstOccurrence.getMillis() + " and instant " + instant.getMillis());
    }

    // A match on the instant's own day may start later than the instant, so it steps back one
    // month. Stepping back from a 31st can land on a 30th.
    modifiable = modifiable.withMillisOfDay(firstOccurrence.millisOfDay().get());
    if (modifiable.isAfter(instant)) {
      modifiable = modifiable.minus(Period.months(1));
    }
    return modifiable;
  }

  /**
   * Weekly rules are difficult because they can occur at a time such that they start on one
   * day and end on another. For example, if the occurrence is on tuesday: 11PM 12hrs, it
   * will run from 11PM tuesday to 11AM wednesday.
   *
   * This complicates the search for the most recent occurrence, since an instant in the morning
   * of wednesday might have fired if tuesday was in daysOfWeek.
   */
  boolean doesRuleRunOverMidnight(DateTime firstOccurrence, long duration) {
    // The last covered millisecond is start + duration - 1, so an interval ending exactly at
    // midnight does not count as running over it.
    DateTime startTime = new DateTime(firstOccurrence.getMillis(), determineDateTimeZone());
    DateTime endTime = new DateTime(firstOccurrence.getMillis() + duration - 1, determineDateTimeZone());

    int startDayOfWeek = startTime.dayOfWeek().get();
    int endDayOfWeek = endTime.dayOfWeek().get();
    return (endDayOfWeek != startDayOfWeek);
  }

  /**
   * Returns true iff the given instant is on or during the given start + duration, exclusive
   * for the endtime.
   */
  boolean rangeDoesCoverInstant(DateTime startTime, long duration, DateTime instant) {
    // The start is covered and the end is not.
    return (startTime.isEqual(instant) || startTime.isBefore(instant))
        && instant.isBefore(startTime.plus(duration));
  }

  /**
   * Returns the most recent occurrence of a weekly event.
   */
  @VisibleForTesting
  DateTime mostRecentWeeklyOccurrence(
      DateTime firstOccurrence, DateTime instant, FSConfigRule rule) {

    // The start times are taken from the instant's own day using the rule's time of day,
    // rather than with 24 hour arithmetic, so that daylight saving changes are respected.
    int currDayOfWeek = instant.dayOfWeek().get();
    // This takes the instant's date and the first occurrence's time of day; the date of the first
    // occurrence is not used.
    DateTime startTime =
        instant.withMillisOfDay(firstOccurrence.millisOfDay().get());

    // First, check to see if we are in yesterday's occurrence.
    if (doesRuleRunOverMidnight(firstOccurrence, rule.duration)) {
      int prevDayOfWeek = currDayOfWeek - 1;
      // Joda days of week run from Mon=1 to Sun=7, so wrap around.
      if (prevDayOfWeek == 0) {
        prevDayOfWeek = 7;
      }
      // Checked before today's occurrence so that an instant early in the day, inside yesterday's
      // interval, is matched.
      if (rule.daysOfWeek.contains(prevDayOfWeek)) {
        DateTime previousDayStartTime = startTime.minus(Period.days(1));
        if (rangeDoesCoverInstant(previousDayStartTime, rule.duration, instant)) {
          return previousDayStartTime;
        }
      }
    }

    // Now, check to see if we are in today's occurrence.
    if (rule.daysOfWeek.contains(currDayOfWeek) &&
        rangeDoesCoverInstant(startTime, rule.duration, instant)) {
      return startTime;
    }

    // No occurrence covers the instant; return a start whose range ends before the instant.
    return instant.minus(rule.duration + 1);
  }

  /**
   * Returns the most recent time before or at this instant at which a daily ruleset schedule
   * would have occurred.
   */
  @VisibleForTesting
  DateTime mostRecentDailyOccurrence(DateTime firstOccurrence, DateTime instant) {
    // 2 scenarios.
    // 1. instant millisOfDay is >= firstOccurrence millisOfDay. Return the same day.
    // 2. instant millisOfDay is < firstOccurrence millisOfDay. Return the previous day.
    int firstMillisOfDay = firstOccurrence.millisOfDay().get();
    int instantMillisOfDay = instant.millisOfDay().get();
    if (instantMillisOfDay >= firstMillisOfDay) {
      return instant.withMillisOfDay(firstMillisOfDay);
    } else {
      return instant.minus(Period.days(1)).withMillisOfDay(firstMillisOfDay);
    }
  }


  @VisibleForTesting
  DateTimeZone determineDateTimeZone() {
    return DateTimeZone.getDefault();
  }
}
