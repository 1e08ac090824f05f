/*
 * Builds the catalog of work aggregate metrics from the aggregate configurations stored on Impala
 * and YARN services. getMetrics reads every config through getConfiguredWorkAggregates in one
 * read-only database task and groups the configs by metric name. Each group becomes one counter
 * MetricInfo, and addMetricSourceForWorkAggregateMetric gives it sources from the union of the
 * group's aggregation targets. A service whose config fails to parse is logged and skipped, so one
 * bad setting does not hide the other services' aggregates.
 */
package com.wellerix.cmon.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.WorkAggregatesConfigException;
import com.wellerix.cmf.service.mgmt.FirehoseServerRoleHandler;
import com.wellerix.cmon.MetricIdGenerator;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkAggregatesConfig;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates schemas for work aggregate metrics.
 *
 */
public class WorkAggregateMetricSchemaGenerator implements MetricSchemaGenerator {
  private static final Logger LOG =
      LoggerFactory.getLogger(WorkAggregateMetricSchemaGenerator.class);
  /**
   * Used on every getMetrics call and nothing is cached, so each call rereads the current service
   * configuration.
   */
  private final DatabaseExecutor databaseExecutor;
  /**
   * Passed to each MetricInfo.Builder to assign ids to the metrics built here.
   */
  private final MetricIdGenerator idGenerator;

  public WorkAggregateMetricSchemaGenerator(DatabaseExecutor databaseExecutor, MetricIdGenerator idGenerator) {
    Preconditions.checkNotNull(databaseExecutor);
    Preconditions.checkNotNull(idGenerator);
    this.databaseExecutor = databaseExecutor;
    this.idGenerator = idGenerator;
  }

  @Override
  public String getName() {
    return "work aggregate";
  }

  @Override
  public boolean includePersistedMetric(MetricInfo metric) {
    Preconditions.checkNotNull(metric);
    // Claims only the stored metrics that the MetricInfo itself marks as work aggregates.
    return metric.isWorkAggregate();
  }

  @Override
  public Set<MetricInfo> getMetrics() {
    // Organize the metrics by metric name. Different configs can produce aggregates with the
    // same name and we have to group them the collection logic to determine which entities
    // need rollup
    Map<String, List<WorkAggregatesConfig>> metricToConfigs = Maps.newHashMap();
    // A name seen for the first time gets a new list, so every list in the map holds at least one
    // config. For example, two services that each define a metric with the same name give one
    // entry with two configs.
    for (WorkAggregatesConfig config : getConfiguredWorkAggregates(databaseExecutor)) {
      String metricName = config.getMetricName();
      List<WorkAggregatesConfig> metricConfigs = metricToConfigs.get(metricName);
      if (metricConfigs == null) {
        metricConfigs = Lists.newArrayList();
        metricToConfigs.put(metricName, metricConfigs);
      }
      metricConfigs.add(config);
    }

    // Generate a catalog metric from each metric name
    Set<MetricInfo> metrics = Sets.newHashSet();
    for (Map.Entry<String, List<WorkAggregatesConfig>> entry : metricToConfigs.entrySet()) {
      String metricName = entry.getKey();
      List<WorkAggregatesConfig> configs = entry.getValue();

      MetricInfo.Builder builder = new MetricInfo.Builder(metricName, idGenerator);

      // Sources come from every config in the group, not just one, so an entity type targeted by
      // any service is included.
      addMetricSourceForWorkAggregateMetric(configs, builder);
      builder.setCollectionFrequency(Duration.standardMinutes(1));
      // Since work aggregate metrics can not be aggregated across work types it is safe to use
      // just the first config to determine the numerator
      builder.setNumerator(configs.get(0).getUnits());
      // The counter type, one-minute frequency and zero test value are the same for every work
      // aggregate metric, whatever its configs say.
      builder.setType(MetricInfo.MetricType.COUNTER);
      builder.setAttributes(ImmutableList.of("counter"));
      builder.setTestValue(0D);
      MetricInfo metricInfo = builder.build();
      metrics.add(metricInfo);
    }

    return metrics;
  }

