package com.wellerix.cmf.tsquery.time;

/**
 * A length of time in a tsquery: a quoted Joda period or the request's duration.
 */
public abstract class TsqueryDuration {

  public abstract StringBuilder getStringBuilder();

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }
}
