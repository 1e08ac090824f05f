/*
 * Stand-in for part of the Impala Thrift definitions: the status codes of the client service
 * that the cancel call answers with.
 */
package com.wellerix.impala.thrift;

public enum TStatusCode {
  SUCCESS_STATUS,
  SUCCESS_WITH_INFO_STATUS,
  STILL_EXECUTING_STATUS,
  ERROR_STATUS,
  INVALID_HANDLE_STATUS;

  /** The code of the given wire value (its ordinal); null if it is unknown. */
  public static TStatusCode findByValue(int value) {
    return value >= 0 && value < values().length ? values()[value] : null;
  }
}
