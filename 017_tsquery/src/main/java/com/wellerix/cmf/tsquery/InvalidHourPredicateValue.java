package com.wellerix.cmf.tsquery;

/**
 * Raised when we have an invalid hour predicate value.
 */
public class InvalidHourPredicateValue extends RuntimeException {

  /**
   * Fixed serial id keeps serialized instances compatible.
   */
  private static final long serialVersionUID = -7552290386391770734L;

  public InvalidHourPredicateValue(String value) {
    super(value);
  }
}
