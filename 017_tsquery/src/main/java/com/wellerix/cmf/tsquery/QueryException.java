package com.wellerix.cmf.tsquery;

import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Exception class for throwing errors when there is a problem with a passed in tsquery.
 *
 */
public class QueryException extends RuntimeException {

  private static final long serialVersionUID = 646504376568101916L;

  private final String key;
  private final List<String> args;
  private final String errorMessage;

  /**
   * Key-based form: getMessage translates the key, with the query appended as the last argument.
   */
  public QueryException(String key, List<String> args) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(args);
    this.key = key;
    this.args = args;
    this.errorMessage = null;
  }

  /**
   * Literal-message form; getMessage returns this text unchanged and ignores the query.
   */
  public QueryException(String errorMessage) {
    this.key = null;
    this.args = null;
    this.errorMessage = errorMessage;
  }

  /**
   * @return the error message for this exception if one was given, otherwise the translated
   *         message for the key with the query appended to the arguments.
   */
  public String getMessage(String query) {
    if (errorMessage != null) {
      return errorMessage;
    } else {
      // Copied so that repeated getMessage calls do not keep adding the query to the stored
      // arguments.
      List<String> args = Lists.newArrayList(this.args);
      args.add(query);
      return Translator.t(key, args.toArray());
    }
  }
}
