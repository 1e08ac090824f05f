package com.wellerix.api.fiql;

import com.wellerix.cmon.firehose.nozzle.CompareType;

/**
 * The comparison operators of a FIQL constraint. {@link #toString()} gives the operator as it is
 * written in a query.
 */
public enum SearchComparator {
  EQUALS("==", CompareType.EQ),
  NOT_EQUALS("!=", CompareType.NE),
  LESS_THAN("=lt=", CompareType.LT),
  LESS_OR_EQUALS("=le=", CompareType.LTE),
  GREATER_THAN("=gt=", CompareType.GT),
  GREATER_OR_EQUALS("=ge=", CompareType.GTE);

  private final String text;
  private final CompareType compareType;

  private SearchComparator(String text, CompareType compareType) {
    this.text = text;
    this.compareType = compareType;
  }

  /**
   * The activity monitor's filter comparison for this operator.
   */
  public CompareType toCompareType() {
    return compareType;
  }

  @Override
  public String toString() {
    return text;
  }
}
