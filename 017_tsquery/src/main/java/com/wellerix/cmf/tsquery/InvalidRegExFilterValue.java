package com.wellerix.cmf.tsquery;

/**
 * Raised when we have an invalid regular expression time series filter value.
 */
public class InvalidRegExFilterValue extends RuntimeException {

  /**
   * Fixed serial id keeps serialized instances compatible.
   */
  private static final long serialVersionUID = 4698579248462502780L;

  public InvalidRegExFilterValue(String filterValue) {
    super(filterValue);
  }
}
