package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Additional information about a configuration rule, such as whether or not it will apply now or
 * in the future.
 */
public class FSConfigRulePlus extends FSConfigRule {

  public enum FireState {
    NEVER, APPLIES_NOW, FUTURE,
    UNKNOWN
  }

  @JsonProperty
  public final FireState fireState;

  /**
   * If an applicable fire time exists, it is stored in this field. The meaning of this field
   * depends on whether or not the fireState is NEVER, APPLIES_NOW or FUTURE.
   *
   * NEVER: the fireTime field is null
   * APPLIES_NOW: the fireTime is the current fire time, IN MILLISECONDS, of the rule
   * FUTURE: the fireTime is the next fire time, in milliseconds, of the rule
   */
  @JsonProperty
  public final Long fireTime;

  /**
   * Copies the rule through the checking constructor, so a rule with an unknown repeatType throws
   * IllegalArgumentException and one with a null repeatType throws NullPointerException.
   */
  public FSConfigRulePlus(FSConfigRule rule, FireState fireState, Long fireTime) {
    super(rule.scheduleName, rule.firstOccurrence, rule.duration,
        RepeatType.valueOf(rule.repeatType), rule.daysOfWeek);
    this.fireState = fireState;
    this.fireTime = fireTime;
  }
}
