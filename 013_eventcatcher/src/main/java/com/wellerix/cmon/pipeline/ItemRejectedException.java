package com.wellerix.cmon.pipeline;

/**
 * Thrown when a pipeline stage can't process an item, or when items are left unprocessed.
 */
public class ItemRejectedException extends Exception {
  private static final long serialVersionUID = 1L;

  public ItemRejectedException(String message) {
    super(message);
  }

  public ItemRejectedException(Throwable cause) {
    super(cause);
  }
}
