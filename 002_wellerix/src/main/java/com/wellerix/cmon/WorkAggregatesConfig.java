/*
 * Holds one validated work-aggregate metric definition: the attribute's metadata, work type,
 * service, cluster, unit and the time-series entity types it aggregates to. fromJson parses a JSON
 * array of attribute names and target lists and resolves each name to metadata through
 * WorkAttributes, with an optional caller map as fallback. It rejects any attribute that is not a
 * plain numeric metric. Each valid element becomes one immutable config, and the first invalid
 * element aborts the whole parse with a WorkAggregatesConfigException. Metric names and i18n keys
 * are derived from the stored metadata rather than stored separately.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.config.WorkAggregatesConfigException;
import com.wellerix.cmon.firehose.GenericHistograms;
import com.wellerix.cmon.firehose.WorkItemUtils;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Captures details of the work aggregates targets. The config may be built
 * from a JSON object.
 */
public class WorkAggregatesConfig {
  private final AttributeMetadata attributeMetadata;
  private final Work.WorkType workType;
  private final String serviceName;
  private final Long clusterId;
  /**
   * Single numerator unit of the attribute, or "items" when the attribute's units have no
   * numerator.
   */
  private final String units;
  private final ImmutableList<TimeSeriesEntityType> aggregationTargets;

  public WorkAggregatesConfig(AttributeMetadata attributeMetadata,
      Work.WorkType workType, String serviceName, Long clusterId, String units,
      ImmutableList<TimeSeriesEntityType> aggregationTargets) {
    Preconditions.checkNotNull(attributeMetadata);
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(clusterId);
    Preconditions.checkNotNull(units);
    Preconditions.checkNotNull(aggregationTargets);

    this.attributeMetadata = attributeMetadata;
    this.workType = workType;
    this.serviceName = serviceName;
    this.clusterId = clusterId;
    this.units = units;
    this.aggregationTargets = aggregationTargets;
  }

  /**
   * Returns the unique name that identifies the metric this object encodes.
   *
   * @return  name that identifies this metric.
   */
  public String getMetricName() {
    // Derived from both the work type and the attribute name; the helper decides the exact form.
    return WorkAggregatesMetricHelper.generateMetricName(workType,
        attributeMetadata.getName());
  }

  /**
   * Returns the name that identifies the metric this config encodes when
   * reading it.
   *
   * @return  name that identifies this metric.
   */
  public String getMetricNameForRead() {
    return WorkAggregatesMetricHelper
        .generateMetricNameForRead(workType, attributeMetadata.getName());
  }

  public List<TimeSeriesEntityType> getAggregationTargets() {
    return aggregationTargets;
  }

  public Work.WorkType getWorkType() {
    return workType;
  }

  public String getServiceName() {
    return serviceName;
  }

  public Long getClusterId() {
    return clusterId;
  }

  public String getUnits() {
    return units;
  }

  public String getI18NTitleKey() {
    return attributeMetadata.getDisplayNameKey();
  }

  public String getI18NDescriptionKey() {
    return attributeMetadata.getDescriptionKey();
  }

  // Utilities to convert between an object representation and a JSON object
  // representation.
  //
  // The config contains the filter name and a list of targets.
  //
  // Example:
  //
  // [
  //  { "attributeName" : "agg_duration",
  //    "aggregationTargets" : [ "USER"]
  //   }
  // ]
  //

  @VisibleForTesting
  public static class ConfigJson {
    /**
     * Jackson fills these through the setters when fromJson parses its input; either stays null if
     * its JSON key is absent, and fromJson rejects that case.
     */
    private String attributeName;
    private List<String> aggregationTargets;

    public String getAttributeName() {
      return attributeName;
    }

    public void setAttributeName(String attributeName) {
      this.attributeName = attributeName;
    }

    public List<String> getAggregationTargets() {
      return aggregationTargets;
    }

    public void setAggregationTargets(List<String> aggregationTargets) {
      this.aggregationTargets = aggregationTargets;
    }

    public static ConfigJson create(String attributeName,
                                    List<String> aggregationTargets) {
      Preconditions.checkNotNull(attributeName);
      Preconditions.checkNotNull(aggregationTargets);
      ConfigJson config = new ConfigJson();
      config.attributeName = attributeName;
      config.aggregationTargets = aggregationTargets;
      return config;
    }
  }

