package com.wellerix.cmf.service.yarn;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of methods for validating rulesets.
 */
public class FSConfigRuleValidator {
  private static final Logger LOG = LoggerFactory.getLogger(FSConfigRuleValidator.class);
  /**
   * Allowed days follow the Joda numbering, Mon=1 to Sun=7.
   */
  private static final Range<Integer> DAYS_OF_WEEK = Range.closed(1, 7);

  /**
   * Returns any error strings involved with the definition of the passed config rule.
   * Assumes rules are already guaranteed to not be globally invalid, such as for name duplicates.
   *
   * The empty list means the rule is valid and no errors exist.
   */
  public List<String> getValidationErrors(final FSConfigRule rule) {
    if (rule == null) {
      return Arrays.asList(I18n.t("error.rules.nullRule"));
    }
    List<String> validationErrors = Lists.newArrayList();

    if (StringUtils.isBlank(rule.scheduleName)) {
      validationErrors.add(I18n.t("error.rules.blankScheduleName"));
    } else if(!Util.isNameValid(rule.scheduleName)) {
      validationErrors.add(I18n.t("error.rules.invalidScheduleName"));
    }

    if (rule.firstOccurrence <= 0) {
      validationErrors.add(I18n.t("error.rules.invalidFirstOccurrence"));
    }

    if (rule.duration <= 0) {
      validationErrors.add(I18n.t("error.rules.invalidDuration"));
    }

    if (rule.repeatType != null) {
      try {
        // Any name that RepeatType.valueOf does not recognise throws and is reported in the catch
        // below; the default branch handles only enum constants without a case here.
        switch(FSConfigRule.RepeatType.valueOf(rule.repeatType)) {
          case DAILY:
          case ONE_TIME:
          case MONTHLY_BY_DATE:
            // Nothing more to check for daily, onetime, or monthly by date.
            break;
          case WEEKLY:
            validationErrors.addAll(isValidWeeklyRule(rule));
            break;
          default:
            LOG.warn("Unknown repeat type: " + rule.repeatType);
            validationErrors.add(I18n.t("error.rules.invalidRepeatType"));
            break;
        }
      } catch (IllegalArgumentException ex) {
        validationErrors.add(I18n.t("error.rules.invalidRepeatType"));
        LOG.warn("Unknown repeat type: " + rule.repeatType);
      }
    } else {
      validationErrors.add(I18n.t("error.rules.invalidRepeatType"));
    }
    return validationErrors;
  }

  /**
   * Returns a non-empty list describing errors if daysOfWeek is not valid for the given rule.
   */
  private List<String> isValidWeeklyRule(final FSConfigRule rule) {
    // A null or empty list, or any null or out-of-range entry, gives a single error, however many
    // entries are bad.
    if ((rule.daysOfWeek != null) && !rule.daysOfWeek.isEmpty()) {
      for (Integer dayOfWeek: rule.daysOfWeek) {
        if (dayOfWeek != null && DAYS_OF_WEEK.contains(dayOfWeek)) {
          continue;
        } else {
          return Arrays.asList(I18n.t("error.rules.invalidDaysOfWeek"));
        }
      }
      return Collections.emptyList();
    } else {
      return Arrays.asList(I18n.t("error.rules.invalidDaysOfWeek"));
    }
  }
}
