/*
 * An ANTLR 3 lexer base class whose constructors forward to the runtime `Lexer`, and which keeps
 * recognition errors from being displayed.
 */
package com.wellerix.cmf.tsquery;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * The parent class for all time series query lexers.
 */
public abstract class AbstractTimeSeriesQueryLexer extends Lexer {
  public AbstractTimeSeriesQueryLexer() {}

  public AbstractTimeSeriesQueryLexer(CharStream input) {
    // Without a caller-supplied state, each lexer gets its own fresh shared state.
    this(input, new RecognizerSharedState());
  }

  public AbstractTimeSeriesQueryLexer(CharStream input, RecognizerSharedState state) {
    super(input, state);
  }

  /**
   * Empty override: the runtime's default error display prints nothing, while token recovery is
   * left unchanged.
   */
  @Override
  public void displayRecognitionError(String[] tokenNames,
      RecognitionException e) {
    // no op
  }
}
