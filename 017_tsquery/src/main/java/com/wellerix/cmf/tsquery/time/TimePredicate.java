package com.wellerix.cmf.tsquery.time;

/**
 * The time window of a tsquery: starting_at, ending_at and duration clauses.
 */
public abstract class TimePredicate {

  /**
   * @return the clause as it is written in a tsquery.
   */
  public abstract StringBuilder getStringBuilder();

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }
}