  // Filters in the array must be for the same service.
  public static List<WorkAggregatesConfig> fromJson(String input,
                                                    Work.WorkType workType,
                                                    String serviceName,
                                                    Long clusterId,
                                     Map<String, AttributeMetadata> additionalMetadata)
      throws WorkAggregatesConfigException {
    // clusterId and additionalMetadata are not checked here. A null clusterId fails only in the
    // constructor once a config is built, so an empty JSON array with a null clusterId still
    // returns an empty list.
    Preconditions.checkNotNull(input);
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(serviceName);

    List<ConfigJson> jsonConfigs = JsonUtil.<List<ConfigJson>>valueFromString(
        new TypeReference<List<ConfigJson>>(){}, input);
    List<WorkAggregatesConfig> configs = Lists.newArrayList();

    for (ConfigJson jsonConfig : jsonConfigs) {
      if (jsonConfig.attributeName == null) {
        throw new WorkAggregatesConfigException(
          Translator.t("error.work.aggregates.config.invalidAttributeName",
            jsonConfig.attributeName));
      }

      if (jsonConfig.aggregationTargets == null) {
        throw new WorkAggregatesConfigException(
          Translator.t("error.work.aggregates.config.invalidAggregationTargets",
            jsonConfig.aggregationTargets));
      }

      // NOTE: additionalMetadata is consulted only for attributes that are not
      // known for the work type.

      AttributeMetadata metadata =
        WorkAttributes.getMetadata(workType, jsonConfig.attributeName);

      // Example: for a YARN application attribute name missing from the rule and predefined
      // attributes, the caller's map is tried next. A name found in both sources keeps the
      // WorkAttributes entry.
      if (metadata == null && additionalMetadata != null) {
        metadata = additionalMetadata.get(jsonConfig.attributeName);
      }

      if (metadata == null) {
        throw new WorkAggregatesConfigException(
          Translator.t("error.work.aggregates.config.invalidAttributeName",
            jsonConfig.attributeName));
      }

      Units units = GenericHistograms.convertFilterTypeToUnits(
          WorkItemUtils.getAvroFilterType(metadata.getFilterType()));
      // Both checks use the Avro form of the filter type. An attribute passes only if it is
      // numeric and its units have no denominator, so a ratio unit is rejected while a plain count
      // or size is accepted.
      if (!GenericHistograms.isNumericFilterType(
            WorkItemUtils.getAvroFilterType(metadata.getFilterType())) ||
          !units.getDenominators().isEmpty()) {
        throw new WorkAggregatesConfigException(
          Translator.t("error.work.aggregates.config.invalidAttribute",
            jsonConfig.attributeName));
      }

      // Returns the single numerator or falls back to "items" when there is none; it throws
      // IllegalArgumentException if there are several.
      String unit = Iterables.getOnlyElement(units.getNumerators(), "items");

      List<String> targets = jsonConfig.aggregationTargets;
      ImmutableList.Builder<TimeSeriesEntityType> builder = ImmutableList.builder();
      for (String target : targets) {
        TimeSeriesEntityType type = TimeSeriesEntityType.fromString(target);
        // A null from fromString covers unknown names; a known type must also be flagged as a work
        // aggregation target.
        if (type == null || !type.isWorkAggregationTarget()) {
          throw new WorkAggregatesConfigException(
            Translator.t("error.work.aggregates.config.invalidAggregationTargets",
              target));
        }

        // Service aggregates are valid targets only for the service the work corresponds to.
        if (type.isServiceType()) {
          // The target's name is matched case-insensitively against the work type's service type,
          // so a service-type target belonging to a different service aborts the parse.
          if (!type.toString().equalsIgnoreCase(workType.getServiceType())) {
            throw new WorkAggregatesConfigException(
              Translator.t("error.work.aggregates.config.invalidAggregationTargets",
                target));
          }
        }

        // Duplicate targets are kept as repeated entries, and an empty target list is accepted,
        // giving a config with no targets.
        builder.add(type);
      }

      // Configs are added in the order of the JSON array.
      configs.add(new WorkAggregatesConfig(metadata, workType,
          serviceName, clusterId, unit, builder.build()));
    }

    return configs;
  }
}
