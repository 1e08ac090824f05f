package com.wellerix.cmf.event.query;

/**
 * An exception for things that can go wrong in document generation
 */
public class DocumentGenerationException extends Exception {

  /**
   * Wraps the cause, so callers can reach the underlying failure through getCause.
   */
  public DocumentGenerationException(Exception e) {
    super(e);
  }
}
