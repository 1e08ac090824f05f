package com.wellerix.cmf.cdhclient.mr2;

/**
 * Implements an exception to be thrown when the cancellation
 * of a MapReduce job fails.
 *
 */
public class MR2JobCancelFailureException extends Exception {
  /**
   * This is a fixed value for serialization; changing it makes previously serialized instances
   * unreadable.
   */
  private static final long serialVersionUID = 1453846984553L;

  /**
   * Constructs a MapReduce application cancellation exception.
   */
  public MR2JobCancelFailureException(String message) {
    super(message);
  }

  /**
   * Constructs a MapReduce application cancellation exception.
   */
  public MR2JobCancelFailureException(String message, Exception e) {
    // The cause is kept so the underlying failure of the cancel call stays in the stack trace.
    super(message, e);
  }
}
