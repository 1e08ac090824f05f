package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Parses tsqueries, alarms and metric expressions. A text that the lexer or the parser rejects
 * raises a {@link QueryException} that carries the recognizer's own error message.
 */
public class TsqueryUtils {

  /**
   * A lexer that stops at the first character it cannot match, instead of dropping it as
   * {@link AbstractTimeSeriesQueryLexer} does.
   */
  private static class StrictLexer extends TimeSeriesQueryLexer {
    StrictLexer(CharStream input) {
      super(input);
    }

    @Override
    public void reportError(RecognitionException e) {
      throw new TsqueryLexerException(e);
    }
  }

  private TsqueryUtils() {
  }

  /**
   * @param tsquery one or more queries separated by ";".
   * @return one TimeSeriesQuery per query, in the order written.
   * @throws QueryException if the text is no valid tsquery.
   */
  public static List<TimeSeriesQuery> getParsedQuery(String tsquery) {
    Preconditions.checkNotNull(tsquery);
    StrictLexer lexer = new StrictLexer(new ANTLRStringStream(tsquery));
    TimeSeriesQueryParser parser = new TimeSeriesQueryParser(new CommonTokenStream(lexer));
    try {
      return parser.tsresult().result;
    } catch (RecognitionException e) {
      throw newSyntaxError(parser, e);
    } catch (TsqueryLexerException e) {
      throw newSyntaxError(lexer, e.getRecognitionException());
    }
  }

  /**
   * @param alarm an alarm such as "IF (SELECT m WHERE last(m) > 1) DO health:bad".
   * @throws QueryException if the text is no valid alarm.
   */
  public static Alarm getParsedAlarm(String alarm) {
    Preconditions.checkNotNull(alarm);
    StrictLexer lexer = new StrictLexer(new ANTLRStringStream(alarm));
    TimeSeriesQueryParser parser = new TimeSeriesQueryParser(new CommonTokenStream(lexer));
    try {
      Alarm result = parser.alarm().result;
      checkAtEnd(parser);
      return result;
    } catch (RecognitionException e) {
      throw newSyntaxError(parser, e);
    } catch (TsqueryLexerException e) {
      throw newSyntaxError(lexer, e.getRecognitionException());
    }
  }

  /**
   * @param metricExpression a metric expression such as "last(cpu_percent) * 100".
   * @throws QueryException if the text is no valid metric expression.
   */
  public static Metric getParsedMetricExpression(String metricExpression) {
    Preconditions.checkNotNull(metricExpression);
    StrictLexer lexer = new StrictLexer(new ANTLRStringStream(metricExpression));
    TimeSeriesQueryParser parser = new TimeSeriesQueryParser(new CommonTokenStream(lexer));
    try {
      Metric result = parser.metrics_add_expr().result;
      checkAtEnd(parser);
      return result;
    } catch (RecognitionException e) {
      throw newSyntaxError(parser, e);
    } catch (TsqueryLexerException e) {
      throw newSyntaxError(lexer, e.getRecognitionException());
    }
  }

  /**
   * The alarm and metric expression rules stop before what they do not take: what is left of the
   * text fails as the tsquery rule's EOF match would.
   */
  private static void checkAtEnd(TimeSeriesQueryParser parser) throws RecognitionException {
    if (parser.getTokenStream().LA(1) != Token.EOF) {
      throw new MismatchedTokenException(Token.EOF, parser.getTokenStream());
    }
  }

  private static QueryException newSyntaxError(BaseRecognizer recognizer, RecognitionException e) {
    String error = recognizer.getErrorHeader(e) + " "
        + recognizer.getErrorMessage(e, recognizer.getTokenNames());
    return new QueryException("tsquery.error.syntax", Lists.newArrayList(error));
  }
}
