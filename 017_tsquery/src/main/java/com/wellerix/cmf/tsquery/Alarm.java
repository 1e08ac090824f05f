/*
 * Pairs a non-empty list of action strings with a condition tree. `getTsqueryAlarmConditions`
 * flattens that tree into the set of tsquery strings it contains.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

/**
 * This class represents a CSD Alarm in code.
 */
public class Alarm {

  private final List<String> actions;
  private final AlarmCondition alarmCondition;

  public Alarm(List<String> actions,
      AlarmCondition alarmCondition) {
    Preconditions.checkNotNull(actions);
    // An empty action list fails here with `IllegalArgumentException`. The list itself is stored
    // as given, not copied.
    Preconditions.checkArgument(!actions.isEmpty());
    Preconditions.checkNotNull(alarmCondition);
    this.actions = actions;
    this.alarmCondition = alarmCondition;
  }

  public List<String> getActions() {
    return actions;
  }

  public AlarmCondition getAlarmCondition() {
    return alarmCondition;
  }

  public Set<String> getTsqueryAlarmConditions() {
    AlarmCondition condition = getAlarmCondition();
    return condition.computeTsQueries();
  }
}
