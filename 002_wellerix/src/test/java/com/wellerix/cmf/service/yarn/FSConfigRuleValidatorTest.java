/*
 * Tests FSConfigRuleValidator.getValidationErrors, where an empty result means valid and anything
 * else means invalid. VALID_RULES holds one valid rule per RepeatType. testAllRepeatTypesCovered
 * fails when an enum value has no entry in that map. Other tests mutate those shared rules and
 * restore them, expecting errors for a null rule, a missing or unknown repeat type, a null or
 * markup-like schedule name, and bad day-of-week lists.
 */
package com.wellerix.cmf.service.yarn;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class FSConfigRuleValidatorTest {

  private static final FSConfigRuleValidator VALIDATOR = new FSConfigRuleValidator();
  private static final long IDES_TIMESTAMP = 385059600000L; // 3/15/1982 9:00 AM PST
  private static final int ONE_HOUR_MILLIS = 3600 * 1000;

  /**
   * Each rule lasts 24 hours (86,400,000 ms); the weekly rule lists only day 1.
   */
  private static final ImmutableMap<FSConfigRule.RepeatType, FSConfigRule> VALID_RULES =
      ImmutableMap.of(
          FSConfigRule.RepeatType.DAILY,
          new FSConfigRule("a", IDES_TIMESTAMP, 3600 * 24 * 1000,
              FSConfigRule.RepeatType.DAILY),
          FSConfigRule.RepeatType.MONTHLY_BY_DATE,
          new FSConfigRule("a", IDES_TIMESTAMP, 3600 * 24 * 1000,
              FSConfigRule.RepeatType.MONTHLY_BY_DATE),
          FSConfigRule.RepeatType.ONE_TIME,
          new FSConfigRule("a", IDES_TIMESTAMP, 3600 * 24 * 1000,
              FSConfigRule.RepeatType.ONE_TIME),
          FSConfigRule.RepeatType.WEEKLY,
          new FSConfigRule("a", IDES_TIMESTAMP, 3600 * 24 * 1000,
              FSConfigRule.RepeatType.WEEKLY, Arrays.asList(1)));

  @Test
  public void testNullRule() {
    assertNotValid(null);
  }

  @Test
  public void testValidRules() {
    for (FSConfigRule rule : VALID_RULES.values()) {
      assertValid(rule);
    }
  }

  @Test
  public void testInvalidRepeatTypes() {
    // A rule with only a name set must fail, so the repeat type itself is required.
    FSConfigRule rule = new FSConfigRule();
    rule.scheduleName = "a";
    assertNotValid(rule);
    rule.repeatType = "gibberish";
    assertNotValid(rule);
  }

  @Test
  public void testScheduleNameChecked() {
    for (FSConfigRule rule : VALID_RULES.values()) {
      String scheduleName = rule.scheduleName;
      rule.scheduleName = null;
      assertNotValid(rule);
      // A name containing angle brackets must be rejected.
      rule.scheduleName = "<foo></foo>";
      assertNotValid(rule);
      // The rules are shared static objects, so each name is restored and rechecked before the
      // next test uses them.
      rule.scheduleName = scheduleName;
      assertValid(rule);
    }
  }

  @Test
  public void testAllRepeatTypesCovered() {
    for (FSConfigRule.RepeatType type : FSConfigRule.RepeatType.values()) {
      Assert.assertTrue("Missing repeat type: " + type.name(), VALID_RULES.containsKey(type));
    }
  }

  private void assertValid(FSConfigRule rule) {
    Assert.assertTrue(VALIDATOR.getValidationErrors(rule).isEmpty());
  }

  private void assertNotValid(FSConfigRule rule) {
    Assert.assertFalse(VALIDATOR.getValidationErrors(rule).isEmpty());
  }

  @Test
  public void testWeeklyRule() {
    FSConfigRule rule = VALID_RULES.get(FSConfigRule.RepeatType.WEEKLY);
    List<Integer> daysOfWeek = rule.daysOfWeek;
    // These lists imply valid days are 1 to 7: null, empty, a 0, an 8 and a null element must all
    // fail.
    List<List<Integer>> invalidDaysOfWeek = Lists.newArrayList(
            null,
            Collections.<Integer>emptyList(),
            Arrays.asList(0, 1, 2),
            Arrays.asList(6, 7, 8),
            Arrays.asList(null, 1));

    for (List<Integer> value : invalidDaysOfWeek) {
      rule.daysOfWeek = value;
      assertNotValid(rule);
    }

    // Restoring the original list keeps the shared weekly rule valid for other tests, and the
    // assertion confirms the restore.
    rule.daysOfWeek = daysOfWeek;
    assertValid(rule);
  }

}