  @VisibleForTesting
  public static void addMetricSourceForWorkAggregateMetric(
      List<WorkAggregatesConfig> metricConfigs, MetricInfo.Builder builder) {
    Preconditions.checkNotNull(metricConfigs);
    Preconditions.checkNotNull(builder);

    // The set removes duplicates, so a target type named by several configs adds one source. With
    // configs targeting {A, B} and {B}, sources are added once each for A and B.
    Set<TimeSeriesEntityType> entityTypes = Sets.newHashSet();
    for (WorkAggregatesConfig config : metricConfigs) {
      entityTypes.addAll(config.getAggregationTargets());
    }

    for (TimeSeriesEntityType type : entityTypes) {
      builder.addMetricSource(type, Constants.SUPPORTED_CDH_RANGE, MetricInfo.SourceType.WORK_METRIC_AGGREGATE.sourcePrefix);
    }

    // The source type is set even when the list is empty, in which case no sources are added.
    builder.setSourceType(MetricInfo.SourceType.WORK_METRIC_AGGREGATE);
  }

  /**
   * Static so callers can use it without an instance. It returns a new list with the configs of
   * all Impala services first, then those of all YARN services.
   */
  public static List<WorkAggregatesConfig> getConfiguredWorkAggregates(DatabaseExecutor databaseExecutor) {
    Preconditions.checkNotNull(databaseExecutor);

    try {
      return databaseExecutor.execReadonlyTask(new DatabaseTask<List<WorkAggregatesConfig>>() {
        @Override
        public List<WorkAggregatesConfig> run(CmfEntityManager em) throws ParamParseException {
          List<WorkAggregatesConfig> ret = Lists.newArrayList();

          // Each Impala service's aggregates text is read for that service's version, then parsed
          // with the Impala query work type, the service name and the cluster id.
          for (DbService service : em.findServicesByType("IMPALA")) {
            String params =
              MonitoringParams.IMPALA_AGGREGATES_CONFIG.extractFromStringMap(service.getServiceConfigsMap(),
              service.getServiceVersion());
            try {
              ret.addAll(WorkAggregatesConfig.fromJson(params, Work.WorkType.IMPALA_QUERY,
                  service.getName(), service.getCluster().getId(),
                  // Impala doesn't use MapReduce counters, so give it nothing
                  ImmutableMap.of()));
            } catch (WorkAggregatesConfigException e) {
              // A parse failure drops only this service's configs, and the loop goes on to the
              // next service.
              LOG.warn("Aggregates config parse exception", e);
            } catch (JsonUtil.JsonRuntimeException e) {
              LOG.warn("Aggregates config parse exception", e);
            }
          }

          for (DbService service : em.findServicesByType("YARN")) {
            String params =
              MonitoringParams.YARN_AGGREGATES_CONFIG.extractFromStringMap(service.getServiceConfigsMap(),
              service.getServiceVersion());
            try {
              ret.addAll(WorkAggregatesConfig.fromJson(params, Work.WorkType.YARN_APPLICATION,
                  service.getName(), service.getCluster().getId(),
                  FirehoseServerRoleHandler.getYarnMapreduceCountersMetadataMap(em)));
            } catch (WorkAggregatesConfigException e) {
              LOG.warn("Aggregates config parse exception", e);
            } catch (JsonUtil.JsonRuntimeException e) {
              LOG.warn("Aggregates config parse exception", e);
            }
          }

          return ret;
        }
      });
    } catch (Exception e) {
      // Any exception that escapes the executor call throws away every config gathered so far and
      // returns an empty list. getMetrics then builds no metrics instead of failing.
      LOG.warn("Error determining the work aggregates configuration", e);
      return Lists.newArrayList();
    }
  }
}
