package com.wellerix.cmon.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.csd.components.CompatibilityFactory;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricIdGenerator;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.csd.descriptors.MetricDescriptor;
import com.wellerix.csd.descriptors.MetricEntityTypeDescriptor;
import com.wellerix.csd.descriptors.MetricType;
import com.wellerix.csd.descriptors.RoleMonitoringDefinitionsDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MetricSchemaGenerator} for CSD metrics. Parses CSD bundles and builds a list of
 * additional {@link MetricInfo} objects that can then be added to the existing schema.
 */
class CsdMetricSchemaGenerator implements MetricSchemaGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(CsdMetricSchemaGenerator.class);

  private final CsdRegistry csdRegistry;
  private final MdlRegistry mdlRegistry;
  private final CompatibilityFactory compatibilityFactory;
  private final MetricIdGenerator idGenerator;

  public CsdMetricSchemaGenerator(CsdRegistry csdRegistry,
                                  MdlRegistry mdlRegistry,
                                  CompatibilityFactory compatibilityFactory,
                                  MetricIdGenerator idGenerator) {
    Preconditions.checkNotNull(csdRegistry);
    Preconditions.checkNotNull(mdlRegistry);
    Preconditions.checkNotNull(compatibilityFactory);
    Preconditions.checkNotNull(idGenerator);
    this.csdRegistry = csdRegistry;
    this.mdlRegistry = mdlRegistry;
    this.compatibilityFactory = compatibilityFactory;
    this.idGenerator = idGenerator;
  }

  @Override
  public String getName() {
    return "csd";
  }

  /**
   * Only persisted CSD metrics should be included from this generator.
   * 
   * @param metric
   *          a preexisting persisted metric
   * @return true when the metric is a CSD metric, otherwise false.
   */
  @Override
  public boolean includePersistedMetric(MetricInfo metric) {
    Preconditions.checkNotNull(metric);

    return metric.isCsdMetric();
  }

  /**
   * {@inheritDoc}
   * 
   * @see MetricSchemaGenerator#getMetrics()
   */
  @Override
  public Set<MetricInfo> getMetrics() {
    // Names that fail a consistency check across entities; any such name is dropped from the whole
    // result, not just from the entity where it clashed.
    Set<String> skipped = Sets.newHashSet();
    Map<String, MetricInfo> metrics = Maps.newHashMap();
    List<ServiceMonitoringDefinitionsDescriptor> descriptors = Lists.newArrayList();

    Iterable<CsdBundle> bundles = csdRegistry.getInstalledCsds();
    for (CsdBundle bundle : bundles) {
      // Bundles that are invalid or have no monitoring definitions are passed over without a log
      // line.
      if (bundle.isValidBundle() && bundle.containsServiceMonitoringDefinitions()) {
        LOG.info("Loading monitoring definitions from " + bundle.getName());
        descriptors.add(bundle.getServiceMonitoringDefinitionsDescriptor());
      }
    }

    // MDL descriptors follow the CSD descriptors, so for a shared metric name the CSD definition
    // is built first and later ones are checked against it.
    for (MdlRegistry.MdlResource resource : mdlRegistry.getMonitoringDescriptors()) {
      LOG.info("Loading monitoring definitions from " + resource.resource);
      descriptors.add(resource.descriptor);
    }


    for (ServiceMonitoringDefinitionsDescriptor descriptor : descriptors) {
      Range<Release> forVersions = compatibilityFactory.getCompatibleCDHVersions(descriptor.getCompatibility());
      // For MGMT, the compatibility range computed above is replaced by the enterprise range.
      if ("MGMT".equals(descriptor.getName())) {
        // special case, the MGMT service always uses the enterprise version range
        forVersions = Constants.SERVICE_VERSION_ENTERPRISE;
      }

      addMetrics(descriptor.getName(), forVersions, descriptor.getMetricDefinitions(), metrics, skipped);

      // Roles and entity type lists may be null; a null list adds nothing.
      if (descriptor.getRoles() != null) {
        for (RoleMonitoringDefinitionsDescriptor role : descriptor.getRoles()) {
          addMetrics(descriptor.getName(), role.getName(), forVersions, role.getMetricDefinitions(), metrics, skipped);
        }
      }

      if (descriptor.getMetricEntityTypeDefinitions() != null) {
        for (MetricEntityTypeDescriptor entityType : descriptor.getMetricEntityTypeDefinitions()) {
          addMetrics(forVersions, entityType, metrics, skipped);
        }
      }
    }

    // This runs once every descriptor has been read, because a name can be skipped after an
    // earlier entity already put it in the map.
    for (String metric : skipped) {
      // metrics should be skipped so don't return them
      metrics.remove(metric);
    }

    return Sets.newHashSet(metrics.values());
  }

  /**
   * Add metric definitions to the map for the lifetime of a given service.
   * 
   * @param serviceType
   *          The CSD service type.
   * @param forVersions
   *          The lifetime set for all the metrics associated with the service.
   * @param metricDescriptors
   *          The metric definitions for the service.
   * @param metrics
   *          The map of metrics to add the service metrics.
   * @param skipped
   *          The set of metrics to skip during creation of metrics.
   */
  private void addMetrics(String serviceType,
                          Range<Release> forVersions,
                          @Nullable List<MetricDescriptor> metricDescriptors,
                          Map<String, MetricInfo> metrics,
                          Set<String> skipped) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(forVersions);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(skipped);

    // A null list of definitions adds nothing and is not logged.
    if (metricDescriptors == null) {
      return;
    }

    // A service type with no matching entity type is logged and none of its metrics are added.
    TimeSeriesEntityType serviceEntityType = TimeSeriesEntityType.fromServiceType(serviceType);
    if (serviceEntityType == null) {
      LOG.info(String.format("Skipping %s service. No TimeSeriesEntityType found.", serviceType));
      return;
    }

    addMetrics(forVersions, serviceEntityType, metricDescriptors, metrics, skipped);
  }

  /**
   * Add metric definitions to the map for the lifetime of a given role within a service.
   * 
   * @param serviceType
   *          The CSD service type.
   * @param roleType
   *          The CSD role type.
   * @param forVersions
   *          The lifetime set for all the metrics associated with the role.
   * @param metricDescriptors
   *          The metric definitions for the role.
   * @param metrics
   *          The map of metrics to add the role metrics.
   * @param skipped
   *          The set of metrics to skip during creation of metrics.
   */
  private void addMetrics(String serviceType,
                          String roleType,
                          Range<Release> forVersions,
                          @Nullable List<MetricDescriptor> metricDescriptors,
                          Map<String, MetricInfo> metrics,
                          Set<String> skipped) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(forVersions);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(skipped);

    if (metricDescriptors == null) {
      return;
    }

    // Both service and role type are needed, since role entity types are looked up per service.
    TimeSeriesEntityType roleEntityType = TimeSeriesEntityType.fromRoleType(serviceType, roleType);
    if (roleEntityType == null) {
      LOG.info(String.format("Skipping %s %s role. No TimeSeriesEntityType found.", serviceType, roleType));
      return;
    }

    addMetrics(forVersions, roleEntityType, metricDescriptors, metrics, skipped);
  }

  /**
   * Add metric definitions to the map for the lifetime of a custom entity type.
   * 
   * @param forVersions
   *          The lifetime set for all the metrics associated with the entity type.
   * @param entityTypeDescriptor
   *          The custom entity type descriptor.
   * @param metrics
   *          The map of metrics to add the entity type metrics.
   * @param skipped
   *          The set of metrics to skip during creation of metrics.
   */
  private void addMetrics(Range<Release> forVersions,
                          MetricEntityTypeDescriptor entityTypeDescriptor,
                          Map<String, MetricInfo> metrics,
                          Set<String> skipped) {
    Preconditions.checkNotNull(forVersions);
    Preconditions.checkNotNull(entityTypeDescriptor);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(skipped);

    if (entityTypeDescriptor.getMetricDefinitions() == null) {
      return;
    }

    // Custom entity types are found by name; an unknown name drops all of its metrics.
    TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(entityTypeDescriptor.getName());
    if (entityType == null) {
      LOG.info(String.format("Skipping %s entity type. No TimeSeriesEntityType found.", entityTypeDescriptor.getName()));
      return;
    }

    addMetrics(forVersions, entityType, entityTypeDescriptor.getMetricDefinitions(), metrics, skipped);
  }

  /**
   * Add all metric definitions to the metrics map for the lifetime of the entity type and lifetime of the metric.
   * 
   * @param forVersions
   *          The lifetime set for all the metrics associated with the entity type.
   * @param entityType
   *          The entity type of the metric descriptors.
   * @param metricDefinitions
   *          The list of CSD metric definitions.
   * @param metrics
   *          The map of metrics to add the CSD metrics.
   * @param skipped
   *          The set of metrics to skip during creation of metrics.
   */
  private void addMetrics(Range<Release> forVersions,
                          TimeSeriesEntityType entityType,
                          List<MetricDescriptor> metricDefinitions,
                          Map<String, MetricInfo> metrics,
                          Set<String> skipped) {
    Preconditions.checkNotNull(forVersions);
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(metricDefinitions);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(skipped);

    for (MetricDescriptor metricDescriptor : metricDefinitions) {
      // Once a name is skipped, later definitions of it are ignored, even ones that would have
      // matched.
      if (skipped.contains(metricDescriptor.getName())) {
        // skip metrics that were previously skipped due to unresolvable conflicts
        continue;
      }

      MetricInfo metric = metrics.get(metricDescriptor.getName());
      MetricInfo.Builder builder;

      // Some metrics appear in more than one entity. So if we have already seen this metric
      // use it instead of creating a new one but double check to make sure it is actually
      // the same metric in both entities.
      if (metric == null) {
        builder = new MetricInfo.Builder(metricDescriptor.getName(), idGenerator);
        // STATUS metrics get no units, counter flag, weighting metric, test value or collection
        // frequency.
        if (metricDescriptor.getType() == MetricType.STATUS) {
          builder.setType(MetricInfo.MetricType.STATUS);
        } else {
          builder.setNumerator(metricDescriptor.getNumeratorUnit());
          builder.setDenominator(metricDescriptor.getDenominatorUnit());
          // Either the counter flag or the COUNTER type marks the metric as a counter.
          if (metricDescriptor.isCounter() || metricDescriptor.getType() == MetricType.COUNTER) {
            builder.setType(MetricInfo.MetricType.COUNTER);
            builder.setAttributes(ImmutableList.of("counter"));
          }
          // The following are CSD-specific fields.
          builder.setWeightingMetric(metricDescriptor.getWeightingMetricName());
          builder.setTestValue(0.0);
          // Every numeric CSD metric is given a one-minute collection frequency and a test value
          // of 0.0.
          builder.setCollectionFrequency(Duration.standardMinutes(1));
        }
      } else {
        if (!StringUtils.equals(metric.getNumerator(), metricDescriptor.getNumeratorUnit())) {
          LOG.warn(String.format(
              "CSD metric %s contains conflicting numerator values. Skipping metric definition.",
              metricDescriptor.getName()));
          skipped.add(metricDescriptor.getName());
          continue;
        }

        if (!StringUtils.equals(metric.getDenominator(), metricDescriptor.getDenominatorUnit())) {
          LOG.warn(String.format(
              "CSD metric %s contains conflicting denominator values. Skipping metric definition.",
              metricDescriptor.getName()));
          skipped.add(metricDescriptor.getName());
          continue;
        }

        // Only a counter that is then seen as a non-counter counts as a clash; a non-counter seen
        // first and a counter later passes, and the first definition stands.
        if ((metric.getType() == MetricInfo.MetricType.COUNTER || metric.isCounter())
            && (metricDescriptor.getType() != MetricType.COUNTER && !metricDescriptor.isCounter())) {
          LOG.warn(String.format(
              "CSD metric %s contains conflicting counter values. Skipping metric definition.",
              metricDescriptor.getName()));
          skipped.add(metricDescriptor.getName());
          continue;
        }

        if (!StringUtils.equals(metric.getWeightingMetricName(), metricDescriptor.getWeightingMetricName())) {
          LOG.warn(String.format(
              "CSD metric %s contains conflicting weighting metric values. Skipping metric definition.",
              metricDescriptor.getName()));
          skipped.add(metricDescriptor.getName());
          continue;
        }

        // Building on the existing metric keeps its earlier sources, so the new source is added to
        // them.
        builder = new MetricInfo.Builder(metric);
      }

      // Each entity type adds its own source, with this descriptor's version range and source
      // string.
      builder.addMetricSource(entityType, forVersions, buildSourceString(metricDescriptor));
      builder.setSourceType(MetricInfo.SourceType.CSD);
      // The rebuilt metric replaces the earlier entry under the same name.
      metrics.put(metricDescriptor.getName(), builder.build());
    }
  }

  /**
   * Build the source string for this metric. All metrics coming from CSD have a 'CSD' prefix,
   * and possibly a specific tag within the CSD.
   * 
   * @param metricDescriptor
   *          The metric descriptor associated with the source string.
   * @return The source string for this metric.
   */
  private String buildSourceString(MetricDescriptor metricDescriptor) {
    Preconditions.checkNotNull(metricDescriptor);

    // With no context, the source string is the bare CSD prefix; otherwise the context follows the
    // prefix with no separator.
    if (null == metricDescriptor.getContext()) {
      return MetricInfo.SourceType.CSD.sourcePrefix;
    } else {
      return String.format("%s%s", MetricInfo.SourceType.CSD.sourcePrefix, metricDescriptor.getContext());
    }
  }

}
