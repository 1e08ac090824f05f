/*
 * Tests how FSConfigRulePlusGenerator.fromConfigRule turns a rule and an instant into a fire state
 * and fire time. The first three tests check dispatch on the rule's repeat type string. A null
 * type must throw NullPointerException and an unknown string IllegalArgumentException. Each enum
 * value must reach exactly one of the two package-private handlers, which is observed through an
 * anonymous subclass. The remaining tests pass lists of TestCase instants through testHelper and
 * one shared generator, for one-time, daily, weekly and monthly rules. At the first occurrence a
 * rule APPLIES_NOW, just before it the rule is FUTURE at that occurrence, and at the end of its
 * window it is FUTURE at the next occurrence.
 */
package com.wellerix.cmf.service.yarn;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.Assert;
import org.junit.Test;

public class FSConfigRulePlusGeneratorTest {

  /**
   * Checks that the "switch" in FSConfigRulePlusGenerator throws a NullPointerException if you pass in a null.
   */
  @Test(expected = NullPointerException.class)
  public void testNullRepeatType() {
    FSConfigRule rule = new FSConfigRule();
    rule.repeatType = null;
    new FSConfigRulePlusGenerator().fromConfigRule(rule, DateTime.now());
  }

  /**
   * Checks that the "switch" in FSConfigRulePlusGenerator throws an IllegalArgumentException if you pass in a nonsense repeat type.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testInvalidRepeatType() {
    FSConfigRule rule = new FSConfigRule();
    rule.repeatType = "asdf";
    new FSConfigRulePlusGenerator().fromConfigRule(rule, DateTime.now());
  }

  @Test
  public void testRepeatTypesRoutedProperly() {
    // Atomic holders let the anonymous subclass set flags that the outer method reads back.
    final AtomicBoolean repeatingRuleCalled = new AtomicBoolean(false);
    final AtomicBoolean oneTimeRuleCalled = new AtomicBoolean(false);
    // Both overrides return null, so this test ignores the generated result and checks only which
    // handler ran.
    FSConfigRulePlusGenerator generator = new FSConfigRulePlusGenerator() {
      @Override
      FSConfigRulePlus handleRepeatingRule(FSConfigRule rule, DateTime instant) {
        repeatingRuleCalled.set(true);
        return null;
      }

      @Override
      FSConfigRulePlus handleOneTimeRule(FSConfigRule rule, DateTime instant) {
        oneTimeRuleCalled.set(true);
        return null;
      }
    };
    for (FSConfigRule.RepeatType type : FSConfigRule.RepeatType.values()) {
      FSConfigRule rule = new FSConfigRule();
      rule.repeatType = type.name();
      generator.fromConfigRule(rule, DateTime.now());
      // Every type other than ONE_TIME counts as repeating; for example DAILY must set only
      // repeatingRuleCalled.
      Assert.assertEquals(type != FSConfigRule.RepeatType.ONE_TIME, repeatingRuleCalled.get());
      Assert.assertEquals(type == FSConfigRule.RepeatType.ONE_TIME, oneTimeRuleCalled.get());
      // Resetting after each value keeps one type's call from satisfying the next type's
      // assertions.
      repeatingRuleCalled.set(false);
      oneTimeRuleCalled.set(false);
    }
  }

  private static final FSConfigRulePlusGenerator GENERATOR = new FSConfigRulePlusGenerator();
  private static final long IDES_TIMESTAMP = 385059600000L;
  private static final int ONE_HOUR_MILLIS = 3600000;

  /**
   * The expected fire time is a nullable Long, so a NEVER case expecting null requires the
   * generator to report no fire time at all.
   */
  private void testHelper(FSConfigRule rule, List<TestCase> testCases) {
    for (TestCase testCase : testCases) {
      FSConfigRulePlus enhanced = GENERATOR.fromConfigRule(rule, testCase.instant);
      Assert.assertEquals(testCase.expectedFireState, enhanced.fireState);
      Assert.assertEquals(testCase.expectedFireTime, enhanced.fireTime);
    }
  }

  private static class TestCase {
    public DateTime instant;
    public FSConfigRulePlus.FireState expectedFireState;
    public Long expectedFireTime;

    /**
     * new DateTime(long) interprets the millis in the JVM default zone.
     */
    private TestCase(long instant, FSConfigRulePlus.FireState expectedFireState,
        Long expectedFireTime) {
      this.instant = new DateTime(instant);
      this.expectedFireState = expectedFireState;
      this.expectedFireTime = expectedFireTime;
    }
  }

