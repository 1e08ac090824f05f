package com.wellerix.server.web.cmf;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class for creating MetricMapsContainer instances.
 */
public class MetricMapsContainerFactory {

  /**
   * Used to map versions MetricInfo objects to ImmutableSet<String>
   */
  public interface MetricVersionsMapper {
    public ImmutableSet<String> getVersionStrings(TimeSeriesEntityType entityType, MetricInfo metric);
  }

  /**
   * Versions are taken from the metric's detailed sources for this entity type. The cast requires
   * that value to be an ImmutableMap keyed by Release, and an entity type missing from the map
   * throws NullPointerException. Releases that format to the same pretty string collapse into one
   * version string.
   */
  public static final MetricVersionsMapper MAJOR = (entityType, metric) -> metric.getDetailedSources()
      .get(entityType).keySet().stream()
      .map(CdhVersionUtils::prettyVersionSafe)
      .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableSet::copyOf));

  /**
   * Each registered release range is split by the current schema into disjoint ranges. These are
   * merged across all of the metric's ranges, so a range that overlaps two registered ranges is
   * listed once. An entity type missing from the versioned sources throws NullPointerException.
   */
  public static final MetricVersionsMapper RANGES = (entityType, metric) -> {
    Set<Range<Release>> rangesJoined = new HashSet<>();
    ReleaseRangeMap<String> rangeMap = metric.getVersionedMetricSources().get(entityType);
    rangeMap.asMapOfRanges().keySet().stream()
        .map(range -> MetricSchema.getCurrentSchema().getDisjointRangesCovered(entityType, range))
        .forEach(rangesJoined::addAll);
    // Version keys are the Range.toString forms, so sorted maps downstream order them as strings
    // rather than by release.
    return rangesJoined.stream()
        .map(Range::toString)
        .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableSet::copyOf));
  };

  private final MetricVersionsMapper mapper;

  public MetricMapsContainerFactory() {
    this(MAJOR);
  }

  public MetricMapsContainerFactory(MetricVersionsMapper mapper) {
    this.mapper = mapper;
  }

  /**
   * Return a MetricMapsContainer including all the metrics for all the entity types.
   */
  public MetricMapsContainer<
      Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>>,
      Map<String, Map<String, Integer>>> create() {
    // The cast selects the predicate overload, which would otherwise be ambiguous with
    // create(String). A null predicate keeps every metric.
    return create((Predicate<MetricInfo>) null);
  }

  /**
   * Return a MetricMapsContainer including all the metrics for all the entity types.
   * @param filterPredicate filter for the metrics
   */
  public MetricMapsContainer<
      Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>>,
      Map<String, Map<String, Integer>>> create(Predicate<MetricInfo> filterPredicate) {
    Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>> entityToVersionToMetrics =
        Maps.newTreeMap();
    Map<String, Map<String, Integer>> entityToVersionToCounts = Maps.newTreeMap();

    populateMetricsMaps(entityToVersionToMetrics, entityToVersionToCounts, filterPredicate);

    return new MetricMapsContainer<>(entityToVersionToMetrics, entityToVersionToCounts);
  }

  /**
   * Return a MetricMapsContainer for a single entity type, or null if it has no metrics.
   * @param entity entity type for which metrics should be returned
   * @param filterPredicate filter for the metrics
   */
  public MetricMapsContainer<
      Map<String, Map<String, MetricMapsContainer.Metric>>,
      Map<String, Integer>> create(String entity, Predicate<MetricInfo> filterPredicate) {
    Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>> entityToVersionToMetrics =
        Maps.newTreeMap();
    Map<String, Map<String, Integer>> entityToVersionToCounts = Maps.newTreeMap();

    // Builds the maps for every entity and then keeps only one, so the cost equals a full create.
    populateMetricsMaps(entityToVersionToMetrics, entityToVersionToCounts, filterPredicate);

    Map<String, Map<String, MetricMapsContainer.Metric>> versionToMetrics =
        entityToVersionToMetrics.get(entity);
    Map<String, Integer> versionToCounts = entityToVersionToCounts.get(entity);

    // An unknown entity display name, or one whose metrics were all filtered out, yields null
    // rather than an empty container.
    if (versionToMetrics == null) {
      return null;
    }

    return new MetricMapsContainer<>(versionToMetrics, versionToCounts);
  }

  /**
   * Return a MetricMapsContainer for a single entity type, or null if it has no metrics.
   * @param entity entity type for which metrics should be returned
   */
  public MetricMapsContainer<
      Map<String, Map<String, MetricMapsContainer.Metric>>,
      Map<String, Integer>> create(String entity) {
    return create(entity, null);
  }

  private void populateMetricsMaps(
      Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>> entityToVersionToMetrics,
      Map<String, Map<String, Integer>> entityToVersionToCounts,
      Predicate<MetricInfo> filterPredicate) {
    // Loop through all the metrics and pull out all their
    // entity, version, name and description.
    for (MetricInfo metric : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      // A null predicate means no filtering.
      if (filterPredicate != null && !filterPredicate.apply(metric)) {
        continue;
      }

      for (TimeSeriesEntityType entityType : metric.getApplicableEntitiesForAllVersions()) {

        // Versions are computed once per entity type and shared by every concrete role or service
        // type derived from it. If the set is empty, the entity type gets no entry at all.
        final ImmutableSet<String> versions = mapper.getVersionStrings(entityType, metric);

        // Generic role and service metrics are listed under every role and service type.
        if (entityType.equals(MonitoringTypes.ROLE_ENTITY_TYPE)) {
          // Generic role metrics are expanded to each concrete role type. This expansion also
          // keeps ROLE_ENTITY_TYPE out of getParents, which rejects it.
          for (TimeSeriesEntityType roleEntityType : TimeSeriesEntityType.getRoleTypes()) {
            populateMetricForEntity(roleEntityType, metric, versions, entityToVersionToMetrics,
                entityToVersionToCounts);
          }
        } else if (entityType.equals(MonitoringTypes.SERVICE_ENTITY_TYPE)) {
          for (TimeSeriesEntityType serviceEntityType :
              TimeSeriesEntityType.getServiceTypes()) {
            populateMetricForEntity(serviceEntityType, metric, versions, entityToVersionToMetrics,
                entityToVersionToCounts);
          }
        } else {
          populateMetricForEntity(entityType, metric, versions, entityToVersionToMetrics,
              entityToVersionToCounts);
        }
      }
    }
  }

  /**
   * Get the names of the ancestor entity types of the given <code>entityType</code>,
   * or an empty set if the metric is not aggregated to its ancestors.
   */
  private Set<String> getParents(MetricInfo metric, TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(entityType);
    // Callers must first expand generic role and service types into concrete ones, because the
    // ancestors of a generic type have no meaning here.
    Preconditions.checkArgument(!entityType.equals(MonitoringTypes.ROLE_ENTITY_TYPE));
    Preconditions.checkArgument(!entityType.equals(MonitoringTypes.SERVICE_ENTITY_TYPE));

    if (metric.isCrossEntityAggregate()) {
      // Cross-entity aggregates have no parents.
      return ImmutableSet.of();
    }

    if (metric.skipCrossEntityAggregationMetricsGeneration()) {
      // Metrics that don't get rolled-up have no parents.
      return ImmutableSet.of();
    }

    // A TreeSet keeps parent names sorted, giving stable output.
    Set<String> ret = Sets.newTreeSet();
    for (TimeSeriesEntityType ancestors : entityType.getAncestors()) {
      ret.add(ancestors.toString());
    }

    return ret;
  }

  /**
   * Populate the metric entry into the two maps.
   */
  private void populateMetricForEntity(TimeSeriesEntityType entityType, MetricInfo metric,
      ImmutableSet<String> versions,
      Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>> entityToVersionToMetrics,
      Map<String, Map<String, Integer>> entityToVersionToCounts) {
    // The Metric object is built once and the same instance is shared across all version buckets.
    MetricMapsContainer.Metric metricDescription = new MetricMapsContainer.Metric(
        I18n.t(metric.getNameI18NDetails()),
        I18n.t(metric.getDescI18nDetails()),
        I18n.t(metric.getUnitsNameI18nDetailsForUserFacingRead()),
        metric.isCrossEntityAggregate(),
        getParents(metric, entityType));
    // Entries are keyed by display name, so two entity types with the same display name share one
    // bucket.
    String metricEntityDisplayName = entityType.getDisplayName();

    // Create empty entries to store the metrics for this
    // entity, if these don't exist.
    for (String versionString : versions) {
      Map<String, Map<String, MetricMapsContainer.Metric>> versionToMetrics =
          entityToVersionToMetrics.get(metricEntityDisplayName);
      Map<String, Integer> versionToCounts =
          entityToVersionToCounts.get(metricEntityDisplayName);
      // Both maps gain a display-name entry at the same time. This keeps versionToCounts non-null
      // whenever versionToMetrics exists.
      if (versionToMetrics == null) {
        versionToMetrics = Maps.newTreeMap();
        versionToCounts = Maps.newTreeMap();
        entityToVersionToMetrics.put(metricEntityDisplayName, versionToMetrics);
        entityToVersionToCounts.put(metricEntityDisplayName, versionToCounts);
      }
      Map<String, MetricMapsContainer.Metric> metrics =
          versionToMetrics.get(versionString);
      if (metrics == null) {
        metrics = Maps.newTreeMap();
        versionToMetrics.put(versionString, metrics);
        // The count starts at 0 together with the new metrics map, so the unboxing increment below
        // never sees null.
        versionToCounts.put(versionString, 0);
      }
      // A metric with the same user-facing name already in this bucket is replaced, but the count
      // still goes up. The count can therefore exceed the size of the map.
      metrics.put(metric.getNameForUserFacingReadPath(), metricDescription);
      versionToCounts.put(versionString,
          versionToCounts.get(versionString) + 1);
    }
  }

}
