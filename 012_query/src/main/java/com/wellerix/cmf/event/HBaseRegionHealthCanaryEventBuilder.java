/*
 * Collects one canary run's findings about unhealthy regions, grouped by table, and turns them
 * into a SimpleEvent whose attributes are assembled by an EventAttributeMapBuilder;
 * extractHBaseTableHealthResults reads the per-table results back out of such an event. The
 * setters fill scalar fields and return the builder, while addRegionResult and
 * addCanaryExecutionError append to the shared tables map and errors list. build must be called
 * after every required setter, or it throws. The one static ObjectMapper writes the table JSON in
 * build and reads it in extract, so the key names used in the two methods must stay identical.
 */
package com.wellerix.cmf.event;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the event that reports a run of the HBase region health canary
 * (EV_HBASE_REGION_HEALTH_CANARY_RESULTS), and reads its per-table results back. The event names
 * every unhealthy region (REGION), their tables (TABLE) and hosts (HOSTS), the errors of the run
 * (HBASE_CANARY_ERRORS), and one JSON object per table (HBASE_CANARY_TABLE_RESULTS).
 */
public class HBaseRegionHealthCanaryEventBuilder {
  private static final Logger LOG =
      LoggerFactory.getLogger(HBaseRegionHealthCanaryEventBuilder.class);

  /**
   * Shared by build and extractHBaseTableHealthResults; any key renamed on the write side must be
   * renamed on the read side, or read-back tables lose that field.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** The canary's finding about one region. */
  public static class HBaseRegionHealthResult {
    private final String regionName;
    private final String host;
    private final String message;

    public HBaseRegionHealthResult(String regionName, String host, String message) {
      this.regionName = regionName;
      this.host = host;
      this.message = message;
    }

    public String getRegionName() {
      return regionName;
    }

    public String getHost() {
      return host;
    }

    public String getMessage() {
      return message;
    }

    @Override
    public String toString() {
      return regionName + " (" + host + "): " + message;
    }
  }

  /** The unhealthy regions of one table. */
  public static class HBaseTableHealthResults {
    private final String tableName;
    /**
     * Only addRegionResult sets this, and only to true, so once any region of the table is
     * reported disabled the table stays disabled.
     */
    private boolean tableDisabled;
    private final List<HBaseRegionHealthResult> regionResults = Lists.newArrayList();

    public HBaseTableHealthResults(String tableName) {
      this.tableName = tableName;
    }

    public String getTableName() {
      return tableName;
    }

    public boolean getTableDisabled() {
      return tableDisabled;
    }

    public List<HBaseRegionHealthResult> getRegionResults() {
      return regionResults;
    }
  }

  private Duration canaryDuration;
  /**
   * Boxed so that build can tell a value that was never set (null) from a real zero.
   */
  private Long timestamp;
  private String content;
  private EventSeverity severity;
  private String service;
  private Long totalNumRegions;
  private Long numUnhealthyRegions;
  /**
   * Insertion-ordered, so tables keep the order in which their first region was added; that order
   * fixes both the TABLE values and the order of the table JSON strings.
   */
  private final Map<String, HBaseTableHealthResults> tables = Maps.newLinkedHashMap();
  private final List<String> errors = Lists.newArrayList();

