package com.wellerix.cmf.tsquery;

import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

/**
 * This exceptions indicate that a function is used in an invalid context.
 * E.g. we expect the function to return scalars, but it returns streams.
 * Or we expect the function to return streams, but it returns scalars. The
 * exception carries the tsquery expression that causes it.
 */
public class InvalidTsqueryFunction extends RuntimeException {
  private static final long serialVersionUID = -8577331526443156712L;

  private final String expression;

  /**
   * Constructor that builds the exception with the specific message and
   * expression the exception is for.
   *
   * @param msg
   * @param expression
   */
  private InvalidTsqueryFunction(String msg, String expression) {
    super(msg);
    Preconditions.checkNotNull(expression);
    this.expression = expression;
  }

  /**
   * Returns a new instance of InvalidTsqueryFunction for the wrong return type.
   *
   * @param expression
   * @param func
   * @param expectedReturnType the return type that was expected from the
   *        function
   * @return a new instance of InvalidTsqueryFunction exception
   */
  public static InvalidTsqueryFunction newInvalidTsqueryFunctionWrongReturnType(
      String expression, FunctionMetric.MetricFunction func, Metric.DataType expectedReturnType) {
    Preconditions.checkNotNull(func);
    Preconditions.checkNotNull(expectedReturnType);
    // The message names the function, its real return type and the expected one, all translated.
    return new InvalidTsqueryFunction(Translator.t(
        "tsquery.error.invalid_func.func_return_type", func.toString(),
        Translator.t(func.getReturnType().key), Translator.t(expectedReturnType.key)),
        expression);
  }

  /**
   * @return the expression that the exception is for
   */
  public String getExpression() {
    return expression;
  }

}
