package com.wellerix.cmon;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.HumanizeBase;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;

/**
 * The description of a metric in the metric schema: its unique id and name, its type and units,
 * and its sources, that is, for each entity type that reports it and each range of releases, the
 * string that names where the value comes from. A counter is stored as a total and read by users
 * as a rate ("_rate" is appended to its name and "seconds" becomes its denominator). Instances
 * are immutable; {@link Builder} makes them, as {@link MetricSchema.MetricInfo}s. Equality is by
 * id.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class MetricInfo {

  public enum MetricType {
    GAUGE,
    COUNTER,
    /** A state given by a number, e.g. the status of an activity. */
    STATUS,
    /** Text, such as the user or the queue of an activity. */
    STRING,
    /** A point in time, in milliseconds since the epoch. */
    TIMESTAMP
  }

  /** Where a metric that is not in the schema resource comes from. */
  public enum SourceType {
    COLLECTED(""),
    CSD("CSD"),
    WORK_METRIC_AGGREGATE("WORK_METRIC_AGGREGATE"),
    CROSS_ENTITY_AGGREGATE("CROSS_ENTITY_AGGREGATE");

    /** The prefix of the source strings of metrics of this source type. */
    public final String sourcePrefix;

    SourceType(String sourcePrefix) {
      this.sourcePrefix = sourcePrefix;
    }
  }

  /** Something that looks metrics up, such as a metric schema. */
  public interface MetricInfoSource {
    /** @return the metric of this name, or null. */
    MetricInfo getMetricInfoByName(String name);

    /** @return the metric that users read under this name (a counter's rate name), or null. */
    MetricInfo getMetricInfoByNameForUserFacingReadPath(String name);
  }

  /** The version keys of the view resources and the major versions that they stand for. */
  public static final ImmutableMap<String, Long> VERSIONS = ImmutableMap.of(
      "CDH4", 4L, "CDH5", 5L, "CDH6", 6L, "CDH7", 7L, "MGMT", -1L);

  static final String COUNTER_ATTRIBUTE = "counter";
  /** Marks a counter of rare events, whose rate is plotted as a count over time. */
  static final String LOW_THROUGHPUT_ATTRIBUTE = "low_throughput";
  static final String RATE_SUFFIX = "_rate";
  private static final String RATE_DENOMINATOR = "seconds";

  private int id;
  private String name;
  private MetricType type = MetricType.GAUGE;
  private String numerator;
  private String denominator;
  @JsonAlias("attrs")
  private List<String> attributes = ImmutableList.of();
  private Set<String> aliases = ImmutableSet.of();
  private String weightingMetric;
  @JsonAlias("test_value")
  private Double testValue;
  private long collectionFrequencyMs;
  public SourceType sourceType = SourceType.COLLECTED;
  private boolean deprecated;
  private boolean hidden;
  private String baseMetric;
  private String baseSource;
  // Contexts of the metric besides the categories of its entity types, e.g. ACTIVITY.
  private Set<String> contexts = ImmutableSet.of();
  // Entity type name -> the sections of the entity type's views that show the metric.
  private Map<String, List<String>> sections = ImmutableMap.of();
  // Entity type name -> encoded release range -> source.
  private Map<String, Map<String, String>> sources = ImmutableMap.of();
  @JsonIgnore
  private transient ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> versionedSources;

  // For JSON.
  private MetricInfo() {
  }

  /*
   * The monitoring server's listing names a metric's parts otherwise: its value type ("long",
   * "double", ...; all but the names of MetricType are gauges), units as one object, contexts in
   * lower case and sources keyed by short version names ("cdh5").
   */
  @JsonProperty("type")
  private void setTypeName(String typeName) {
    String upper = typeName.toUpperCase();
    type = MetricType.GAUGE;
    for (MetricType t : MetricType.values()) {
      if (t.name().equals(upper)) {
        type = t;
      }
    }
  }

  @JsonProperty("units")
  private void setUnits(Map<String, String> units) {
    numerator = units.get("numerator");
    denominator = units.get("denominator");
  }

  @JsonProperty("context")
  private void setContext(List<String> context) {
    Set<String> s = Sets.newLinkedHashSet();
    for (String c : context) {
      s.add(c.toUpperCase());
    }
    contexts = s;
  }

  @JsonProperty("metric_source")
  private void setMetricSource(Map<String, Map<String, String>> metricSource) {
    Map<String, Map<String, String>> s = Maps.newTreeMap();
    for (Map.Entry<String, Map<String, String>> e : metricSource.entrySet()) {
      Map<String, String> byRange = Maps.newTreeMap();
      for (Map.Entry<String, String> v : e.getValue().entrySet()) {
        Range<Release> r = CdhVersionUtils.RELEASE_VERSION_STRING_EQUIVALENT.get(v.getKey());
        byRange.put(r == null ? v.getKey() : encodeRange(r), v.getValue());
      }
      s.put(e.getKey(), byRange);
    }
    sources = s;
  }

  protected MetricInfo(Builder b) {
    this.id = b.id;
    this.name = Preconditions.checkNotNull(b.name);
    this.type = Preconditions.checkNotNull(b.type);
    this.numerator = b.numerator;
    this.denominator = b.denominator;
    this.attributes = ImmutableList.copyOf(b.attributes);
    this.aliases = ImmutableSet.copyOf(b.aliases);
    this.weightingMetric = b.weightingMetric;
    this.testValue = b.testValue;
    this.collectionFrequencyMs = b.collectionFrequencyMs;
    this.sourceType = b.sourceType;
    this.deprecated = b.deprecated;
    this.hidden = b.hidden;
    this.baseMetric = b.baseMetric;
    this.baseSource = b.baseSource;
    this.contexts = ImmutableSet.copyOf(b.contexts);
    this.sections = ImmutableMap.copyOf(b.sections);
    Map<String, Map<String, String>> s = Maps.newTreeMap();
    for (Map.Entry<String, Map<String, String>> e : b.sources.entrySet()) {
      s.put(e.getKey(), ImmutableMap.copyOf(e.getValue()));
    }
    this.sources = ImmutableMap.copyOf(s);
  }

  public static class Builder {
    private int id;
    private String name;
    private MetricType type = MetricType.GAUGE;
    private String numerator;
    private String denominator;
    private List<String> attributes = ImmutableList.of();
    private Set<String> aliases = ImmutableSet.of();
    private String weightingMetric;
    private Double testValue;
    private long collectionFrequencyMs;
    private SourceType sourceType = SourceType.COLLECTED;
    private boolean deprecated;
    private boolean hidden;
    private String baseMetric;
    private String baseSource;
    private Map<String, List<String>> sections = ImmutableMap.of();
    private Set<String> contexts = ImmutableSet.of();
    private final Map<String, Map<String, String>> sources = Maps.newTreeMap();

    public Builder(String name, int id) {
      this.name = Preconditions.checkNotNull(name);
      this.id = id;
    }

    /** A new metric; the generator gives it an id. */
    public Builder(String name, MetricIdGenerator idGenerator) {
      this(name, idGenerator.getId(name));
    }

    /** A builder that starts from the values of an existing metric. */
    public Builder(MetricInfo m) {
      this.id = m.id;
      this.name = m.name;
      this.type = m.type;
      this.numerator = m.numerator;
      this.denominator = m.denominator;
      this.attributes = m.attributes;
      this.aliases = m.aliases;
      this.weightingMetric = m.weightingMetric;
      this.testValue = m.testValue;
      this.collectionFrequencyMs = m.collectionFrequencyMs;
      this.sourceType = m.sourceType;
      this.deprecated = m.deprecated;
      this.hidden = m.hidden;
      this.baseMetric = m.baseMetric;
      this.baseSource = m.baseSource;
      this.contexts = m.contexts;
      this.sections = m.sections;
      for (Map.Entry<String, Map<String, String>> e : m.sources.entrySet()) {
        Map<String, String> copy = Maps.newTreeMap();
        copy.putAll(e.getValue());
        this.sources.put(e.getKey(), copy);
      }
    }

    /** A copy of the metric with the deprecated flag set as given. */
    public static MetricInfo copyMetricAndSetDeprecated(MetricInfo metric, boolean deprecated) {
      return new Builder(metric).setDeprecated(deprecated).build();
    }

    public Builder setType(MetricType type) {
      this.type = type;
      return this;
    }

    public Builder setNumerator(String numerator) {
      this.numerator = numerator;
      return this;
    }

    public Builder setDenominator(String denominator) {
      this.denominator = denominator;
      return this;
    }

    public Builder setAttributes(List<String> attributes) {
      this.attributes = attributes;
      return this;
    }

    public Builder setAliases(Set<String> aliases) {
      this.aliases = aliases;
      return this;
    }

    public Builder setWeightingMetric(String weightingMetric) {
      this.weightingMetric = weightingMetric;
      return this;
    }

    public Builder setTestValue(Double testValue) {
      this.testValue = testValue;
      return this;
    }

    public Builder setCollectionFrequency(Duration frequency) {
      this.collectionFrequencyMs = frequency.getMillis();
      return this;
    }

    public Builder setSourceType(SourceType sourceType) {
      this.sourceType = sourceType;
      return this;
    }

    public Builder setDeprecated(boolean deprecated) {
      this.deprecated = deprecated;
      return this;
    }

    public Builder setHidden(boolean hidden) {
      this.hidden = hidden;
      return this;
    }

    public Builder setContexts(Set<String> contexts) {
      this.contexts = contexts;
      return this;
    }

    /** For an aggregate: the metric it aggregates and the entity it aggregates from. */
    public Builder setBase(String baseMetric, String baseSource) {
      this.baseMetric = baseMetric;
      this.baseSource = baseSource;
      return this;
    }

    /** Adds the source of the metric for an entity type and a range of releases. */
    public Builder addMetricSource(TimeSeriesEntityType entityType, Range<Release> releases,
        String source) {
      Map<String, String> m = sources.get(entityType.toString());
      if (m == null) {
        m = Maps.newTreeMap();
        sources.put(entityType.toString(), m);
      }
      m.put(encodeRange(releases), Preconditions.checkNotNull(source));
      return this;
    }

    public MetricInfo build() {
      return new MetricSchema.MetricInfo(this);
    }
  }

  static String encodeRange(Range<Release> r) {
    return Joiner.on('|').join(
        r.hasLowerBound() ? r.lowerEndpoint() : "", r.hasLowerBound() ? r.lowerBoundType() : "",
        r.hasUpperBound() ? r.upperEndpoint() : "", r.hasUpperBound() ? r.upperBoundType() : "");
  }

  static Range<Release> decodeRange(String s) {
    List<String> p = Splitter.on('|').splitToList(s);
    Preconditions.checkArgument(p.size() == 4, "Invalid release range %s", s);
    boolean lower = !p.get(0).isEmpty();
    boolean upper = !p.get(2).isEmpty();
    if (lower && upper) {
      return Range.range(Release.parse(p.get(0)), BoundType.valueOf(p.get(1)),
          Release.parse(p.get(2)), BoundType.valueOf(p.get(3)));
    } else if (lower) {
      return Range.downTo(Release.parse(p.get(0)), BoundType.valueOf(p.get(1)));
    } else if (upper) {
      return Range.upTo(Release.parse(p.get(2)), BoundType.valueOf(p.get(3)));
    }
    return Range.all();
  }

  /** The i18n key of the title of a metric. */
  public static String getMetricTitleKey(String metricName) {
    return "metric." + metricName + ".name";
  }

  /** The i18n key of the description of a metric. */
  public static String getMetricDescriptionKey(String metricName) {
    return "metric." + metricName + ".description";
  }

  public int getId() {
    return id;
  }

  public int getUniqueMetricId() {
    return id;
  }

  public MetricEnum getMetricEnum() {
    return MetricEnum.forMetric(id, name);
  }

  public String getName() {
    return name;
  }

  public MetricType getType() {
    return type;
  }

  public boolean isCounter() {
    return type == MetricType.COUNTER || attributes.contains(COUNTER_ATTRIBUTE);
  }

  /** The name users read the metric under: a counter is read as its rate. */
  public String getNameForUserFacingReadPath() {
    return isCounter() ? name + RATE_SUFFIX : name;
  }

  public String getNumerator() {
    return numerator;
  }

  public String getDenominator() {
    return denominator;
  }

  /** The denominator that users read: a counter is read per second. */
  public String getDenominatorForUserFacingRead() {
    return isCounter() ? RATE_DENOMINATOR : denominator;
  }

  public ImmutableSet<String> getAliases() {
    return ImmutableSet.copyOf(aliases);
  }

  public String getWeightingMetricName() {
    return weightingMetric;
  }

  public Double getTestValue() {
    return testValue;
  }

  public long getCollectionFrequencyMs() {
    return collectionFrequencyMs;
  }

  public boolean getDeprecated() {
    return deprecated;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isCsdMetric() {
    return sourceType == SourceType.CSD;
  }

  public boolean isWorkAggregate() {
    return sourceType == SourceType.WORK_METRIC_AGGREGATE;
  }

  public boolean isCrossEntityAggregate() {
    return sourceType == SourceType.CROSS_ENTITY_AGGREGATE;
  }

  /** Aggregates and status metrics are not aggregated across entities again. */
  public boolean skipCrossEntityAggregationMetricsGeneration() {
    return isCrossEntityAggregate() || isWorkAggregate() || type == MetricType.STATUS;
  }

  /** The metric that an aggregate aggregates, or null. */
  public String getBaseMetric() {
    return baseMetric;
  }

  /** The entity that an aggregate aggregates from, or null. */
  public String getBaseSource() {
    return baseSource;
  }

  /** A counter may go down when its entity restarts; that negative change is not a rate. */
  public boolean isIgnoreNegativeDerivative() {
    return isCounter();
  }

  /**
   * Whether the metric has values in contexts of this type: the category of one of its entity
   * types (HOST, ROLE, SERVICE, ...) or another context that it names (ACTIVITY, ATTEMPT).
   */
  public boolean hasContext(String contextType) {
    if (contexts.contains(contextType)) {
      return true;
    }
    for (TimeSeriesEntityType t : getVersionedMetricSources().keySet()) {
      if (t.getCategory().equals(contextType)) {
        return true;
      }
    }
    return false;
  }

  /** The units, "numerator" or "numerator per denominator"; null for status metrics. */
  public String getUnitsString() {
    if (numerator == null) {
      return null;
    }
    return denominator == null ? numerator : numerator + " per " + denominator;
  }

  public HumanizeBase.PreTranslatedResultAndArgs getNameI18NDetails() {
    return new HumanizeBase.PreTranslatedResultAndArgs(
        isWorkAggregate() ? workAggregateKey("name") : getMetricTitleKey(name));
  }

  public HumanizeBase.PreTranslatedResultAndArgs getDescI18nDetails() {
    return new HumanizeBase.PreTranslatedResultAndArgs(getDescI18nKey());
  }

  /**
   * The description of the metric, also as it is read on the user-facing path: a counter read as
   * its rate has the counter's description.
   */
  public HumanizeBase.PreTranslatedResultAndArgs getDescI18nDetails(boolean forUserFacingRead) {
    return getDescI18nDetails();
  }

  /** Whether the metric counts rare events (see {@link #LOW_THROUGHPUT_ATTRIBUTE}). */
  boolean isLowThroughput() {
    return isCounter() && attributes.contains(LOW_THROUGHPUT_ATTRIBUTE);
  }

  /** The sections of the views of the entity type that show the metric; none if not given. */
  List<String> getSections(String entityTypeName) {
    List<String> l = sections.get(entityTypeName);
    return l == null ? ImmutableList.<String>of() : l;
  }

  public String getDescI18nKey() {
    return isWorkAggregate() ? workAggregateKey("description") : getMetricDescriptionKey(name);
  }

  /**
   * A work aggregate is named after its two-word work type and its attribute, e.g.
   * "yarn_application_maps_total"; its texts are those of the attribute, e.g.
   * "yarn.analysis.maps_total.name".
   */
  private String workAggregateKey(String suffix) {
    List<String> parts = Splitter.on('_').limit(3).splitToList(name);
    if (parts.size() < 3) {
      return "metric." + name + "." + suffix;
    }
    return parts.get(0) + ".analysis." + parts.get(2) + "." + suffix;
  }

  /** The i18n key of the plural name of a unit. */
  public String getUnitI18nKey(String unit) {
    return "units." + unit;
  }

  /** The i18n key of the singular name of a unit. */
  public String getUnitSingularI18nKey(String unit) {
    return "units.singular." + unit;
  }

  public HumanizeBase.PreTranslatedResultAndArgs getUnitsNameI18nDetails() {
    return unitsDetails(numerator, denominator);
  }

  public HumanizeBase.PreTranslatedResultAndArgs getUnitsNameI18nDetailsForUserFacingRead() {
    return unitsDetails(numerator, getDenominatorForUserFacingRead());
  }

  private HumanizeBase.PreTranslatedResultAndArgs unitsDetails(String num, String den) {
    if (num == null) {
      return new HumanizeBase.PreTranslatedResultAndArgs("units.none");
    }
    if (den == null) {
      return new HumanizeBase.PreTranslatedResultAndArgs(getUnitI18nKey(num));
    }
    return new HumanizeBase.PreTranslatedResultAndArgs("units.per", getUnitI18nKey(num),
        getUnitSingularI18nKey(den));
  }

  /** For each entity type, the sources of the metric by release range. */
  public ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> getVersionedMetricSources() {
    if (versionedSources == null) {
      ImmutableMap.Builder<TimeSeriesEntityType, ReleaseRangeMap<String>> b =
          ImmutableMap.builder();
      for (Map.Entry<String, Map<String, String>> e : sources.entrySet()) {
        TimeSeriesEntityType type = TimeSeriesEntityType.fromString(e.getKey());
        if (type == null) {
          continue;
        }
        ReleaseRangeMap<String> rangeMap = ReleaseRangeMap.create();
        for (Map.Entry<String, String> r : e.getValue().entrySet()) {
          rangeMap.put(decodeRange(r.getKey()), r.getValue());
        }
        b.put(type, rangeMap);
      }
      versionedSources = b.build();
    }
    return versionedSources;
  }

  /** For each entity type, the major releases that have the metric, by major version. */
  public ImmutableMap<TimeSeriesEntityType, ImmutableMap<Release, Long>> getDetailedSources() {
    ImmutableMap.Builder<TimeSeriesEntityType, ImmutableMap<Release, Long>> b =
        ImmutableMap.builder();
    for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> e :
        getVersionedMetricSources().entrySet()) {
      ImmutableMap.Builder<Release, Long> releases = ImmutableMap.builder();
      for (Release r : CdhReleases.MAJOR_SUPPORTED) {
        if (isApplicableToEntity(e.getKey(), r)) {
          releases.put(r, r.major());
        }
      }
      b.put(e.getKey(), releases.build());
    }
    return b.build();
  }

  /** The source of the metric for an entity type at a release, or null. */
  public String getMetricSource(TimeSeriesEntityType entityType, Release release) {
    ReleaseRangeMap<String> m = getVersionedMetricSources().get(entityType);
    if (m == null) {
      return null;
    }
    String source = m.get(release);
    if (source == null && release != null) {
      // A metric of a major version applies to all of its minor releases.
      source = m.get(release.majorRelease());
    }
    return source;
  }

  public boolean isApplicableToEntity(TimeSeriesEntityType entityType, Release release) {
    return getMetricSource(entityType, release) != null;
  }

  /** Whether entities of the type have the metric in some release, or it names their context. */
  public boolean isApplicableToAnyVersionOfEntity(TimeSeriesEntityType entityType) {
    return getVersionedMetricSources().containsKey(entityType)
        || contexts.contains(entityType.getCategory());
  }

  /** The entity types that have the metric in some release. */
  public Set<TimeSeriesEntityType> getApplicableEntitiesForAllVersions() {
    return getVersionedMetricSources().keySet();
  }

  /** Whether the two have the same definition, id and deprecation included. */
  public boolean isEqual(MetricInfo o) {
    return o != null && id == o.id && name.equals(o.name) && type == o.type
        && Objects.equal(numerator, o.numerator) && Objects.equal(denominator, o.denominator)
        && attributes.equals(o.attributes) && Sets.newHashSet(aliases).equals(o.aliases)
        && Objects.equal(weightingMetric, o.weightingMetric)
        && Objects.equal(testValue, o.testValue)
        && collectionFrequencyMs == o.collectionFrequencyMs && sourceType == o.sourceType
        && deprecated == o.deprecated && hidden == o.hidden
        && Objects.equal(baseMetric, o.baseMetric) && Objects.equal(baseSource, o.baseSource)
        && Sets.newHashSet(contexts).equals(o.contexts)
        && sources.equals(o.sources);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MetricInfo && id == ((MetricInfo) o).id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public String toString() {
    return name + "(" + id + ")";
  }
}
