/*
 * Comparison operators with their query symbols. A case-insensitive lookup table is built once,
 * when the enum is initialised.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

public enum Comparator {
  EQUAL("="),
  RLIKE("RLIKE"),
  NOT_EQUAL("!="),
  GREATER(">"),
  GREATER_EQUAL(">="),
  LESS("<"),
  LESS_EQUAL("<=");

  private final String comparator;
  private static Map<String, Comparator> comparatorStringToOperator = Maps.newHashMap();
  static {
    for (Comparator filterOp : values()) {
      // Keys are upper-cased so "rlike" and "RLIKE" both resolve; symbols such as ">=" are
      // unaffected.
      comparatorStringToOperator.put(filterOp.comparator.toUpperCase(), filterOp);
    }
  }

  private Comparator(String comparator) {
    Preconditions.checkNotNull(comparator);
    this.comparator = comparator;
  }

  public static Comparator fromString(String comparator) {
    Preconditions.checkNotNull(comparator);
    // An unknown symbol throws `IllegalArgumentException` instead of returning null, so callers
    // never receive a null comparator.
    Preconditions.checkArgument(comparatorStringToOperator.containsKey(comparator.toUpperCase()));
    Comparator op = comparatorStringToOperator.get(comparator.toUpperCase());
    return op;
  }

  public String getComparator() {
    return comparator;
  }

  /**
   * `RLIKE` counts as neither an equality comparator nor an ordering comparator.
   */
  public boolean isEqualityComparator() {
    return EQUAL.equals(this) || NOT_EQUAL.equals(this);
  }

  public boolean isOrderingComparator() {
    return GREATER.equals(this)
        || GREATER_EQUAL.equals(this)
        || LESS.equals(this)
        || LESS_EQUAL.equals(this);
  }
}
