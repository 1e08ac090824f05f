/*
 * Unchecked wrapper that carries the ANTLR RecognitionException raised during lexing, both as its
 * cause and through its getter.
 */
package com.wellerix.cmf.tsquery;

import org.antlr.runtime.RecognitionException;

public class TsqueryLexerException extends RuntimeException {

  private static final long serialVersionUID = 2741026675362248637L;

  private final RecognitionException exception;

  public TsqueryLexerException(RecognitionException e) {
    super(e);
    exception = e;
  }

  public RecognitionException getRecognitionException() {
    return exception;
  }
}
