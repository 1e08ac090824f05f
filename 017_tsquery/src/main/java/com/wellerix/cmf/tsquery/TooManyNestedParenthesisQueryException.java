package com.wellerix.cmf.tsquery;

/**
 * To avoid stack overflow exceptions while traversing a tsquery, we will throw an exception if the
 * recursive traversal exceeds a certain amount.
 *
 */
public class TooManyNestedParenthesisQueryException extends RuntimeException {

  /**
   * Thrown by the recursive calculate and update methods when recursionLimit reaches zero.
   */
  private static final long serialVersionUID = 5074242382351028116L;

}
