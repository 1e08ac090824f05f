/*
 * An inner node of the alarm condition tree that joins child conditions with a logical operator.
 * Only the children matter when collecting tsquery strings; the operator is just kept for callers
 * to inspect through `and()` and `or()`.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class AlarmConditionExpr implements AlarmCondition {

  private final List<AlarmCondition> conditions;
  private final LogicalOperator operator;

  public AlarmConditionExpr(List<AlarmCondition> conditions, String operatorStr) {
    Preconditions.checkNotNull(conditions);
    Preconditions.checkNotNull(operatorStr);
    this.conditions = conditions;
    // The operator string is lower-cased before the lookup, so "AND" and "and" reach `fromString`
    // identically.
    this.operator = LogicalOperator.fromString(operatorStr.toLowerCase());
  }

  public List<AlarmCondition> getConditions() {
    return conditions;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public boolean and() {
    return LogicalOperator.AND.equals(operator);
  }

  public boolean or() {
    return LogicalOperator.OR.equals(operator);
  }

  @Override
  public Set<String> computeTsQueries() {
    // The result is a union, so duplicates collapse: children yielding {"a","b"} and {"a"} give
    // {"a","b"}. An empty child list gives an empty set.
    Set<String> ret = Sets.newHashSet();
    for (AlarmCondition condition : conditions) {
      ret.addAll(condition.computeTsQueries());
    }
    return ret;
  }

}
