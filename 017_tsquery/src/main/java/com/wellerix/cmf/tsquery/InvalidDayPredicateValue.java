package com.wellerix.cmf.tsquery;

/**
 * Raised when we have an invalid day predicate value.
 */
public class InvalidDayPredicateValue extends RuntimeException {

  /**
   * Fixed serial id keeps serialized instances compatible.
   */
  private static final long serialVersionUID = 807184530832831651L;

  public InvalidDayPredicateValue(String value) {
    super(value);
  }
}
