package com.wellerix.api.fiql;

/**
 * Thrown when a query is not valid FIQL.
 */
public class FIQLParserException extends Exception {
  private static final long serialVersionUID = 1L;

  public FIQLParserException(String message) {
    super(message);
  }
}
