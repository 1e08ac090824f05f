package com.wellerix.cmon;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeSet;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metric schema: the metrics that the monitoring knows, by id and by name. The schema in use
 * is global ({@link #getCurrentSchema()}); the server builds it from the schema resource, the
 * persisted generated metrics and the generators, and hands it with its hash to the monitoring
 * roles. Deprecated metrics are kept apart: they still resolve by id but not by name.
 */
public class MetricSchema implements com.wellerix.cmon.MetricInfo.MetricInfoSource {

  /** The types of activities. */
  public enum ActivityType {
    MR,
    HIVE,
    PIG,
    OOZIE,
    STREAMING;

    /** The type of this ordinal, or null. */
    public static ActivityType getByOrdinal(int ordinal) {
      ActivityType[] values = values();
      return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
  }

  /** The types of tasks of a MapReduce job. */
  public enum TaskType {
    MAP,
    REDUCE
  }

  /**
   * A metric of a schema: every metric that a schema holds, and every one that
   * {@link com.wellerix.cmon.MetricInfo.Builder} builds, is one.
   */
  public static class MetricInfo extends com.wellerix.cmon.MetricInfo {
    MetricInfo(com.wellerix.cmon.MetricInfo.Builder b) {
      super(b);
    }
  }

  static final String SCHEMA_RESOURCE = "com/wellerix/cmon/schema.json";
  /** The contexts of the metrics of activities and of their attempts. */
  static final String ACTIVITY_CONTEXT = "ACTIVITY";
  static final String ATTEMPT_CONTEXT = "ATTEMPT";

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final TypeReference<List<com.wellerix.cmon.MetricInfo>> METRIC_LIST =
      new TypeReference<List<com.wellerix.cmon.MetricInfo>>() {};

  private static volatile MetricSchema currentSchema;
  private static volatile String currentHash;

  private ImmutableMap<Integer, MetricInfo> byId = ImmutableMap.of();
  private ImmutableMap<String, MetricInfo> byName = ImmutableMap.of();
  private ImmutableMap<String, MetricInfo> byReadName = ImmutableMap.of();
  private ImmutableList<com.wellerix.cmon.MetricInfo> active = ImmutableList.of();
  private ImmutableList<com.wellerix.cmon.MetricInfo> deprecated = ImmutableList.of();
  private boolean initialized;
  private Map<TimeSeriesEntityType, RangeSet<Release>> coveredByType = Maps.newConcurrentMap();

  public MetricSchema() {
  }

  /** Fills the schema with these metrics; an id or a name may appear once among the active. */
  public void initialize(Collection<? extends com.wellerix.cmon.MetricInfo> metrics) {
    Map<Integer, MetricInfo> ids = Maps.newHashMap();
    Map<String, MetricInfo> names = Maps.newHashMap();
    Map<String, MetricInfo> readNames = Maps.newHashMap();
    List<com.wellerix.cmon.MetricInfo> activeList = Lists.newArrayList();
    List<com.wellerix.cmon.MetricInfo> deprecatedList = Lists.newArrayList();
    for (com.wellerix.cmon.MetricInfo metric : metrics) {
      MetricInfo m = metric instanceof MetricInfo ? (MetricInfo) metric
          : (MetricInfo) new com.wellerix.cmon.MetricInfo.Builder(metric).build();
      MetricInfo previous = ids.put(m.getId(), m);
      Preconditions.checkArgument(previous == null || previous.getName().equals(m.getName()),
          "Metrics %s and %s have the same id %s", m.getName(),
          previous == null ? null : previous.getName(), m.getId());
      if (m.getDeprecated()) {
        deprecatedList.add(m);
        continue;
      }
      activeList.add(m);
      Preconditions.checkArgument(names.put(m.getName(), m) == null,
          "Metric %s is defined twice", m.getName());
      readNames.put(m.getNameForUserFacingReadPath(), m);
      for (String alias : m.getAliases()) {
        names.put(alias, m);
      }
    }
    this.byId = ImmutableMap.copyOf(ids);
    this.byName = ImmutableMap.copyOf(names);
    this.byReadName = ImmutableMap.copyOf(readNames);
    this.active = ImmutableList.copyOf(activeList);
    this.deprecated = ImmutableList.copyOf(deprecatedList);
    this.coveredByType = Maps.newConcurrentMap();
    this.initialized = true;
  }

  /** Reads a schema from a JSON list of metrics on the classpath. */
  public static MetricSchema createFromSchemaResource(String resource) throws IOException {
    InputStream in = MetricSchema.class.getClassLoader().getResourceAsStream(resource);
    if (in == null) {
      throw new IOException("No metric schema resource " + resource);
    }
    try {
      List<com.wellerix.cmon.MetricInfo> metrics = MAPPER.readValue(in, METRIC_LIST);
      MetricSchema schema = new MetricSchema();
      schema.initialize(metrics);
      return schema;
    } finally {
      in.close();
    }
  }

  /** The schema in use; the schema resource until another is installed. */
  public static MetricSchema getCurrentSchema() {
    MetricSchema s = currentSchema;
    if (s == null) {
      synchronized (MetricSchema.class) {
        if (currentSchema == null) {
          initializeSchemaForTests();
        }
        s = currentSchema;
      }
    }
    return s;
  }

  /** Installs the schema of the schema resource. */
  public static synchronized void initializeSchemaForTests() {
    try {
      updateSchema(createFromSchemaResource(SCHEMA_RESOURCE));
    } catch (IOException e) {
      throw new IllegalStateException("Can't read the metric schema", e);
    }
  }

  /** Installs a schema; its hash is computed from its metrics. */
  public static synchronized void updateSchema(MetricSchema schema) {
    Preconditions.checkNotNull(schema);
    currentHash = hash(schema.allMetrics());
    currentSchema = schema;
  }

  /** Installs the schema received from the server, with the server's hash. */
  public static synchronized void updateSchema(MetricsAndHash metricsAndHash) {
    Preconditions.checkNotNull(metricsAndHash);
    MetricSchema schema = new MetricSchema();
    schema.initialize(metricsAndHash.getMetrics());
    currentSchema = schema;
    currentHash = metricsAndHash.getHash();
  }

  /** The hash of the schema in use. */
  public static String getCurrentMetricsHash() {
    getCurrentSchema();
    return currentHash;
  }

  /** The schema in use with its hash, as JSON. */
  public static String getCurrentMetricsAndHash(boolean pretty) {
    MetricSchema schema = getCurrentSchema();
    MetricsAndHash mah = new MetricsAndHash(schema.allMetrics(), currentHash);
    try {
      return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(mah)
          : MAPPER.writeValueAsString(mah);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The name of the section of a view that shows the aggregates of a kind of an entity type. */
  public static String getAggregateSectionName(String section, String entityType) {
    return section + "_" + entityType.toLowerCase() + "_aggregates";
  }

  private static String hash(List<? extends com.wellerix.cmon.MetricInfo> metrics) {
    try {
      String json = MAPPER.copy().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
          .writeValueAsString(metrics);
      return Hashing.sha1().hashString(json, Charsets.UTF_8).toString();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  // All metrics, active and deprecated, by id.
  private List<com.wellerix.cmon.MetricInfo> allMetrics() {
    List<com.wellerix.cmon.MetricInfo> all = Lists.newArrayList(byId.values());
    return Ordering.natural().onResultOf((com.wellerix.cmon.MetricInfo m) -> m.getId())
        .immutableSortedCopy(all);
  }

  /** The active metrics. */
  public Collection<com.wellerix.cmon.MetricInfo> getAllMetricInfo() {
    return active;
  }

  public Collection<com.wellerix.cmon.MetricInfo> getDeprecatedMetrics() {
    return deprecated;
  }

  public Set<String> getDeprecatedMetricNames() {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    for (com.wellerix.cmon.MetricInfo m : deprecated) {
      b.add(m.getName());
    }
    return b.build();
  }

  /** The aliases of the deprecated metrics. */
  public Set<String> getDeprecatedMetricAliases() {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    for (com.wellerix.cmon.MetricInfo m : deprecated) {
      b.addAll(m.getAliases());
    }
    return b.build();
  }

  /** The metric of this id, deprecated or not, or null. */
  public MetricInfo getMetricInfo(int metricId) {
    return byId.get(metricId);
  }

  public MetricInfo getMetricInfo(MetricEnum metric) {
    return byId.get(metric.getUniqueMetricId());
  }

  /** Whether the schema has been filled with metrics. */
  public boolean isInitialized() {
    return initialized;
  }

  /** The active metrics that entities of the type report in some release. */
  public List<com.wellerix.cmon.MetricInfo> getMetricInfoForSource(
      TimeSeriesEntityType entityType) {
    return getMetricInfoForSource(entityType, null);
  }

  /** The active metrics that entities of the type report at the release; any release if null. */
  public List<com.wellerix.cmon.MetricInfo> getMetricInfoForSource(
      TimeSeriesEntityType entityType, Release release) {
    Preconditions.checkNotNull(entityType);
    ImmutableList.Builder<com.wellerix.cmon.MetricInfo> b = ImmutableList.builder();
    for (com.wellerix.cmon.MetricInfo m : active) {
      if (release == null ? m.isApplicableToAnyVersionOfEntity(entityType)
          : m.isApplicableToEntity(entityType, release)) {
        b.add(m);
      }
    }
    return b.build();
  }

  /**
   * As {@link #getMetricInfoForSource(TimeSeriesEntityType)} for the entity type of this name
   * ("HOST", "DATANODE"); for a name that no entity type has, the metrics of that context
   * ("ACTIVITY", "ATTEMPT").
   */
  public List<com.wellerix.cmon.MetricInfo> getMetricInfoForSource(String sourceName) {
    return getMetricInfoForSource(sourceName, null);
  }

  public List<com.wellerix.cmon.MetricInfo> getMetricInfoForSource(String sourceName,
      Release release) {
    Preconditions.checkNotNull(sourceName);
    TimeSeriesEntityType t = TimeSeriesEntityType.fromString(sourceName);
    if (t != null) {
      return getMetricInfoForSource(t, release);
    }
    ImmutableList.Builder<com.wellerix.cmon.MetricInfo> b = ImmutableList.builder();
    for (com.wellerix.cmon.MetricInfo m : active) {
      if (m.hasContext(sourceName)) {
        b.add(m);
      }
    }
    return b.build();
  }

  /** The deprecated metric of this name or alias, or null. */
  public com.wellerix.cmon.MetricInfo getDeprecatedMetricByName(String name) {
    for (com.wellerix.cmon.MetricInfo m : deprecated) {
      if (m.getName().equals(name) || m.getAliases().contains(name)) {
        return m;
      }
    }
    return null;
  }

  /**
   * Whether the metric describes activities (jobs and their attempts) only: no entity type
   * reports it.
   */
  public boolean isActivityOnlyRelatedMetric(com.wellerix.cmon.MetricInfo metric) {
    return metric.getVersionedMetricSources().isEmpty()
        && (metric.hasContext(ACTIVITY_CONTEXT) || metric.hasContext(ATTEMPT_CONTEXT));
  }

  /**
   * Whether the metric's rate is plotted as a count over time (its integral): a counter of rare
   * events, which its schema entry marks.
   */
  public boolean considerLowThroughput(com.wellerix.cmon.MetricInfo metric) {
    return metric.isLowThroughput();
  }

  /**
   * The sections of the views of the entity type that show the metric, as its schema entry gives
   * them. A cross-entity aggregate is shown in the aggregate sections of the sections of its base
   * metric on the entity type it aggregates from, e.g. "process_datanode_aggregates".
   */
  public List<String> getSectionsForEntity(com.wellerix.cmon.MetricInfo metric,
      TimeSeriesEntityType entityType) {
    if (!metric.isCrossEntityAggregate()) {
      return metric.getSections(entityType.toString());
    }
    com.wellerix.cmon.MetricInfo base = getMetricInfoByName(metric.getBaseMetric());
    if (base == null || metric.getBaseSource() == null) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<String> b = ImmutableList.builder();
    for (String section : base.getSections(metric.getBaseSource())) {
      b.add(getAggregateSectionName(section, metric.getBaseSource()));
    }
    return b.build();
  }

  /** The active metric of this name or alias, or null. */
  @Override
  public MetricInfo getMetricInfoByName(String name) {
    return name == null ? null : byName.get(name);
  }

  @Override
  public MetricInfo getMetricInfoByNameForUserFacingReadPath(String name) {
    if (name == null) {
      return null;
    }
    MetricInfo m = byReadName.get(name);
    return m != null ? m : byName.get(name);
  }

  /**
   * The parts of a release range in which the metrics of an entity type are defined in this
   * schema, as disjoint ranges.
   */
  public Set<Range<Release>> getDisjointRangesCovered(TimeSeriesEntityType entityType,
      Range<Release> range) {
    // The releases covered by any metric of the type are joined once per type.
    RangeSet<Release> covered = coveredByType.get(entityType);
    if (covered == null) {
      RangeSet<Release> ranges = TreeRangeSet.create();
      for (com.wellerix.cmon.MetricInfo m : active) {
        ReleaseRangeMap<String> sources = m.getVersionedMetricSources().get(entityType);
        for (Range<Release> r : sources == null
            ? ImmutableSet.<Range<Release>>of() : sources.asMapOfRanges().keySet()) {
          ranges.add(r);
        }
      }
      covered = ImmutableRangeSet.copyOf(ranges);
      coveredByType.put(entityType, covered);
    }
    // Connected pieces are one range.
    return Sets.newLinkedHashSet(covered.subRangeSet(range).asRanges());
  }
}
