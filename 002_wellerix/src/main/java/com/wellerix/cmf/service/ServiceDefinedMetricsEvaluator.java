package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * An evaluator used to translate TimeSeriesEntityTypes metrics and produce a map of metric ids
 * and their corresponding info needed by cmd, i.e. sources and kinds
 */
public class ServiceDefinedMetricsEvaluator implements GenericConfigEvaluator {

  /**
   * One metric as written into the generated JSON. The counter field is left out of the output
   * unless the metric is a counter.
   */
  private static class MetricEntry {

    @JsonProperty
    final String source;

    @Nullable
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final Boolean counter;

    MetricEntry(String source, boolean counter) {
      Preconditions.checkNotNull(source);
      this.source = source;
      // Non-counters store null rather than false, so the NON_NULL rule drops the field and only
      // counters carry "counter": true.
      this.counter = counter ? true : null;
    }

  }

  /**
   * Determines if this entityType binds to a role or not
   * @param entityType  Entitytype to be resolved
   * @return            True, if the entityType binds to a role, else returns false
   */
  private boolean isBoundToRole(TimeSeriesEntityType entityType) {
    // Service-level types never bind to a role, even if they also have parents.
    if (entityType.isServiceType()) {
      return false;
    }
    if (entityType.isRoleType()) {
      return true;
    }
    Set<TimeSeriesEntityType> parents= entityType.getParents();
    // A type with no parents that is neither a service nor a role type is treated as unbound.
    if (parents == null || parents.size() == 0) {
      return false;
    }
    // Bound only if every parent is bound; a single unbound parent makes the whole result false.
    boolean isBound = true;
    //An assumption is made that the parent types always bind to the same type of role, since this step runs
    //for the respective service only
    for (TimeSeriesEntityType parent: parents) {
      isBound &= isBoundToRole(parent);
    }
    return isBound;
  }

  /**
   * Builds one "metrics" config whose JSON maps entity type name to metric id to its source and
   * counter flag. Only CSD metrics with a non-empty source for this service's version are
   * included.
   */
  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context)
      throws ConfigGenException {
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    // Tree maps keep entity types and metric ids sorted, so the output is the same from run to run
    // and does not churn the generated config.
    Map<String, Map<Integer, MetricEntry>> metrics = Maps.newTreeMap();
    for (TimeSeriesEntityType entityType : TimeSeriesEntityType.getAllTypes()) {
      if (!context.getService().getServiceType().equals(entityType.getAssociatedServiceType())) {
        continue;
      } else {
        // With no role in the context this is a service-level evaluation, so metrics of every
        // entity type of the service are kept.
        if (context.getRole() != null) {
          // For a role context, role-bound types of other role types are skipped; types not bound
          // to a role are kept for every role.
          if (isBoundToRole(entityType) && !context.getRole().getRoleType().equals(entityType.getAssociatedRoleType())){
            continue;
          }
        }
      }
      for (MetricInfo metric : metricSchema.getMetricInfoForSource(entityType, context.getService().getServiceVersion())) {
        if (!metric.isCsdMetric()) {
          continue;
        }
        String source = metric.getMetricSource(entityType, context.getService().getServiceVersion());
        if (StringUtils.isEmpty(source)) {
          continue;
        }
        Map<Integer, MetricEntry> entries = metrics.get(entityType.toString());
        if (entries == null) {
          entries = Maps.newTreeMap();
          metrics.put(entityType.toString(), entries);
        }
        // A duplicate metric id for the same entity type replaces the earlier entry, so the last
        // one wins.
        entries.put(metric.getId(), new MetricEntry(source, metric.isCounter()));
      }
    }

    return ImmutableList.of(new EvaluatedConfig("metrics", JsonUtil2.valueAsString(metrics, true)));
  }

}
