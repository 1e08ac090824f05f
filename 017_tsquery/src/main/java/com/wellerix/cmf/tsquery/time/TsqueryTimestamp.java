package com.wellerix.cmf.tsquery.time;

/**
 * A point in time in a tsquery: a unix time, a quoted Joda time, or the request's start or end
 * time with an optional offset.
 */
public abstract class TsqueryTimestamp {

  public abstract StringBuilder getStringBuilder();

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }
}
