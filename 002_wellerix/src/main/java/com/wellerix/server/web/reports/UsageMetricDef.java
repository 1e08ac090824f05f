/*
 * Defines the fixed catalogue of metrics behind the utilization reports: each constant pairs a
 * metric query expression with the entity category it is evaluated against and, where set, the
 * time series data type to read it from. The expressions are plain strings: some are a single
 * metric name, some are arithmetic over two metrics, and some are wrapped in counter_delta. The
 * same expression often recurs under different categories, so an entry is identified by the
 * constant and not by its expression. A null data type marks the constants built without one, such
 * as the combined YARN-Impala figures, the averages and percentiles, the cluster-level query
 * counters and the Impala percentages. Static immutable sets, built after all constants exist,
 * group the constants into the batches that report sections request together.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

/**
 * Metrics used by the utilization reports, each with its metric expression, entity category and
 * time series data type.
 */
public enum UsageMetricDef {
  /**
   * Cluster-level host totals read as REGULAR series; these four, with the memory percentage
   * below, are exactly the members of OVERVIEW_CLUSTER_METRICS.
   */
  CLUSTER_CORES("total_cores_across_hosts", MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(),
      TimeSeriesDataStore.TsDataType.REGULAR),
  CLUSTER_CPU_USAGE_PERCENT("cpu_percent_across_hosts",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  CLUSTER_PHYSICAL_MEMORY("total_physical_memory_total_across_hosts",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * The percentage is computed inside the expression from two metrics: with 32 used of 128 total,
   * 100*32/128 gives 25.
   */
  CLUSTER_MEMORY_USAGE_PERCENT(
      "100*total_physical_memory_used_across_hosts/total_physical_memory_total_across_hosts",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),

  /**
   * Wrapped in counter_delta rather than used bare; the identical expression reappears under the
   * Impala pool and pool-user categories, so only the category tells these entries apart.
   */
  IMPALA_CPU_USED(
      "counter_delta(impala_query_thread_cpu_time_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_MEMORY_ACCRUAL(
      "counter_delta(impala_query_memory_accrual_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),

  //Combined Yarn-Impala metrics at cluster level.
  YARN_IMPALA_USED_CPU("yarn_impala_used_cpu",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  /**
   * Like the CPU entry above, these combined entries carry a null data type, so getTsDataType
   * returns null for them and callers must resolve them without a series type.
   */
  YARN_IMPALA_USED_MEM("yarn_impala_used_mem",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  YARN_IMPALA_USED_CPU_PERCENTAGE("yarn_impala_used_cpu_percentage",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  YARN_IMPALA_USED_MEM_PERCENTAGE("yarn_impala_used_mem_percentage",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  //Combined Yarn-Impala metrics per tenant (pool/user).
  YARN_IMPALA_TENANT_USED_CPU("yarn_impala_tenant_used_cpu", "POOL/USER", null),
  /**
   * Tenant entries use the literal category "POOL/USER" instead of a MonitoringTypes category, so
   * any matching on category strings has to compare against this exact text.
   */
  YARN_IMPALA_TENANT_USED_CPU_PERCENTAGE("yarn_impala_tenant_used_cpu_percentage",
     "POOL/USER", null),
  YARN_IMPALA_TENANT_USED_MEM("yarn_impala_tenant_used_mem", "POOL/USER", null),
  YARN_IMPALA_TENANT_USED_MEM_PERCENTAGE("yarn_impala_tenant_used_mem_percentage",
      "POOL/USER", null),

  //YARN cluster and pool user metrics.
  YARN_CLUSTER_USED_CPU("yarn_reports_containers_used_cpu", MonitoringTypes.SERVICE_ENTITY_TYPE
      .getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),
  /**
   * Same expression text as the pool-user used-vcore entry below; only the category (service
   * versus YARN pool user) differs, and both read the REPORTS series type.
   */
  YARN_CLUSTER_USED_VCORE("yarn_reports_containers_used_vcores",
      MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),
  /**
   * Total vcores is derived in the expression as allocated plus available across pools, e.g. 40
   * allocated and 24 available give 64; it reads REGULAR data while the used figure beside it
   * reads REPORTS data.
   */
  YARN_CLUSTER_TOTAL_VCORE(
      "total_allocated_vcores_across_yarn_pools + total_available_vcores_across_yarn_pools",
      MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_CLUSTER_USED_MEMORY("yarn_reports_containers_used_memory", MonitoringTypes
      .SERVICE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),
  /**
   * Total memory is the sum of available and allocated MB across pools, so 3072 available plus
   * 5120 allocated gives 8192; the terms are listed in the opposite order to the vcore total,
   * which leaves the sum unchanged.
   */
  YARN_CLUSTER_TOTAL_MEMORY(
      "total_available_memory_mb_across_yarn_pools + total_allocated_memory_mb_across_yarn_pools",
      MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * Pool-user counterparts of the service-level used entries: identical expression strings
   * evaluated against the YARN pool user category.
   */
  YARN_POOL_USER_USED_CPU("yarn_reports_containers_used_cpu", MonitoringTypes
      .YARN_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),
  YARN_POOL_USER_USED_VCORE(
      "yarn_reports_containers_used_vcores", MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE
         .getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),
  YARN_POOL_USER_USED_MEMORY(
      "yarn_reports_containers_used_memory", MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE
          .getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),
  /**
   * Allocated entries exist only at pool-user level, and both appear in YARN_POOL_METRICS as well
   * as YARN_USER_METRICS.
   */
  YARN_POOL_USER_ALLOCATED_VCORE("yarn_reports_containers_allocated_vcores",
      MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),
  YARN_POOL_USER_ALLOCATED_MEMORY("yarn_reports_containers_allocated_memory",
      MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REPORTS),

  //YARN pool metrics.
  YARN_POOL_CONTAINER_WAIT_RATIO("container_wait_ratio",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * Pool entries here are single metric names read as REGULAR series against the YARN pool
   * category, and each of them is a member of YARN_POOL_METRICS.
   */
  YARN_POOL_STEADY_FAIR_SHARE_VCORE("steady_fair_share_vcores",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_FAIR_SHARE_VCORE("fair_share_vcores",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_STEADY_FAIR_SHARE_MB("steady_fair_share_mb",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_FAIR_SHARE_MB("fair_share_mb",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_USED_CAPACITY("used_capacity",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_ABSOLUTE_USED_CAPACITY("absolute_used_capacity",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_GUARANTEED_MB("guaranteed_mb",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_GUARANTEED_VCORES("guaranteed_vcores",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_MAX_CAPACITY_MB("max_capacity_mb",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_MAX_CAPACITY_VCORES("max_capacity_vcores",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),

  //Yarn average and percentile metrics per tenant and cluster.
  YARN_TENANT_USED_VCORE_AVG_OVER_TIME(
      "yarn_reports_containers_used_vcores_avg", "POOL/USER", null),
  /**
   * Averages over time have a null data type; tenant averages take "POOL/USER" while cluster
   * averages take the service category, and the used-vcore average expression is shared by the
   * tenant and cluster entries.
   */
  YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME(
      "yarn_reports_containers_allocated_vcores_avg", "POOL/USER", null),
  YARN_TENANT_USED_MEMORY_AVG_OVER_TIME(
      "yarn_reports_containers_used_memory_avg", "POOL/USER", null),
  YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME(
      "yarn_reports_containers_allocated_memory_avg", "POOL/USER", null),
  YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME("yarn_reports_containers_used_vcores_avg",
          MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), null),
  /**
   * This expression ends in _percentile; as with the averages, the null data type leaves the
   * series type to the caller, and the tenant entries further down reuse the same expression under
   * "POOL/USER".
   */
  YARN_CLUSTER_USED_VCORES_PERCENTAGE("yarn_reports_containers_used_vcores_percentile",
          MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), null),
  YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME("yarn_reports_containers_used_memory_avg",
          MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), null),
  YARN_CLUSTER_USED_MEMORY_PERCENTAGE("yarn_reports_containers_used_memory_percentile",
              MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), null),
  YARN_TENANT_USED_VCORE_PERCENTAGE("yarn_reports_containers_used_vcores_percentile",
              "POOL/USER", null),
  YARN_TENANT_USED_MEMORY_PERCENTAGE("yarn_reports_containers_used_memory_percentile",
              "POOL/USER", null),
  //Pool metrics while containers are pending (contention).
  YARN_POOL_ALLOCATED_VCORE_DURING_CONTENTION("allocated_vcores_with_pending_containers",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * Contention entries carry the _with_pending_containers form of the allocated and fair-share
   * metrics, and all six belong to YARN_POOL_METRICS.
   */
  YARN_POOL_STEADY_FAIR_SHARE_VCORE_DURING_CONTENTION("steady_fair_share_vcores_with_pending_containers",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_FAIR_SHARE_VCORE_DURING_CONTENTION("fair_share_vcores_with_pending_containers",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_ALLOCATED_MB_DURING_CONTENTION("allocated_memory_mb_with_pending_containers",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_STEADY_FAIR_SHARE_MB_DURING_CONTENTION("steady_fair_share_mb_with_pending_containers",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  YARN_POOL_FAIR_SHARE_MB_DURING_CONTENTION("fair_share_mb_with_pending_containers",
      MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),

  //Impala memory metrics at service and role level.
  IMPALA_MEM_RESERVED_FROM_IMPALAD(
      "total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools",
      MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * The reserved and usage expressions here reappear under the role category and the Impala pool
   * category, so the three levels differ only in category.
   */
  IMPALA_MEM_USAGE_FROM_IMPALAD(
      "total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools",
      MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * Together with the reserved and usage entries above, this entry forms IMPALA_CLUSTER_METRICS.
   */
  IMPALA_MEM(
      "total_mem_tracker_process_limit_across_impalads", MonitoringTypes.SERVICE_ENTITY_TYPE
      .getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * Role-level entries belong to none of the static sets below, so they are reached only by naming
   * the constant or iterating values().
   */
  IMPALA_MEM_RESERVED_PER_IMPALAD(
      "total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools",
      MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_MEM_USAGE_PER_IMPALAD(
      "total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools",
      MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),

  // Impala query counter metrics at cluster level
  IMPALA_CLUSTER_QUERY_INGESTED("counter_delta(queries_ingested_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  /**
   * Cluster query counters use the same counter_delta expressions as the pool and pool-user
   * counters but have a null data type where those have REGULAR; IMPALA_CLUSTER_COUNTER_METRICS
   * groups all six.
   */
  IMPALA_CLUSTER_QUERY_SUCCEEDED("counter_delta(queries_successful_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  IMPALA_CLUSTER_QUERY_REJECTED("counter_delta(queries_rejected_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  IMPALA_CLUSTER_QUERY_OOM("counter_delta(queries_oom_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  IMPALA_CLUSTER_QUERY_TIMED_OUT("counter_delta(queries_timed_out_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),
  IMPALA_CLUSTER_QUERY_WAIT_TIME("counter_delta(impala_query_admission_wait_rate)",
      MonitoringTypes.CLUSTER_ENTITY_TYPE.getCategory(), null),

  /**
   * Pool query counters; these six, plus the spill entry and the two impalad memory entries, make
   * up IMPALA_POOL_METRICS.
   */
  IMPALA_POOL_QUERY_INGESTED("counter_delta(queries_ingested_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_QUERY_SUCCEEDED("counter_delta(queries_successful_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_QUERY_REJECTED("counter_delta(queries_rejected_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_QUERY_OOM("counter_delta(queries_oom_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_QUERY_TIMED_OUT("counter_delta(queries_timed_out_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_QUERY_WAIT_TIME("counter_delta(impala_query_admission_wait_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),

  IMPALA_POOL_QUERY_MEM_SPILLED(
      "counter_delta(impala_query_memory_spilled_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * The pool CPU and memory-used entries are not in IMPALA_POOL_METRICS; they appear only in
   * OVERVIEW_IMPALA_PER_POOL_METRICS.
   */
  IMPALA_POOL_CPU_USED("counter_delta(impala_query_thread_cpu_time_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_MEM_USED(
      "counter_delta(impala_query_memory_accrual_rate)",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD(
      "total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_MEM_USAGE_FROM_IMPALAD(
      "total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools",
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),

  // Impala daemon pool metrics
  IMPALA_DAEMON_POOL_MEM_RESERVED("impala_admission_controller_local_backend_mem_reserved",
      "IMPALA_DAEMON_POOL", TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * Daemon pool entries name their category with the literal "IMPALA_DAEMON_POOL" and use the
   * per-daemon metric names, not the totals across daemon pools; neither entry is in a static set.
   */
  IMPALA_DAEMON_POOL_MEM_USAGE("impala_admission_controller_local_backend_mem_usage",
      "IMPALA_DAEMON_POOL", TimeSeriesDataStore.TsDataType.REGULAR),

  //Impala memory percentage metrics at service level.
  IMPALA_MEM_RESERVED_PERCENTAGE("impala_mem_reserved_percentage",
              MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), null),
  /**
   * Percentage entries with a null data type, like the other derived figures, and in none of the
   * static sets.
   */
  IMPALA_MEM_UTILIZED_PERCENTAGE("impala_mem_utilized_percentage",
              MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory(), null),

  //Impala pool user entity usage metrics.
  IMPALA_POOL_USER_QUERY_INGESTED("counter_delta(queries_ingested_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * Pool-user counters repeat the pool expressions under the pool-user category; the seven query
   * and spill entries form IMPALA_USER_METRICS, while the final memory and CPU entries form
   * OVERVIEW_IMPALA_PER_USER_METRICS.
   */
  IMPALA_POOL_USER_QUERY_SUCCEEDED("counter_delta(queries_successful_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_USER_QUERY_REJECTED("counter_delta(queries_rejected_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_USER_QUERY_OOM("counter_delta(queries_oom_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_USER_QUERY_TIMED_OUT("counter_delta(queries_timed_out_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_USER_QUERY_WAIT_TIME("counter_delta(impala_query_admission_wait_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_USER_QUERY_MEM_SPILLED("counter_delta(impala_query_memory_spilled_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  IMPALA_POOL_USER_MEM_USED("counter_delta(impala_query_memory_accrual_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR),
  /**
   * The semicolon after this constant closes the constant list, so new constants go before it and
   * must pass a data type or null as the third argument.
   */
  IMPALA_POOL_USER_CPU_USED("counter_delta(impala_query_thread_cpu_time_rate)",
      MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE.getCategory(), TimeSeriesDataStore.TsDataType.REGULAR);

  /**
   * Metric expression from the constructor's metricName argument; it may be a single name,
   * arithmetic or a counter_delta call, and it is not unique across constants.
   */
  private final String metricField;
  /**
   * Either a MonitoringTypes entity category or one of the literals "POOL/USER" and
   * "IMPALA_DAEMON_POOL".
   */
  private final String category;
  /**
   * Null for each constant built with a null third argument.
   */
  private final TimeSeriesDataStore.TsDataType tsDataType;

  /**
   * Enum static fields are initialized after all constants, so these initializers can reference
   * any constant, while the constructor cannot read these sets; Guava's ImmutableSet.of iterates
   * in argument order, so the listed order is the order callers see.
   */
  public static final ImmutableSet<UsageMetricDef> OVERVIEW_CLUSTER_METRICS
      = ImmutableSet.of(UsageMetricDef.CLUSTER_CORES,
      UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT,
      UsageMetricDef.CLUSTER_PHYSICAL_MEMORY,
      UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT);
  public static final ImmutableSet<UsageMetricDef> OVERVIEW_YARN_CLUSTER_METRICS
      = ImmutableSet.of(UsageMetricDef.YARN_CLUSTER_USED_CPU,
      UsageMetricDef.YARN_CLUSTER_USED_MEMORY);
  public static final ImmutableSet<UsageMetricDef> OVERVIEW_IMPALA_CLUSTER_METRICS
      = ImmutableSet.of(UsageMetricDef.IMPALA_CPU_USED,
      UsageMetricDef.IMPALA_MEMORY_ACCRUAL);
  /**
   * Same two members as OVERVIEW_YARN_PER_USER_METRICS, both in the YARN pool user category.
   */
  public static final ImmutableSet<UsageMetricDef> OVERVIEW_YARN_PER_POOL_METRICS
      = ImmutableSet.of(UsageMetricDef.YARN_POOL_USER_USED_CPU,
       UsageMetricDef.YARN_POOL_USER_USED_MEMORY);
  public static final ImmutableSet<UsageMetricDef> OVERVIEW_IMPALA_PER_POOL_METRICS
      = ImmutableSet.of(UsageMetricDef.IMPALA_POOL_CPU_USED,
       UsageMetricDef.IMPALA_POOL_MEM_USED);
  public static final ImmutableSet<UsageMetricDef> OVERVIEW_YARN_PER_USER_METRICS
      = ImmutableSet.of(UsageMetricDef.YARN_POOL_USER_USED_CPU,
       UsageMetricDef.YARN_POOL_USER_USED_MEMORY);
  public static final ImmutableSet<UsageMetricDef> OVERVIEW_IMPALA_PER_USER_METRICS
      = ImmutableSet.of(UsageMetricDef.IMPALA_POOL_USER_CPU_USED,
       UsageMetricDef.IMPALA_POOL_USER_MEM_USED);
  /**
   * Holds used and total entries for vcores and memory; the used ones read REPORTS data and the
   * totals REGULAR data, so one batch mixes both series types.
   */
  public static final ImmutableSet<UsageMetricDef> YARN_CLUSTER_METRICS =
      ImmutableSet.of(UsageMetricDef.YARN_CLUSTER_USED_VCORE, UsageMetricDef
          .YARN_CLUSTER_TOTAL_VCORE, UsageMetricDef.YARN_CLUSTER_USED_MEMORY,
          UsageMetricDef.YARN_CLUSTER_TOTAL_MEMORY);
  /**
   * Twenty-one members: four pool-user entries read as REPORTS and seventeen pool-category entries
   * read as REGULAR, so one batch spans two categories and two series types.
   */
  public static final ImmutableSet<UsageMetricDef> YARN_POOL_METRICS = ImmutableSet.of(
      UsageMetricDef.YARN_POOL_USER_USED_VCORE, UsageMetricDef.YARN_POOL_USER_USED_MEMORY,
      UsageMetricDef.YARN_POOL_USER_ALLOCATED_MEMORY, UsageMetricDef.YARN_POOL_USER_ALLOCATED_VCORE,
      UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_VCORE, UsageMetricDef.YARN_POOL_FAIR_SHARE_VCORE,
      UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_MB, UsageMetricDef.YARN_POOL_FAIR_SHARE_MB,
      UsageMetricDef.YARN_POOL_CONTAINER_WAIT_RATIO,
      UsageMetricDef.YARN_POOL_ALLOCATED_VCORE_DURING_CONTENTION,
      UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_VCORE_DURING_CONTENTION,
      UsageMetricDef.YARN_POOL_FAIR_SHARE_VCORE_DURING_CONTENTION,
      UsageMetricDef.YARN_POOL_ALLOCATED_MB_DURING_CONTENTION,
      UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_MB_DURING_CONTENTION,
      UsageMetricDef.YARN_POOL_FAIR_SHARE_MB_DURING_CONTENTION,
      UsageMetricDef.YARN_POOL_USED_CAPACITY,
      UsageMetricDef.YARN_POOL_ABSOLUTE_USED_CAPACITY,
      UsageMetricDef.YARN_POOL_GUARANTEED_MB,
      UsageMetricDef.YARN_POOL_GUARANTEED_VCORES,
      UsageMetricDef.YARN_POOL_MAX_CAPACITY_MB,
      UsageMetricDef.YARN_POOL_MAX_CAPACITY_VCORES
      );
  /**
   * Subset of YARN_POOL_METRICS holding only its four pool-user entries.
   */
  public static final ImmutableSet<UsageMetricDef> YARN_USER_METRICS = ImmutableSet.of(
      UsageMetricDef.YARN_POOL_USER_USED_VCORE, UsageMetricDef.YARN_POOL_USER_USED_MEMORY,
      UsageMetricDef.YARN_POOL_USER_ALLOCATED_MEMORY, UsageMetricDef.YARN_POOL_USER_ALLOCATED_VCORE);
  public static final ImmutableSet<UsageMetricDef> IMPALA_CLUSTER_METRICS =
      ImmutableSet.of(UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD, UsageMetricDef
          .IMPALA_MEM_USAGE_FROM_IMPALAD, UsageMetricDef.IMPALA_MEM);
  /**
   * All six members have a null data type, unlike the pool and pool-user counters with the same
   * expressions.
   */
  public static final ImmutableSet<UsageMetricDef> IMPALA_CLUSTER_COUNTER_METRICS =
          ImmutableSet.of(UsageMetricDef.IMPALA_CLUSTER_QUERY_INGESTED,
              UsageMetricDef.IMPALA_CLUSTER_QUERY_SUCCEEDED,
              UsageMetricDef.IMPALA_CLUSTER_QUERY_REJECTED,
              UsageMetricDef.IMPALA_CLUSTER_QUERY_OOM,
              UsageMetricDef.IMPALA_CLUSTER_QUERY_TIMED_OUT,
              UsageMetricDef.IMPALA_CLUSTER_QUERY_WAIT_TIME);
  /**
   * Leaves out the pool CPU and memory-used entries, which belong to the per-pool overview set
   * instead.
   */
  public static final ImmutableSet<UsageMetricDef> IMPALA_POOL_METRICS = ImmutableSet.of(
      UsageMetricDef.IMPALA_POOL_QUERY_INGESTED,
      UsageMetricDef.IMPALA_POOL_QUERY_SUCCEEDED,
      UsageMetricDef.IMPALA_POOL_QUERY_REJECTED,
      UsageMetricDef.IMPALA_POOL_QUERY_OOM,
      UsageMetricDef.IMPALA_POOL_QUERY_TIMED_OUT,
      UsageMetricDef.IMPALA_POOL_QUERY_WAIT_TIME,
      UsageMetricDef.IMPALA_POOL_QUERY_MEM_SPILLED,
      UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD,
      UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD);
  public static final ImmutableSet<UsageMetricDef> IMPALA_USER_METRICS = ImmutableSet.of(
      UsageMetricDef.IMPALA_POOL_USER_QUERY_INGESTED,
      UsageMetricDef.IMPALA_POOL_USER_QUERY_SUCCEEDED,
      UsageMetricDef.IMPALA_POOL_USER_QUERY_REJECTED,
      UsageMetricDef.IMPALA_POOL_USER_QUERY_OOM,
      UsageMetricDef.IMPALA_POOL_USER_QUERY_TIMED_OUT,
      UsageMetricDef.IMPALA_POOL_USER_QUERY_WAIT_TIME,
      UsageMetricDef.IMPALA_POOL_USER_QUERY_MEM_SPILLED);

  /**
   * Runs once per constant during class initialization and stores the arguments as given, so a
   * null third argument is kept and later returned by getTsDataType.
   */
  UsageMetricDef(String metricName, String category, TimeSeriesDataStore.TsDataType tsDataType) {
    this.metricField = metricName;
    this.category = category;
    this.tsDataType = tsDataType;
  }

  /**
   * Returns the stored expression, which may contain operators or a counter_delta call and so is
   * not always a bare metric name.
   */
  public String getMetricField() {
    return metricField;
  }

  /**
   * Returns a MonitoringTypes category string or one of the literals "POOL/USER" and
   * "IMPALA_DAEMON_POOL".
   */
  public String getCategory() {
    return category;
  }

  /**
   * Returns null for the combined YARN-Impala, average, percentile, cluster query counter and
   * Impala percentage entries; each other constant returns REGULAR or REPORTS.
   */
  @Nullable
  public TimeSeriesDataStore.TsDataType getTsDataType() {
    return tsDataType;
  }
}
