/*
 * Carries the outcome of a cancel-work request as two immutable string lists, errors and warnings,
 * which can be set only through the static factories below. Each factory fills at most one list,
 * with exactly one message.
 */
package com.wellerix.server.web.cmf;

import com.google.common.collect.ImmutableList;

/**
 * Response for a cancel work request, holding errors and warnings.
 */
public class CancelWorkResponse {

  private ImmutableList<String> errors = ImmutableList.of();
  private ImmutableList<String> warnings = ImmutableList.of();

  private CancelWorkResponse() {
  }

  public static CancelWorkResponse createSuccessResponse() {
    return new CancelWorkResponse();
  }

  public static CancelWorkResponse createErrorResponse(String error) {
    CancelWorkResponse response = new CancelWorkResponse();
    response.errors = ImmutableList.of(error);
    return response;
  }

  public static CancelWorkResponse createWarningResponse(String warning) {
    CancelWorkResponse response = new CancelWorkResponse();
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
   * Only a response from createSuccessResponse returns false, since the other two factories always
   * put one entry in a list.
   */
  public boolean hasErrorsOrWarnings() {
    return errors.size() > 0 || warnings.size() > 0;
  }

}
