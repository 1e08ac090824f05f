package com.wellerix.cmf.command.datacollection;

/**
 * Thrown when we encounter an error that processing can't recover from.
 */
public class UnrecoverableCollectionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so it can propagate out of collection code without declared throws.
   */
  public UnrecoverableCollectionException(Throwable t) {
    super(t);
  }
}
