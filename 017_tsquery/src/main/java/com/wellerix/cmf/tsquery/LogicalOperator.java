package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A logical operator for a compound filter. We only support AND and OR
 */
public enum LogicalOperator {
  AND,
  OR;

  private static Map<String, LogicalOperator> mapNameToOperator = Maps.newHashMap();

  static {
    for (LogicalOperator operator : LogicalOperator.values()) {
      // Keys are lower-cased constant names ("and", "or"), and fromString lower-cases its input to
      // match.
      mapNameToOperator.put(operator.toString().toLowerCase(), operator);
    }
  }

  /**
   * @param str string to get the logical operator from
   * @return the logical operator for the provided string
   */
  public static LogicalOperator fromString(String str) {
    Preconditions.checkNotNull(str);
    LogicalOperator operator = mapNameToOperator.get(str.toLowerCase());
    if (operator == null) {
      // Unknown names throw rather than returning null, so callers always get a valid operator.
      throw new UnsupportedOperationException(str + " is unknown logical operator");
    }
    return operator;
  }
}
