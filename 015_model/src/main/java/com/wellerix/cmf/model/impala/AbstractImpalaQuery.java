package com.wellerix.cmf.model.impala;

import com.google.common.collect.ImmutableMap;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * An Impala query as the server shows it, whatever it was read from.
 */
public abstract class AbstractImpalaQuery {

  public abstract String getQueryId();

  public abstract String getStatement();

  public abstract String getQueryType();

  public abstract Instant getStartTime();

  /** Null while the query runs. */
  public abstract Instant getEndTime();

  public abstract String getState();

  public abstract Long getRowsProduced();

  public abstract ImmutableMap<String, String> getSyntheticAttributes();

  public abstract void setSyntheticAttributes(ImmutableMap<String, String> syntheticAttributes);

  public abstract String getServiceName();

  public abstract String getFrontEndHostId();

  public abstract String getUser();

  public abstract String getDefaultDatabase();

  /** Null when no duration was recorded. */
  public abstract Duration getDuration();

  /** A query has completed once it has an end time. */
  public boolean isCompleted() {
    return getEndTime() != null;
  }
}
