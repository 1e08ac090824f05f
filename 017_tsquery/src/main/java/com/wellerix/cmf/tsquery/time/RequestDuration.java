package com.wellerix.cmf.tsquery.time;

/**
 * The duration of the request that runs the query. It stands in where a query names no duration.
 */
public class RequestDuration extends TsqueryDuration {

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder("request_duration");
  }
}