  @Test
  public void testOneTimeRuleHandledProperly() {
    // A one-time rule starting at 100 ms and lasting 5 ms gives APPLIES_NOW at 100, FUTURE at 85,
    // and NEVER at 106, after its window has closed.
    FSConfigRule rule = new FSConfigRule("default", 100, 5, FSConfigRule.RepeatType.ONE_TIME);
    List<TestCase> testCases = Arrays.asList(
        new TestCase(100, FSConfigRulePlus.FireState.APPLIES_NOW, rule.firstOccurrence),
        new TestCase(106, FSConfigRulePlus.FireState.NEVER, null),
        new TestCase(85, FSConfigRulePlus.FireState.FUTURE, rule.firstOccurrence));
    testHelper(rule, testCases);
  }

  @Test
  public void testMonthlyRepeatingRuleHandledProperly() {
    FSConfigRule rule = new FSConfigRule("default", IDES_TIMESTAMP,
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.MONTHLY_BY_DATE);
    List<TestCase> testCases = Arrays.asList(
        new TestCase(IDES_TIMESTAMP, FSConfigRulePlus.FireState.APPLIES_NOW, rule.firstOccurrence),
        new TestCase(IDES_TIMESTAMP - 1, FSConfigRulePlus.FireState.FUTURE, rule.firstOccurrence),
        new TestCase(IDES_TIMESTAMP + ONE_HOUR_MILLIS, FSConfigRulePlus.FireState.FUTURE,
            new DateTime(IDES_TIMESTAMP).withMonthOfYear(4).getMillis()));
    testHelper(rule, testCases);
  }

  @Test
  public void testWeeklyRepeatingRuleHandledProperly() {
    // Rule is set to take effect on the Ides of March and starts on a different day
    // of the week each time we run through the day of week loop.
    long timestamp = IDES_TIMESTAMP;
    // Each pass moves the start forward one day, so all seven days of the week are tried as the
    // rule's only listed day.
    for (int i = 1; i <= 7; i++) {
      DateTime instant = new DateTime(timestamp);
      int dayOfWeek = new DateTime(timestamp).getDayOfWeek();
      FSConfigRule rule = new FSConfigRule("default", timestamp,
          ONE_HOUR_MILLIS, FSConfigRule.RepeatType.WEEKLY, Arrays.asList(dayOfWeek));
      List<TestCase> testCases = Arrays.asList(
          new TestCase(timestamp, FSConfigRulePlus.FireState.APPLIES_NOW, rule.firstOccurrence),
          new TestCase(timestamp - 1, FSConfigRulePlus.FireState.FUTURE, rule.firstOccurrence),
          new TestCase(timestamp + ONE_HOUR_MILLIS, FSConfigRulePlus.FireState.FUTURE,
              new DateTime(timestamp).withDayOfMonth(instant.getDayOfMonth() + 7).getMillis()));
      testHelper(rule, testCases);
      // Period.days(1).toStandardDuration() is a fixed 86,400,000 ms, so each step adds exactly 24
      // hours.
      timestamp += Period.days(1).toStandardDuration().getMillis();
    }
  }

  @Test
  public void testDailyRepeatingRuleHandledProperly() {
    FSConfigRule rule = new FSConfigRule("default", IDES_TIMESTAMP,
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.DAILY);
    List<TestCase> testCases = Arrays.asList(
        new TestCase(IDES_TIMESTAMP, FSConfigRulePlus.FireState.APPLIES_NOW, rule.firstOccurrence),
        new TestCase(IDES_TIMESTAMP - 1, FSConfigRulePlus.FireState.FUTURE, rule.firstOccurrence),
        new TestCase(IDES_TIMESTAMP + ONE_HOUR_MILLIS, FSConfigRulePlus.FireState.FUTURE,
            new DateTime(IDES_TIMESTAMP).withDayOfMonth(16).getMillis()));
    testHelper(rule, testCases);
  }

  @Test
  public void testRepeatingRuleBeforeFirstOccurrence() {
    // Three days before a daily rule's first occurrence, the next firing is that first
    // occurrence, not the same time on the next day.
    FSConfigRule rule = new FSConfigRule("default", IDES_TIMESTAMP,
        ONE_HOUR_MILLIS, FSConfigRule.RepeatType.DAILY);
    // 72 hours is 259,200,000 ms, so three days before the start the expected fire time is still
    // the first occurrence.
    testHelper(rule, Arrays.asList(new TestCase(IDES_TIMESTAMP - 72L * ONE_HOUR_MILLIS,
        FSConfigRulePlus.FireState.FUTURE, rule.firstOccurrence)));
  }

}
