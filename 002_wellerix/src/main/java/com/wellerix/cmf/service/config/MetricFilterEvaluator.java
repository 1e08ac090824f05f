/*
 * Turns a role's monitoring_metric_filter parameter into two generated configs: a lowercase filter
 * type and a sorted, comma-separated list of numeric metric ids. evaluateConfig reads the
 * parameter through its param spec. calculateMetricFilterParams then merges in the health-test and
 * dashboard metric sets from the provider, and resolves named metrics to ids through the metric
 * info source. When either extra set contributes ids, a blacklist is rewritten as a whitelist of
 * those ids minus the blacklisted ones.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Filter config evaluator that creates configurations 'metric_filter_type' and
 * 'metric_filter_id_list'
 */
public class MetricFilterEvaluator extends AbstractGenericConfigEvaluator {
  private static final String INVALID_METRIC_NAME_MESSAGE_KEY = "message.metric_filter.invalid_metric_name";
  public static final String METRIC_FILTER_ID_LIST_CONFIG_NAME = "metric_filter_id_list";
  public static final String METRIC_FILTER_TYPE_CONFIG_NAME = "metric_filter_type";


  private MetricFilterSetProvider metricFilterSetProvider;
  private Supplier<MetricInfo.MetricInfoSource> metricInfoSource;

  MetricFilterEvaluator(MetricFilterSetProvider metricFilterSetProvider,
      Supplier<MetricInfo.MetricInfoSource> metricInfoSource) {
    super(null, null);
    // Both collaborators are required, so a null fails at construction rather than later during
    // evaluation.
    Preconditions.checkNotNull(metricFilterSetProvider);
    Preconditions.checkNotNull(metricInfoSource);
    this.metricFilterSetProvider = metricFilterSetProvider;
    this.metricInfoSource = metricInfoSource;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    Preconditions.checkNotNull(context);
    MetricFilterConfig metricFilter = getMetricFilterConfig(context);
    // A null filter config yields no configs at all, not configs with empty values.
    if (metricFilter == null) {
      return ImmutableList.of();
    }

    MetricFilterConfigParams params = calculateMetricFilterParams(metricFilter, context);

    return ImmutableList.of(
        new EvaluatedConfig(METRIC_FILTER_TYPE_CONFIG_NAME, params.filterType),
        new EvaluatedConfig(METRIC_FILTER_ID_LIST_CONFIG_NAME, params.filterIdList));
  }

  private static MetricFilterConfig getMetricFilterConfig(ConfigEvaluationContext context)
      throws ConfigGenException {
    ParamSpec paramSpec = context.getConfigSpec().getParam(
        "monitoring_metric_filter");

    // A missing spec and a spec of another type both fail generation, because only
    // MetricFilterParamSpec can extract the filter config.
    if (paramSpec == null || !(paramSpec instanceof MetricFilterParamSpec)) {
      throw new ConfigGenException(
          "monitoring_metric_filter param spec is not found");
    }

    try {
      return ((MetricFilterParamSpec)paramSpec).extract(context.getRole());
    } catch (ParamParseException e) {
      // Parse failures are rewrapped so that the message names the role whose value could not be
      // read.
      throw new ConfigGenException(String.format("Could not evaluate %s config for %s: %s",
          "monitoring_metric_filter", context.getRole().getName(), e.toString()));
    }
  }

  private MetricFilterConfigParams calculateMetricFilterParams(MetricFilterConfig config,
      ConfigEvaluationContext context) throws ConfigGenException {
    // Ids from the optional health-test and dashboard sets are collected first, and the HashSet
    // drops any id the two sets share.
    Set<Integer> includedMetrics = new HashSet<>();

    if (config.isIncludeHealthTestMetricSet()) {
      includedMetrics.addAll(metricFilterSetProvider.getHealthTestMetricSet(context.getService(), context.getRole()));
    }
    if (config.isIncludeDashboardMetricsSet()) {
      includedMetrics.addAll(metricFilterSetProvider.getDashboardMetricSet(context.getService(), context.getRole()));
    }
    // Example: health-test ids {5, 7, 9} and whitelist names resolving to {7, 12} give WHITELIST
    // with "5,7,9,12".
    if (config.getFilterType() == MetricFilterType.WHITELIST) {
      includedMetrics.addAll(toMetricIdSet(config.getMetrics()));
      return new MetricFilterConfigParams(MetricFilterType.WHITELIST, includedMetrics);
    } else if (config.getFilterType() == MetricFilterType.BLACKLIST) {
      // Example: health-test ids {5, 7, 9} and a blacklist resolving to {7} give WHITELIST "5,9".
      // With no included sets, the blacklist ids are passed through unchanged as BLACKLIST.
      if (includedMetrics.size() > 0) {
        // Although blacklist sounds odd, we can turn this problem into a whitelist one since we know all the included metrics
        includedMetrics.removeAll(toMetricIdSet(config.getMetrics()));
        return new MetricFilterConfigParams(MetricFilterType.WHITELIST, includedMetrics);
      } else {
        return new MetricFilterConfigParams(MetricFilterType.BLACKLIST, toMetricIdSet(config.getMetrics()));
      }
    } else {
      // A null filter type also ends here, as an unchecked exception rather than a
      // ConfigGenException.
      throw new IllegalStateException("Unsupported filter type: " + config.getFilterType());
    }
  }

  /**
   * Each name is looked up through a fresh call to the supplier. The first unknown name aborts
   * with a localized error, so a partly resolved set is never returned.
   */
  private Set<Integer> toMetricIdSet(Collection<String> metricNames)
      throws ConfigGenException {
    Set<Integer> result = Sets.newHashSet();
    for (String metricName : metricNames) {
      MetricInfo metricInfo = metricInfoSource.get().getMetricInfoByName(
          metricName);
      if (metricInfo == null) {
        throw new ConfigGenException(I18n.t(INVALID_METRIC_NAME_MESSAGE_KEY,
            metricName));
      }
      result.add(metricInfo.getUniqueMetricId());
    }
    return result;
  }

  private static class MetricFilterConfigParams {
    private String filterType;
    private String filterIdList;

    /**
     * Ids are sorted numerically before joining, so the output does not depend on set order: {12,
     * 3} becomes "3,12", and an empty set becomes an empty string.
     */
    MetricFilterConfigParams(MetricFilterType filterType, Set<Integer> metricsToFilter) {
      this.filterType = filterType.toString().toLowerCase();
      this.filterIdList = metricsToFilter.stream()
          .sorted()
          .map(Object::toString)
          .collect(Collectors.joining(","));
    }
  }
}
