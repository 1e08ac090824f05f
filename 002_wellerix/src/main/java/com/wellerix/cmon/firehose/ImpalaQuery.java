package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;

/**
 * An Impala query as the monitoring nozzle reports it, with the links to related work that the
 * server adds. The getters read the wrapped Avro record.
 */
public class ImpalaQuery {

  /** The synthetic attribute that holds the admission pool of the query. */
  private static final String POOL_ATTRIBUTE = "pool";

  /** The states of a query that has ended. */
  private static final ImmutableSet<String> ENDED_STATES = ImmutableSet.of("FINISHED", "EXCEPTION");
  /** The counter of the server node that counts the rows the client fetched. */
  private static final String ROWS_FETCHED_COUNTER = "NumRowsFetched";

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

  /**
   * The query that a runtime profile describes, with the time of now standing in for start and
   * end times that the profile doesn't give.
   */
  public static ImpalaQuery fromProfile(ImpalaRuntimeProfile profile) throws IOException {
    Preconditions.checkNotNull(profile);
    Instant now = new Instant();
    return fromProfile(profile.generateThriftProfile(), profile.getServiceName(),
        profile.getFrontEndHostId(), now, now, ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS,
        profile.getMillisecondTimeFormatter());
  }

  /**
   * The query that a runtime profile describes, from the info strings of the profile's summary.
   * The start and end times are read with the millisecond formatter, else with the first of the
   * time formats that reads them; a start time that can't be read is the default start time, and
   * so is the end time of an ended query, and the times are then marked as estimated. A query
   * that has not ended has no end time.
   */
  public static ImpalaQuery fromProfile(TRuntimeProfileTree thriftProfile, String serviceName,
      String frontEndHostId, Instant defaultStartTime, Instant defaultEndTime,
      List<DateTimeFormatter> timeFormats, DateTimeFormatter millisecondFormatter) {
    Preconditions.checkNotNull(thriftProfile);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(defaultStartTime);
    Preconditions.checkNotNull(defaultEndTime);
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftProfile);
    List<DateTimeFormatter> formats = Lists.newArrayList();
    if (millisecondFormatter != null) {
      formats.add(millisecondFormatter);
    }
    formats.addAll(timeFormats);

    boolean estimated = false;
    Instant start = parseTime(tree.getSummaryInfoString("Start Time"), formats);
    if (start == null) {
      start = defaultStartTime;
      estimated = true;
    }
    String state = Strings.nullToEmpty(tree.getSummaryInfoString("Query State"));
    Instant end = parseTime(tree.getSummaryInfoString("End Time"), formats);
    if (end == null && ENDED_STATES.contains(state)) {
      end = defaultEndTime;
      estimated = true;
    }

    Long rowsProduced = null;
    ImpalaRuntimeProfileNode server = tree.getImpalaServerNode();
    TCounter rows = server == null ? null : server.getCounter(ROWS_FETCHED_COUNTER);
    if (rows != null) {
      rowsProduced = rows.getValue();
    }
    String queryId = tree.getQueryId();
    Preconditions.checkArgument(queryId != null, "The runtime profile names no query id");

    AvroImpalaQuery.Builder builder = AvroImpalaQuery.newBuilder()
        .setQueryId(queryId)
        .setStatement(Strings.nullToEmpty(tree.getSummaryInfoString("Sql Statement")))
        .setQueryType(Strings.nullToEmpty(tree.getSummaryInfoString("Query Type")))
        .setQueryState(state)
        .setStartTimeMillis(start.getMillis())
        .setEndTimeMillis(end == null ? null : end.getMillis())
        .setDurationMillis(end == null ? null : end.getMillis() - start.getMillis())
        .setRowsProduced(rowsProduced)
        .setUser(Strings.nullToEmpty(tree.getSummaryInfoString("User")))
        .setDefaultDatabase(tree.getSummaryInfoString("Default Db"))
        .setServiceName(serviceName)
        .setFrontEndHostId(frontEndHostId)
        .setRuntimeProfileAvailable(true)
        .setSyntheticAttributes(Maps.<String, String>newHashMap())
        .setEstimatedTimes(estimated);
    return new ImpalaQuery(builder.build());
  }

  /** The time read with the first format that reads it; null if none does or there is none. */
  private static Instant parseTime(String text, List<DateTimeFormatter> formats) {
    if (Strings.isNullOrEmpty(text)) {
      return null;
    }
    for (DateTimeFormatter format : formats) {
      try {
        return format.parseDateTime(text.trim()).toInstant();
      } catch (IllegalArgumentException e) {
        // Try the next format.
      }
    }
    return null;
  }
}
