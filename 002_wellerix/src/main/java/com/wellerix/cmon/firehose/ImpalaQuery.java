package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * An Impala query as the monitoring nozzle reports it, with the links to related work that the
 * server adds. The getters read the wrapped Avro record.
 */
public class ImpalaQuery {

  /** The synthetic attribute that holds the admission pool of the query. */
  private static final String POOL_ATTRIBUTE = "pool";

  private final AvroImpalaQuery avroImpalaQuery;
  private List<RelatedWorkLink> appLinks = ImmutableList.of();

  public ImpalaQuery(AvroImpalaQuery avroImpalaQuery) {
    this.avroImpalaQuery = Preconditions.checkNotNull(avroImpalaQuery);
  }

  /** A query over the same record as the given one, and with its links. */
  public ImpalaQuery(ImpalaQuery query) {
    this(query.avroImpalaQuery);
    this.appLinks = query.appLinks;
  }

  public AvroImpalaQuery getAvroImpalaQuery() {
    return avroImpalaQuery;
  }

  /** A copy of the record, saying whether the runtime profile of the query is available. */
  public AvroImpalaQuery getAvroImpalaQuery(boolean runtimeProfileAvailable) {
    return AvroImpalaQuery.newBuilder(avroImpalaQuery)
        .setRuntimeProfileAvailable(runtimeProfileAvailable)
        .build();
  }

  /** The id of the query as a work item: its query id. */
  public String getId() {
    return getQueryId();
  }

  public String getQueryId() {
    return avroImpalaQuery.getQueryId();
  }

  public String getStatement() {
    return avroImpalaQuery.getStatement();
  }

  public String getQueryType() {
    return avroImpalaQuery.getQueryType();
  }

  public String getQueryState() {
    return avroImpalaQuery.getQueryState();
  }

  public Instant getStartTime() {
    return new Instant(avroImpalaQuery.getStartTimeMillis());
  }

  /** The end of the query; null while it runs. */
  public Instant getEndTime() {
    Long end = avroImpalaQuery.getEndTimeMillis();
    return end == null ? null : new Instant(end);
  }

  /** Whether the query has ended. */
  public boolean isCompleted() {
    return avroImpalaQuery.getEndTimeMillis() != null;
  }

  /** The duration of the query; null when none was recorded. */
  public Duration getDuration() {
    Long millis = avroImpalaQuery.getDurationMillis();
    return millis == null ? null : Duration.millis(millis);
  }

  public Long getRowsProduced() {
    return avroImpalaQuery.getRowsProduced();
  }

  public String getUser() {
    return avroImpalaQuery.getUser();
  }

  public String getDefaultDatabase() {
    return avroImpalaQuery.getDefaultDatabase();
  }

  public String getServiceName() {
    return avroImpalaQuery.getServiceName();
  }

  public String getFrontEndHostId() {
    return avroImpalaQuery.getFrontEndHostId();
  }

  public boolean getRuntimeProfileAvailable() {
    return avroImpalaQuery.getRuntimeProfileAvailable();
  }

  /** The admission pool of the query; null if unknown. */
  public String getPool() {
    return getSyntheticAttributes().get(POOL_ATTRIBUTE);
  }

  public Map<String, String> getSyntheticAttributes() {
    return avroImpalaQuery.getSyntheticAttributes();
  }

  public void setSyntheticAttributes(Map<String, String> syntheticAttributes) {
    avroImpalaQuery.setSyntheticAttributes(Maps.newHashMap(syntheticAttributes));
  }

  public List<RelatedWorkLink> getAppLinks() {
    return appLinks;
  }

  public void setAppLinks(List<RelatedWorkLink> appLinks) {
    this.appLinks = Preconditions.checkNotNull(appLinks);
  }
}
