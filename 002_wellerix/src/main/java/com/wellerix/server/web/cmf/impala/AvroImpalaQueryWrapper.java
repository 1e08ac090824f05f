/*
 * Presents one Avro-encoded Impala query record through the AbstractImpalaQuery interface,
 * forwarding each getter to the wrapped record and converting millisecond fields into Joda Instant
 * and Duration values. The wrapper is read-only: attribute updates are rejected. Cancel and
 * failure status are derived from the record's query state together with its synthetic queryStatus
 * attribute.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.impala.AbstractImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.collect.ImmutableMap;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.python.google.common.base.Preconditions;

public class AvroImpalaQueryWrapper extends AbstractImpalaQuery {
  private final AvroImpalaQuery avroImpalaQuery;

  public AvroImpalaQueryWrapper(AvroImpalaQuery avroImpalaQuery) {
    super();
    // Rejecting null here lets every getter dereference the record without its own check.
    Preconditions.checkNotNull(avroImpalaQuery);
    this.avroImpalaQuery = avroImpalaQuery;
  }

  /**
   * Shares the same underlying record rather than copying it, so both wrappers reflect the same
   * data.
   */
  public AvroImpalaQueryWrapper(AvroImpalaQueryWrapper query) {
    this(query.avroImpalaQuery);
  }

  @Override
  public String getQueryId() {
    return avroImpalaQuery.getQueryId();
  }

  @Override
  public String getStatement() {
    return avroImpalaQuery.getStatement();
  }

  @Override
  public String getQueryType() {
    return avroImpalaQuery.getQueryType();
  }

  @Override
  public Instant getStartTime() {
    return new Instant(avroImpalaQuery.getStartTimeMillis());
  }

  @Override
  public Instant getEndTime() {
    // A null end time is returned as null rather than being unboxed into the Instant constructor,
    // which would throw.
    if (avroImpalaQuery.getEndTimeMillis() == null) {
      return null;
    }
    return new Instant(avroImpalaQuery.getEndTimeMillis());
  }

  @Override
  public String getState() {
    return avroImpalaQuery.getQueryState();
  }

  @Override
  public Long getRowsProduced() {
    return avroImpalaQuery.getRowsProduced();
  }

  @Override
  public ImmutableMap<String, String> getSyntheticAttributes() {
    // Returns an immutable copy, so callers cannot change the record's map; Guava's copyOf throws
    // if the map holds null keys or values.
    return ImmutableMap.copyOf(avroImpalaQuery.getSyntheticAttributes());
  }

  @Override
  public void setSyntheticAttributes(ImmutableMap<String, String> syntheticAttributes) {
    // Always throws, because the wrapper exposes the record read-only.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getServiceName() {
    return avroImpalaQuery.getServiceName();
  }

  @Override
  public String getFrontEndHostId() {
    return avroImpalaQuery.getFrontEndHostId();
  }

  public boolean getRuntimeProfileAvailable() {
    return avroImpalaQuery.getRuntimeProfileAvailable();
  }

  @Override
  public String getUser() {
    return avroImpalaQuery.getUser();
  }

  @Override
  public String getDefaultDatabase() {
    return avroImpalaQuery.getDefaultDatabase();
  }

  @Override
  public Duration getDuration() {
    if (avroImpalaQuery.getDurationMillis() == null) {
      return null;
    }
    return Duration.millis(avroImpalaQuery.getDurationMillis());
  }

  public boolean estimatedTimes() {
    return avroImpalaQuery.getEstimatedTimes();
  }

  public boolean isCancelable() {
    // Cancel is offered only while the query is not completed and the current user is an admin.
    return !isCompleted() && CurrentUser.isAdmin();
  }

  public boolean getIsCanceled() {
    String queryStatus = avroImpalaQuery.getSyntheticAttributes().get(
        "queryStatus");
    String queryState = avroImpalaQuery.getQueryState();
    // Canceled means state EXCEPTION and queryStatus Cancelled, both compared case-insensitively.
    return (StringUtils.equalsIgnoreCase(queryState, "EXCEPTION") &&
        StringUtils.equalsIgnoreCase(queryStatus, "Cancelled"));
  }

  public boolean getIsFailed() {
    String queryStatus = avroImpalaQuery.getSyntheticAttributes().get(
      "queryStatus");
    String queryState = avroImpalaQuery.getQueryState();
    // Within the EXCEPTION state this is the complement of getIsCanceled, so a missing or
    // non-Cancelled queryStatus counts as failed. For example, state "exception" with no
    // queryStatus attribute gives true here and false in getIsCanceled.
    return (StringUtils.equalsIgnoreCase(queryState, "EXCEPTION") &&
      !StringUtils.equalsIgnoreCase(queryStatus, "Cancelled"));
  }
}
