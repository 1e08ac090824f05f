package com.wellerix.cmf.tsquery;

import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Exceptions used to indicate that a function is called with invalid arguments.
 * The error message generated with the exception contains two parts:
 * 1. The reason why the function is not valid;
 * 2. The expression that triggered the exception; these exceptions are
 * constructed without the expression, which is added to the message
 * arguments when the translated error message is requested.
 */
public class InvalidTsqueryFunctionArgument extends RuntimeException {
  private static final long serialVersionUID = -2043812882946991739L;

  public enum ArgType {
    DOUBLE("tsquery.argument_type.double"),
    STRICT_POSITIVE_DOUBLE("tsquery.argument_type.strict_positive_double"),
    METRIC_EXPRESSION("tsquery.argument_type.metric_expression"),
    ROLE_STATE_OR_HEALTH("tsquery.argument_type.role_state_or_health"),
    STAT_FUNCTION("tsquery.argument_type.stat_function");

    public final String key;

    ArgType(String key) {
      this.key = key;
    }
  }

  public enum ArgIndex {
    FIRST("tsquery.error.func_arguments.first_arg_wrong_type"),
    SECOND("tsquery.error.func_arguments.second_arg_wrong_type");

    public final String key;
    ArgIndex(String key) {
      this.key = key;
    }
  }

  private final String codeKey;
  private final List<Object> args;

  /**
   * Creates the exception with message and args.
   *
   * @param codeKey
   * @param args
   */
  private InvalidTsqueryFunctionArgument(String codeKey, List<Object> args) {
    Preconditions.checkNotNull(codeKey);
    Preconditions.checkNotNull(args);
    this.codeKey = codeKey;
    this.args = args;
  }

  /**
   * Appends to the stored list, so each call adds another argument; calling it twice passes a
   * stale expression along as an extra argument.
   */
  public String getTranslatedErrorMessage(String tsquery) {
    // The expression goes last, after the arguments each factory added, matching the order the
    // message keys expect.
    args.add(tsquery);
    return Translator.t(codeKey, args.toArray());
  }

  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionArgument(
      String func, int expectedNumArgs, int actualNumArgs) {
    // The order is function, expected count, actual count, and the message key relies on it.
    List<Object> errorArgs = Lists.newArrayList();
    errorArgs.add(func);
    errorArgs.add(expectedNumArgs);
    errorArgs.add(actualNumArgs);
    // Expression need to be filled in at the end when we know
    // which expression is causing the error.
    return new InvalidTsqueryFunctionArgument(
        MessageCode.TSQUERY_ERROR_FUNC_ARGUMENTS_NUM_EXACT.key, errorArgs);
  }

  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionVarNumArgument(
      String func, int minNumArgs, int maxNumArgs, int actualNumArgs) {
    // The order is function, min, max, actual count; the variable-count message key relies on it.
    List<Object> errorArgs = Lists.newArrayList();
    errorArgs.add(func);
    errorArgs.add(minNumArgs);
    errorArgs.add(maxNumArgs);
    errorArgs.add(actualNumArgs);
    // Expression need to be filled in at the end when we know
    // which expression is causing the error.
    return new InvalidTsqueryFunctionArgument(
        MessageCode.TSQUERY_ERROR_FUNC_ARGUMENTS_NUM_VARIABLE.key, errorArgs);
  }

  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionArgument(
      String func, ArgIndex argIndex, ArgType type) {
    // The type name is translated now, while the expression is added later in
    // getTranslatedErrorMessage.
    String typeStr = Translator.t(type.key);
    List<Object> errorArgs = Lists.newArrayList();
    errorArgs.add(func);
    errorArgs.add(typeStr);
    // Expression need to be filled in at the end when we know
    // which expression is causing the error.
    return new InvalidTsqueryFunctionArgument(argIndex.key, errorArgs);
  }

  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionMissingArgument(
      String func, ArgType type) {
    String typeStr = Translator.t(type.key);
    List<Object> errorArgs = Lists.newArrayList();
    errorArgs.add(func);
    errorArgs.add(typeStr);
    // Expression need to be filled in at the end when we know
    // which expression is causing the error.
    return new InvalidTsqueryFunctionArgument(
        MessageCode.TSQUERY_ERROR_FUNC_MISSING_ARGUMENT.key, errorArgs);
  }
}
