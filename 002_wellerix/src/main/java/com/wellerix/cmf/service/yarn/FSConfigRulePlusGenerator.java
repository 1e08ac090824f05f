package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

/**
 * A generator of FSConfigRulePlus objects from raw FSConfigRules.
 */
public class FSConfigRulePlusGenerator {

  /**
   * Mapping of joda times to quartz representations.
   */
  private static final ImmutableMap<Integer,Integer> JODA_DAYS_TO_CRON_DAYS =
      ImmutableMap.<Integer,Integer>builder()
          .put(1, 2)
          .put(2, 3)
          .put(3, 4)
          .put(4, 5)
          .put(5, 6)
          .put(6, 7)
          .put(7, 1)
          .build();

  /**
   * A single runner is shared by all generators; tests can replace it by overriding getRunner.
   */
  @JsonIgnore
  private static final FSConfigRuleRunner RUNNER = new FSConfigRuleRunner();

  /**
   * Returns an appropriate FSConfigRulePlus object corresponding to this rule at the given time.
   */
  public FSConfigRulePlus fromConfigRule(FSConfigRule rule, DateTime instant) {
    Preconditions.checkNotNull(rule);
    Preconditions.checkNotNull(instant);

    // Each type of repeat has a function to handle it since the function differs significantly
    // for each of the repeat types.
    switch(FSConfigRule.RepeatType.valueOf(rule.repeatType)) {
      case DAILY:
      case MONTHLY_BY_DATE:
      case WEEKLY:
        // All repeating types share one handler because their next start comes from a cron
        // expression.
        return handleRepeatingRule(rule, instant);
      case ONE_TIME:
        return handleOneTimeRule(rule, instant);
      default:
        throw new IllegalArgumentException(
            "Unexpected repeat type: " + rule.repeatType);
    }
  }

  /**
   * The handler for any repeating rule (DAILY, WEEKLY, MONTHLY_BY_DATE).
   */
  @VisibleForTesting
  FSConfigRulePlus handleRepeatingRule(FSConfigRule rule, DateTime instant) {
    // An active rule reports the start of the interval it is in, not its next start.
    if (getRunner().appliesAtInstant(instant, rule)) {
      // Pick the most recent occurrence of a rule.
      DateTime startTime =
          getRunner().getMostRecentOccurrence(rule, new DateTime(rule.firstOccurrence), instant);
      return new FSConfigRulePlus(rule, FSConfigRulePlus.FireState.APPLIES_NOW,
          startTime.getMillis());
    } else {
      try {
        CronExpression expression = new CronExpression(getCronExpressionForRule(rule));
        // The cron expression is evaluated in the JVM default time zone, the same zone the runner
        // uses.
        // A rule cannot fire before its first occurrence, so search from no earlier than that.
        long searchFromMillis = Math.max(instant.getMillis(), rule.firstOccurrence - 1000L);
        Date nextFireTime = expression.getNextValidTimeAfter(new Date(searchFromMillis));
        return new FSConfigRulePlus(rule, FSConfigRulePlus.FireState.FUTURE,
            nextFireTime.getTime());
      } catch (ParseException ex) {
        throw new RuntimeException("Error determining next fire time", ex);
      }
    }
  }

  /**
   * Converts a rule into the corresponding quartz cron expression. Assumes onetime rules will
   * not be handled here.
   *
   * The first second of the cron trigger is the seconds value in the firstOccurrence milliseconds.
   * This code does not attempt to handle sub-second firstOccurrences.
   */
  private String getCronExpressionForRule(FSConfigRule rule) {
    // The cron fields come from the first occurrence's local time of day; milliseconds are
    // dropped. For example, a first occurrence at 09:30:15 on the 4th gives "15 30 9 * * ?" for
    // DAILY and "15 30 9 4 * ?" for MONTHLY_BY_DATE.
    DateTime firstOccurrence = new DateTime(rule.firstOccurrence);
    int secondOfMinute = firstOccurrence.getSecondOfMinute();
    int minuteOfHour = firstOccurrence.getMinuteOfHour();
    int hourOfDay = firstOccurrence.getHourOfDay();
    String result;

    switch(FSConfigRule.RepeatType.valueOf(rule.repeatType)) {
      case DAILY:
        result = String.format(
            "%d %d %d * * ?", secondOfMinute, minuteOfHour, hourOfDay);
        break;
      case MONTHLY_BY_DATE:
        result = String.format(
            "%d %d %d %d * ?",
            secondOfMinute, minuteOfHour, hourOfDay, firstOccurrence.getDayOfMonth());
        break;
      // Joda numbers days Mon=1 to Sun=7 and quartz numbers them Sun=1 to Sat=7, so each day is
      // shifted. For example, Joda [1,7] becomes "2,1".
      case WEEKLY:
        // Compute the corresponding cron days.
        List<Integer> cronDaysOfWeek = Lists.newArrayList();
        for (Integer jodaValue: rule.daysOfWeek) {
          cronDaysOfWeek.add(JODA_DAYS_TO_CRON_DAYS.get(jodaValue));
        }
        result = String.format(
            "%d %d %d ? * %s",
            secondOfMinute,
            minuteOfHour,
            hourOfDay,
            StringUtils.join(cronDaysOfWeek, ','));
        break;
      default:
        throw new IllegalArgumentException(
            "Unexpected repeat type: " + rule.repeatType);
    }

    return result;
  }

  @VisibleForTesting
  FSConfigRuleRunner getRunner() {
    return RUNNER;
  }

  /**
   * Handles ruleset with a onetime schedule.
   */
  @VisibleForTesting
  FSConfigRulePlus handleOneTimeRule(FSConfigRule rule, DateTime instant) {
    FSConfigRulePlus.FireState fireState;
    // The order of these checks matters: an active rule is APPLIES_NOW even though its start is
    // already in the past.
    if (getRunner().appliesAtInstant(instant, rule)) {
      fireState = FSConfigRulePlus.FireState.APPLIES_NOW;
    } else if (rule.firstOccurrence > instant.getMillis()) {
      fireState = FSConfigRulePlus.FireState.FUTURE;
    } else {
      fireState = FSConfigRulePlus.FireState.NEVER;
    }

    // Determine the fire time. Unlike recurring events, we always know a onetime event's
    // fire time, even after the rule has fired. So as long as the rule tells us it will fire,
    // simply return the fire time of the event as stored in the rule.
    Long fireTime =
        (fireState == FSConfigRulePlus.FireState.NEVER) ? null : rule.firstOccurrence;

    return new FSConfigRulePlus(rule, fireState, fireTime);
  }
}
