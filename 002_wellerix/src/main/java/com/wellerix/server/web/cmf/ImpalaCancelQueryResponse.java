/*
 * Carries the outcome of cancelling an Impala query as two immutable lists, built only through
 * static factories: success leaves both empty, while the error and warning factories each hold
 * exactly one message.
 */
package com.wellerix.server.web.cmf;

import com.google.common.collect.ImmutableList;

/**
 * Response from canceling an Impala query. Holds Success, Warning, and error messages.
 */
public class ImpalaCancelQueryResponse {

  private ImmutableList<String> errors = ImmutableList.<String>of();
  private ImmutableList<String> warnings = ImmutableList.<String>of();

  private ImpalaCancelQueryResponse() {
    // Hide constructor, use static factory methods instead.
  }

  public static ImpalaCancelQueryResponse createSuccessResponse() {
    return new ImpalaCancelQueryResponse();
  }

  /**
   * A null message makes ImmutableList.of throw, since Guava immutable lists reject null elements.
   */
  public static ImpalaCancelQueryResponse createErrorResponse(String error) {
    ImpalaCancelQueryResponse response = new ImpalaCancelQueryResponse();
    response.errors = ImmutableList.of(error);
    return response;
  }

  public static ImpalaCancelQueryResponse createWarningResponse(String warning) {
    ImpalaCancelQueryResponse response = new ImpalaCancelQueryResponse();
    response.warnings = ImmutableList.of(warning);
    return response;
  }

  public ImmutableList<String> getErrors() {
    return errors;
  }

  public ImmutableList<String> getWarnings() {
    return warnings;
  }

  /**
   * True when either list is non-empty, so a success response is the only kind that returns false.
   */
  public boolean hasErrorsOrWarnings() {
    return errors.size() > 0 || warnings.size() > 0;
  }
}