  public HBaseRegionHealthCanaryEventBuilder setCanaryDuration(Duration canaryDuration) {
    this.canaryDuration = canaryDuration;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setContent(String content) {
    this.content = content;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setSeverity(EventSeverity severity) {
    this.severity = severity;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setService(String service) {
    this.service = service;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setTotalNumRegions(long totalNumRegions) {
    this.totalNumRegions = totalNumRegions;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setNumUnhealthyRegions(long numUnhealthyRegions) {
    this.numUnhealthyRegions = numUnhealthyRegions;
    return this;
  }

  /**
   * Records an unhealthy region.
   *
   * @param tableDisabled whether the region's table is disabled; null when not known
   */
  public HBaseRegionHealthCanaryEventBuilder addRegionResult(String table, String region,
      String host, String message, Boolean tableDisabled) {
    // A null table fails here with a NullPointerException, before any state changes, so map keys
    // are never null.
    Preconditions.checkNotNull(table);
    HBaseTableHealthResults results = tables.get(table);
    if (results == null) {
      results = new HBaseTableHealthResults(table);
      tables.put(table, results);
    }
    // Null and false both leave the flag alone, so a later call that doesn't know the state can't
    // clear it: true then null leaves the table disabled.
    if (Boolean.TRUE.equals(tableDisabled)) {
      results.tableDisabled = true;
    }
    // Repeats are not merged: the same region added twice is listed twice in REGION and in the
    // table's JSON.
    results.regionResults.add(new HBaseRegionHealthResult(region, host, message));
    return this;
  }

  /** Records an error that kept the canary from checking regions. */
  public HBaseRegionHealthCanaryEventBuilder addCanaryExecutionError(Exception error) {
    // Only toString() of the exception is kept, that is its class and message; the stack trace is
    // not carried in the event.
    errors.add(error.toString());
    return this;
  }

  /**
   * @throws InsufficientInformationException if the time, duration, severity, service or region
   *         counts were not given
   */
  public SimpleEvent build() throws InsufficientInformationException {
    // Every required field is checked before any work is done, so a failed build leaves the
    // collected results untouched and build can be called again once the missing fields are set.
    if (timestamp == null || canaryDuration == null || severity == null || service == null
        || totalNumRegions == null || numUnhealthyRegions == null) {
      throw new InsufficientInformationException("A region health canary event needs its time,"
          + " duration, severity, service and region counts");
    }
    // Hosts go into a linked set so repeated hosts appear once, in first-seen order, while regions
    // stay a list with repeats: r1 and r2 both on h1 give REGION [r1, r2] and HOSTS [h1].
    Set<String> hosts = Sets.newLinkedHashSet();
    List<String> regions = Lists.newArrayList();
    List<String> tableJson = Lists.newArrayList();
    for (HBaseTableHealthResults table : tables.values()) {
      List<Map<String, Object>> regionMaps = Lists.newArrayList();
      for (HBaseRegionHealthResult r : table.regionResults) {
        regions.add(r.regionName);
        // A null host is left out of HOSTS but is still written as null in the table's JSON.
        if (r.host != null) {
          hosts.add(r.host);
        }
        Map<String, Object> m = Maps.newLinkedHashMap();
        m.put("regionName", r.regionName);
        m.put("host", r.host);
        m.put("message", r.message);
        regionMaps.add(m);
      }
      Map<String, Object> t = Maps.newLinkedHashMap();
      t.put("tableName", table.tableName);
      t.put("tableDisabled", table.tableDisabled);
      t.put("regionResults", regionMaps);
      try {
        // The IOException is wrapped in an unchecked exception, so
        // InsufficientInformationException stays the only checked exception of build.
        tableJson.add(MAPPER.writeValueAsString(t));
      } catch (IOException e) {
        throw new IllegalStateException("Cannot write results of table " + table.tableName, e);
      }
    }
    EventAttributeMapBuilder attrs = new EventAttributeMapBuilder()
        .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
        .put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name())
        .put(EventAttribute.SEVERITY, severity.name())
        .put(EventAttribute.SERVICE, service)
        .put(EventAttribute.DURATION_MS, Long.toString(canaryDuration.getMillis()))
        .put(EventAttribute.HBASE_CANARY_TOTAL_REGIONS, totalNumRegions.toString())
        .put(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT, numUnhealthyRegions.toString())
        .put(EventAttribute.REGION, regions)
        .put(EventAttribute.TABLE, tables.keySet())
        .put(EventAttribute.HOSTS, hosts)
        .put(EventAttribute.HBASE_CANARY_ERRORS, errors)
        .put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, tableJson);
    // Content is not checked and may be null; the long timestamp in ms becomes the event's Date.
    return new SimpleEvent(content, new Date(timestamp), attrs.build());
  }

  /**
   * The per-table results of a canary event, or null when the event has none.
   */
  @SuppressWarnings("unchecked")
  public static List<HBaseTableHealthResults> extractHBaseTableHealthResults(Event event) {
    List<String> json = EventUtil.getAttributeIfExists(event,
        EventAttribute.HBASE_CANARY_TABLE_RESULTS.name());
    // Returns null rather than an empty list when the attribute is absent, so callers can tell an
    // event without results from one with zero tables.
    if (json == null) {
      return null;
    }
    List<HBaseTableHealthResults> ret = Lists.newArrayList();
    for (String s : json) {
      try {
        Map<String, Object> t = MAPPER.readValue(s, Map.class);
        HBaseTableHealthResults table = new HBaseTableHealthResults((String) t.get("tableName"));
        // Anything other than a JSON true, including a missing key, reads back as not disabled.
        table.tableDisabled = Boolean.TRUE.equals(t.get("tableDisabled"));
        for (Map<String, Object> r : (List<Map<String, Object>>) t.get("regionResults")) {
          table.regionResults.add(new HBaseRegionHealthResult((String) r.get("regionName"),
              (String) r.get("host"), (String) r.get("message")));
        }
        ret.add(table);
      } catch (IOException e) {
        LOG.warn("Skipping unreadable table results: {}", s);
      }
    }
    return ret;
  }
}
