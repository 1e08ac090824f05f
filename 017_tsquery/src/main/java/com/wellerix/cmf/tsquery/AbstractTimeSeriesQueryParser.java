package com.wellerix.cmf.tsquery;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;

/**
 * The parent class for all time series query parsers.
 */
public abstract class AbstractTimeSeriesQueryParser extends Parser {

  public AbstractTimeSeriesQueryParser(TokenStream input, RecognizerSharedState state) {
    super(input, state);
  }
}
